package me.fennoto.aifriend;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StartStopTest {

    @Test
    void thePluginStartsAnswersAndStops(@TempDir Path dir) throws Exception {
        try (PluginRun run = PluginRun.start(dir)) {
            run.await("Ready in \\d+ ms");
            assertTrue(String.join("\n", run.run("/aifriend")).contains("AI Friend 3.0.0"));
            assertTrue(Files.exists(run.dataFolder().resolve("messages_cs.yml")));
            assertTrue(Files.exists(run.dataFolder().resolve("knowledge.txt")));
            run.run("stop");
            run.await("AI Friend disabled. Goodbye!");
        }
    }
}
