// Part of the stand-in for the Paper server (stubs/): only what the plug-in calls, in its simplest form.
package org.bukkit.scheduler;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

/**
 * Only the synchronous runTask, runTaskLater and runTaskTimer are offered; Bukkit also has their
 * asynchronous variants.
 */
public abstract class BukkitRunnable implements Runnable {
    private BukkitTask task;

    private BukkitTask schedule(BukkitTask t) {
        if (task != null) throw new IllegalStateException("Already scheduled as " + task.getTaskId());
        task = t;
        return t;
    }

    public BukkitTask runTask(Plugin plugin) { return schedule(Bukkit.getScheduler().runTask(plugin, this)); }
    public BukkitTask runTaskLater(Plugin plugin, long delay) { return schedule(Bukkit.getScheduler().runTaskLater(plugin, this, delay)); }
    public BukkitTask runTaskTimer(Plugin plugin, long delay, long period) { return schedule(Bukkit.getScheduler().runTaskTimer(plugin, this, delay, period)); }

    public void cancel() {
        if (task == null) throw new IllegalStateException("Not scheduled yet");
        task.cancel();
    }

    public boolean isCancelled() {
        if (task == null) throw new IllegalStateException("Not scheduled yet");
        return task.isCancelled();
    }

    public int getTaskId() {
        if (task == null) throw new IllegalStateException("Not scheduled yet");
        return task.getTaskId();
    }
}
