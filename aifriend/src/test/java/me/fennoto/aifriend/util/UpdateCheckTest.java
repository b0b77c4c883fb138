/*
 * Tests the update check three ways. When the update service reports 3.1.0, the plugin logs the
 * newer version and shows a notice only to an operator who joins. When the reported version
 * matches, nobody is told and the check endpoint is called once; with the switch off it is never
 * called. The last test drives UpdateChecker directly against a local service, which it is pointed
 * at through the aifriend.update-url system property.
 */
package me.fennoto.aifriend.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.logging.Logger;

import me.fennoto.aifriend.PluginRun;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.ai.AiService;

class UpdateCheckTest {

    @Test
    void aNewerVersionIsLoggedAndAdminsAreToldOnJoin(@TempDir Path dir) throws Exception {
        try (PluginRun run = PluginRun.startServing("3.1.0", dir, "update-check", true)) {
            run.await("New version: .*3\\.1\\.0");
            run.run("join Bob");
            assertTrue(String.join("\n", run.run("join Alex op"))
                    .contains("[Alex] [AI Friend] AI Friend 3.1.0 is available: https://"));
            // Bob joined without op, so no output line may be addressed to him.
            assertFalse(run.server.output().stream().anyMatch(l -> l.startsWith("[Bob] ")));
        }
    }

    @Test
    void theSameVersionTellsNobodyAndTheSwitchAsksNothing(@TempDir Path dir) throws Exception {
        try (PluginRun run = PluginRun.start(dir.resolve("same"), "update-check", true)) {
            run.await("checking for updates");
            run.await("Ready in");
            assertTrue(run.run("join Alex op").stream().noneMatch(l -> l.startsWith("[Alex]")));
            // The count stays at one after the join, so joining does not start a second check.
            assertEquals(1, run.ai.calls("/update"));
        }
        try (PluginRun run = PluginRun.start(dir.resolve("off"), "update-check", false)) {
            run.await("Updates off");
            assertEquals(0, run.ai.calls("/update"));
        }
    }

    @Test
    void theSuffixIsIgnoredAnyDifferenceCountsAndAFailureIsNoUpdate() throws Exception {
        Logger log = Logger.getAnonymousLogger();
        // The service reports 3.0.0-beta. A checker at 3.0.0 sees no update because the suffix is
        // dropped, while one at 3.2.0 reports it, so any difference counts, even an older release.
        try (AiService ai = AiService.start(0, "3.0.0-beta")) {
            System.setProperty("aifriend.update-url", ai.baseUrl() + "/update?resource=");
            UpdateChecker same = new UpdateChecker("3.0.0", log);
            same.check();
            assertNull(same.newerVersion());
            UpdateChecker older = new UpdateChecker("3.2.0", log);
            older.check();
            assertEquals("3.0.0-beta", older.newerVersion());
        }
        // The request to port 1 on loopback fails. The test relies on check() not throwing and on
        // newerVersion staying null after that failure.
        System.setProperty("aifriend.update-url", "http://127.0.0.1:1/update?resource=");
        UpdateChecker down = new UpdateChecker("3.0.0", log);
        down.check();
        assertNull(down.newerVersion());
    }
}
