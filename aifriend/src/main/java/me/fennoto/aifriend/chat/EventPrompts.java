package me.fennoto.aifriend.chat;

import java.time.Duration;
import java.time.Instant;
import java.util.Locale;
import java.util.Optional;
import java.util.logging.Logger;

import me.fennoto.aifriend.ai.Text;

import org.bukkit.configuration.ConfigurationSection;
import org.jspecify.annotations.Nullable;

/**
 * Turns notable server events (a death, a new advancement, a first join, a boss kill, a big explosion)
 * into an {@code [event] …} prompt line, gated by a per-type toggle and a global cooldown.
 *
 * <p>The caller hands over a {@link GameEvent} value object; this pure class decides (enabled per type →
 * explosion power threshold → cooldown gate → compose the line) with an injected {@link Instant}. Off by
 * default; toggles + cooldown are {@code config.yml → events}.
 */
public final class EventPrompts {

    /** Which kind of event occurred. */
    public enum Type { DEATH, ADVANCEMENT, FIRST_JOIN, BOSS_KILLED, EXPLOSION }

    /** A boss whose death is reported. */
    public enum Boss {
        /**
         * The label is printed after "The", giving "The Ender Dragon was defeated".
         */
        ENDER_DRAGON("Ender Dragon"),
        WITHER("Wither");

        private final String label;

        Boss(String label) {
            this.label = label;
        }
    }

    /**
     * One observed event. Static factories keep call sites tidy; unused fields are null/empty/0.
     * {@code player} is a display name; {@code boss} is set only for {@link Type#BOSS_KILLED};
     * {@code power} only for {@link Type#EXPLOSION}; a cause/advancement/explosion source goes in {@code detail}.
     */
    public record GameEvent(Type type, String player, String detail, double power, @Nullable Boss boss) {

        public static GameEvent death(String player, String cause) {
            return new GameEvent(Type.DEATH, player, cause, 0, null);
        }

        public static GameEvent advancement(String player, String advancementName) {
            return new GameEvent(Type.ADVANCEMENT, player, advancementName, 0, null);
        }

        public static GameEvent firstJoin(String player) {
            return new GameEvent(Type.FIRST_JOIN, player, "", 0, null);
        }

        /** A boss death. {@code killer} is the player's name, or empty when no player killed it. */
        public static GameEvent bossKilled(Boss boss, String killer) {
            // A boss kill carries the killer in the player field, and describe() reads it from
            // there.
            return new GameEvent(Type.BOSS_KILLED, killer, "", 0, boss);
        }

        /** An explosion. {@code source} describes what caused it, or is empty when unknown. */
        public static GameEvent explosion(String source, double power) {
            // An explosion has no player, so describe() never prints a name for it.
            return new GameEvent(Type.EXPLOSION, "", source, power, null);
        }
    }

    /** Max chars kept from a player name before composing the prompt line. */
    private static final int MAX_NAME = 32;
    /** Max chars kept from the free-text detail (a death cause, advancement, explosion source). */
    private static final int MAX_DETAIL = 100;

    private final Config config;
    private @Nullable Instant last;

    /** Typed event config, built once from the {@code events} section. Immutable so it can be read from any thread. */
    public record Config(boolean enabled, int cooldownSeconds, boolean death, boolean advancement, boolean firstJoin,
                         boolean bossKill, boolean explosion, double explosionMinPower) {

        /** Events off; every type toggle on except explosions. */
        public static Config defaults() {
            return new Config(false, 30, true, true, true, true, false, 6.0);
        }

        /** Load from the {@code events} section, clamping the cooldown and explosion threshold to their documented ranges. */
        public static Config load(@Nullable ConfigurationSection s, Logger log) {
            return new Config(
                    Cfg.bool(s, "enabled", false),
                    Cfg.bounded(s, "cooldown-seconds", 0, 3600, 30, log),
                    Cfg.bool(s, "death", true),
                    Cfg.bool(s, "advancement", true),
                    Cfg.bool(s, "first-join", true),
                    Cfg.bool(s, "boss-kill", true),
                    Cfg.bool(s, "explosion", false), // off by default
                    Cfg.boundedDouble(s, "explosion-min-power", 1, 1_000, 6.0, log));
        }
    }

    public EventPrompts(Config config) {
        this.config = config;
    }

    /** Whether a given event type should ever produce an event line (the {@code accept} gate calls this). */
    public boolean isEnabled(Type type) {
        // The master switch overrides every per-type toggle.
        if (!config.enabled()) return false;
        return switch (type) {
            case DEATH -> config.death();
            case ADVANCEMENT -> config.advancement();
            case FIRST_JOIN -> config.firstJoin();
            case BOSS_KILLED -> config.bossKill();
            case EXPLOSION -> config.explosion();
        };
    }

    /**
     * The event line to post for {@code event}, or empty if the event type is toggled off, an explosion is
     * below the minimum power, or the global cooldown is still active. Thread-safe; arms the cooldown on success.
     */
    public synchronized Optional<String> accept(GameEvent event, Instant now) {
        if (!isEnabled(event.type())) return Optional.empty();
        // Every rejection happens before last is set, so a refused event never arms or extends the
        // cooldown.
        if (event.type() == Type.EXPLOSION && event.power() < config.explosionMinPower()) return Optional.empty();
        // The cooldown is shared by all event types, and 0 turns it off. With 30 seconds, an event
        // 29 s after the last accepted one is refused and one 30 s after is accepted, because
        // compareTo then returns 0. A now earlier than last yields a negative duration and is
        // refused.
        if (last != null && config.cooldownSeconds() > 0
                && Duration.between(last, now).compareTo(Duration.ofSeconds(config.cooldownSeconds())) < 0) {
            return Optional.empty();
        }
        // Only an accepted event moves the cooldown start.
        last = now;
        return Optional.of(describe(event));
    }

    /** The {@code [event] …} prompt line for {@code event}. Pure; ignores toggles and cooldown. */
    public static String describe(GameEvent e) {
        String player = name(e.player(), "A player");
        String detail = Text.cut(Text.singleLine(e.detail()), MAX_DETAIL);
        return switch (e.type()) {
            case DEATH -> "[event] " + player + " died" + (detail.isEmpty() ? "." : ": " + detail + ".");
            case ADVANCEMENT -> "[event] " + player + " earned the advancement \"" + detail + "\".";
            case FIRST_JOIN -> "[event] " + player + " joined the server for the first time.";
            case BOSS_KILLED -> {
                String boss = e.boss() == null ? "A boss" : "The " + e.boss().label;
                // The killer is tested for emptiness before name() is applied, so a killer that is
                // blank after cleanup ends the line at "defeated." with no "by".
                String killer = Text.singleLine(e.player());
                yield "[event] " + boss + " was defeated" + (killer.isEmpty() ? "."
                        : " by " + name(killer, "a player") + ".");
            }
            // Locale.ROOT keeps ASCII digits whatever the server locale is. %.0f rounds half up,
            // so power 6.5 prints as 7 and 4.0 prints as 4.
            case EXPLOSION -> "[event] A huge explosion (power " + String.format(Locale.ROOT, "%.0f", e.power())
                    + ")" + (detail.isEmpty() ? "" : " caused by " + detail) + " just happened.";
        };
    }

    /** Strip control codes, collapse whitespace, cap length; if nothing remains, show {@code fallback}. */
    private static String name(String raw, String fallback) {
        // Cleanup runs before the cut, so the 32-character limit counts visible characters after
        // whitespace is collapsed.
        String s = Text.cut(Text.singleLine(raw), MAX_NAME);
        return s.isEmpty() ? fallback : s;
    }
}
