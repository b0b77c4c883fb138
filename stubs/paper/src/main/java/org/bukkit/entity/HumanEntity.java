// Stand-in for the Paper API (stubs/paper): only what the plugin and the stand-in server use.
package org.bukkit.entity;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.jspecify.annotations.Nullable;

public interface HumanEntity extends LivingEntity, InventoryHolder {
    String getName();

    @Nullable InventoryView openInventory(Inventory inventory);

    /** The open view; with no screen open, the player's own inventory. */
    InventoryView getOpenInventory();

    void closeInventory();
}
