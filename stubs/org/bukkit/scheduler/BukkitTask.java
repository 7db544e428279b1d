// Part of the stand-in for the Paper server (stubs/): only what the plug-in calls, in its simplest form.
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

/** A scheduled task: it runs first at nextRun, then every period ticks (period 0: once). */
public class BukkitTask {
    private final int id;
    private final Plugin owner;
    final Runnable body;
    long nextRun;
    final long period;
    boolean cancelled;

    BukkitTask(int id, Plugin owner, Runnable body, long nextRun, long period) {
        this.id = id; this.owner = owner; this.body = body; this.nextRun = nextRun; this.period = period;
    }

    public int getTaskId() { return id; }
    public Plugin getOwner() { return owner; }
    public boolean isCancelled() { return cancelled; }
    public void cancel() { cancelled = true; }
}
