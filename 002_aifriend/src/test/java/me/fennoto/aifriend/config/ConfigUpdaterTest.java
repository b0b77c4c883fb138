package me.fennoto.aifriend.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

class ConfigUpdaterTest {

    static final String OLD_FILE = """
            openai_api_key: sk-old-trial-key
            chatbot_name: Robo
            preffered_language: Czech
            timer_interval: 45
            player_dissinterest: false
            """;

    @Test
    void aFirstLineFileIsBroughtUpToDate() throws Exception {
        YamlConfiguration user = new YamlConfiguration();
        user.loadFromString(OLD_FILE);
        YamlConfiguration defaults = SettingsTest.bundledConfig();

        ConfigUpdater.flagRetiredProxy(user);
        int added = ConfigUpdater.merge(user, defaults);
        int moved = ConfigUpdater.migrate(user, ConfigUpdater.RENAMES);

        assertTrue(added > 50, "added " + added);
        assertEquals(4, moved);
        assertEquals("proxy", user.getString("provider.primary"));
        assertEquals("Robo", user.getString("chatbot-name"));
        assertEquals(45, user.getInt("interval-seconds"));
        assertFalse(user.getBoolean("stop-when-ignored"));
        assertNull(user.get("timer_interval"));
        assertEquals(defaults.getInt(ConfigUpdater.VERSION_KEY), user.getInt(ConfigUpdater.VERSION_KEY));
        assertFalse(user.getComments("interval-seconds").isEmpty());

        // Read back from its saved text, the file leaves the bot on the refused proxy.
        YamlConfiguration saved = new YamlConfiguration();
        saved.loadFromString(user.saveToString());
        List<String> warnings = new ArrayList<>();
        Settings s = Settings.load(saved, SettingsTest.recording(warnings));
        assertTrue(s.provider().retiredProxy());
        assertEquals("Czech", s.language());
        assertTrue(warnings.stream().anyMatch(w -> w.startsWith("The top-level openai_api_key")));
    }

    @Test
    void anExplicitPrimaryIsNeverTurnedIntoTheProxy() throws Exception {
        YamlConfiguration user = new YamlConfiguration();
        user.loadFromString("openai_api_key: sk-x\nprovider:\n  primary: ollama\n");
        ConfigUpdater.flagRetiredProxy(user);
        assertEquals("ollama", user.getString("provider.primary"));
    }

    @Test
    void mergeKeepsTheAdminsValues() throws Exception {
        YamlConfiguration user = new YamlConfiguration();
        user.loadFromString("interval-seconds: 120\n");
        ConfigUpdater.merge(user, SettingsTest.bundledConfig());
        assertEquals(120, user.getInt("interval-seconds"));
    }
}
