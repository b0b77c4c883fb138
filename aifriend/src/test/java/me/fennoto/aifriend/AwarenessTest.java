/*
 * Drives one plugin run through world awareness, private hints and time-bound personas by typing
 * console lines and matching the printed output. The world set up here (time, rain, a nearby
 * zombie, biome) must reach the request sent to the AI. A banned word must be masked in the echoed
 * answer. Shout and spam hints must go only to the player who caused them. The pirate persona must
 * be active at night and inactive by day.
 */
package me.fennoto.aifriend;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AwarenessTest {

    @Test
    void theWorldReachesTheAnswerHintsArePrivateAndPersonasFollowTheTime(@TempDir Path dir) throws Exception {
        // A 600 s interval keeps timed scans from answering during the test. The 5 s context
        // refresh is short enough for the polling loop below to catch the change.
        try (PluginRun run = PluginRun.start(dir, "interval-seconds", 600, "mentions.enabled", true,
                "server-context.enabled", true, "server-context.refresh-seconds", 5,
                "server-context.share-percent", 0, "supervision.enabled", true,
                "reply-filter.enabled", true, "reply-filter.banned-words", List.of("creeper"),
                "personas.enabled", true, "personas.list", List.of(
                        Map.of("name", "pirate", "prompt", "Talk like a pirate.", "time", "night")))) {
            run.await("Ready in \\d+ ms");
            for (String line : List.of("join Alex", "join Bob", "time 18000", "weather rain",
                    "spawn zombie Alex", "biome Alex minecraft:dark_forest", "chat Alex any zombie near me?")) {
                run.run(line);
            }
            // The world is sampled every few seconds; wait until a request carries the last change.
            String request = "";
            for (long end = System.nanoTime() + PluginRun.WAIT.toNanos();
                 !request.contains("dark forest") && System.nanoTime() < end; Thread.sleep(500)) {
                run.run("/aifriend simulate nocall");
                request = run.await("Request: ");
            }
            assertTrue(request.contains("\"nearby_hostile_mobs\":\"1 zombie\""), request);
            run.run("as Alex /ai is a creeper near me too?");
            // The banned word comes back masked as three asterisks, and the reply carries the
            // night, the rain, and Alex's biome and zombie from the setup above.
            run.await("\\[broadcast] AI Friend: Alex, you ask \"is a \\*\\*\\* near me too\\?\" "
                    + "\\| ctx night, raining, 2 \\| Alex: world, dark forest, 1 zombie");

            run.run("chat Bob WHY IS EVERYONE SO QUIET TODAY");
            run.await("\\[Bob] \\[AI Friend] No need to shout");
            for (int i = 0; i < 3; i++) run.run("chat Bob buy my stuff");
            run.await("\\[Bob] \\[AI Friend] Easy there");
            // Hints are private: neither Alex nor the broadcast may have received the shouting
            // hint that went to Bob.
            assertEquals(0, run.server.output().stream().filter(l -> l.startsWith("[Alex] [AI Friend] No need")
                    || l.startsWith("[broadcast] [AI Friend] No need")).count());

            run.run("/aifriend simulate nocall");
            run.await("Persona: pirate");
            run.run("time 1000");
            run.run("/aifriend simulate nocall");
            run.await("Persona: none");
        }
    }
}
