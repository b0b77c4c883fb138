// Stand-in for the Paper API (stubs/paper): only what the plugin and the stand-in server use.
package io.papermc.paper.threadedregions.scheduler;

import org.bukkit.plugin.Plugin;
import org.jspecify.annotations.Nullable;

/** Runs tasks on the thread that owns an entity, or the retired callback once the entity is gone. */
public interface EntityScheduler {
    /** @return false when the entity is already gone: then neither callback runs */
    boolean execute(Plugin plugin, Runnable run, @Nullable Runnable retired, long delayTicks);
}
