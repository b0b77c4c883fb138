// Stand-in for the Paper API (stubs/paper): only what the plugin and the stand-in server use.
package org.bukkit;

import org.bukkit.block.Block;

public interface World {
    String getName();

    /** The time of day, 0 to 23999. */
    long getTime();

    long getFullTime();

    Environment getEnvironment();

    boolean hasStorm();

    boolean isThundering();

    Block getBlockAt(Location location);

    enum Environment {
        NORMAL, NETHER, THE_END
    }
}
