/*
 * Checks that each game event (join, death, advancement, dragon kill, large explosion) sets off
 * its own scan that answers at once. It also checks that the mood score ends where the events'
 * effects add up. A 600 s interval and a zero event cooldown keep timed scans out of the way and
 * let events follow each other closely.
 */
package me.fennoto.aifriend;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GameEventsTest {

    @Test
    void eachEventIsAnsweredAtOnceAndMovesTheMood(@TempDir Path dir) throws Exception {
        // A long interval: only the scan an event starts can answer.
        try (PluginRun run = PluginRun.start(dir, "interval-seconds", 600, "events.enabled", true,
                "events.cooldown-seconds", 0, "events.explosion", true, "events.explosion-min-power", 3.0,
                "mood.enabled", true)) {
            run.await("Ready in \\d+ ms");
            // Each pair is a console line that fires one event and the start of the event text
            // expected back in the bot's answer.
            String[][] steps = {
                    {"join Alex", "Alex joined the server for the"},
                    {"death Alex Alex fell from a high place", "Alex died: Alex fell from"},
                    {"advancement Alex Stone Age", "Alex earned the advancement \"Stone"},
                    {"kill ender_dragon Alex", "The Ender Dragon was defeated by"},
                    {"prime creeper 3", "A huge explosion \\(power 3\\)"}};
            for (String[] step : steps) {
                run.run(step[0]);
                run.await("\\[broadcast] AI Friend: Saw that \\| " + step[1]);
                Thread.sleep(200);          // the scan ends just after its answer; the next event starts its own
            }
            // +10 first join, -12 death, +8 advancement, +35 boss, -6 explosion
            String status = String.join("\n", run.run("/aifriend status"));
            // The deltas listed above sum to 35, and the pattern accepts 34 or 35 with the
            // cheerful label.
            assertTrue(status.matches("(?s).*Mood: cheerful \\(3[45]\\).*"), status);
        }
    }
}
