package me.fennoto.aifriend.storage;

import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * HikariCP connection pool + one daemon-thread executor. Asynchronous work runs on the
 * executor ({@link #supply}); {@link #call} runs on the calling thread.
 */
public final class Database implements AutoCloseable {

    private final DbConfig config;
    private final HikariDataSource dataSource;
    private final ExecutorService executor;

    /**
     * The SQLite branch can lower the pool size after the configured value has been set, so
     * everything below reads the size back from hc rather than from config.
     */
    public Database(DbConfig config) {
        this.config = config;
        HikariConfig hc = new HikariConfig();
        hc.setPoolName("AI-Friend-DB");
        hc.setMaximumPoolSize(config.poolSize());
        switch (config.dialect()) {
            case SQLITE -> {
                // Connection settings are passed as URL parameters; an in-memory database
                // lives inside a single connection, so the pool is capped at one.
                String params = "?foreign_keys=on&busy_timeout=10000&transaction_mode=IMMEDIATE";
                if (config.sqliteFile() == null) {
                    hc.setJdbcUrl("jdbc:sqlite::memory:" + params);
                    // An in-memory database lives inside one connection, so a second pooled
                    // connection would open a separate, empty database.
                    hc.setMaximumPoolSize(1);
                    // For the same reason that one connection is never retired for age.
                    hc.setMaxLifetime(0);
                } else {
                    hc.setJdbcUrl("jdbc:sqlite:" + config.sqliteFile().toAbsolutePath()
                            + params + "&journal_mode=WAL&synchronous=NORMAL");
                }
                hc.setDriverClassName("org.sqlite.JDBC");
            }
            case MARIADB -> {
                hc.setJdbcUrl("jdbc:mariadb://" + config.host() + ":" + config.port()
                        + "/" + config.database()
                        + "?useUnicode=true&characterEncoding=utf8"
                        + (config.sslMode().isBlank() ? "" : "&sslMode=" + config.sslMode()));
                hc.setUsername(config.user());
                hc.setPassword(config.password());
                hc.setDriverClassName("org.mariadb.jdbc.Driver");
            }
        }
        // The executor below is sized from hc after this point, so it gets the capped size of 1
        // for in-memory databases.
        this.dataSource = new HikariDataSource(hc);

        AtomicInteger n = new AtomicInteger();
        // One worker per pooled connection lets every queued task borrow a connection without
        // waiting. Daemon threads do not hold the JVM open at exit.
        this.executor = Executors.newFixedThreadPool(hc.getMaximumPoolSize(), r -> {
            Thread t = new Thread(r, "AI-Friend-DB-" + n.incrementAndGet());
            t.setDaemon(true);
            return t;
        });
    }

    public DbConfig.Dialect dialect() {
        return config.dialect();
    }

    /** Run {@code work} on the DB executor. */
    public <T> CompletableFuture<T> supply(SqlFunction<Connection, T> work) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                return call(work);
            } catch (SQLException e) {
                // Wrapping the checked SQLException makes the future complete exceptionally, with
                // the SQLException as its cause.
                throw new CompletionException(e);
            }
        }, executor);
    }

    /** Borrow a connection and run {@code work} on the calling thread. */
    public <T> T call(SqlFunction<Connection, T> work) throws SQLException {
        try (Connection c = dataSource.getConnection()) {
            return work.apply(c);
        }
    }

    /** Run {@code work} inside a transaction (commit on success, rollback on error). */
    public static <T> T transaction(Connection c, SqlFunction<Connection, T> work) throws SQLException {
        boolean previous = c.getAutoCommit();
        c.setAutoCommit(false);
        try {
            T result = work.apply(c);
            c.commit();
            return result;
        } catch (SQLException | RuntimeException e) {
            try {
                c.rollback();
            } catch (SQLException rollbackFailure) {
                e.addSuppressed(rollbackFailure);
            }
            throw e;
        } finally {
            // Restores the caller's auto-commit mode, so a pooled connection goes back in the same
            // state it was borrowed in.
            c.setAutoCommit(previous);
        }
    }

    @Override
    public void close() {
        // The executor is stopped before the pool, so queued work can finish while connections
        // still exist. Work still running after 10 seconds is interrupted.
        executor.shutdown();
        try {
            if (!executor.awaitTermination(10, TimeUnit.SECONDS)) {
                executor.shutdownNow();
            }
        } catch (InterruptedException e) {
            executor.shutdownNow();
            Thread.currentThread().interrupt();
        }
        dataSource.close();
    }
}
