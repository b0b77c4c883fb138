/*
 * Checks the per-player daily call limit and the daily cost warning in one run. Alex's second
 * question is refused with the time until the reset. An operator still gets an answer. The cost
 * report shows nonzero token counts, and the warning reaches the console and the operator once
 * each but never Alex.
 */
package me.fennoto.aifriend;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LimitsAndCostTest {

    @Test
    void aLowLimitRefusesTheQuestionAndTheCostWarningGoesOutOnce(@TempDir Path dir) throws Exception {
        // A warning threshold of 0.00001 is crossed by the very first answer, so the warning lines
        // can be counted afterwards.
        try (PluginRun run = PluginRun.start(dir, "interval-seconds", 600, "mentions.enabled", true,
                "limits.enabled", true, "limits.player-daily-calls", 1,
                "cost.enabled", true, "cost.warn-daily-cost", 0.00001)) {
            run.await("Ready in \\d+ ms");
            run.run("join Alex");
            run.run("join Olga op");
            run.run("as Alex /ai what is up?");
            run.await("\\[broadcast] AI Friend: Alex, you ask \"what is up\\?\"");
            run.run("as Alex /ai and now?");
            // With one call allowed a day, Alex's first /ai spends the whole allowance.
            run.await("\\[Alex] .*used up your questions for today\\. More in \\d+ h \\d+ min\\.");
            assertTrue(String.join("\n", run.run("as Alex /aifriend limits")).contains("Left today: 0 questions"));
            run.run("as Olga /ai hi?");                      // an operator bypasses the limits
            run.await("\\[broadcast] AI Friend: Olga, you ask");
            String cost = String.join("\n", run.run("/aifriend cost"));
            assertTrue(cost.matches("(?s).*Today: [1-9]\\d* in, [1-9]\\d* out, cost 0\\.\\d{4}.*"
                    + "Total: [1-9]\\d* in.*Daily warning at: 0\\.0000.*"), cost);
            // Crossed on the first answer: told to the console and the holder of aifriend.cost, once.
            assertEquals(1, count(run, "[Olga] [AI Friend] Today's AI cost is"));
            assertEquals(1, count(run, "[console] [AI Friend] Today's AI cost is"));
            assertEquals(0, count(run, "[Alex] [AI Friend] Today's AI cost is"));
        }
    }

    /**
     * Counts matching lines across the whole server output, not only since the last command.
     */
    static long count(PluginRun run, String start) {
        return run.server.output().stream().filter(l -> l.startsWith(start)).count();
    }
}
