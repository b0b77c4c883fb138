/*
 * Covers storage switching and schema migrations. One test starts a plugin on SQLite, reloads into
 * MariaDB with a wrong password and then the right one, and afterwards compares both databases.
 * The migration test uses in-memory lists of SQL, where {P} becomes the table prefix. The last
 * test checks that an in-memory database outlives the connection pool's lifetime limit.
 */
package me.fennoto.aifriend.storage;

import static me.fennoto.aifriend.StorageKit.MARIADB;
import static me.fennoto.aifriend.StorageKit.mariaDbSettings;
import static me.fennoto.aifriend.StorageKit.query;
import static me.fennoto.aifriend.StorageKit.say;
import static me.fennoto.aifriend.StorageKit.until;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.SQLException;
import java.util.List;

import me.fennoto.aifriend.PluginRun;
import me.fennoto.aifriend.StorageKit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StorageTest {

    @Test
    void reloadMovesToMariaDbAndAWrongPasswordOnlySwitchesStorageOff(@TempDir Path dir) throws Exception {
        StorageKit.resetMariaDb();
        try (PluginRun run = PluginRun.start(dir, mariaDbSettings("wrong", "interval-seconds", 3600,
                "mentions.enabled", true, "knowledge.enabled", false, "relationships.enabled", true,
                "long-term-memory.enabled", true))) {
            run.await("data in SQLite ai-friend.db \\(schema v2\\)");
            run.run("join Alex");
            say(run, "as Alex /aifriend nickname Ali", "Okay, I'll call you Ali");

            // The reload fails to open MariaDB, but the chatbot stays up: relationships fall back
            // to memory and long-term memory reports no database.
            run.config("storage.type", "mariadb");
            say(run, "/aifriend reload", "cannot open the database \\(MariaDB 127.0.0.1:3306/aifriend_test\\): "
                    + ".*Access denied.* The chatbot keeps running\\.");
            // This chat counts as an interaction while no database is open. It must survive in
            // memory until the working reload.
            say(run, "chat Alex AI Friend, are you there?", "AI Friend: Ali, you ask");
            say(run, "/aifriend status", "Relationships: 1 known, memory only");
            say(run, "as Alex /aifriend memory", "Long-term memory is unavailable right now \\(no database\\)");

            // With the right password the reload connects, and relationships show no memory-only
            // note once they are stored.
            run.config("storage.mariadb.password", "aifriend");
            run.run("/aifriend reload");
            until(run, "/aifriend status", "Relationships: 1 known$");
            run.run("stop");
            run.await("AI Friend disabled");
        }
        // What was known went to the file before the switch, and to the server after it.
        assertEquals(List.of("Alex|0|Ali"), query("jdbc:sqlite:" + dir.resolve("plugins/ai-friend/ai-friend.db"),
                "SELECT player_name, interactions, nickname FROM aifriend_relationships"));
        assertEquals(List.of("Alex|1|Ali"), query(MARIADB,
                "SELECT player_name, interactions, nickname FROM aifriend_relationships"));
    }

    @Test
    void aFailedMigrationKeepsTheVersionsBeforeItAndTheNextStartGoesOn() throws Exception {
        // Version 2 fails on its second statement because the missing table does not exist.
        List<List<String>> versions = List.of(List.of("CREATE TABLE {P}a (x INT)"),
                List.of("CREATE TABLE {P}b (x INT)", "INSERT INTO {P}missing VALUES (1)"));
        try (Database db = new Database(DbConfig.memory())) {
            assertThrows(SQLException.class, () -> Migrations.migrate(db, versions, 9));
            // Version 2 rolled back as a whole: no table b, version 1 stays recorded.
            assertEquals(1, Migrations.migrate(db, versions, 1));
            // Creating the missing table lets version 2 run on the next migration. A second call
            // finds nothing left to do and still reports 2.
            db.call(c -> c.createStatement().execute("CREATE TABLE aifriend_missing (x INT)"));
            assertEquals(2, Migrations.migrate(db, versions, 9));
            assertEquals(2, Migrations.migrate(db, versions, 9));
        }
    }

    @Test
    void anInMemoryDatabaseKeepsItsTablesPastThePoolsConnectionLifetime(@TempDir Path dir) throws Exception {
        // The pool reads this file at construction: its shortest lifetime, 30 s instead of 30 min.
        Path props = Files.writeString(dir.resolve("hikari.properties"), "maxLifetime=30000\n");
        System.setProperty("hikaricp.configurationFile", props.toString());
        try (Database db = new Database(DbConfig.memory())) {
            db.call(c -> c.createStatement().execute("CREATE TABLE aifriend_kept (x INT)"));
            // Waiting longer than the 30 s lifetime makes the pool retire the connection. The
            // insert must still find the table, so the in-memory database was not lost with it.
            Thread.sleep(31_000);
            assertEquals(1, db.call(c -> c.createStatement().executeUpdate("INSERT INTO aifriend_kept VALUES (1)")).intValue());
        } finally {
            // Clearing the property keeps the shortened lifetime from reaching pools built later
            // in the same JVM.
            System.clearProperty("hikaricp.configurationFile");
        }
    }
}
