package me.fennoto.aifriend.chat;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.logging.Logger;

import org.bukkit.configuration.ConfigurationSection;
import org.jspecify.annotations.Nullable;

/**
 * Tracks the estimated spend from per-response token usage and reports once per local day when today's
 * cost crosses the configured {@code warn-daily-cost} threshold.
 *
 * <p>All token counts and prices are plain numbers from config. Pure and deterministic given the injected
 * "now" and zone.
 */
public final class CostTracker {

    /** Typed pricing config, built from the {@code cost} config section. Immutable. */
    public record Config(boolean enabled, double inputPricePerMillion, double outputPricePerMillion,
                         double warnDailyCost) {

        /** Pricing fallbacks: counting off, default prices, warn threshold disabled. */
        public static Config defaults() {
            return new Config(false, 0.15, 0.6, 0.0);
        }

        /** Load from the {@code cost} section, clamping every value to its documented range. */
        public static Config load(@Nullable ConfigurationSection s, Logger log) {
            return new Config(
                    Cfg.bool(s, "enabled", false),
                    Cfg.boundedDouble(s, "input-price-per-million", 0, 100_000, 0.15, log),
                    Cfg.boundedDouble(s, "output-price-per-million", 0, 100_000, 0.6, log),
                    Cfg.boundedDouble(s, "warn-daily-cost", 0, 1_000_000, 0.0, log));
        }
    }

    /** A read-only spend snapshot. Cost amounts are estimates. */
    public record Totals(long todayInput, long todayOutput, long totalInput, long totalOutput,
                         double todayCost, double totalCost, double warnDailyCost) {
    }

    private final Config config;
    private final ZoneId zone;

    /**
     * LocalDate.MIN never equals a real date, so the first record() or totals() call always runs
     * the day reset.
     */
    private LocalDate day = LocalDate.MIN;
    private long todayIn;
    private long todayOut;
    private long totalIn;
    private long totalOut;
    private boolean warned;

    public CostTracker(Config config, ZoneId zone) {
        this.config = config;
        this.zone = zone;
    }

    /**
     * Record one response's usage. Returns {@code true} exactly once per local day — the first time today's
     * cost crosses the configured warning threshold — so the caller can notify then and never again.
     */
    public synchronized boolean record(long inputTokens, long outputTokens, Instant now) {
        // When disabled, nothing is counted and no rollover happens, so totals() reports whatever
        // was counted before.
        if (!config.enabled()) return false;
        rollover(now);
        // Negative usage counts as 0 so it can never lower the running totals.
        long in = Math.max(0, inputTokens);
        long out = Math.max(0, outputTokens);
        this.todayIn += in;
        this.todayOut += out;
        this.totalIn += in;
        this.totalOut += out;
        // A threshold of 0 disables the warning. Reaching the threshold exactly counts as crossing
        // it. The warned flag is cleared only by a day change.
        if (!warned && config.warnDailyCost() > 0
                && cost(this.todayIn, this.todayOut) >= config.warnDailyCost()) {
            this.warned = true;
            return true;
        }
        return false;
    }

    public synchronized Totals totals(Instant now) {
        // Rolling over on read means a snapshot taken after midnight shows zero for today even
        // before any new usage.
        rollover(now);
        return new Totals(this.todayIn, this.todayOut, this.totalIn, this.totalOut,
                cost(this.todayIn, this.todayOut), cost(this.totalIn, this.totalOut),
                config.warnDailyCost());
    }

    private double cost(long in, long out) {
        // Example: 2,000,000 input tokens at 0.15 plus 500,000 output tokens at 0.6 gives 0.30 +
        // 0.30 = 0.60.
        return in / 1_000_000d * config.inputPricePerMillion()
                + out / 1_000_000d * config.outputPricePerMillion();
    }

    private void rollover(Instant now) {
        LocalDate today = now.atZone(zone).toLocalDate();
        // Any different local date in the injected zone resets today's counters and the warned
        // flag, including an earlier one. All-time totals are kept.
        if (!today.equals(this.day)) {
            this.day = today;
            this.todayIn = 0;
            this.todayOut = 0;
            this.warned = false;
        }
    }
}
