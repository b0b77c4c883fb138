// Stand-in for the Paper API (stubs/paper): only what the plugin and the stand-in server use.
package org.bukkit.entity;

import org.bukkit.OfflinePlayer;
import org.bukkit.WeatherType;
import org.bukkit.command.CommandSender;
import org.jspecify.annotations.Nullable;

public interface Player extends HumanEntity, OfflinePlayer, CommandSender {
    @Override String getName();

    /** The time this player sees: the world's full time unless set for the player. */
    long getPlayerTime();

    /** The player's own weather, or null when they see the world's. */
    @Nullable WeatherType getPlayerWeather();
}
