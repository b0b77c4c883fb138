// Stand-in for the Paper server (stubs/paper): part of the small server that runs the plugin.
package standin.paper;

import io.papermc.paper.plugin.configuration.PluginMeta;
import io.papermc.paper.plugin.lifecycle.event.LifecycleEvent;
import io.papermc.paper.plugin.lifecycle.event.LifecycleEventManager;
import io.papermc.paper.plugin.lifecycle.event.handler.LifecycleEventHandler;
import io.papermc.paper.plugin.lifecycle.event.types.LifecycleEventType;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import net.kyori.adventure.text.logger.slf4j.ComponentLogger;

import org.bukkit.Server;
import org.bukkit.plugin.Plugin;
import org.jspecify.annotations.Nullable;

/** What the server hands a plugin's main class when it creates it, and the plugin's lifecycle handlers. */
public final class PluginHost implements LifecycleEventManager<Plugin> {
    private static final ThreadLocal<PluginHost> CREATING = new ThreadLocal<>();

    private record Registered(LifecycleEventType<?, ?> type, LifecycleEventHandler<?> handler) {
    }

    private final Server server;
    private final PluginMeta meta;
    private final File dataFolder;
    private final URLClassLoader loader;
    private final Logger logger;
    private final ComponentLogger componentLogger;
    private final List<Registered> handlers = new ArrayList<>();
    private volatile boolean enabled;

    PluginHost(Server server, PluginMeta meta, File dataFolder, URLClassLoader loader) {
        this.server = server;
        this.meta = meta;
        this.dataFolder = dataFolder;
        this.loader = loader;
        this.logger = Logger.getLogger(meta.getName());
        this.componentLogger = ComponentLogger.logger(meta.getName());
    }

    /** The host of the main class being created; JavaPlugin's constructor asks for it. */
    public static PluginHost creating() {
        PluginHost host = CREATING.get();
        if (host == null) throw new IllegalStateException("A plugin's main class is created by the server only");
        return host;
    }

    <T> T create(Class<T> main) throws ReflectiveOperationException {
        CREATING.set(this);
        try {
            return main.getDeclaredConstructor().newInstance();
        } finally {
            CREATING.remove();
        }
    }

    public Server server() { return server; }
    public PluginMeta meta() { return meta; }
    public File dataFolder() { return dataFolder; }
    public Logger logger() { return logger; }
    public ComponentLogger componentLogger() { return componentLogger; }
    public boolean enabled() { return enabled; }
    void enabled(boolean on) { enabled = on; }

    /** A resource of the plugin itself (its jar or classes folder), not of the server. */
    public @Nullable URL resource(String name) {
        return loader.findResource(name);
    }

    @Override
    public synchronized <E extends LifecycleEvent> void registerEventHandler(LifecycleEventType<? super Plugin, ? extends E> eventType,
                                                                             LifecycleEventHandler<? super E> handler) {
        handlers.add(new Registered(eventType, handler));
    }

    @SuppressWarnings("unchecked")
    <E extends LifecycleEvent> void fire(LifecycleEventType<?, E> type, E event) {
        List<Registered> now;
        synchronized (this) {
            now = List.copyOf(handlers);
        }
        for (Registered r : now) {
            if (r.type() == type) ((LifecycleEventHandler<E>) r.handler()).run(event);
        }
    }
}
