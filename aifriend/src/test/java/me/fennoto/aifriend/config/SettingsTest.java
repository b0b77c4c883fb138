/*
 * Loads Settings directly from the bundled YAML, collecting warnings in a list instead of a
 * logger, and checks defaults, fallbacks for invalid values, the storage type alias and key
 * masking. Each test starts from its own fresh copy of the bundled config, so the tests share no
 * state.
 */
package me.fennoto.aifriend.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import me.fennoto.aifriend.PluginRun;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

class SettingsTest {

    @Test
    void theBundledConfigLoadsWithoutAWarningAndHasNoUsableKey() throws Exception {
        List<String> warnings = new ArrayList<>();
        Settings s = Settings.load(PluginRun.bundledConfig(), PluginRun.recording(warnings));
        assertEquals(List.of(), warnings);
        assertEquals("en", s.locale());
        // With no API key configured, the masked key is shown as a single dash.
        assertEquals("-", s.activeMaskedKey());
        assertTrue(s.features().knowledge().enabled());
    }

    @Test
    void badValuesAreWarnedAboutAndReplacedByTheirDefaults() throws Exception {
        YamlConfiguration c = PluginRun.bundledConfig();
        // Eight values are changed below and exactly eight warnings are expected, so adding
        // another bad value here means raising that count.
        c.set("interval-seconds", 2);
        c.set("chattiness", "loud");
        c.set("chatbot-name", "   ");
        c.set("storage.type", "postgres");
        c.set("storage.sqlite.file", "../elsewhere.db");
        c.set("provider.primary", "gemini");
        c.set("provider.providers.ollama.base-url", "localhost:11434");
        c.set("openai_api_key", "sk-left-over-from-1x");
        List<String> warnings = new ArrayList<>();
        Settings s = Settings.load(c, PluginRun.recording(warnings));

        assertEquals(60, s.intervalSeconds());
        assertEquals(Settings.Chattiness.NORMAL, s.chattiness());
        assertEquals("AI Friend", s.chatbotName());
        assertEquals("SQLite " + Settings.Storage.DEFAULT_FILE, s.storage().describe());
        assertEquals("openai", s.provider().primary());
        assertEquals("http://localhost:11434", s.provider().providers().get("ollama").baseUrl());
        assertEquals(8, warnings.size(), String.join("\n", warnings));
        assertTrue(warnings.stream().anyMatch(w -> w.startsWith("interval-seconds must be between 5 and 3600")));
        assertTrue(warnings.stream().anyMatch(w -> w.startsWith("The top-level openai_api_key")));
    }

    @Test
    void mysqlIsAnotherNameForMariadb() throws Exception {
        YamlConfiguration c = PluginRun.bundledConfig();
        // Case and surrounding spaces are ignored, and mysql selects MariaDB without any warning.
        c.set("storage.type", " MySQL ");
        List<String> warnings = new ArrayList<>();
        Settings s = Settings.load(c, PluginRun.recording(warnings));
        assertTrue(s.storage().mariadb());
        assertEquals(List.of(), warnings);
    }

    @Test
    void keysAreMaskedForDisplay() {
        // A nine-character key is shown only as stars. The nineteen-character key keeps its first
        // three and last four characters, so sk-abcdef0123456789 becomes sk-...6789.
        assertEquals("****", Settings.mask("short-key"));
        assertEquals("sk-...6789", Settings.mask("sk-abcdef0123456789"));
    }
}
