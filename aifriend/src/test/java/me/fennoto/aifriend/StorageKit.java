package me.fennoto.aifriend;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import me.fennoto.aifriend.storage.DbConfig;

/**
 * The MariaDB server the tests use (127.0.0.1:3306, database aifriend_test, user and password
 * aifriend; .ci/run creates them, README "MariaDB" says how by hand), and small waits.
 */
public final class StorageKit {

    public static final String MARIADB = "jdbc:mariadb://127.0.0.1:3306/aifriend_test";

    private StorageKit() {
    }

    public static DbConfig mariaDb() {
        return new DbConfig(DbConfig.Dialect.MARIADB, null, "127.0.0.1", 3306, "aifriend_test",
                "aifriend", "aifriend", 2, "");
    }

    /** config.yml changes that point the plugin at that server (type stays as given). */
    public static Object[] mariaDbSettings(String password, Object... more) {
        List<Object> all = new ArrayList<>(List.of("storage.mariadb.host", "127.0.0.1",
                "storage.mariadb.database", "aifriend_test", "storage.mariadb.user", "aifriend",
                "storage.mariadb.password", password));
        all.addAll(List.of(more));
        return all.toArray();
    }

    /** Drops the plugin's tables, so a test starts on an empty database. */
    public static void resetMariaDb() throws SQLException {
        query(MARIADB, "DROP TABLE IF EXISTS aifriend_player_notes, aifriend_relationships, aifriend_schema_version");
    }

    /** Runs SQL; a query's rows come back with their columns joined by "|". */
    public static List<String> query(String url, String sql) throws SQLException {
        List<String> rows = new ArrayList<>();
        try (Connection c = url.startsWith("jdbc:mariadb:")
                ? DriverManager.getConnection(url, "aifriend", "aifriend") : DriverManager.getConnection(url);
             Statement st = c.createStatement()) {
            if (st.execute(sql)) {
                try (ResultSet rs = st.getResultSet()) {
                    while (rs.next()) {
                        List<String> cols = new ArrayList<>();
                        for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) cols.add(rs.getString(i));
                        rows.add(String.join("|", cols));
                    }
                }
            }
        }
        return rows;
    }

    /** Types a line, then waits for a printed line the pattern finds. */
    public static String say(PluginRun run, String line, String regex) {
        run.run(line);
        return run.await(regex);
    }

    /** Types the line again until the pattern shows (for work that finishes in the background). */
    public static String until(PluginRun run, String line, String regex) {
        for (int i = 0; ; i++) {
            run.run(line);
            try {
                return run.server.await(regex, Duration.ofSeconds(1));
            } catch (AssertionError e) {
                if (i >= 20) throw e;
            }
        }
    }
}
