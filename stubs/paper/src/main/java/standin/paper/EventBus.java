// Stand-in for the Paper server (stubs/paper): part of the small server that runs the plugin.
package standin.paper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.ServicesManager;
import org.jspecify.annotations.Nullable;

/** The plugin manager's event bus, and the services manager. */
final class EventBus implements PluginManager, ServicesManager {
    private record Handler(Class<?> type, EventPriority priority, boolean ignoreCancelled, String owner,
                           Consumer<Event> call) {
    }

    private record Service(Object provider, ServicePriority priority) {
    }

    private final StandInServer server;
    private final List<Handler> handlers = new CopyOnWriteArrayList<>();
    private final Map<Class<?>, List<Service>> services = new ConcurrentHashMap<>();

    EventBus(StandInServer server) {
        this.server = server;
    }

    /**
     * Unlike Bukkit, there is no check that the plugin is enabled, and the handler is not filed
     * under the event class's HandlerList.
     */
    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        Set<Method> methods = new LinkedHashSet<>(List.of(listener.getClass().getMethods()));
        methods.addAll(List.of(listener.getClass().getDeclaredMethods()));
        for (Method m : methods) {
            EventHandler h = m.getAnnotation(EventHandler.class);
            if (h == null || m.isBridge() || m.isSynthetic()) continue;
            if (m.getParameterCount() != 1 || !Event.class.isAssignableFrom(m.getParameterTypes()[0])) {
                plugin.getLogger().severe(plugin.getName() + " attempted to register an invalid EventHandler method signature \"" + m + "\"");
                continue;
            }
            m.setAccessible(true);
            register(m.getParameterTypes()[0], h.priority(), h.ignoreCancelled(), plugin.getName(), event -> {
                try {
                    m.invoke(listener, event);
                } catch (InvocationTargetException e) {
                    throw new RuntimeException(e.getCause());
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            });
        }
    }

    /** Adds a handler in priority order, after the handlers of the same priority. */
    synchronized void register(Class<?> type, EventPriority priority, boolean ignoreCancelled, String owner, Consumer<Event> call) {
        List<Handler> sorted = new ArrayList<>(handlers);
        sorted.add(new Handler(type, priority, ignoreCancelled, owner, call));
        sorted.sort(Comparator.comparing(Handler::priority));
        handlers.clear();
        handlers.addAll(sorted);
    }

    @Override
    public void callEvent(Event event) {
        if (event.isAsynchronous() && server.isPrimaryThread()) {
            throw new IllegalStateException(event.getEventName() + " may only be triggered asynchronously.");
        }
        if (!event.isAsynchronous() && !server.isPrimaryThread()) {
            throw new IllegalStateException(event.getEventName() + " may only be triggered synchronously.");
        }
        for (Handler h : handlers) {
            // A handler gets every event that is an instance of its parameter type, including
            // subclasses that declare their own HandlerList, where Bukkit would keep those apart.
            if (!h.type().isInstance(event)) continue;
            if (h.ignoreCancelled() && event instanceof Cancellable c && c.isCancelled()) continue;
            try {
                h.call().accept(event);
            } catch (Throwable t) {
                Throwable cause = t.getCause() != null && t instanceof RuntimeException && t.getClass() == RuntimeException.class ? t.getCause() : t;
                Logger.getLogger("Server").log(Level.SEVERE, "Could not pass event " + event.getEventName() + " to " + h.owner(), cause);
            }
        }
    }

    @Override
    public boolean isPluginEnabled(String name) {
        // PlaceholderAPI counts as enabled whether or not it is loaded.
        return name.equals("PlaceholderAPI") || server.isPluginEnabled(name);
    }

    @Override
    public <T> void register(Class<T> service, T provider, Plugin plugin, ServicePriority priority) {
        // The plugin argument is ignored and no ServiceRegisterEvent is called, unlike Bukkit.
        List<Service> list = services.computeIfAbsent(service, k -> new CopyOnWriteArrayList<>());
        list.add(new Service(provider, priority));
    }

    @Override
    public <T> @Nullable T load(Class<T> service) {
        List<Service> list = services.getOrDefault(service, List.of());
        return list.stream().max(Comparator.comparing(Service::priority)).map(s -> service.cast(s.provider())).orElse(null);
    }

    /** The provider registered for the service class of this name (as another plugin that knows the API asks for it). */
    @Nullable Object load(String serviceClass) {
        for (Map.Entry<Class<?>, List<Service>> e : services.entrySet()) {
            if (e.getKey().getName().equals(serviceClass)) return load(e.getKey());
        }
        return null;
    }
}
