// Stand-in for the Paper API (stubs/paper): only what the plugin and the stand-in server use.
package org.bukkit.plugin.java;

import io.papermc.paper.plugin.configuration.PluginMeta;
import io.papermc.paper.plugin.lifecycle.event.LifecycleEventManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.kyori.adventure.text.logger.slf4j.ComponentLogger;

import org.bukkit.Server;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;
import org.jspecify.annotations.Nullable;

import standin.paper.PluginHost;

/** A plugin's main class; only the server creates it, which hands it its host. */
public abstract class JavaPlugin implements Plugin {
    private final PluginHost host;
    private final File configFile;
    private @Nullable FileConfiguration config;

    /**
     * Where Bukkit's constructor throws unless the class loader is the server's plugin class
     * loader, this one throws unless PluginHost.creating finds a host set for the current thread,
     * which only PluginHost.create does.
     */
    protected JavaPlugin() {
        this.host = PluginHost.creating();
        this.configFile = new File(getDataFolder(), "config.yml");
    }

    @Override public String getName() { return host.meta().getName(); }
    @Override public PluginMeta getPluginMeta() { return host.meta(); }
    @Override public File getDataFolder() { return host.dataFolder(); }
    @Override public Server getServer() { return host.server(); }
    @Override public Logger getLogger() { return host.logger(); }
    @Override public ComponentLogger getComponentLogger() { return host.componentLogger(); }
    @Override public LifecycleEventManager<Plugin> getLifecycleManager() { return host; }

    @Override public void onEnable() { }
    @Override public void onDisable() { }

    /** A resource of the plugin's own jar, or null. */
    @Override
    public @Nullable InputStream getResource(String filename) {
        URL url = host.resource(filename);
        if (url == null) return null;
        try {
            URLConnection connection = url.openConnection();
            connection.setUseCaches(false);
            return connection.getInputStream();
        } catch (IOException e) {
            return null;
        }
    }

    @Override
    public void saveResource(String resourcePath, boolean replace) {
        if (resourcePath == null || resourcePath.isEmpty()) throw new IllegalArgumentException("ResourcePath cannot be null or empty");
        resourcePath = resourcePath.replace('\\', '/');
        File out = new File(getDataFolder(), resourcePath);
        try (InputStream in = getResource(resourcePath)) {
            if (in == null) throw new IllegalArgumentException("The embedded resource '" + resourcePath + "' cannot be found");
            if (out.exists() && !replace) {
                getLogger().warning("Could not save " + out.getName() + " to " + out + " because " + out.getName() + " already exists.");
                return;
            }
            out.getParentFile().mkdirs();
            Files.copy(in, out.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            getLogger().log(Level.SEVERE, "Could not save " + out.getName() + " to " + out, e);
        }
    }

    @Override
    public void saveDefaultConfig() {
        if (!configFile.exists()) saveResource("config.yml", false);
    }

    @Override
    public FileConfiguration getConfig() {
        if (config == null) reloadConfig();
        return config;
    }

    /** Reads config.yml from the data folder, with the bundled config.yml as its defaults. */
    @Override
    public void reloadConfig() {
        YamlConfiguration fresh = YamlConfiguration.loadConfiguration(configFile);
        InputStream defaults = getResource("config.yml");
        if (defaults != null) {
            try (InputStreamReader reader = new InputStreamReader(defaults, StandardCharsets.UTF_8)) {
                fresh.setDefaults(YamlConfiguration.loadConfiguration(reader));
            } catch (IOException ignored) {
                // closing failed; the defaults are read
            }
        }
        config = fresh;
    }
}
