/*
 * Runs long-term memory end to end on MariaDB, starting from a database left at schema version 1
 * with one existing note. The plugin must migrate it to version 2 on start. Chat then creates
 * notes with embeddings, retrieves one into a reply, deletes one at the player's request, and the
 * admin commands list and clear the notes.
 */
package me.fennoto.aifriend.longmemory;

import static me.fennoto.aifriend.StorageKit.mariaDbSettings;
import static me.fennoto.aifriend.StorageKit.say;
import static me.fennoto.aifriend.StorageKit.until;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import me.fennoto.aifriend.PluginRun;
import me.fennoto.aifriend.StorageKit;
import me.fennoto.aifriend.storage.Database;
import me.fennoto.aifriend.storage.Migrations;
import me.fennoto.aifriend.storage.PlayerNotesStore;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LongTermMemoryTest {

    @Test
    void notesAreLearnedRecalledListedAndForgottenOnMariaDb(@TempDir Path dir) throws Exception {
        // A database left at schema version 1 holds a note about Bob.
        StorageKit.resetMariaDb();
        try (Database db = new Database(StorageKit.mariaDb())) {
            // Migrating only to version 1 and adding Bob's note without a vector sets up the older
            // schema that the plugin must upgrade.
            assertEquals(1, Migrations.migrate(db, 1));
            new PlayerNotesStore(db).add(UUID.randomUUID(), "Bob", "Bob keeps bees.", null, null,
                    System.currentTimeMillis()).get();
        }
        try (PluginRun run = PluginRun.start(dir, mariaDbSettings("aifriend", "storage.type", "mariadb",
                "interval-seconds", 3600, "mentions.enabled", true, "knowledge.enabled", false,
                "long-term-memory.enabled", true, "long-term-memory.extract-every-exchanges", 1,
                "long-term-memory.retrieval-top-k", 1, "long-term-memory.embeddings.backend", "openai"))) {
            // Seeing schema v2 shows that the start migrated the existing version 1 database
            // instead of recreating it.
            run.await("data in MariaDB 127.0.0.1:3306/aifriend_test \\(schema v2\\)");
            run.run("join Alex");
            say(run, "chat Alex AI Friend, I love building castles", "AI Friend: Alex");
            until(run, "as Alex /aifriend memory", "- Alex loves building castles\\.");
            say(run, "chat Alex AI Friend, my favourite food is pizza", "AI Friend: Alex");
            until(run, "as Alex /aifriend memory", "- Alex's favourite food is pizza\\.");
            // Both notes from chat must carry a vector from the configured embedding model. Bob's
            // older note has none and is not counted.
            assertEquals(List.of("2"), StorageKit.query(StorageKit.MARIADB, "SELECT COUNT(*) FROM aifriend_player_notes"
                    + " WHERE embedding IS NOT NULL AND embedding_model = 'text-embedding-3-small'"));
            // With retrieval-top-k at 1, only the castle note reaches the reply.
            say(run, "chat Alex AI Friend, any tips about castles?",
                    "AI Friend: Alex, you ask .* \\| note Alex: loves building castles\\.$");

            say(run, "chat Alex AI Friend, please forget that I love building castles",
                    "Long-term memory: deleted 1 note\\(s\\) of Alex at their request");
            say(run, "as Alex /aifriend memory", "What I remember about Alex \\(1\\)");
            say(run, "/aifriend memory Bob", "- Bob keeps bees\\.");
            // After Alex's request removed the castle note, Bob's note and Alex's pizza note
            // remain, so the final clear reports 1 because Bob's note is already gone.
            say(run, "/aifriend forget Bob", "Forgot 1 notes about Bob\\.");
            say(run, "/aifriend forget-all", "Forgot all notes about all players \\(1\\)");
            say(run, "as Alex /aifriend memory", "I have no notes about Alex\\.");
        }
    }
}
