// Stand-in for the Paper API (stubs/paper): only what the plugin and the stand-in server use.
package org.bukkit;

import java.util.Collection;
import java.util.List;
import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.PluginManager;
import org.jspecify.annotations.Nullable;

/** Static access to the running server. */
public final class Bukkit {
    private static volatile @Nullable Server server;

    private Bukkit() {
    }

    /** Set by the server when it starts, and cleared (null) when it stops. */
    public static void setServer(@Nullable Server running) {
        server = running;
    }

    public static Server getServer() {
        Server s = server;
        if (s == null) throw new IllegalStateException("No server is running");
        return s;
    }

    public static Collection<? extends Player> getOnlinePlayers() { return getServer().getOnlinePlayers(); }
    public static @Nullable Player getPlayer(UUID id) { return getServer().getPlayer(id); }
    public static @Nullable Player getPlayerExact(String name) { return getServer().getPlayerExact(name); }
    public static CommandSender getConsoleSender() { return getServer().getConsoleSender(); }
    public static List<World> getWorlds() { return getServer().getWorlds(); }
    public static PluginManager getPluginManager() { return getServer().getPluginManager(); }

    public static Inventory createInventory(@Nullable InventoryHolder owner, int size, Component title) {
        return getServer().createInventory(owner, size, title);
    }
}
