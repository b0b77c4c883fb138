// Stand-in for the Paper API (stubs/paper): only what the plugin and the stand-in server use.
package org.bukkit.plugin;

import org.bukkit.event.Event;
import org.bukkit.event.Listener;

public interface PluginManager {
    /** Registers every @EventHandler method of the listener. */
    void registerEvents(Listener listener, Plugin plugin);

    /** Runs the handlers; an asynchronous event must not be called on the server thread, a synchronous one only there. */
    void callEvent(Event event);

    boolean isPluginEnabled(String name);
}
