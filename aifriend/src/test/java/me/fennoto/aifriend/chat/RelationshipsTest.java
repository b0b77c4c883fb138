/*
 * Tests relationships between the bot and players at two levels. One test runs the whole plugin
 * with low thresholds, checking that levels rise with answered exchanges, that nicknames can be
 * set, refused and cleared, and that both survive a restart. The other works on Relationships and
 * RelationshipStore over an in-memory database. It checks how saved rows merge with changes made
 * before the load, that a failed flush keeps its changes for the next one, and that forget-all
 * also clears rows this run never loaded.
 */
package me.fennoto.aifriend.chat;

import static me.fennoto.aifriend.StorageKit.say;
import static me.fennoto.aifriend.StorageKit.until;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.sql.SQLException;
import java.util.List;
import java.util.UUID;

import me.fennoto.aifriend.PluginRun;
import me.fennoto.aifriend.storage.Database;
import me.fennoto.aifriend.storage.DbConfig;
import me.fennoto.aifriend.storage.Migrations;
import me.fennoto.aifriend.storage.RelationshipStore;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RelationshipsTest {

    @Test
    void playersGrowCloserPickNicknamesAndAreKnownAfterARestart(@TempDir Path dir) throws Exception {
        // A one-hour interval keeps the timer from answering on its own, and the thresholds of 1,
        // 2 and 3 exchanges let each level be reached in a few lines. The banned word is there to
        // test a refused nickname.
        try (PluginRun run = PluginRun.start(dir, "interval-seconds", 3600, "mentions.enabled", true,
                "knowledge.enabled", false, "relationships.enabled", true,
                "relationships.acquaintance-after", 1, "relationships.regular-after", 2,
                "relationships.friend-after", 3, "reply-filter.enabled", true,
                "reply-filter.banned-words", List.of("darn"))) {
            // Commands are only sent once the database has been opened at the expected schema.
            run.await("data in SQLite ai-friend.db \\(schema v2\\)");
            run.run("join Alex");
            // Each answered exchange counts; the level follows the thresholds.
            say(run, "chat Alex AI Friend, hello there", "AI Friend: Alex, you say \"AI Friend, hello there\"$");
            until(run, "as Alex /aifriend nickname", "Our relationship: acquaintance \\| Known for 0 days \\| Your nickname: -");
            say(run, "chat Alex AI Friend, nice weather", "AI Friend: Alex, you say .* \\| Alex acquaintance 0d$");
            until(run, "as Alex /aifriend nickname", "Our relationship: regular");
            // The nickname is refused because it matches the banned word "darn" despite the
            // different case.
            say(run, "as Alex /aifriend nickname Darn", "\\[Alex] .*I can't use that nickname");
            say(run, "as Alex /aifriend nickname Ali the Great", "\\[Alex] .*Okay, I'll call you Ali the Great\\.");
            // Once set, the nickname replaces the player's name in the bot's reply.
            say(run, "chat Alex AI Friend, what now", "AI Friend: Ali the Great, you say .* \\| Alex regular 0d aka Ali the Great$");
            until(run, "as Alex /aifriend nickname", "Our relationship: friend");

            // After the restart the level and nickname come back from the saved database file.
            run.restart();
            run.await("data in SQLite ai-friend.db \\(schema v2\\)");
            run.run("join Alex");
            until(run, "as Alex /aifriend nickname", "Our relationship: friend \\| .* Your nickname: Ali the Great");
            say(run, "as Alex /aifriend nickname clear", "\\[Alex] .*Your nickname is removed\\.");
            say(run, "as Alex /aifriend nickname", "Our relationship: friend \\| .* Your nickname: -");
        }
    }

    @Test
    void savedRecordsMergeWithThisRunAndFailedWritesAreRetried() throws Exception {
        try (Database db = new Database(DbConfig.memory())) {
            // The tables have to exist before the store can save.
            Migrations.migrate(db);
            RelationshipStore store = new RelationshipStore(db);
            UUID alex = UUID.randomUUID(), bob = UUID.randomUUID();
            // The saved records are Alex with 40 interactions and a nickname, and Bob with 7.
            store.save(List.of(new Relationships.Entry(alex, "Alex", 40, 100, 200, "Ali"),
                    new Relationships.Entry(bob, "Bob", 7, 100, 200, null)));
            Relationships r = new Relationships();
            r.attach(store);
            // Seen and forgotten while the saved records were still loading.
            r.interaction(alex, "Alexx", 500);
            // Bob is forgotten before the load, so his saved row must not come back.
            r.forget(bob);
            r.load();
            // The merge keeps the saved third field and nickname, adds this run's one interaction
            // (40 + 1 = 41), and takes the newer name and the time 500.
            Relationships.Entry merged = new Relationships.Entry(alex, "Alexx", 41, 100, 500, "Ali");
            assertEquals(List.of(merged), List.copyOf(r.all()));
            r.flush();
            assertEquals(List.of(merged), store.loadAll());

            // A write that fails keeps the change for the next flush.
            r.interaction(alex, "Alexx", 600);
            // Dropping the table makes the next flush fail.
            db.call(c -> c.createStatement().execute("DROP TABLE aifriend_relationships"));
            assertThrows(SQLException.class, r::flush);
            // Removing the version-2 mark makes the migration create the table again, so the kept
            // change can be written.
            db.call(c -> c.createStatement().executeUpdate("DELETE FROM aifriend_schema_version WHERE version = 2"));
            Migrations.migrate(db);
            r.flush();
            // The interaction that failed to flush is written now, taking 41 to 42.
            assertEquals(42, store.loadAll().getFirst().interactions());

            // forget-all also clears rows this run never loaded.
            store.save(List.of(new Relationships.Entry(bob, "Bob", 1, 1, 1, null)));
            // The count returned is 1, which matches the one entry this run holds. The flush must
            // still clear Bob's row, which was saved directly to the store.
            assertEquals(1, r.forgetAll());
            r.flush();
            assertTrue(store.loadAll().isEmpty());
        }
    }
}
