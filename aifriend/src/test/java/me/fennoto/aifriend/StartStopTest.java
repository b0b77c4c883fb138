/*
 * Checks the startup banner, the default files written to the data folder, the silent skip of
 * metrics and the shutdown line. A second test checks that an empty API key leaves the bot idle
 * with a log line naming the settings to fix.
 */
package me.fennoto.aifriend;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StartStopTest {

    @Test
    void thePluginStartsWithItsBannerAnswersAndStops(@TempDir Path dir) throws Exception {
        try (PluginRun run = PluginRun.start(dir, "metrics", true)) {
            // The + in these patterns allows for the banner's column padding.
            run.await("Bot +AI Friend via openai \\(every 60 s\\)");
            run.await("Language +English / messages en +Updates off");
            run.await("Ready in \\d+ ms");
            assertTrue(String.join("\n", run.run("/aifriend")).contains("AI Friend 3.0.0"));
            for (String file : new String[] {"config.yml", "messages_en.yml", "messages_cs.yml", "knowledge.txt"}) {
                assertTrue(Files.exists(run.dataFolder().resolve(file)), file);
            }
            // No bStats id in this build: metrics are skipped without a word.
            assertFalse(run.server.output().stream().anyMatch(l -> l.contains("bStats") || l.startsWith("[ERROR]")));
            run.run("stop");
            run.await("AI Friend disabled. Goodbye!");
        }
    }

    @Test
    void withoutAKeyTheLogSaysWhatToSet(@TempDir Path dir) throws Exception {
        // The banner in the other test names openai as the provider in use, so clearing its key
        // leaves no usable provider.
        try (PluginRun run = PluginRun.start(dir, "provider.providers.openai.api-key", "")) {
            run.await("No usable AI provider: set provider.primary and its api-key");
            run.await("Bot +idle, no usable provider");
        }
    }
}
