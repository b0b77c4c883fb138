/*
 * Static helpers that read typed values from a Bukkit config section that may be null, each
 * returning the caller's fallback when the section is null.
 */
package me.fennoto.aifriend.chat;

import java.util.List;
import java.util.logging.Logger;

import org.bukkit.configuration.ConfigurationSection;
import org.jspecify.annotations.Nullable;

/**
 * Reading helpers for config sections: bad values log one warning and keep the
 * default, and a missing section loads as the defaults.
 */
public final class Cfg {

    private Cfg() {
    }

    public static boolean bool(@Nullable ConfigurationSection s, String path, boolean fallback) {
        // Booleans have no range, so nothing is logged here.
        return s == null ? fallback : s.getBoolean(path, fallback);
    }

    public static int bounded(@Nullable ConfigurationSection s, String path,
                              int min, int max, int fallback, Logger log) {
        if (s == null) {
            return fallback;
        }
        int value = s.getInt(path, fallback);
        // Both bounds are inclusive; with min 1 and max 1440, 1440 is kept, while 0 or 1441 logs a
        // warning and yields the fallback. The warning joins the section's current path and the
        // key, so "quiet-minutes" under "boredom" is reported as boredom.quiet-minutes.
        if (value < min || value > max) {
            log.warning(s.getCurrentPath() + "." + path + " must be between "
                    + min + " and " + max + "; using " + fallback);
            return fallback;
        }
        return value;
    }

    public static double boundedDouble(@Nullable ConfigurationSection s, String path,
                                       double min, double max, double fallback, Logger log) {
        if (s == null) {
            return fallback;
        }
        double value = s.getDouble(path, fallback);
        // NaN fails every comparison, so without this explicit test it would pass the range check
        // and be returned.
        if (Double.isNaN(value) || value < min || value > max) {
            log.warning(s.getCurrentPath() + "." + path + " must be between "
                    + min + " and " + max + "; using " + fallback);
            return fallback;
        }
        return value;
    }

    /** Stripped, blanks dropped — the shape every phrase/word list wants. */
    public static List<String> strings(@Nullable ConfigurationSection s, String path) {
        if (s == null) {
            return List.of();
        }
        return s.getStringList(path).stream().map(String::strip).filter(v -> !v.isEmpty()).toList();
    }

    public static String string(@Nullable ConfigurationSection s, String path, String fallback) {
        if (s == null) {
            return fallback;
        }
        String v = s.getString(path, fallback);
        // A null read yields the fallback; any other value read is stripped of surrounding
        // whitespace.
        return v == null ? fallback : v.strip();
    }
}
