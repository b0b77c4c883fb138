// Stand-in for the Paper API (stubs/paper): only what the plugin and the stand-in server use.
package org.bukkit.entity;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;

import java.util.List;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;

public interface Entity {
    UUID getUniqueId();

    EntityType getType();

    World getWorld();

    Location getLocation();

    /** Entities in the box that reaches x, y and z blocks from this entity in each direction. */
    List<Entity> getNearbyEntities(double x, double y, double z);

    /** False once the entity is removed (killed, or the player left). */
    boolean isValid();

    EntityScheduler getScheduler();
}
