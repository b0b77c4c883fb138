package me.fennoto.aifriend.gui;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;

/** Keeps items in a {@link LearnedGui} screen in place and hands its clicks to the screen. */
public final class LearnedGuiListener implements Listener {

    @EventHandler
    public void onClick(InventoryClickEvent event) {
        if (!(event.getInventory().getHolder(false) instanceof LearnedGui gui)) return;
        event.setCancelled(true);
        // Only clicks in the screen itself count, not in the player's own inventory below it.
        if (event.getClickedInventory() == event.getView().getTopInventory()
                && event.getWhoClicked() instanceof Player p) {
            gui.click(p, event.getSlot(), event.getClick());
        }
    }
}
