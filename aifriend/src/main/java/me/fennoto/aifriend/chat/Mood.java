package me.fennoto.aifriend.chat;

import java.util.ArrayDeque;
import java.util.Locale;
import java.util.logging.Logger;

import org.bukkit.configuration.ConfigurationSection;
import org.jspecify.annotations.Nullable;

/**
 * A slow-moving, server-wide "mood" score in [-100, 100] with exponential decay toward 0. Events from
 * {@link EventPrompts.GameEvent} (a boss kill, a new advancement, a first join, a death, a strong
 * explosion) shift the score; clusters of deaths or explosions within a time window add an extra penalty.
 *
 * <p>{@link #record} applies one event at an injected time, {@link #level} decays the score on read and
 * maps it to a {@link Level}. Disabled by default; off ⇒ {@link #record} is a no-op. All access is
 * {@code synchronized}.
 */
public final class Mood {

    /** Coarse mood bands derived from the score. */
    public enum Level {
        THRILLED("thrilled and excited"), CHEERFUL("cheerful"), CALM("calm"),
        UNEASY("a bit uneasy and worried"), UPSET("upset and shaken");

        private final String description;

        Level(String description) {
            this.description = description;
        }

        /** Human-readable wording of the mood. */
        public String description() {
            return description;
        }

        /** Lowercase key form ({@code thrilled}, …). */
        public String id() {
            return name().toLowerCase(Locale.ROOT);
        }
    }

    /** Typed mood config from the {@code mood} section. */
    public record Config(boolean enabled, int halfLifeMinutes) {

        public static Config defaults() {
            return new Config(false, 30);
        }

        public static Config load(@Nullable ConfigurationSection s, Logger log) {
            return new Config(
                    Cfg.bool(s, "enabled", false),
                    Cfg.bounded(s, "half-life-minutes", 1, 1440, 30, log)); // 1 min .. 24 h
        }
    }

    // --- deltas + thresholds. Positive = lifts, negative = sours. ---
    static final double ADVANCEMENT = 8;
    static final double FIRST_JOIN = 10;
    static final double BOSS_KILLED = 35;
    static final double DEATH = -12; // a routine player death
    static final double EXPLOSION = -6; // a strong explosion
    static final double MASS_DEATH = -25; // extra penalty for >=MASS_DEATH_COUNT deaths inside the window
    static final int MASS_DEATH_COUNT = 3;
    /**
     * 5 × 60 × 1000 = 300,000 ms. Three deaths within five minutes trigger the extra penalty.
     */
    static final long MASS_DEATH_WINDOW_MS = 5L * 60 * 1000;
    static final double GRIEF = -20; // extra penalty for an explosion cluster
    static final int GRIEF_COUNT = 3;
    /**
     * Two minutes, which is 120,000 ms.
     */
    static final long GRIEF_WINDOW_MS = 2L * 60 * 1000;
    /** Explosions at or above this power affect the mood; weaker ones are ignored. */
    static final double MIN_EXPLOSION_POWER = 3.0;

    private final Config config;
    /** Timestamps of recent deaths/strong explosions (newest last) for the clustering rules. */
    private final ArrayDeque<Long> deaths = new ArrayDeque<>();
    private final ArrayDeque<Long> explosions = new ArrayDeque<>();
    /** Running score as of {@code updatedAt}; {@code updatedAt == 0} means no decay has run yet. */
    private double value;
    /**
     * The first decay() call only stamps the time, so a fresh mood starts at 0 with no decay
     * applied.
     */
    private long updatedAt;

    public Mood(Config config) {
        this.config = config;
    }

    /** Whether recording is on. */
    public boolean enabled() {
        return config.enabled();
    }

    /**
     * Record one event at {@code nowMs}. Decays the score to that moment, then applies the event's delta —
     * plus an extra penalty when a death/explosion cluster is detected. No-op when disabled or when the
     * event is a too-weak explosion.
     */
    public synchronized void record(EventPrompts.GameEvent event, long nowMs) {
        if (!config.enabled()) return;
        // Decay runs before the delta so the new event counts at full weight rather than being
        // shrunk by the time gap before it.
        decay(nowMs);
        switch (event.type()) {
            case ADVANCEMENT -> add(ADVANCEMENT);
            case FIRST_JOIN -> add(FIRST_JOIN);
            case BOSS_KILLED -> add(BOSS_KILLED);
            case DEATH -> {
                // Each death costs a little; several deaths within the window cost extra.
                add(DEATH);
                // Example: the third death within the window costs -12 and then -25, for a total
                // of -37.
                if (cluster(deaths, nowMs, MASS_DEATH_WINDOW_MS, MASS_DEATH_COUNT)) add(MASS_DEATH);
            }
            case EXPLOSION -> {
                // Only explosions at/above the threshold count.
                if (event.power() < MIN_EXPLOSION_POWER) return;
                // Each strong explosion costs a little; a cluster in the window costs extra.
                add(EXPLOSION);
                if (cluster(explosions, nowMs, GRIEF_WINDOW_MS, GRIEF_COUNT)) add(GRIEF);
            }
        }
    }

    /** The current score in [-100, 100] as of {@code nowMs}. */
    public synchronized int score(long nowMs) {
        decay(nowMs);
        // The score is rounded half up, so 24.5 reads as 25 (CHEERFUL) and -24.5 reads as -24
        // (CALM).
        return (int) Math.round(value);
    }

    /** The mood band at {@code nowMs}, derived from the decayed score. */
    public synchronized Level level(long nowMs) {
        // Bands: 60 to 100 is thrilled, 25 to 59 cheerful, -24 to 24 calm, -59 to -25 uneasy, -100
        // to -60 upset.
        int s = score(nowMs);
        if (s >= 60) return Level.THRILLED;
        if (s >= 25) return Level.CHEERFUL;
        if (s > -25) return Level.CALM;
        if (s > -60) return Level.UNEASY;
        return Level.UPSET;
    }

    /** Apply a delta and clamp to [-100, 100]. */
    private void add(double delta) {
        // Clamping happens on every delta. Example: 90 plus a boss kill's 35 stays at 100 instead
        // of 125.
        value = Math.max(-100, Math.min(100, value + delta));
    }

    /** Exponentially pull the score toward 0 for the time since the last update. */
    private void decay(long nowMs) {
        // Example with a 30-minute half-life: 60 becomes 30 after 30 minutes and 15 after 60. A
        // time at or before updatedAt applies no decay.
        if (updatedAt != 0 && nowMs > updatedAt) {
            double halfLifeMs = config.halfLifeMinutes() * 60_000.0;
            value *= Math.pow(0.5, (nowMs - updatedAt) / halfLifeMs);
        }
        // The stamp moves even when nowMs is earlier than updatedAt, so a backwards clock restarts
        // decay from the earlier time.
        updatedAt = nowMs;
    }

    /**
     * Append {@code nowMs}, drop timestamps older than {@code windowMs}, and — if at least {@code count}
     * remain — return {@code true} and reset (a fired cluster doesn't immediately re-fire on the next
     * event). Returns {@code false} otherwise.
     */
    private static boolean cluster(ArrayDeque<Long> times, long nowMs, long windowMs, int count) {
        times.addLast(nowMs);
        while (!times.isEmpty() && nowMs - times.peekFirst() > windowMs) times.pollFirst();
        if (times.size() >= count) {
            // Clearing means that after deaths at minutes 0, 1 and 2 fire the penalty, a death at
            // minute 3 starts a new count of one.
            times.clear();
            return true;
        }
        return false;
    }
}
