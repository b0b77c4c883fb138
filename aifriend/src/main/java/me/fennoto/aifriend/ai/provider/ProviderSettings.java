package me.fennoto.aifriend.ai.provider;

import java.net.URI;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.configuration.ConfigurationSection;

/**
 * Parsed provider configuration: the primary provider, the failover chain, the
 * per-provider entries, and the response cache.
 *
 * <p>A primary set to {@link #RETIRED} is recognised and never silently rewritten
 * into a working provider: {@link #load} marks it as {@code retiredProxy}.
 */
public record ProviderSettings(
        String primary,
        Map<String, Entry> providers,
        List<String> failover,
        boolean cacheEnabled,
        int cacheMaxEntries,
        int cacheTtlMinutes,
        int failoverCooldownSeconds,
        boolean retiredProxy) {

    public static final String DEFAULT_PRIMARY = "openai";
    public static final int DEFAULT_MAX_OUTPUT_TOKENS = 400;

    /** The provider name of the retired proxy endpoint. */
    static final String RETIRED = "proxy";

    public enum Type {
        OPENAI, ANTHROPIC, OLLAMA, CUSTOM;

        /**
         * Case and surrounding whitespace are ignored. A null or unrecognised value gives null
         * instead of throwing, so the caller can warn and skip the entry.
         */
        static Type parse(String value) {
            if (value == null) return null;
            try {
                return Type.valueOf(value.strip().toUpperCase(Locale.ROOT));
            } catch (IllegalArgumentException e) {
                return null;
            }
        }
    }

    /**
     * One configured provider. {@code baseUrl} always carries the effective
     * endpoint (default applied); {@code apiKey} is blank when absent or still
     * the placeholder.
     */
    public record Entry(String name, Type type, String model, String baseUrl,
                        String apiKey, int maxOutputTokens) {
    }

    public ProviderSettings {
        // Defensive immutable copies. Map.copyOf does not keep the insertion order, so chain order
        // comes only from primary and failover.
        providers = Map.copyOf(providers);
        failover = List.copyOf(failover);
    }

    /** Output ceiling for the primary provider. */
    public int maxOutputTokens() {
        // A primary built by load is always a key here; the default covers records built some
        // other way.
        Entry primary = providers.get(this.primary);
        return primary == null ? DEFAULT_MAX_OUTPUT_TOKENS : primary.maxOutputTokens();
    }

    /** Defaults for tests and for configs that predate these options. */
    public static ProviderSettings defaults() {
        // A null section takes every default: primary openai, no failover, cache off, failover
        // cooldown 60 seconds.
        return load(null, Logger.getAnonymousLogger());
    }

    public static ProviderSettings load(ConfigurationSection section, Logger log) {
        ConfigurationSection s = section;
        ConfigurationSection providersSection = s == null ? null : s.getConfigurationSection("providers");

        // Every known type gets an entry, configured or not, so failover can name
        // a provider that isn't primary without it being silently unknown.
        Map<String, Entry> entries = new LinkedHashMap<>();
        for (Type type : Type.values()) {
            // Built-in names are the lowercase enum names, so a section named "openai" configures
            // the built-in OPENAI entry.
            String name = type.name().toLowerCase(Locale.ROOT);
            entries.put(name, entry(name, type,
                    providersSection == null ? null : providersSection.getConfigurationSection(name), log));
        }
        // A named endpoint: any other key under provider.providers whose entry
        // declares a valid "type".
        if (providersSection != null) {
            for (String key : providersSection.getKeys(false)) {
                String name = key.strip().toLowerCase(Locale.ROOT);
                // A key that normalises to an already loaded name is skipped here. This covers the
                // built-in names, whose "type" is never read, and a repeat that differs only in
                // case or whitespace, where the first one wins.
                if (entries.containsKey(name)) continue;
                ConfigurationSection entrySection = providersSection.getConfigurationSection(key);
                Type type = entrySection == null ? null : Type.parse(entrySection.getString("type"));
                if (type == null) {
                    log.warning("provider.providers." + key
                            + ".type must be one of openai, anthropic, ollama, custom; ignoring this provider");
                    continue;
                }
                entries.put(name, entry(name, type, entrySection, log));
            }
        }

        // primary: an unknown name is reported and replaced with the default —
        // one typo must not take the whole bot offline. The retired proxy is not
        // a typo: it is recognised and kept inert.
        String primary = s == null ? DEFAULT_PRIMARY
                : s.getString("primary", DEFAULT_PRIMARY).strip().toLowerCase(Locale.ROOT);
        // Checked before the known-name test, so "proxy" stays retired even if a named endpoint
        // called "proxy" exists.
        boolean retired = primary.equals(RETIRED);
        if (retired) {
            // Kept as a real key so that maxOutputTokens still resolves; retiredProxy is what
            // stops the factory.
            primary = DEFAULT_PRIMARY;
        } else if (!entries.containsKey(primary)) {
            log.warning("provider.primary \"" + primary + "\" is not a known provider; using \""
                    + DEFAULT_PRIMARY + "\"");
            primary = DEFAULT_PRIMARY;
        }

        // Failover: unknown names are reported and skipped, duplicates ignored.
        List<String> failover = new ArrayList<>();
        if (s != null) {
            for (String raw : s.getStringList("failover")) {
                String name = raw.strip().toLowerCase(Locale.ROOT);
                if (name.equals(RETIRED)) {
                    log.warning("provider.failover: \"" + RETIRED
                            + "\" no longer exists and was skipped");
                    continue;
                }
                if (!entries.containsKey(name)) {
                    log.warning("provider.failover: unknown provider \"" + name + "\" ignored");
                    continue;
                }
                // Compared after normalisation, so " OpenAI" and "openai" count as the same
                // provider.
                if (name.equals(primary) || failover.contains(name)) {
                    log.warning("provider.failover: \"" + name + "\" is already in the chain and was ignored");
                    continue;
                }
                failover.add(name);
            }
        }

        // Without a cache section the cache is off and its limits take their defaults (200
        // entries, 10 minutes).
        ConfigurationSection cache = s == null ? null : s.getConfigurationSection("cache");

        return new ProviderSettings(
                primary, entries, failover,
                cache != null && cache.getBoolean("enabled", false),
                bounded(cache, "provider.cache.max-entries", "max-entries", 1, 10000, 200, log),
                bounded(cache, "provider.cache.ttl-minutes", "ttl-minutes", 1, 1440, 10, log),
                bounded(s, "provider.failover-cooldown-seconds", "failover-cooldown-seconds", 5, 3600, 60, log),
                retired);
    }

    private static Entry entry(String name, Type type, ConfigurationSection s, Logger log) {
        String path = "provider.providers." + name;

        String model = s == null ? "" : s.getString("model", "").strip();
        if (model.isEmpty()) {
            // CUSTOM's default model is empty, so a custom entry without a model stays blank and
            // build skips it.
            model = defaultModel(type);
        }

        String defaultUrl = defaultBaseUrl(type);
        // base-url: anything that is not an http(s) URL keeps the default and says so.
        String baseUrl = s == null ? "" : s.getString("base-url", "").strip();
        if (baseUrl.isEmpty()) {
            baseUrl = defaultUrl;
        } else if (!validUrl(baseUrl)) {
            // CUSTOM has no default url, hence "none" in the warning.
            log.warning(path + ".base-url must be an http(s) URL; using "
                    + (defaultUrl.isEmpty() ? "none" : defaultUrl));
            baseUrl = defaultUrl;
        }

        // A placeholder key such as `your_openai_key_here` means "not configured yet",
        // so it is treated as a blank key.
        String apiKey = s == null ? "" : s.getString("api-key", "").strip();
        if (isUnset(apiKey)) {
            apiKey = "";
        }

        return new Entry(name, type, model, baseUrl, apiKey,
                bounded(s, path + ".max-output-tokens", "max-output-tokens", 16, 4000,
                        DEFAULT_MAX_OUTPUT_TOKENS, log));
    }

    /**
     * {@code true} for a blank key or a {@code your_*_here} placeholder —
     * both mean "no key configured; do not call with it".
     */
    public static boolean isUnset(String apiKey) {
        // The pattern must match the whole key, ignoring case: "YOUR_OPENAI_KEY_HERE" and
        // "your__here" both count as unset.
        return apiKey == null || apiKey.isBlank() || apiKey.matches("(?i)your_.*_here");
    }

    static String defaultModel(Type type) {
        return switch (type) {
            case OPENAI -> "gpt-4o-mini";
            case ANTHROPIC -> "claude-haiku-5-5";
            case OLLAMA -> "llama3.2";
            case CUSTOM -> "";
        };
    }

    static String defaultBaseUrl(Type type) {
        return switch (type) {
            case OPENAI -> "https://api.openai.com/v1";
            case ANTHROPIC -> "https://api.anthropic.com";
            case OLLAMA -> "http://localhost:11434";
            case CUSTOM -> "";
        };
    }

    private static boolean validUrl(String url) {
        try {
            URI uri = URI.create(url);
            // A host is required, so "localhost:11434" fails: it parses with scheme "localhost"
            // and no host. URI.create throws IllegalArgumentException on bad syntax.
            return uri.getHost() != null && ("http".equals(uri.getScheme()) || "https".equals(uri.getScheme()));
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    /** Reads an integer option, logging a clear warning and returning the default when it is out of range. */
    private static int bounded(ConfigurationSection s, String fullPath, String key,
                               int min, int max, int defaultValue, Logger log) {
        if (s == null) {
            return defaultValue;
        }
        // Bukkit's getInt returns the default for a non-numeric value, so such a value falls back
        // without a warning.
        int value = s.getInt(key, defaultValue);
        if (value < min || value > max) {
            log.warning(fullPath + " must be between " + min + " and " + max
                    + "; using " + defaultValue);
            return defaultValue;
        }
        return value;
    }
}
