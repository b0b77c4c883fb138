package me.fennoto.aifriend.listener;

import io.papermc.paper.advancement.AdvancementDisplay;

import java.util.Locale;

import me.fennoto.aifriend.ai.ChatBot;
import me.fennoto.aifriend.chat.EventPrompts;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.entity.EnderDragon;
import org.bukkit.entity.Player;
import org.bukkit.entity.Wither;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.ExplosionPrimeEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerAdvancementDoneEvent;
import org.bukkit.event.player.PlayerJoinEvent;

/**
 * Feeds noteworthy world happenings to the bot as events so it can decide whether
 * to comment — a player death, an advancement, a fresh join, a boss kill, an
 * explosion about to happen.
 */
public final class GameEventListener implements Listener {

    private static final PlainTextComponentSerializer PLAIN = PlainTextComponentSerializer.plainText();

    private final ChatBot bot;

    public GameEventListener(ChatBot bot) {
        this.bot = bot;
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onDeath(PlayerDeathEvent event) {
        Component deathMessage = event.deathMessage();
        // The death message can be null, for example when it is suppressed, so a generic "died" is
        // used instead.
        String detail = deathMessage == null ? "died" : PLAIN.serialize(deathMessage);
        bot.onEvent(EventPrompts.GameEvent.death(event.getPlayer().getName(), detail));
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onAdvancement(PlayerAdvancementDoneEvent event) {
        AdvancementDisplay display = event.getAdvancement().getDisplay();
        // Hidden/recipe advancements have no display (or don't announce) — skip those.
        if (display == null || !display.doesAnnounceToChat()) return;
        bot.onEvent(EventPrompts.GameEvent.advancement(event.getPlayer().getName(), PLAIN.serialize(display.title())));
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(PlayerJoinEvent event) {
        // Newcomer welcome — only the very first time a player lands on the server.
        if (!event.getPlayer().hasPlayedBefore()) {
            bot.onEvent(EventPrompts.GameEvent.firstJoin(event.getPlayer().getName()));
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onBossDeath(EntityDeathEvent event) {
        // Only the Ender Dragon and the Wither count as bosses; every other death is ignored.
        EventPrompts.Boss boss = event.getEntity() instanceof EnderDragon ? EventPrompts.Boss.ENDER_DRAGON
                : event.getEntity() instanceof Wither ? EventPrompts.Boss.WITHER : null;
        if (boss == null) return;
        Player killer = event.getEntity().getKiller();
        // The killer is null when no player got the kill, such as deaths from the environment or
        // mobs.
        bot.onEvent(EventPrompts.GameEvent.bossKilled(boss, killer == null ? "someone" : killer.getName()));
    }

    /**
     * An entity about to explode (TNT, a creeper, ...) — passed on with its type and radius.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onExplosion(ExplosionPrimeEvent event) {
        // Locale.ROOT keeps the lowercased type name the same on every server locale.
        bot.onEvent(EventPrompts.GameEvent.explosion(event.getEntity().getType().name().toLowerCase(Locale.ROOT),
                event.getRadius()));
    }
}
