// Stand-in for the Paper API (stubs/paper): only what the plugin and the stand-in server use.
package io.papermc.paper.plugin.lifecycle.event.types;

import io.papermc.paper.plugin.lifecycle.event.LifecycleEvent;
import io.papermc.paper.plugin.lifecycle.event.LifecycleEventOwner;

/** A kind of lifecycle event; the server fires each kind by its constant. */
public interface LifecycleEventType<O extends LifecycleEventOwner, E extends LifecycleEvent> {
    String name();
}
