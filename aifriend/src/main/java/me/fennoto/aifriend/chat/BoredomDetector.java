package me.fennoto.aifriend.chat;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.logging.Logger;
import java.util.random.RandomGenerator;

import org.bukkit.configuration.ConfigurationSection;
import org.jspecify.annotations.Nullable;

/**
 * The bot's own initiative: after real silence, it writes one short message to
 * break the quiet. It is opt-in ({@code enabled: false} by default) and
 * rate-limited along three axes at once: minutes of quiet, cooldown between
 * starts (with exponential backoff after ignored starters), and a daily ceiling.
 * Synchronized, and takes the clock as a parameter, so the policy is testable
 * without a server.
 */
public final class BoredomDetector {

    public enum Kind {
        TOPIC("start a friendly conversation: suggest an interesting topic, or ask the players about their current builds or plans"),
        QUIZ("ask one short Minecraft quiz question and do not give the answer yet"),
        CHALLENGE("suggest a small, harmless in-game challenge, for example a building or exploring challenge"),
        JOKE("tell one short, light joke about Minecraft"),
        FACT("share one interesting Minecraft fact");

        private final String instruction;

        Kind(String instruction) {
            this.instruction = instruction;
        }

        /** The concrete ask injected into the prompt. */
        public String instruction() {
            return instruction;
        }
    }

    /**
     * @param kinds which kinds of starters the bot may use — any subset
     *              of topic, quiz, challenge, joke, fact
     */
    public record Config(
            boolean enabled,
            int quietMinutes,
            int cooldownMinutes,
            int minPlayers,
            int maxPerDay,
            Set<Kind> kinds) {

        public Config {
            // EnumSet.copyOf throws on an empty plain collection, hence the guard. The result is
            // immutable either way.
            kinds = kinds.isEmpty() ? Set.of() : Set.copyOf(EnumSet.copyOf(kinds));
        }

        /** Off by default. */
        public static Config defaults() {
            return new Config(false, 10, 30, 1, 10, EnumSet.allOf(Kind.class));
        }

        public static Config load(@Nullable ConfigurationSection s, Logger log) {
            Set<Kind> kinds = EnumSet.noneOf(Kind.class);
            // A typo skips that entry with a warning, and an empty result disables
            // the feature instead of substituting a style nobody asked for.
            List<String> names = List.of("topic", "quiz", "challenge", "joke", "fact");
            // With no "ideas" key every kind is allowed; a present key is used exactly as written.
            if (s == null || !s.contains("ideas")) {
                names = new ArrayList<>(names);
            } else {
                names = new ArrayList<>(Cfg.strings(s, "ideas"));
            }
            for (String n : names) {
                try {
                    kinds.add(Kind.valueOf(n.toUpperCase(Locale.ROOT)));
                } catch (IllegalArgumentException e) {
                    log.warning("boredom.ideas: unknown idea \"" + n
                            + "\" (use topic, quiz, challenge, joke, fact); skipped");
                }
            }
            // Warns only when the list was given and nothing in it was valid; an absent list never
            // reaches an empty set.
            if (kinds.isEmpty() && s != null && s.contains("ideas")) {
                log.warning("boredom.ideas has no valid entry; the bot will not start conversations");
            }
            return new Config(
                    Cfg.bool(s, "enabled", false),
                    Cfg.bounded(s, "quiet-minutes", 1, 1440, 10, log),
                    Cfg.bounded(s, "cooldown-minutes", 1, 1440, 30, log),
                    Cfg.bounded(s, "min-players", 1, 200, 1, log),
                    Cfg.bounded(s, "max-per-day", 1, 200, 10, log),
                    kinds);
        }
    }

    private final Config config;
    private final ZoneId zone;

    private long lastActivity;                  // 0 = no chat seen this run yet
    /**
     * MIN_VALUE is a sentinel and is tested before subtracting, since nowMs - MIN_VALUE would
     * overflow.
     */
    private long lastStarter = Long.MIN_VALUE;  // never started anything yet
    private int unanswered;                     // starters since anybody last wrote
    private long day = Long.MIN_VALUE;
    private int today;

