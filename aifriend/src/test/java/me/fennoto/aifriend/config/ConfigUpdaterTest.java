/*
 * Checks the order of steps in the config updater on a file that has a user-chosen primary
 * provider. First the retired proxy is flagged, then the bundled defaults are merged in, and then
 * old key names are renamed. OLD_FILE is shared with ConfigurationTest as the old-style file to
 * upgrade.
 */
package me.fennoto.aifriend.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import me.fennoto.aifriend.PluginRun;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

class ConfigUpdaterTest {

    /**
     * These old-style keys, including their misspellings, are what the rename list has to cover.
     */
    static final String OLD_FILE = """
            openai_api_key: sk-old-trial-key
            chatbot_name: Robo
            preffered_language: Czech
            timer_interval: 45
            player_dissinterest: false
            """;

    @Test
    void theAdminsValuesWinAndAnExplicitPrimaryIsNeverTurnedIntoTheProxy() throws Exception {
        YamlConfiguration user = new YamlConfiguration();
        user.loadFromString("openai_api_key: sk-x\nprovider:\n  primary: ollama\ninterval-seconds: 120\ntimer_interval: 45\n");
        // The file names its primary explicitly, so flagging must leave that value alone.
        ConfigUpdater.flagRetiredProxy(user);
        ConfigUpdater.merge(user, PluginRun.bundledConfig());
        assertEquals("ollama", user.getString("provider.primary"));
        // An existing key without comments gets the bundled ones.
        assertFalse(user.getComments("interval-seconds").isEmpty());
        assertEquals(120, user.getInt("interval-seconds"));
        // The old name moves last, so the admin's old value wins over the new one.
        assertEquals(1, ConfigUpdater.migrate(user, ConfigUpdater.RENAMES));
        assertEquals(45, user.getInt("interval-seconds"));
    }
}
