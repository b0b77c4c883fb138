package me.fennoto.aifriend.storage;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

/**
 * Ordered schema migrations, tracked by {@code aifriend_schema_version}. Each pending
 * version runs in its own transaction, in order, and records itself when done.
 *
 * <p>Migration SQL is written once for both dialects using placeholders, substituted
 * per dialect at run time:
 * <ul>
 *   <li>{@code {P}}    — the table prefix, {@link #PREFIX} ({@code aifriend_})</li>
 *   <li>{@code {ID}}   — a 64-bit auto-increment primary-key type</li>
 *   <li>{@code {BLOB}} — a large binary column type (embedding storage)</li>
 *   <li>{@code {OPTS}} — trailing table options (MariaDB charset)</li>
 * </ul>
 */
public final class Migrations {

    /**
     * Project-specific table-name prefix ({@code {P}} in the SQL below). Queries build
     * table names through {@link #table}.
     */
    public static final String PREFIX = "aifriend_";

    private Migrations() {
    }

    /** The fully-prefixed name of a project table. */
    public static String table(String name) {
        return PREFIX + name;
    }

    /** Each migration version is a list of parts run in order on one connection. */
    private static final List<List<String>> VERSIONS = List.of(
            List.of(
                    """
                    CREATE TABLE {P}player_notes (
                      id {ID},
                      player_uuid VARCHAR(36) NOT NULL,
                      player_name VARCHAR(32) NOT NULL,
                      note TEXT NOT NULL,
                      embedding {BLOB} NULL,
                      embedding_model VARCHAR(100) NULL,
                      created_at BIGINT NOT NULL,
                      last_used_at BIGINT NOT NULL,
                      use_count INT NOT NULL DEFAULT 0
                    ){OPTS}""",
                    "CREATE INDEX {P}player_notes_uuid ON {P}player_notes (player_uuid)"),
            List.of(
                    """
                    CREATE TABLE {P}relationships (
                      player_uuid VARCHAR(36) NOT NULL PRIMARY KEY,
                      player_name VARCHAR(32) NOT NULL,
                      interactions INT NOT NULL DEFAULT 0,
                      first_seen BIGINT NOT NULL,
                      last_seen BIGINT NOT NULL,
                      nickname VARCHAR(32) NULL
                    ){OPTS}"""));

    /** The shipped migrations. */
    static List<List<String>> shipped() {
        return VERSIONS;
    }

    public static int latestVersion() {
        return VERSIONS.size();
    }

    /** Apply all pending migrations up to {@link #latestVersion()}. */
    public static int migrate(Database db) throws SQLException {
        return migrate(db, VERSIONS, VERSIONS.size());
    }

    /** Apply pending migrations up to {@code target}. */
    public static int migrate(Database db, int target) throws SQLException {
        return migrate(db, VERSIONS, target);
    }

    /**
     * A target above versions.size() is clamped. A target at or below the current version runs
     * nothing, because nothing is ever rolled back. Returns the version actually reached.
     */
    static int migrate(Database db, List<List<String>> versions, int target) throws SQLException {
        return db.call(c -> {
            ensureVersionTable(c);
            int current = currentVersion(c);
            // Versions are applied strictly in ascending order. A failure rolls back only the
            // failing version and stops the loop, so earlier versions stay recorded.
            for (int v = current + 1; v <= Math.min(target, versions.size()); v++) {
                final int version = v;
                Database.transaction(c, tx -> {
                    for (String sql : versions.get(version - 1)) {
                        try (Statement st = tx.createStatement()) {
                            st.execute(dialect(sql, db.dialect()));
                        }
                    }
                    // Recording the version in the same transaction as its DDL ties the two
                    // together, so the version is only recorded if the commit succeeds.
                    try (PreparedStatement ps = tx.prepareStatement(
                            "INSERT INTO " + table("schema_version") + " (version) VALUES (?)")) {
                        ps.setInt(1, version);
                        ps.executeUpdate();
                    }
                    return null;
                });
            }
            return currentVersion(c);
        });
    }

    private static void ensureVersionTable(Connection c) throws SQLException {
        try (Statement st = c.createStatement()) {
            st.execute("CREATE TABLE IF NOT EXISTS " + table("schema_version")
                    + " (version INT NOT NULL PRIMARY KEY)");
        }
    }

    private static int currentVersion(Connection c) throws SQLException {
        try (Statement st = c.createStatement();
             ResultSet rs = st.executeQuery("SELECT MAX(version) FROM " + table("schema_version"))) {
            // MAX over an empty table yields one row holding NULL, and getInt reads that as 0,
            // meaning no version applied yet.
            return rs.next() ? rs.getInt(1) : 0;
        }
    }

    /** Substitute the dialect placeholders ({@code {OPTS}} is empty for SQLite). */
    static String dialect(String sql, DbConfig.Dialect dialect) {
        // {P} is replaced the same way for both dialects, so it is handled before the switch.
        sql = sql.replace("{P}", PREFIX);
        return switch (dialect) {
            case SQLITE -> sql.replace("{ID}", "INTEGER PRIMARY KEY AUTOINCREMENT")
                    .replace("{BLOB}", "BLOB").replace("{OPTS}", "");
            case MARIADB -> sql.replace("{ID}", "BIGINT PRIMARY KEY AUTO_INCREMENT")
                    .replace("{BLOB}", "LONGBLOB").replace("{OPTS}", " DEFAULT CHARSET=utf8mb4");
        };
    }
}
