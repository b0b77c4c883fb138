package me.fennoto.aifriend.listener;

import io.papermc.paper.event.player.AsyncChatEvent;

import me.fennoto.aifriend.ai.ChatBot;

import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;

/**
 * Passes public chat to the {@link ChatBot}, together with the speaker's permissions.
 * Chat that most online players cannot see is treated as a private message and skipped.
 */
public final class ChatListener implements Listener {

    private final ChatBot bot;

    public ChatListener(ChatBot bot) {
        this.bot = bot;
    }

    /**
     * MONITOR with ignoreCancelled means the bot sees only chat that survived every other plugin's
     * handling.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onChat(AsyncChatEvent event) {
        Player player = event.getPlayer();
        // Chat whose viewers omit too many online players, such as channel or staff chat, is
        // skipped.
        if (!isPublic(playersAmong(event.viewers()), Bukkit.getOnlinePlayers().size())) return;
        bot.onChat(player.getUniqueId(), player.getName(),
                PlainTextComponentSerializer.plainText().serialize(event.message()),
                player.hasPermission("aifriend.ask"),
                player.hasPermission("aifriend.bypass-limits"),
                player.hasPermission("aifriend.bypass-supervision"));
    }

    /**
     * Whether chat seen by {@code viewerPlayers} players counts as public: at most a fifth
     * of the online players may be missing from its viewers.
     */
    public static boolean isPublic(int viewerPlayers, int onlinePlayers) {
        // Integer division: with 10 online, up to 2 may be missing, so 8 viewers counts as public
        // and 7 does not. With fewer than 5 online, every player must see it.
        return onlinePlayers - viewerPlayers <= onlinePlayers / 5;
    }

    private static int playersAmong(Iterable<? extends Audience> viewers) {
        int n = 0;
        for (Audience a : viewers) {
            // Viewers can also include the console and other audiences, so only players are
            // counted.
            if (a instanceof Player) n++;
        }
        return n;
    }
}
