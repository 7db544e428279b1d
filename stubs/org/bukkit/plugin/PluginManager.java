// Part of the stand-in for the Paper server (stubs/): only what the plug-in calls, in its simplest form.
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;

/**
 * Registers listeners and fires events: every handler whose parameter type the event is, by priority
 * LOWEST..MONITOR, in registration order within a priority; ignoreCancelled skips a cancelled event.
 */
public class PluginManager {
    private record Handler(Listener listener, Method method, EventHandler meta, int order) { }

    private final List<Handler> handlers = new ArrayList<>();
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();

    public void registerEvents(Listener listener, Plugin plugin) {
        for (Method m : listener.getClass().getMethods()) {
            EventHandler eh = m.getAnnotation(EventHandler.class);
            if (eh == null || m.getParameterCount() != 1 || !Event.class.isAssignableFrom(m.getParameterTypes()[0])) continue;
            m.setAccessible(true);
            handlers.add(new Handler(listener, m, eh, handlers.size()));
        }
    }

    public void callEvent(Event event) {
        List<Handler> matching = new ArrayList<>();
        for (Handler h : handlers) if (h.method.getParameterTypes()[0].isInstance(event)) matching.add(h);
        matching.sort(Comparator.comparing((Handler h) -> h.meta.priority()).thenComparingInt(Handler::order));
        for (Handler h : matching) {
            if (h.meta.ignoreCancelled() && event instanceof Cancellable c && c.isCancelled()) continue;
            try {
                h.method.invoke(h.listener, event);
            } catch (InvocationTargetException ex) {
                // As on the host: the failure is logged and the other handlers still run.
                java.io.StringWriter sw = new java.io.StringWriter();
                ex.getCause().printStackTrace(new java.io.PrintWriter(sw));
                org.bukkit.Bukkit.getServer().output("[SEVERE] Could not pass event " + event.getEventName() + " to "
                        + h.listener.getClass().getSimpleName() + ": " + sw);
            } catch (IllegalAccessException ex) {
                throw new IllegalStateException(ex);
            }
        }
    }

    public Plugin getPlugin(String name) { return plugins.get(name); }
    /** Host use: the loader adds the plug-in it created. */
    public void addPlugin(Plugin p) { plugins.put(p.getName(), p); }
}
