package me.fennoto.aifriend.chat;

import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Logger;

import org.bukkit.configuration.ConfigurationSection;
import org.jspecify.annotations.Nullable;

/**
 * Bounds how often the bot makes an LLM call.
 *
 * <p>Three limits apply: a per-player cooldown between replies, and daily caps -
 * by calls and by tokens - both per player and for the whole server. A spoken
 * message that would exceed any of them is not answered; that is correct
 * behaviour, not an error.
 *
 * <p>A call that is about to happen takes its budget up front (otherwise a burst
 * of messages would all pass the check before any of them is counted). The token
 * count is only known once the request has finished, so it is added afterwards.
 *
 * <p>By default every limit is 0, so nothing is limited.
 */
public final class RateLimiter {

    /** Why a call was refused. {@link #OK} means it was admitted. */
    public enum Reason {
        OK,
        /** That player spoke too recently. */
        COOLDOWN,
        /** That player used up their daily calls. */
        PLAYER_CALLS,
        /** That player used up their daily tokens. */
        PLAYER_TOKENS,
        /** The whole server used up its daily calls. */
        GLOBAL_CALLS,
        /** The whole server used up its daily tokens. */
        GLOBAL_TOKENS
    }

    /**
     * Outcome of {@link #tryAcquire}.
     *
     * @param allowed    whether the call may proceed
     * @param reason     {@link Reason#OK} when allowed, otherwise the refusal cause
     * @param retryAfter how long to wait before the same request could pass
     *                   ({@link Duration#ZERO} when allowed)
     */
    public record Decision(boolean allowed, Reason reason, Duration retryAfter) {
    }

    /**
     * What is left in each budget. The calls are {@code -1} when there is no
     * limit; so are the tokens.
     *
     * @param playerCalls  calls the player may still make today
     * @param playerTokens tokens the player may still spend today
     * @param globalCalls  calls the whole server may still make today
     * @param globalTokens tokens the whole server may still spend today
     * @param cooldown     how long until the player may speak again ({@link Duration#ZERO} = now)
     * @param resetsAt     when the daily counters next roll over
     */
    public record Remaining(
            long playerCalls,
            long playerTokens,
            long globalCalls,
            long globalTokens,
            Duration cooldown,
            Instant resetsAt
    ) {
    }

    /** An unlimited remaining amount, for a budget with no cap. */
    public static final long UNLIMITED = -1L;

    /**
     * The configured limits.
     *
     * @param enabled                   master switch; when off nothing is limited
     * @param cooldownSeconds           minimum gap between one player's replies (0 = none)
     * @param playerDailyCalls          LLM calls allowed per player per day (0 = no limit)
     * @param playerDailyTokens         tokens allowed per player per day (0 = no limit)
     * @param globalDailyCalls          LLM calls allowed for the whole server per day (0 = no limit)
     * @param globalDailyTokens         tokens allowed for the whole server per day (0 = no limit)
     */
    public record Config(
            boolean enabled,
            int cooldownSeconds,
            int playerDailyCalls,
            long playerDailyTokens,
            int globalDailyCalls,
            long globalDailyTokens
    ) {

        public static Config defaults() {
            // Disabled, with every limit at 0 (no cap).
            return new Config(false, 0, 0, 0L, 0, 0L);
        }

        public static Config load(@Nullable ConfigurationSection s, Logger log) {
            // Every limit defaults to 0, which means no cap for that budget.
            return new Config(
                    Cfg.bool(s, "enabled", false),
                    Cfg.bounded(s, "cooldown-seconds", 0, 86400, 0, log),
                    Cfg.bounded(s, "player-daily-calls", 0, 1_000_000, 0, log),
                    Cfg.bounded(s, "player-daily-tokens", 0, 1_000_000_000, 0, log),
                    Cfg.bounded(s, "global-daily-calls", 0, 10_000_000, 0, log),
                    Cfg.bounded(s, "global-daily-tokens", 0, 1_000_000_000, 0, log)
            );
        }
    }

    /**
     * Per-player counters for the current day only. last is when the player's last call was
     * admitted, and stays null until one is.
     */
    private static final class PlayerState {
        @Nullable
        Instant last;
        long calls;
        long tokens;
    }

    private final Config config;
    private final ZoneId zone;
    /**
     * Only accessed from synchronized methods. It is cleared on every rollover, so it only holds
     * players seen today.
     */
    private final Map<UUID, PlayerState> players = new HashMap<>();

    /**
     * MIN never equals a real date, so the first rollover always resets and sets the day.
     */
    private LocalDate day = LocalDate.MIN;
    private long globalCalls;
    private long globalTokens;

    public RateLimiter(Config config, ZoneId zone) {
        this.config = config;
        this.zone = zone;
    }

