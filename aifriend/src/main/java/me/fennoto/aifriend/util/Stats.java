package me.fennoto.aifriend.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import me.fennoto.aifriend.config.Settings;
import org.bstats.bukkit.Metrics;
import org.bstats.charts.SimplePie;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * Wires up anonymous bStats usage metrics — nothing is started unless {@code metrics} is on
 * in the config.
 *
 * <p>Besides bStats' defaults, only the configured locale is reported.
 */
public final class Stats {

    private Stats() {
    }

    /**
     * Starts bStats metrics when enabled.
     *
     * @param plugin   the running (already enabled) plugin instance
     * @param settings the loaded config
     * @return true when metrics were started
     */
    public static boolean start(final JavaPlugin plugin, final Settings settings) {
        if (!settings.metrics()) {
            return false;
        }
        final int id = pluginId(plugin);
        // A missing file, a missing key, or an unparsable value all arrive here as 0.
        if (id <= 0) {
            return false;                                   // no id baked in — quietly skip
        }
        final Metrics metrics = new Metrics(plugin, id);
        // The method reference is bound to this Settings instance; bStats calls it each time it
        // collects chart data.
        metrics.addCustomChart(new SimplePie("locale", settings::locale));
        return true;
    }

    /** The bStats plugin id from {@code build.properties}, or 0 when absent/unreadable. */
    private static int pluginId(final JavaPlugin plugin) {
        final Properties props = new Properties();
        try (final InputStream in = plugin.getResource("build.properties")) {
            if (in == null) {
                return 0;
            }
            props.load(in);
            // The value is stripped so surrounding whitespace does not break parsing. A blank
            // value still throws and falls back to 0.
            return Integer.parseInt(props.getProperty("bstats-id", "0").strip());
        } catch (final IOException | NumberFormatException ignored) {
            return 0;                                       // metrics are best-effort
        }
    }
}
