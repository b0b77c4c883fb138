/*
 * Drives a running plugin through several reloads to check which message text a joined player
 * sees. The locale moves to Czech, then back to English with an admin-edited message file, then to
 * a file holding only a prefix, and finally to a locale that has no file. Each step changes the
 * config or the data folder, reloads, and then searches the output of a command run as Alex.
 */
package me.fennoto.aifriend.config;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import me.fennoto.aifriend.PluginRun;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MessagesTest {

    @Test
    void theLocaleSwitchesOnReloadAndTheAdminsEditsWin(@TempDir Path dir) throws Exception {
        try (PluginRun run = PluginRun.start(dir)) {
            run.await("Ready in");
            run.run("join Alex");
            run.config("locale", "cs");
            run.run("/aifriend reload");
            assertTrue(String.join("\n", run.run("as Alex /aifriend")).contains("Zeptej se mě přes /ai"));

            Path en = run.dataFolder().resolve("messages_en.yml");
            // This edits the copy in the data folder, so the reply proves that reload reads the
            // admin's file rather than the bundled text.
            Files.writeString(en, Files.readString(en).replace("Configuration and messages reloaded.", "Done, boss."));
            run.config("locale", "en");
            assertTrue(String.join("\n", run.run("/aifriend reload")).contains("[AI Friend] Done, boss."));
            // A key the admin's file lacks still comes from the bundled text.
            Files.writeString(en, "prefix: \"[Mine] \"\n");
            run.run("/aifriend reload");
            assertTrue(String.join("\n", run.run("as Alex /aifriend")).contains("[Mine] AI Friend 3.0.0. Ask me with /ai"));

            // A locale with no matching file must not break the replies: the plugin logs the
            // fallback and answers in English.
            run.config("locale", "xx");
            run.run("/aifriend reload");
            run.await("messages_xx.yml not found; using English");
            assertTrue(String.join("\n", run.run("as Alex /aifriend")).contains("Ask me with /ai"));
        }
    }
}
