// Part of the stand-in for the Paper server (stubs/): only what the plug-in calls, in its simplest form.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.plugin.Plugin;

/** Runs tasks on server ticks: runTask on the next tick, runTaskLater after the delay, runTaskTimer repeatedly. */
public class BukkitScheduler {
    private final List<BukkitTask> tasks = new ArrayList<>();
    private long currentTick;
    private int nextId = 1;

    public long getCurrentTick() { return currentTick; }

    private BukkitTask add(Plugin plugin, Runnable r, long delay, long period) {
        BukkitTask t = new BukkitTask(nextId++, plugin, r, currentTick + Math.max(1, delay), period);
        tasks.add(t);
        return t;
    }

    public BukkitTask runTask(Plugin plugin, Runnable r) { return add(plugin, r, 1, 0); }
    public BukkitTask runTaskLater(Plugin plugin, Runnable r, long delay) { return add(plugin, r, delay, 0); }
    public BukkitTask runTaskTimer(Plugin plugin, Runnable r, long delay, long period) { return add(plugin, r, delay, Math.max(1, period)); }

    public void cancelTask(int id) { for (BukkitTask t : tasks) if (t.getTaskId() == id) t.cancel(); }
    public void cancelTasks(Plugin plugin) { for (BukkitTask t : tasks) if (t.getOwner() == plugin) t.cancel(); }

    /** Host: one tick. A task that throws is logged, as on the host, and a repeating one goes on. */
    public void tick() {
        currentTick++;
        for (BukkitTask t : new ArrayList<>(tasks)) {
            if (t.cancelled || t.nextRun > currentTick) continue;
            if (t.period > 0) t.nextRun = currentTick + t.period; else t.cancelled = true;
            try {
                t.body.run();
            } catch (RuntimeException | Error ex) {
                java.io.StringWriter sw = new java.io.StringWriter();
                ex.printStackTrace(new java.io.PrintWriter(sw));
                org.bukkit.Bukkit.getServer().output("[WARN] Task #" + t.getTaskId() + " generated an exception: " + sw);
            }
        }
        tasks.removeIf(t -> t.cancelled);
    }
}
