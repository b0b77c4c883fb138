// Stand-in for the Paper API (stubs/paper): only what the plugin and the stand-in server use.
package org.bukkit.event.entity;

import net.kyori.adventure.text.Component;

import org.bukkit.entity.Player;
import org.jspecify.annotations.Nullable;

public class PlayerDeathEvent extends EntityDeathEvent {
    private final @Nullable Component deathMessage;

    public PlayerDeathEvent(Player player, @Nullable Component deathMessage) {
        super(player);
        this.deathMessage = deathMessage;
    }

    @Override public Player getEntity() { return (Player) super.getEntity(); }
    public Player getPlayer() { return getEntity(); }
    public @Nullable Component deathMessage() { return deathMessage; }
}
