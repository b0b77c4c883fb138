// Stand-in for the Paper server (stubs/paper): part of the small server that runs the plugin.
package standin.paper;

import net.kyori.adventure.text.Component;

import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.jspecify.annotations.Nullable;

/** An inventory of slots with a holder and a title. */
final class StandInInventory implements Inventory {
    record View(Inventory getTopInventory, Inventory getBottomInventory, HumanEntity getPlayer) implements InventoryView {
        @Override
        public Component title() {
            return getTopInventory instanceof StandInInventory s ? s.title : Component.empty();
        }
    }

    private final ItemStack[] items;
    private final @Nullable InventoryHolder holder;
    private final Component title;

    StandInInventory(int size, @Nullable InventoryHolder holder, Component title) {
        this.items = new ItemStack[size];
        this.holder = holder;
        this.title = title;
    }

    @Override public int getSize() { return items.length; }
    @Override public synchronized @Nullable ItemStack getItem(int index) { return items[index]; }
    @Override public synchronized void setItem(int index, @Nullable ItemStack item) { items[index] = item; }
    /**
     * useSnapshot is ignored and the one holder comes back either way, while Paper can give a
     * snapshot of a block holder.
     */
    @Override public @Nullable InventoryHolder getHolder(boolean useSnapshot) { return holder; }
}
