// Stand-in for the Paper API (stubs/paper): only what the plugin and the stand-in server use.
package org.bukkit.block;

import net.kyori.adventure.key.Keyed;

/** A biome, known by its key (minecraft:plains, ...). */
public interface Biome extends Keyed {
}
