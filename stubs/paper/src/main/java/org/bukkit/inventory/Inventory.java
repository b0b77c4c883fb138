// Stand-in for the Paper API (stubs/paper): only what the plugin and the stand-in server use.
package org.bukkit.inventory;

import org.jspecify.annotations.Nullable;

public interface Inventory {
    int getSize();

    @Nullable ItemStack getItem(int index);

    void setItem(int index, @Nullable ItemStack item);

    @Nullable InventoryHolder getHolder(boolean useSnapshot);
}
