// Stand-in for the Paper API (stubs/paper): only what the plugin and the stand-in server use.
package org.bukkit.event;

/** Each event class keeps one; the stand-in's event bus finds handlers by event type instead. */
public class HandlerList {
}
