// Stand-in for the Paper API (stubs/paper): only what the plugin and the stand-in server use.
package org.bukkit.advancement;

import io.papermc.paper.advancement.AdvancementDisplay;

import org.jspecify.annotations.Nullable;

public interface Advancement {
    /** Null for advancements without a display, such as recipes. */
    @Nullable AdvancementDisplay getDisplay();
}
