/*
 * Runs the whole plugin in the test harness and steers it through an "api" command. The command
 * reads the bot's state, puts it to sleep and wakes it, and installs a response hook that
 * rewrites, cancels or passes the bot's lines. The harness command output and the broadcast log
 * lines are what the assertions read.
 */
package me.fennoto.aifriend.api;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import me.fennoto.aifriend.PluginRun;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ApiTest {

    @Test
    void anotherPluginReadsAndStearsTheBotAndRewritesOrDropsItsLines(@TempDir Path dir) throws Exception {
        try (PluginRun run = PluginRun.start(dir, "interval-seconds", 5)) {
            // Commands are only sent once startup has logged that it is ready.
            run.await("Ready in");
            assertTrue(String.join("\n", run.run("api")).contains("state() = RUNNING"));
            assertTrue(String.join("\n", run.run("api sleep 2")).contains("state() = SLEEPING"));
            assertTrue(String.join("\n", run.run("api wake")).contains("wake() = true"));
            // A second wake returns false, because the bot is already awake.
            assertTrue(String.join("\n", run.run("api wake")).contains("wake() = false"));

            run.run("join Alex");
            run.run("respond rewrite Said another way");
            run.run("chat Alex do you like cake?");
            run.await("\\[broadcast\\] AI Friend: Said another way");
            assertTrue(String.join("\n", run.run("api")).contains("lastMessage() = Said another way"));

            run.run("respond cancel");
            run.run("chat Alex hello again");
            run.await("TIMED .*hello again.*: cancel");
            run.run("respond pass");
            run.run("chat Alex and now?");
            String next = run.await("\\[broadcast\\] AI Friend: ");
            // The cancelled exchange must not carry over. The next reply answers the new line and
            // does not mention the cancelled one.
            assertTrue(next.contains("and now?") && !next.contains("hello again"), next);
        }
    }
}
