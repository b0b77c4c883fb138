/*
 * Covers server knowledge in two ways. One is end to end, through a running plugin: the knowledge
 * file, taught facts, retrieval into the reply, and the commands when the feature is off. The
 * other works directly on ServerKnowledge and on KnowledgeBase parsing of the self-knowledge
 * status text. The settings helper builds a Settings object from the bundled config plus
 * overrides, so the unit tests need no server.
 */
package me.fennoto.aifriend.knowledge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;

import me.fennoto.aifriend.PluginRun;
import me.fennoto.aifriend.config.Settings;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class KnowledgeTest {

    /**
     * Arguments come in pairs of path and value, applied in order to a copy of the bundled config.
     * An odd count fails on the last index, and any warnings are dropped.
     */
    static Settings settings(Object... changes) throws Exception {
        YamlConfiguration c = PluginRun.bundledConfig();
        for (int i = 0; i < changes.length; i += 2) c.set((String) changes[i], changes[i + 1]);
        return Settings.load(c, PluginRun.recording(new ArrayList<>()));
    }

    @Test
    void anEntryOfTheFileAndATaughtFactReachThePromptAndTheCommandsSaySoWhenOff(@TempDir Path dir) throws Exception {
        try (PluginRun run = PluginRun.start(dir, "interval-seconds", 5)) {
            run.await("Ready in \\d+ ms");
            // The bundled knowledge.txt is written to the data folder on start. Appending a
            // heading and a line adds one entry, which takes effect after reload.
            Path file = run.dataFolder().resolve("knowledge.txt");
            assertTrue(Files.readString(file).contains("# Server rules"));
            Files.writeString(file, "\n# Diamond shop\nThe diamond shop is behind the fountain.\n", StandardOpenOption.APPEND);
            run.run("/aifriend reload");
            run.await("Configuration and messages reloaded");
            run.run("/aifriend teach The nether portal is at x 100 z 200");
            run.await("Got it, I'll remember: The nether portal");
            run.run("/aifriend knowledge");
            // Three file entries are the two bundled ones plus the appended diamond shop, and the
            // one taught fact is the portal.
            run.await("Entries from files: 3 \\| Self-knowledge: 8 \\| Taught facts: 1");
            run.run("join Alex");
            run.run("chat Alex where is the diamond shop?");
            run.await("AI Friend: Alex, you ask .*\\| Diamond shop: The diamond shop is behind");
            run.run("chat Alex which features are on?");
            // The start override sets only the interval, so the self-knowledge entry reports that
            // no feature is on.
            run.await("AI Friend: Alex, you ask \"which features are on\\?\" .*Which features are on at this server right now: On: none");
            run.run("/aifriend knowledge list");
            run.await("1\\. The nether portal is at x 100 z 200");
            run.run("/aifriend knowledge forget 1");
            run.await("Forgot: The nether portal");
            // every start and reload above built the self-knowledge without cutting an entry
            assertTrue(run.server.output().stream().noneMatch(l -> l.contains("was cut")));

            // Once knowledge is off, every knowledge subcommand answers with the same notice. The
            // learned-facts list reports its own feature as off.
            run.config("knowledge.enabled", false);
            run.run("/aifriend reload");
            run.await("Configuration and messages reloaded");
            for (String line : List.of("teach A fact", "knowledge", "knowledge list", "knowledge forget 1")) {
                run.run("/aifriend " + line);
                run.await("\\[console\\] .*Server knowledge is turned off");
            }
            run.run("/aifriend learned list");
            run.await("\\[console\\] .*Learning facts from the chat is off");
        }
    }

    @Test
    void teachingRefusesEmptyTooLongAndFullAndForgetChecksTheNumber(@TempDir Path dir) throws Exception {
        Settings s = settings();
        ServerKnowledge k = new ServerKnowledge(dir, PluginRun.recording(new ArrayList<>()));
        // Blank text and text made only of # or // markers count as empty, so nothing is stored.
        assertEquals(ServerKnowledge.TeachResult.EMPTY, k.teach(" \n# ", s));
        assertEquals(ServerKnowledge.TeachResult.EMPTY, k.teach("// ", s));
        assertEquals(ServerKnowledge.TeachResult.TOO_LONG, k.teach("x".repeat(401), s));
        // The markers are stripped, the lines are joined, and the double space collapses to one,
        // giving the stored text asserted next.
        assertEquals(ServerKnowledge.TeachResult.ADDED, k.teach("// The farm\n#is at  spawn", s));
        assertEquals(List.of("The farm is at spawn"), k.taught());
        // A fresh folder gets the bundled knowledge file with its two entries.
        assertEquals(2, k.fileEntries());
        assertEquals("The farm is at spawn", k.retrieve("where is the farm", s.features().knowledge()).getFirst().text());
        // Numbers are one-based, so with a single taught fact both 0 and 2 are out of range and
        // return null.
        assertNull(k.forgetTaught(0, s));
        assertNull(k.forgetTaught(2, s));
        StringBuilder full = new StringBuilder();
        // The file is written after k was built, so teach must count what is on disk. 500 facts
        // reach the cap, and forgetting number 500 returns Fact 499 and frees the slot that One
        // more then takes at index 499.
        for (int i = 0; i < 500; i++) full.append("Fact ").append(i).append("\n\n");
        Files.writeString(dir.resolve("knowledge-taught.txt"), full);
        assertEquals(ServerKnowledge.TeachResult.FULL, k.teach("One more", s));
        assertEquals("Fact 499", k.forgetTaught(500, s));
        assertEquals(ServerKnowledge.TeachResult.ADDED, k.teach("One more", s));
        assertEquals("One more", k.taught().get(499));
    }

    /**
     * Every listed feature is set off and then on. Each time the status text must parse, with no
     * warning, into exactly two entries.
     */
    @Test
    void theFeatureListsFitInOneEntryWithEverythingOnOrOff() throws Exception {
        String[] all = {"personas", "memory", "limits", "mentions", "opt-out", "events", "long-term-memory",
            "server-context", "mood", "relationships", "boredom", "supervision", "knowledge.learning"};
        for (boolean on : new boolean[] {false, true}) {
            List<Object> changes = new ArrayList<>();
            for (String f : all) {
                changes.add(f + ".enabled");
                changes.add(on);
            }
            List<String> warnings = new ArrayList<>();
            KnowledgeBase kb = KnowledgeBase.parse(SelfKnowledge.status(settings(changes.toArray())), "self", PluginRun.recording(warnings));
            assertEquals(List.of(), warnings);
            assertEquals(2, kb.size());
            // The full list sits in entry 0 when everything is on and in entry 1 when everything
            // is off. It must end with a period and contain the opt-out phrase, which shows
            // nothing was cut. The other entry must contain no semicolon.
            String list = kb.entries().get(on ? 0 : 1).text();
            assertTrue(list.endsWith(".") && list.contains("players can mute me"), list);
            assertFalse(kb.entries().get(on ? 1 : 0).text().contains(";"));
        }
    }
}
