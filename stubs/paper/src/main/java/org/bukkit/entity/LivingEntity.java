// Stand-in for the Paper API (stubs/paper): only what the plugin and the stand-in server use.
package org.bukkit.entity;

import org.jspecify.annotations.Nullable;

public interface LivingEntity extends Entity {
    @Nullable Player getKiller();
}
