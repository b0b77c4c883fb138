// Stand-in for the Paper API (stubs/paper): only what the plugin and the stand-in server use.
package org.bukkit.plugin;

import io.papermc.paper.plugin.configuration.PluginMeta;
import io.papermc.paper.plugin.lifecycle.event.LifecycleEventManager;
import io.papermc.paper.plugin.lifecycle.event.LifecycleEventOwner;

import java.io.File;
import java.io.InputStream;
import java.util.logging.Logger;

import net.kyori.adventure.text.logger.slf4j.ComponentLogger;

import org.bukkit.Server;
import org.bukkit.configuration.file.FileConfiguration;
import org.jspecify.annotations.Nullable;

/**
 * Bukkit's Plugin also extends TabExecutor; this one does not, so onCommand and onTabComplete are
 * absent.
 */
public interface Plugin extends LifecycleEventOwner {
    String getName();

    PluginMeta getPluginMeta();

    File getDataFolder();

    Server getServer();

    Logger getLogger();

    ComponentLogger getComponentLogger();

    @Nullable InputStream getResource(String filename);

    void saveResource(String resourcePath, boolean replace);

    void saveDefaultConfig();

    FileConfiguration getConfig();

    void reloadConfig();

    void onEnable();

    void onDisable();

    @Override
    LifecycleEventManager<Plugin> getLifecycleManager();
}