    public BoredomDetector(Config config, ZoneId zone) {
        this.config = config;
        this.zone = zone;
    }

    public boolean enabled() {
        return config.enabled();
    }

    /** Records activity without resetting the backoff. */
    public synchronized void touch(long nowMs) {
        lastActivity = nowMs;
    }

    /** A person wrote chat: quiet is over and the backoff starts from zero. */
    public synchronized void playerChatted(long nowMs) {
        lastActivity = nowMs;
        unanswered = 0;
    }

    /** Minutes since the last recorded activity this run (0 before the first). */
    public synchronized long quietMinutes(long nowMs) {
        // Whole minutes, rounded down: 119,999 ms of quiet reports 1.
        return lastActivity == 0 ? 0 : Math.max(0, (nowMs - lastActivity) / 60000);
    }

    /**
     * Whether a starter may fire now. The backoff multiplies the cooldown: after
     * 1/2/3/4 ignored starters the gap between them is 1x/2x/4x/8x the configured
     * minutes, capped at 8x so the bot speaks again eventually instead of going silent.
     * The first observation only arms the clock.
     */
    public synchronized Optional<Kind> ready(long nowMs, int onlinePlayers, RandomGenerator random) {
        if (!config.enabled() || config.kinds().isEmpty() || onlinePlayers < config.minPlayers()) {
            return Optional.empty();
        }
        // Without this, the zero start value would make the very first call look like hours of
        // quiet and fire at once.
        if (lastActivity == 0) {
            lastActivity = nowMs;
            return Optional.empty();
        }
        // Measured from lastActivity, which commit also sets, so after a starter both the quiet
        // period and the backoff must pass.
        if (nowMs - lastActivity < config.quietMinutes() * 60000L) {
            return Optional.empty();
        }
        // '*' binds tighter than '<<'. With cooldown 30 and 0, 1, 2, 3 or more unanswered
        // starters, the shift is 0, 0, 1, 2, 3, giving 30, 30, 60, 120, 240 minutes.
        long backoffMs = config.cooldownMinutes() * 60000L << Math.min(Math.max(unanswered - 1, 0), MAX_BACKOFF_STEPS);
        if (lastStarter != Long.MIN_VALUE && nowMs - lastStarter < backoffMs) {
            return Optional.empty();
        }
        // Rolled before the ceiling check so the count restarts at midnight in the configured
        // zone.
        rollDay(nowMs);
        if (today >= config.maxPerDay()) {
            return Optional.empty();
        }
        // Sorted by enum declaration order.
        List<Kind> kinds = config.kinds().stream().sorted().toList(); // sorted: seeded tests stay stable no matter how the set was built
        return Optional.of(kinds.get(random.nextInt(kinds.size())));
    }

    /**
     * Records that a starter was attempted. Also sets the activity clock, so the
     * bot's own line never counts as a player answering.
     */
    public synchronized void commit(long nowMs) {
        // Rolled first so that the first starter after midnight counts toward the new day.
        rollDay(nowMs);
        lastStarter = nowMs;
        lastActivity = nowMs;
        // Only playerChatted resets this; touch leaves the backoff in place.
        unanswered++;
        today++;
    }

    /** The prompt describing the silence and the kind of starter to write. */
    public static String prompt(Kind kind, long quietMinutes, int online) {
        return "Nobody has written in the chat for " + quietMinutes + " minutes and "
                + online + (online == 1 ? " player is" : " players are")
                + " online. Break the silence once: " + kind.instruction() + ".";
    }

    private void rollDay(long nowMs) {
        long d = LocalDate.ofInstant(Instant.ofEpochMilli(nowMs), zone).toEpochDay();
        if (d != day) {
            day = d;
            today = 0;
        }
    }

    /**
     * Shift cap: at most 2^3 = 8x the cooldown.
     */
    static final int MAX_BACKOFF_STEPS = 3;
}
