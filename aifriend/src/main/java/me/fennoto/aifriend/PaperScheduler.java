/*
 * Adapts the plugin's Scheduler interface to Paper's region-aware schedulers: global-region work,
 * work bound to one entity, and async work off the server threads. Delays and periods are given in
 * ticks. The global delayed run and global timer raise them to at least one tick, and the async
 * timer turns them into milliseconds at 50 ms per tick. Each timer returns a Runnable that cancels
 * the scheduled task.
 */
package me.fennoto.aifriend;

import java.util.concurrent.TimeUnit;

import org.bukkit.entity.Entity;
import org.bukkit.plugin.Plugin;
import org.jspecify.annotations.Nullable;

/** {@link Scheduler} over Paper's global-region, entity and async schedulers. */
final class PaperScheduler implements Scheduler {

    /** One tick is 50 ms at 20 ticks per second. */
    private static final long TICK_MS = 50L;

    private final Plugin plugin;

    PaperScheduler(Plugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public void runGlobal(Runnable task) {
        plugin.getServer().getGlobalRegionScheduler().execute(plugin, task);
    }

    @Override
    public void runForEntity(Entity entity, Runnable task, @Nullable Runnable onRetired) {
        // The task runs one tick later on the entity's own region, and onRetired runs instead if
        // the entity is removed before then.
        entity.getScheduler().execute(plugin, task, onRetired, 1L);
    }

    @Override
    public void runAsync(Runnable task) {
        plugin.getServer().getAsyncScheduler().runNow(plugin, t -> task.run());
    }

    @Override
    public void runLater(Runnable task, long delayTicks) {
        // Paper refuses delays below one tick.
        plugin.getServer().getGlobalRegionScheduler().runDelayed(plugin, t -> task.run(), Math.max(1L, delayTicks));
    }

    @Override
    public Runnable runGlobalTimer(Runnable task, long delayTicks, long periodTicks) {
        var handle = plugin.getServer().getGlobalRegionScheduler()
                .runAtFixedRate(plugin, t -> task.run(), Math.max(1L, delayTicks), Math.max(1L, periodTicks));
        // Only the cancel method reference is handed out, so callers can stop the timer but cannot
        // reach the task handle.
        return handle::cancel;
    }

    @Override
    public Runnable runAsyncTimer(Runnable task, long delayTicks, long periodTicks) {
        // Example: a delay of 0 and a period of 20 ticks start at once and repeat every 1000 ms,
        // and a period of 0 is raised to 50 ms.
        var handle = plugin.getServer().getAsyncScheduler().runAtFixedRate(plugin, t -> task.run(),
                delayTicks * TICK_MS, Math.max(1L, periodTicks) * TICK_MS, TimeUnit.MILLISECONDS);
        return handle::cancel;
    }
}
