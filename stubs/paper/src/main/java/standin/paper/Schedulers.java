// Stand-in for the Paper server (stubs/paper): part of the small server that runs the plugin.
package standin.paper;

import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import io.papermc.paper.threadedregions.scheduler.EntityScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.entity.Entity;
import org.bukkit.plugin.Plugin;

/**
 * One server thread for global and entity tasks, 20 ticks a second in real time, and a pool for
 * async tasks.
 */
final class Schedulers implements GlobalRegionScheduler, AsyncScheduler {
    static final long TICK_MS = 50;

    private final ScheduledThreadPoolExecutor server;
    private final ScheduledThreadPoolExecutor timer;
    private final ExecutorService pool;
    private volatile Thread serverThread;

    Schedulers() {
        server = new ScheduledThreadPoolExecutor(1, r -> serverThread = daemon(r, "Server thread"));
        timer = new ScheduledThreadPoolExecutor(1, r -> daemon(r, "Async timer"));
        AtomicInteger n = new AtomicInteger();
        pool = Executors.newCachedThreadPool(r -> daemon(r, "Async Task Pool - " + n.incrementAndGet()));
        server.setRemoveOnCancelPolicy(true);
        timer.setRemoveOnCancelPolicy(true);
    }

    private static Thread daemon(Runnable r, String name) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        return t;
    }

    boolean isServerThread() {
        return Thread.currentThread() == serverThread;
    }

    /** Runs on the server thread and waits for the result. */
    <T> T call(Callable<T> task) throws Exception {
        if (isServerThread()) return task.call();
        try {
            return server.submit(task).get();
        } catch (ExecutionException e) {
            throw e.getCause() instanceof Exception x ? x : e;
        }
    }

    void stop() throws InterruptedException {
        server.shutdownNow();
        timer.shutdownNow();
        pool.shutdownNow();
        server.awaitTermination(5, TimeUnit.SECONDS);
        pool.awaitTermination(5, TimeUnit.SECONDS);
    }

    private static final class Task implements ScheduledTask {
        private volatile boolean cancelled;
        private volatile Future<?> future;

        @Override
        public void cancel() {
            cancelled = true;
            Future<?> f = future;
            if (f != null) f.cancel(false);
        }
    }

    /** A task's failure is logged, as Paper does, and does not stop a repeating task. */
    private static Runnable guarded(Plugin plugin, Runnable run) {
        return () -> {
            try {
                run.run();
            } catch (Throwable t) {
                Logger.getLogger("Server").log(Level.WARNING, "Task of " + plugin.getName() + " generated an exception", t);
            }
        };
    }

    private static Runnable body(Plugin plugin, Task t, Consumer<ScheduledTask> task) {
        return guarded(plugin, () -> {
            if (!t.cancelled) task.accept(t);
        });
    }

    @Override
    public void execute(Plugin plugin, Runnable run) {
        // The task is queued to run as soon as the server thread is free; Paper's global scheduler
        // holds an executed task until the next tick.
        server.execute(guarded(plugin, run));
    }

    @Override
    public ScheduledTask runDelayed(Plugin plugin, Consumer<ScheduledTask> task, long delayTicks) {
        if (delayTicks < 1) throw new IllegalArgumentException("Delay ticks may not be <= 0");
        Task t = new Task();
        // The delay is wall-clock time (e.g. 20 ticks is 1000 ms from now), whereas Paper counts
        // server ticks, so there a task waits longer while ticks run slow.
        t.future = server.schedule(body(plugin, t, task), delayTicks * TICK_MS, TimeUnit.MILLISECONDS);
        return t;
    }

    @Override
    public ScheduledTask runAtFixedRate(Plugin plugin, Consumer<ScheduledTask> task, long initialDelayTicks, long periodTicks) {
        if (initialDelayTicks < 1) throw new IllegalArgumentException("Initial delay ticks may not be <= 0");
        if (periodTicks < 1) throw new IllegalArgumentException("Period ticks may not be <= 0");
        Task t = new Task();
        t.future = server.scheduleAtFixedRate(body(plugin, t, task), initialDelayTicks * TICK_MS,
                periodTicks * TICK_MS, TimeUnit.MILLISECONDS);
        return t;
    }

    @Override
    public ScheduledTask runNow(Plugin plugin, Consumer<ScheduledTask> task) {
        Task t = new Task();
        t.future = pool.submit(body(plugin, t, task));
        return t;
    }

    /** A run still going when the next one is due makes that one skip. */
    @Override
    public ScheduledTask runAtFixedRate(Plugin plugin, Consumer<ScheduledTask> task, long initialDelay, long period, TimeUnit unit) {
        if (initialDelay < 0) throw new IllegalArgumentException("Initial delay may not be < 0");
        if (period <= 0) throw new IllegalArgumentException("Period may not be <= 0");
        Task t = new Task();
        AtomicBoolean running = new AtomicBoolean();
        Runnable run = body(plugin, t, task);
        t.future = timer.scheduleAtFixedRate(() -> {
            if (!t.cancelled && running.compareAndSet(false, true)) {
                pool.execute(() -> {
                    try {
                        run.run();
                    } finally {
                        running.set(false);
                    }
                });
            }
        }, initialDelay, period, unit);
        return t;
    }

    /** The entity's scheduler: its tasks run on the server thread, or retired once the entity is gone. */
    EntityScheduler entity(Entity entity) {
        return (plugin, run, retired, delayTicks) -> {
            if (!entity.isValid()) return false;
            server.schedule(guarded(plugin, () -> {
                if (entity.isValid()) run.run();
                else if (retired != null) retired.run();
            }), Math.max(1, delayTicks) * TICK_MS, TimeUnit.MILLISECONDS);
            return true;
        };
    }
}
