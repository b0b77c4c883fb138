package me.fennoto.aifriend;

import org.bukkit.entity.Entity;
import org.jspecify.annotations.Nullable;

/** The scheduling surface the plugin is wired against. */
public interface Scheduler {

    /** Runs a (brief) task on the thread that owns the world. */
    void runGlobal(Runnable task);

    /**
     * Runs a task on the thread that owns the entity; {@code onRetired} runs instead if the
     * entity is gone before the task could run.
     */
    void runForEntity(Entity entity, Runnable task, @Nullable Runnable onRetired);

    /** Runs a task off the server thread. */
    void runAsync(Runnable task);

    /** Runs a task after the given delay in ticks. */
    void runLater(Runnable task, long delayTicks);

    /** Starts a repeating task; the returned Runnable cancels it. */
    Runnable runGlobalTimer(Runnable task, long delayTicks, long periodTicks);

    /** Starts a repeating task off the server thread; the returned Runnable cancels it. */
    Runnable runAsyncTimer(Runnable task, long delayTicks, long periodTicks);
}
