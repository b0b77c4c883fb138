// Stand-in for the Paper server (stubs/paper): part of the small server that runs the plugin.
package standin.paper;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;

import org.bukkit.WeatherType;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.jspecify.annotations.Nullable;

/** An online player: what they are sent is shown as "[name] text". */
final class StandInPlayer extends StandInEntity.Living implements Player {
    private final StandInServer server;
    private final String name;
    private final boolean playedBefore;
    private final boolean op;
    final Map<String, Boolean> permissions = new ConcurrentHashMap<>();
    private final Inventory own = new StandInInventory(36, this, Component.text("Inventory"));
    private final Inventory crafting = new StandInInventory(5, this, Component.text("Crafting"));
    private volatile @Nullable InventoryView open;

    StandInPlayer(StandInServer server, Schedulers schedulers, String name, StandInWorld world, double x,
                  boolean op, boolean playedBefore) {
        super(schedulers, offlineId(name), EntityType.PLAYER, world, x);
        this.server = server;
        this.name = name;
        this.op = op;
        this.playedBefore = playedBefore;
    }

    /** The id an offline-mode server gives the name. */
    static UUID offlineId(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    @Override public String getName() { return name; }
    @Override public boolean hasPlayedBefore() { return playedBefore; }

    @Override
    public boolean hasPermission(String node) {
        return server.permissions().has(op, permissions, node);
    }

    @Override
    public void sendMessage(Component message) {
        server.out().message(name, message);
    }

    @Override public Inventory getInventory() { return own; }
    /**
     * Always the world's full time, with none of the per-player offset Bukkit allows.
     */
    @Override public long getPlayerTime() { return getWorld().getFullTime(); }
    /**
     * Always null, which in Bukkit means the player sees the world's weather.
     */
    @Override public @Nullable WeatherType getPlayerWeather() { return null; }

    @Override
    public InventoryView openInventory(Inventory inventory) {
        InventoryView view = new StandInInventory.View(inventory, own, this);
        open = view;
        server.out().message(name, Component.text("(screen open: ").append(view.title()).append(Component.text(")")));
        return view;
    }

    @Override
    public InventoryView getOpenInventory() {
        InventoryView view = open;
        return view != null ? view : new StandInInventory.View(crafting, own, this);
    }

    boolean hasScreenOpen() {
        return open != null;
    }

    @Override
    public void closeInventory() {
        // No InventoryCloseEvent is called, unlike Paper.
        if (open == null) return;
        open = null;
        server.out().message(name, Component.text("(screen closed)"));
    }
}
