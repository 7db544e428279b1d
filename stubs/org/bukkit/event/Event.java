// Part of the stand-in for the Paper server (stubs/): only what the plug-in calls, in its simplest form.
package org.bukkit.event;

/** An event the host fires; a Cancellable one keeps its cancelled flag here. */
public abstract class Event {
    private boolean cancelled;

    public String getEventName() { return getClass().getSimpleName(); }

    public boolean isCancelled() { return cancelled; }

    public void setCancelled(boolean cancel) { cancelled = cancel; }
}
