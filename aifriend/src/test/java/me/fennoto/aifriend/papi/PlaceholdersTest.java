/*
 * Registers the PlaceholderAPI expansion in a running plugin, mutes Alex, and resolves every
 * aifriend placeholder in one request, plus an unknown one.
 */
package me.fennoto.aifriend.papi;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import me.fennoto.aifriend.PluginRun;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PlaceholdersTest {

    @Test
    void everyPlaceholderResolvesAndAnUnknownOneStays(@TempDir Path dir) throws Exception {
        try (PluginRun run = PluginRun.start(dir, "opt-out.enabled", true, "mood.enabled", true,
                "limits.enabled", true, "limits.player-daily-calls", 7)) {
            run.await("PlaceholderAPI expansion registered");
            run.run("join Alex");
            run.run("as Alex /aifriend mute");
            String line = run.run("papi Alex %aifriend_state%|%aifriend_mood%|%aifriend_relationship%|"
                    + "%aifriend_nickname%|%aifriend_lastmessage%|%aifriend_provider%|%aifriend_queued%|"
                    + "%aifriend_muted%|%aifriend_calls_left%|%aifriend_bogus%").getLast();
            // Expected, in order: state running, a lowercase mood word, empty relationship,
            // nickname and last message, provider openai, 0 queued, muted true after the mute, 7
            // calls left out of the daily limit of 7, and the unknown placeholder left as is.
            assertTrue(line.matches("\\[papi] running\\|[a-z]+\\|\\|\\|\\|openai\\|0\\|true\\|7\\|%aifriend_bogus%"), line);
        }
    }
}