    /**
     * Admit a call or refuse it, and take its budget.
     *
     * <p>A cooldown refusal carries the time left on the cooldown; a daily cap
     * refusal carries the time until the next midnight in the configured zone.
     *
     * @param player       the player asking, or {@code null} for server-initiated ones
     * @param now          current time
     */
    public synchronized Decision tryAcquire(@Nullable UUID player, Instant now) {
        if (!config.enabled()) {
            return new Decision(true, Reason.OK, Duration.ZERO);
        }
        // Roll over before checking, so yesterday's counters never refuse today's call.
        rollover(now);

        // A player with no state today has made no calls, so the cooldown and per-player caps
        // cannot refuse them.
        PlayerState st = player == null ? null : players.get(player);

        if (st != null && config.cooldownSeconds() > 0 && st.last != null) {
            // For example, with a 30 s cooldown and the last call 12 s ago, 18 s are left. Once
            // the cooldown has elapsed, left is zero or negative.
            Duration left = Duration.ofSeconds(config.cooldownSeconds())
                    .minus(Duration.between(st.last, now));
            if (left.isPositive()) {
                return new Decision(false, Reason.COOLDOWN, left);
            }
        }
        // Checks run in a fixed order: cooldown, player caps, then global caps. The first limit
        // that trips is the reason reported.
        if (st != null) {
            if (reached(st.calls, config.playerDailyCalls())) {
                return denied(Reason.PLAYER_CALLS, now);
            }
            if (reached(st.tokens, config.playerDailyTokens())) {
                return denied(Reason.PLAYER_TOKENS, now);
            }
        }
        if (reached(globalCalls, config.globalDailyCalls())) {
            return denied(Reason.GLOBAL_CALLS, now);
        }
        if (reached(globalTokens, config.globalDailyTokens())) {
            return denied(Reason.GLOBAL_TOKENS, now);
        }

        // The call is counted as soon as it is admitted, whatever happens to it later.
        globalCalls++;
        if (player != null) {
            // State is only created for an admitted call, so refused requests never add entries to
            // the map.
            PlayerState s = players.computeIfAbsent(player, k -> new PlayerState());
            s.calls++;
            s.last = now;
        }
        return new Decision(true, Reason.OK, Duration.ZERO);
    }

    /**
     * Record the tokens one finished request consumed.
     *
     * <p>Separate from {@link #tryAcquire} because the number is unknowable until the
     * request is done. The call itself was already counted.
     *
     * @param player the player whose request this was, or {@code null}
     * @param tokens total tokens reported by the provider; a non-positive count is ignored
     * @param now    current time
     */
    public synchronized void recordUsage(@Nullable UUID player, long tokens, Instant now) {
        // Non-positive counts are dropped, so the token counters only ever grow within a day.
        if (tokens <= 0) {
            return;
        }
        // Tokens count towards the day in which the request finished. A request that ends after
        // midnight is charged to the new day.
        rollover(now);
        globalTokens += tokens;
        if (player != null) {
            // This can create state for a player with tokens but no last, for example when the day
            // rolled over between acquire and usage.
            players.computeIfAbsent(player, k -> new PlayerState()).tokens += tokens;
        }
    }

    /** Server-initiated usage, charged to no player. */
    public void recordUsage(long tokens, Instant now) {
        recordUsage(null, tokens, now);
    }

    /** Everything left in each budget for one player. */
    public synchronized Remaining remaining(@Nullable UUID player, Instant now) {
        if (!config.enabled()) {
            return new Remaining(UNLIMITED, UNLIMITED, UNLIMITED, UNLIMITED, Duration.ZERO, nextMidnight(now));
        }
        rollover(now);

        PlayerState st = player == null ? null : players.get(player);
        // An unknown player has used nothing today.
        long pCalls = left(st == null ? 0 : st.calls, config.playerDailyCalls());
        long pTokens = left(st == null ? 0 : st.tokens, config.playerDailyTokens());

        Duration cooldown = Duration.ZERO;
        if (st != null && st.last != null && config.cooldownSeconds() > 0) {
            Duration d = Duration.ofSeconds(config.cooldownSeconds())
                    .minus(Duration.between(st.last, now));
            if (d.isPositive()) {
                cooldown = d;
            }
        }

        return new Remaining(
                pCalls,
                pTokens,
                left(globalCalls, config.globalDailyCalls()),
                left(globalTokens, config.globalDailyTokens()),
                cooldown,
                nextMidnight(now));
    }

    private Decision denied(Reason reason, Instant now) {
        // For example, at 22:30 in the configured zone the retry delay is 1 h 30 min.
        return new Decision(false, reason, Duration.between(now, nextMidnight(now)));
    }

    /** A cap reached with no limit set never trips; with a limit, hitting it blocks the NEXT call. */
    private static boolean reached(long used, long limit) {
        // With a limit of 3, the fourth call is refused. Tokens are added after the call, so they
        // can overshoot: with 900 of 1000 used, a call costing 500 is still admitted and ends at
        // 1400.
        return limit > 0 && used >= limit;
    }

    /** {@link #UNLIMITED} for an uncapped budget, otherwise the amount left until the cap. */
    private static long left(long used, long limit) {
        // Math.max clamps an overshoot to 0 instead of reporting a negative amount.
        return limit <= 0 ? UNLIMITED : Math.max(0, limit - used);
    }

    private Instant nextMidnight(Instant now) {
        // atStartOfDay(zone) returns the first valid instant of the day, even when a DST change
        // skips midnight.
        return now.atZone(zone).toLocalDate().plusDays(1).atStartOfDay(zone).toInstant();
    }

    /** Reset every daily counter when the calendar date changes. */
    private void rollover(Instant now) {
        // The day boundary follows the configured zone, not UTC.
        LocalDate today = now.atZone(zone).toLocalDate();
        if (!today.equals(day)) {
            day = today;
            // Clearing players also clears cooldowns, so someone who spoke at 23:59:50 may speak
            // again at midnight.
            players.clear();
            globalCalls = 0;
            globalTokens = 0;
        }
    }
}
