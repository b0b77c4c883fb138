/*
 * Starts the plugin with OLD_FILE as its config and checks the result on disk and through the
 * status command. The file must be backed up unchanged, then rewritten with the bundled options,
 * their comments and the renamed values. Because the old file implies the removed proxy provider,
 * the run must end with no usable provider.
 */
package me.fennoto.aifriend.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import me.fennoto.aifriend.PluginRun;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConfigurationTest {

    @Test
    void anOldFileIsBackedUpCompletedAndLeftOnTheRefusedProxy(@TempDir java.nio.file.Path dir) throws Exception {
        try (PluginRun run = PluginRun.startWithFile(dir, ConfigUpdaterTest.OLD_FILE)) {
            // The backup is named after the old version, 0.
            run.await("config.yml updated to version 1: \\d+ new option\\(s\\) added \\(backup: config.yml.bak-v0\\)");
            run.await("still uses the removed provider \"proxy\"");
            // The backup must be byte-for-byte the file the admin had.
            assertEquals(ConfigUpdaterTest.OLD_FILE, Files.readString(run.dataFolder().resolve("config.yml.bak-v0")));
            String updated = Files.readString(run.dataFolder().resolve("config.yml"));
            assertTrue(updated.contains("# How often (in seconds, 5-3600) the bot reads"), "comments come with the new options");
            YamlConfiguration c = YamlConfiguration.loadConfiguration(run.dataFolder().resolve("config.yml").toFile());
            // The old value is carried over to the new key name, and the old key is gone.
            assertEquals(45, c.getInt("interval-seconds"));
            assertEquals("Robo", c.getString("chatbot-name"));
            assertFalse(c.contains("timer_interval"));
            // The status command must report that no provider can be used, rather than fall back
            // to another one.
            assertTrue(String.join("\n", run.run("/aifriend status")).contains("no usable AI provider"));
        }
    }
}
