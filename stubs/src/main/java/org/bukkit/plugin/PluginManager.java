// Stand-in for org.bukkit.plugin.PluginManager (Spigot 1.20.4 API): keeps plugins, registers @EventHandler
// methods by reflection and calls them by priority.
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import org.bukkit.Server;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.java.JavaPluginLoader;

public class PluginManager {
    private record Handler(Plugin plugin, Listener listener, Method method, EventHandler annotation) {
    }

    private final Server server;
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();
    private final List<Handler> handlers = new ArrayList<>();

    public PluginManager(Server server) {
        this.server = server;
    }

    public void addPlugin(Plugin plugin) {
        plugins.put(plugin.getName(), plugin);
    }

    public Plugin getPlugin(String name) {
        return plugins.get(name);
    }

    public Plugin[] getPlugins() {
        return plugins.values().toArray(new Plugin[0]);
    }

    /** Enables every plugin, each after the ones it soft-depends on. */
    public void enablePlugins() {
        List<Plugin> order = new ArrayList<>(plugins.values());
        // Only plugins with a loaded soft-dependency move behind the rest, so chains of
        // soft-dependencies are not ordered; Bukkit orders plugins by the full depend, softdepend
        // and loadbefore graph.
        order.sort(Comparator.comparingInt(p -> p.getDescription().getSoftDepend().stream().anyMatch(plugins::containsKey) ? 1 : 0));
        for (Plugin plugin : order) {
            enablePlugin(plugin);
        }
    }

    public void enablePlugin(Plugin plugin) {
        server.getLogger().info("Enabling " + plugin.getName() + " v" + plugin.getDescription().getVersion());
        JavaPluginLoader.setEnabled((JavaPlugin) plugin, true);
    }

    public void disablePlugins() {
        List<Plugin> order = new ArrayList<>(plugins.values());
        java.util.Collections.reverse(order);
        for (Plugin plugin : order) {
            server.getLogger().info("Disabling " + plugin.getName());
            JavaPluginLoader.setEnabled((JavaPlugin) plugin, false);
            handlers.removeIf(h -> h.plugin == plugin);
            // Services the plugin registered stay in the ServicesManager, whereas Bukkit also
            // unregisters them on disable.
            server.getScheduler().cancelTasks(plugin);
        }
    }

    public void registerEvents(Listener listener, Plugin plugin) {
        for (Class<?> c = listener.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Method method : c.getDeclaredMethods()) {
                EventHandler annotation = method.getAnnotation(EventHandler.class);
                // Methods with a wrong signature are skipped silently, whereas Bukkit logs an
                // error for them.
                if (annotation != null && method.getParameterCount() == 1 && Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                    method.setAccessible(true);
                    handlers.add(new Handler(plugin, listener, method, annotation));
                }
            }
        }
    }

    /** Calls each handler whose parameter the event is, lowest priority first, in registration order. */
    public void callEvent(Event event) {
        List<Handler> matching = new ArrayList<>();
        for (Handler handler : handlers) {
            if (handler.method.getParameterTypes()[0].isInstance(event)) {
                matching.add(handler);
            }
        }
        matching.sort(Comparator.comparingInt(h -> h.annotation.priority().ordinal()));
        for (Handler handler : matching) {
            if (handler.annotation.ignoreCancelled() && event instanceof Cancellable c && c.isCancelled()) {
                continue;
            }
            try {
                handler.method.invoke(handler.listener, event);
            } catch (InvocationTargetException e) {
                server.getLogger().log(Level.SEVERE, "Could not pass event " + event.getEventName() + " to " + handler.plugin.getName(), e.getCause());
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
