// Stand-in for the Paper API (stubs/paper): only what the plugin and the stand-in server use.
package org.bukkit;

import org.bukkit.block.Block;

public class Location {
    private final World world;
    private final double x;
    private final double y;
    private final double z;

    public Location(World world, double x, double y, double z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public World getWorld() { return world; }
    public double getX() { return x; }
    public int getBlockX() { return (int) Math.floor(x); }

    public Block getBlock() { return world.getBlockAt(this); }
}
