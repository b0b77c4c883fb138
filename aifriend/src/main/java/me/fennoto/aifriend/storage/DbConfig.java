/*
 * Connection settings for SQLite or MariaDB; the SQLite factories fill the MariaDB-only fields
 * with empty strings and zero.
 */
package me.fennoto.aifriend.storage;

import java.nio.file.Path;

import org.jspecify.annotations.Nullable;

/** Connection settings. */
public record DbConfig(
        Dialect dialect,
        @Nullable Path sqliteFile,
        String host,
        int port,
        String database,
        String user,
        String password,
        int poolSize,
        String sslMode) {

    public enum Dialect { SQLITE, MARIADB }

    /**
     * A non-null file makes Database open that file's absolute path in WAL mode.
     */
    public static DbConfig sqlite(Path file, int poolSize) {
        return new DbConfig(Dialect.SQLITE, file, "", 0, "", "", "", poolSize, "");
    }

    /** In-memory SQLite with a single connection. */
    public static DbConfig memory() {
        // The null file selects an in-memory database.
        return new DbConfig(Dialect.SQLITE, null, "", 0, "", "", "", 1, "");
    }
}
