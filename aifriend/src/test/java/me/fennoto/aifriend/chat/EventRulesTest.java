/*
 * Tests the two consumers of game events. EventPrompts turns an event into an "[event]" line,
 * gated by per-event toggles, a minimum explosion power and one cooldown shared by every event
 * type. Mood keeps a score that events push up or down and that decays by a half-life, and it maps
 * the score to a level.
 */
package me.fennoto.aifriend.chat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Instant;
import java.util.Optional;

import me.fennoto.aifriend.chat.EventPrompts.GameEvent;

import org.junit.jupiter.api.Test;

class EventRulesTest {

    static final Instant T = Instant.parse("2025-03-01T12:00:00Z");

    @Test
    void togglesPowerAndOneSharedCooldownGateTheEventLines() {
        // The default config emits no event lines.
        EventPrompts off = new EventPrompts(EventPrompts.Config.defaults());
        assertTrue(off.accept(GameEvent.death("Alex", "fell"), T).isEmpty());

        // Reading from the test: the cooldown is 30 seconds, the advancement toggle is off, and
        // explosions need a power of at least 6.
        EventPrompts e = new EventPrompts(new EventPrompts.Config(true, 30, true, false, true, true, true, 6));
        assertTrue(e.accept(GameEvent.advancement("Alex", "Stone Age"), T).isEmpty());   // toggled off
        assertTrue(e.accept(GameEvent.explosion("tnt", 4), T).isEmpty());                 // too weak
        // The death reason is put in the line with a closing period added.
        assertEquals(Optional.of("[event] Alex died: fell from a high place."),
                e.accept(GameEvent.death("Alex", "fell from a high place"), T));
        assertTrue(e.accept(GameEvent.firstJoin("Bob"), T.plusSeconds(29)).isEmpty());    // shared cooldown
        // At exactly 30 seconds the shared cooldown is over. A blank name for the killer leaves
        // the line about the boss alone.
        assertEquals(Optional.of("[event] The Wither was defeated."),
                e.accept(GameEvent.bossKilled(EventPrompts.Boss.WITHER, " "), T.plusSeconds(30)));
        // A power of 6.5 passes the threshold and is shown rounded to 7.
        assertEquals(Optional.of("[event] A huge explosion (power 7) caused by creeper just happened."),
                e.accept(GameEvent.explosion("creeper", 6.5), T.plusSeconds(60)));
    }

    @Test
    void deathsInARowSourTheMoodAndItFadesByHalfLife() {
        // The score decays with a half-life of 30 minutes.
        Mood m = new Mood(new Mood.Config(true, 30));
        long t = T.toEpochMilli();
        m.record(GameEvent.death("A", ""), t);
        m.record(GameEvent.death("B", ""), t + 60_000);
        // Two deaths within a minute still leave the mood at CALM.
        assertEquals(Mood.Level.CALM, m.level(t + 60_000));
        m.record(GameEvent.death("C", ""), t + 120_000);                 // third within 5 min: -25 more
        assertEquals(-60, m.score(t + 120_000));
        assertEquals(Mood.Level.UPSET, m.level(t + 120_000));
        assertEquals(-30, m.score(t + 120_000 + 30 * 60_000));           // half after 30 minutes
        m.record(GameEvent.explosion("tnt", 2), t + 120_000 + 30 * 60_000);  // too weak to count
        assertEquals(-30, m.score(t + 120_000 + 30 * 60_000));

        Mood high = new Mood(new Mood.Config(true, 30));
        // Four dragon kills at one instant would go past the top of the scale, so the score stops
        // at 100.
        for (int i = 0; i < 4; i++) high.record(GameEvent.bossKilled(EventPrompts.Boss.ENDER_DRAGON, "A"), t);
        assertEquals(100, high.score(t));
        assertEquals(Mood.Level.THRILLED, high.level(t));
        // With the default config the mood is off, and events leave the score at 0.
        Mood off = new Mood(Mood.Config.defaults());
        off.record(GameEvent.bossKilled(EventPrompts.Boss.WITHER, "A"), t);
        assertEquals(0, off.score(t));
    }
}
