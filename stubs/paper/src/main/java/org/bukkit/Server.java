// Stand-in for the Paper API (stubs/paper): only what the plugin and the stand-in server use.
package org.bukkit;

import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;

import java.util.Collection;
import java.util.List;
import java.util.UUID;

import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.Component;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.jspecify.annotations.Nullable;

/** The server; as an audience, a message to it reaches every player and the console. */
public interface Server extends Audience {
    String getMinecraftVersion();

    Collection<? extends Player> getOnlinePlayers();

    @Nullable Player getPlayer(UUID id);

    @Nullable Player getPlayerExact(String name);

    CommandSender getConsoleSender();

    List<World> getWorlds();

    PluginManager getPluginManager();

    ServicesManager getServicesManager();

    Inventory createInventory(@Nullable InventoryHolder owner, int size, Component title);

    GlobalRegionScheduler getGlobalRegionScheduler();

    AsyncScheduler getAsyncScheduler();
}
