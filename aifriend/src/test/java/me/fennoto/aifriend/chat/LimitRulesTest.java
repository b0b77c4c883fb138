/*
 * Tests RateLimiter and CostTracker with fixed instants and UTC days. Each limiter call checks one
 * player's request against the cooldown, then the per-player caps, then the global caps, and gives
 * a reason and a wait. The tests also check that disabled limits never refuse, and that the cost
 * warning fires at most once per day.
 */
package me.fennoto.aifriend.chat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Duration;
import java.time.Instant;
import java.time.ZoneOffset;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class LimitRulesTest {

    static final Instant NOON = Instant.parse("2025-03-01T12:00:00Z");
    static final UUID ALEX = UUID.randomUUID();

    @Test
    void cooldownComesFirstThenPlayerCapsThenGlobalCapsUntilMidnight() {
        // Reading from the test: a 30-second cooldown, 2 calls per player and 3 calls for the
        // server each day, with 0 meaning no token limit.
        RateLimiter l = new RateLimiter(new RateLimiter.Config(true, 30, 2, 0, 3, 0), ZoneOffset.UTC);
        assertTrue(l.tryAcquire(ALEX, NOON).allowed());
        RateLimiter.Decision d = l.tryAcquire(ALEX, NOON.plusSeconds(12));
        assertEquals(RateLimiter.Reason.COOLDOWN, d.reason());
        // 12 seconds into a 30-second cooldown leaves a wait of 18 seconds.
        assertEquals(Duration.ofSeconds(18), d.retryAfter());
        assertTrue(l.tryAcquire(ALEX, NOON.plusSeconds(30)).allowed());
        d = l.tryAcquire(ALEX, NOON.plusSeconds(60));
        assertEquals(RateLimiter.Reason.PLAYER_CALLS, d.reason());
        // The player cap resets at UTC midnight, which is 12 hours after noon minus the 60 seconds
        // already gone.
        assertEquals(Duration.ofHours(12).minusSeconds(60), d.retryAfter());
        // A call with no player counts only toward the server's total.
        assertTrue(l.tryAcquire(null, NOON.plusSeconds(61)).allowed());   // the third call of the server
        assertEquals(RateLimiter.Reason.GLOBAL_CALLS, l.tryAcquire(UUID.randomUUID(), NOON.plusSeconds(62)).reason());
        RateLimiter.Remaining r = l.remaining(ALEX, NOON.plusSeconds(63));
        assertEquals(0, r.playerCalls());
        assertEquals(RateLimiter.UNLIMITED, r.playerTokens());
        // Exactly 12 hours after noon is midnight, so every daily count starts over.
        assertTrue(l.tryAcquire(ALEX, NOON.plusSeconds(12 * 3600)).allowed()); // a new day
    }

    @Test
    void tokensAreChargedAfterTheCallAndMayOvershootOnce() {
        // The only limit here is 1000 tokens per player per day.
        RateLimiter l = new RateLimiter(new RateLimiter.Config(true, 0, 0, 1000, 0, 0), ZoneOffset.UTC);
        assertTrue(l.tryAcquire(ALEX, NOON).allowed());
        l.recordUsage(ALEX, 900, NOON);
        // Spending 900 tokens stays under the 1000 limit, so the next call is allowed. Its 500
        // tokens then raise the total to 1400.
        assertTrue(l.tryAcquire(ALEX, NOON).allowed());
        l.recordUsage(ALEX, 500, NOON);
        assertEquals(RateLimiter.Reason.PLAYER_TOKENS, l.tryAcquire(ALEX, NOON).reason());
        // Once the budget is overshot, the tokens left are reported as 0, not as a negative
        // number.
        assertEquals(0, l.remaining(ALEX, NOON).playerTokens());
    }

    @Test
    void limitsSwitchedOffNeitherRefuseNorCountDown() {
        // Every limit is set but the first flag is off, so nothing is refused or counted.
        RateLimiter l = new RateLimiter(new RateLimiter.Config(false, 60, 1, 10, 1, 10), ZoneOffset.UTC);
        for (int i = 0; i < 3; i++) {
            assertTrue(l.tryAcquire(ALEX, NOON).allowed());
            l.recordUsage(ALEX, 100, NOON);
        }
        RateLimiter.Remaining r = l.remaining(ALEX, NOON);
        assertEquals(RateLimiter.UNLIMITED, r.playerCalls());
        assertEquals(RateLimiter.UNLIMITED, r.globalTokens());
        assertEquals(Duration.ZERO, r.cooldown());
    }

    @Test
    void theDailyCostWarningFiresOncePerDayAtTheThreshold() {
        // 1 per million in, 2 per million out; warn at 0.003
        CostTracker c = new CostTracker(new CostTracker.Config(true, 1, 2, 0.003), ZoneOffset.UTC);
        assertFalse(c.record(1000, 500, NOON));          // 0.002
        // Adding 1000 input tokens at 1 per million brings the day's cost to exactly 0.003.
        // Reaching the threshold is enough to warn.
        assertTrue(c.record(1000, 0, NOON));             // 0.003 reaches it
        assertFalse(c.record(5000, 5000, NOON));         // already told today
        // On a new day the cost starts over at 2000 × 1 per million + 1000 × 2 per million =
        // 0.004, which warns again.
        assertTrue(c.record(2000, 1000, NOON.plus(Duration.ofDays(1))));
        CostTracker.Totals t = c.totals(NOON.plus(Duration.ofDays(1)));
        assertEquals(2000, t.todayInput());
        // The all-time total input is 1000 + 1000 + 5000 + 2000 = 9000.
        assertEquals(9000, t.totalInput());
        assertEquals(0.004, t.todayCost(), 1e-9);
        // When the tracker is off it neither warns nor counts, even with a tiny threshold.
        CostTracker off = new CostTracker(new CostTracker.Config(false, 1, 2, 0.000001), ZoneOffset.UTC);
        assertFalse(off.record(1000, 1000, NOON));
        assertEquals(0, off.totals(NOON).totalInput());
    }
}
