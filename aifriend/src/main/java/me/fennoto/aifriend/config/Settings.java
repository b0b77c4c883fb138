package me.fennoto.aifriend.config;

import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.logging.Logger;

import me.fennoto.aifriend.ai.provider.ProviderSettings;
import me.fennoto.aifriend.storage.DbConfig;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;

/**
 * Typed view over config.yml, read as a plain value object. {@link #load} never
 * crashes on bad values: a wrong entry is reported and replaced with a safe
 * default so a half-edited config still boots.
 *
 * <p>Each provider entry and its API key lives in {@code provider.providers}
 * and is picked by {@code provider.primary}. {@link #activeMaskedKey()} masks
 * the active key for display.
 *
 * @param locale    message pack language, 'en' by default
 * @param language  the language the chatbot answers in (free text, e.g. "Czech"); unlike locale
 * @param updateCheck whether update checks are enabled
 * @param metrics   anonymous statistics
 * @param aliases   extra command names alongside /aifriend
 * @param chattiness LOW / NORMAL / HIGH
 * @param provider  provider choices plus the per-provider api keys
 * @param features  the per-feature switches
 * @param storage   storage backend: SQLite file or a MariaDB server
 */
public record Settings(
        String locale,
        boolean updateCheck,
        boolean metrics,
        List<String> aliases,
        boolean enabled,
        String chatbotName,
        String language,
        String personalization,
        int intervalSeconds,
        boolean stopWhenIgnored,
        int sleepMinutes,
        Chattiness chattiness,
        int maxQueuedMessages,
        int maxReplyLength,
        int connectTimeoutSeconds,
        int readTimeoutSeconds,
        ProviderSettings provider,
        ChatFeatures features,
        Storage storage) {

    /** What kind of database stores players and facts. */
    public record Storage(
            String type,
            String sqliteFile,
            int sqlitePool,
            String host,
            int port,
            String database,
            String user,
            String password,
            int poolSize,
            String sslMode) {

        /** SQLite file name inside the plugin folder on a fresh install. */
        public static final String DEFAULT_FILE = "ai-friend.db";

        /**
         * storage() only ever stores "sqlite" or "mariadb". Any other type value is treated as
         * SQLite here.
         */
        public boolean mariadb() {
            return type.equals("mariadb");
        }

        /** The connection settings this choice maps to. SQLite lives inside the
         * plugin folder, MariaDB takes its own section. */
        public DbConfig dbConfig(Path dataFolder) {
            // The SQLite file name is resolved against the data folder, which is why storage()
            // allows only plain names.
            return mariadb()
                    ? new DbConfig(DbConfig.Dialect.MARIADB, null, host, port,
                            database, user, password, poolSize, sslMode)
                    : DbConfig.sqlite(dataFolder.resolve(sqliteFile), sqlitePool);
        }

        /** One-line description for logs. The password never appears here. */
        public String describe() {
            // The user and password are left out on purpose, so this line can be logged.
            return mariadb()
                    ? "MariaDB " + host + ":" + port + "/" + database
                    : "SQLite " + sqliteFile;
        }

        /** A fresh install starts on a file inside the plugin folder. */
        public static Storage defaults() {
            // These values match the fallbacks used in storage(). Keep the two in step.
            return new Storage("sqlite", DEFAULT_FILE, 3,
                    "localhost", 3306, "aifriend", "aifriend", "", 6, "");
        }
    }

    /** How talkative the chatbot is. */
    public enum Chattiness {
        LOW, NORMAL, HIGH;

        /** Strict parse: only the constant names (any case) are accepted; an
         * illegal value is reported and falls back to NORMAL. */
        static Chattiness parse(String raw, Logger log) {
            // A null value becomes "", which matches no constant and so falls to NORMAL with a
            // warning. " High " parses as HIGH.
            String v = raw == null ? "" : raw.strip().toLowerCase(Locale.ROOT);
            for (Chattiness c : values()) {
                if (c.name().toLowerCase(Locale.ROOT).equals(v)) {
                    return c;
                }
            }
            log.warning("chattiness must be low, normal or high; using normal");
            return NORMAL;
        }
    }

    public static Settings load(FileConfiguration c, Logger log) {
        // These two top-level keys are only checked so that a leftover value triggers a warning.
        // Their values are never read, so a key placed here has no effect on any provider.
        for (String stray : new String[] {"api-key", "openai_api_key"}) {
            if (!ProviderSettings.isUnset(c.getString(stray, ""))) {
                log.warning("The top-level " + stray + " in config.yml is no longer used (keys now live "
                        + "under provider.providers.<name>.api-key). Move it there if you need it and delete this line.");
            }
        }

        // Every field is read with a default, so missing keys never fail the load. The argument
        // order must match the record components one to one.
        return new Settings(
                c.getString("locale", "en").toLowerCase(Locale.ROOT).strip(),
                c.getBoolean("update-check", true),
                c.getBoolean("metrics", true),
                c.getStringList("command.aliases").stream().map(String::strip)
                        .filter(a -> !a.isEmpty()).toList(),
                c.getBoolean("enabled", true),
                text(c, "chatbot-name", "AI Friend", log),
                text(c, "language", "English", log),
                c.getString("personalization", "").strip(),
                bounded(c, "interval-seconds", 5, 3600, 60, log),
                c.getBoolean("stop-when-ignored", true),
                bounded(c, "sleep-minutes", 1, 24 * 60, 30, log),
                Chattiness.parse(c.getString("chattiness", "normal"), log),
                bounded(c, "max-queued-messages", 5, 500, 50, log),
                bounded(c, "max-reply-length", 20, 1000, 256, log),
                bounded(c, "http.connect-timeout-seconds", 1, 120, 10, log),
                bounded(c, "http.read-timeout-seconds", 1, 120, 30, log),
                ProviderSettings.load(c.getConfigurationSection("provider"), log),
                ChatFeatures.load(c, log),
                storage(c, log));
    }

    /** The {@code storage} section. A wrong type is reported and falls back to
     * SQLite; {@code mysql} is accepted as an alias of {@code mariadb}. */
    private static Storage storage(FileConfiguration c, Logger log) {
        // Normalising case and whitespace first means "MySQL " is still recognised as the alias
        // below.
        String type = c.getString("storage.type", "sqlite").toLowerCase(Locale.ROOT).strip();
        if (type.equals("mysql")) {
            type = "mariadb";
        }
        if (!type.equals("sqlite") && !type.equals("mariadb")) {
            log.warning("storage.type must be sqlite or mariadb; using sqlite");
            type = "sqlite";
        }
        // The file name must name a file inside the plugin folder, never a path.
        String file = c.getString("storage.sqlite.file", Storage.DEFAULT_FILE).strip();
        // Rejecting separators and ".." keeps resolve() inside the plugin folder. As a side
        // effect, a name such as "a..b.db" is refused too.
        if (file.isEmpty() || file.contains("/") || file.contains("\\") || file.contains("..")) {
            log.warning("storage.sqlite.file must be a plain file name inside the plugin folder; using "
                    + Storage.DEFAULT_FILE);
            file = Storage.DEFAULT_FILE;
        }
        // If the whole mariadb section is missing, the built-in values are used with no warning.
        // Only values present in the section are range-checked.
        ConfigurationSection m = c.getConfigurationSection("storage.mariadb");
        return new Storage(type, file,
                bounded(c, "storage.sqlite.pool-size", 1, 32, 3, log),
                m == null ? "localhost" : m.getString("host", "localhost").strip(),
                m == null ? 3306 : bounded(c, "storage.mariadb.port", 1, 65535, 3306, log),
                m == null ? "aifriend" : m.getString("database", "aifriend").strip(),
                m == null ? "aifriend" : m.getString("user", "aifriend").strip(),
                m == null ? "" : m.getString("password", ""),
                m == null ? 6 : bounded(c, "storage.mariadb.pool-size", 1, 64, 6, log),
                m == null ? "" : m.getString("ssl-mode", "").strip());
    }

    /** Key of the current primary, masked for logs; {@code "-"} if not set yet. */
    public String activeMaskedKey() {
        // A primary name with no matching entry counts as not set.
        ProviderSettings.Entry primary = provider.providers().get(provider.primary());
        return primary != null && !ProviderSettings.isUnset(primary.apiKey()) ? mask(primary.apiKey()) : "-";
    }

    /** Display string of the active model from the primary provider. */
    public String activeModel() {
        ProviderSettings.Entry primary = provider.providers().get(provider.primary());
        return primary != null && !primary.model().isEmpty() ? primary.model() : "-";
    }

    // masks an API key for display
    static String mask(String key) {
        // Keys of 10 characters or fewer are fully hidden. Longer keys show 3 leading and 4
        // trailing characters: a 20-character key shows 7 of its 20.
        if (key.isEmpty()) return "-";
        if (key.length() <= 10) return "****";
        return key.substring(0, 3) + "..." + key.substring(key.length() - 4);
    }

    /** Freeform text setting; an empty value is reported and replaced by the fallback. */
    static String text(FileConfiguration c, String path, String fallback, Logger log) {
        // A missing key quietly yields the fallback. Only a present but blank or whitespace-only
        // value is reported.
        String value = c.getString(path, fallback).strip();
        if (value.isEmpty()) {
            log.warning(path + " must not be empty; using \"" + fallback + "\"");
            return fallback;
        }
        return value;
    }

    /** Read {@code path} as an int and keep it inside {@code [min..max]} or use {@code fallback}. */
    static int bounded(FileConfiguration c, String path, int min, int max, int fallback, Logger log) {
        int value = c.getInt(path, fallback);
        if (value < min || value > max) {
            log.warning(path + " must be between " + min + " and " + max + "; using " + fallback);
            return fallback;
        }
        return value;
    }
}
