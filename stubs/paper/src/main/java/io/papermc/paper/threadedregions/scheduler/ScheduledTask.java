// Stand-in for the Paper API (stubs/paper): only what the plugin and the stand-in server use.
package io.papermc.paper.threadedregions.scheduler;

public interface ScheduledTask {
    void cancel();
}
