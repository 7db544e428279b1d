/*
 * Repeating Bukkit task that, only while the match manager reports a running match, advances camp
 * timers through the camp manager and then refreshes its respawn indicator.
 */
package ru.privotix.creeps;

import org.bukkit.scheduler.BukkitRunnable;

import ru.privotix.match.MatchManager;

/** Тик лагерей: пока идёт матч, вызывает tickMinute и tickRespawnIndicator. */
public class MinuteTickTask extends BukkitRunnable {

    /**
     * 100 ticks is five seconds at Bukkit's nominal 20 ticks per second.
     */
    public static final long PERIOD_TICKS = 100L;

    private final CampManager campManager;
    private final MatchManager matchManager;

    public MinuteTickTask(CampManager campManager, MatchManager matchManager) {
        this.campManager = campManager;
        this.matchManager = matchManager;
    }

    @Override
    public void run() {
        // Outside a match, both camp calls are skipped.
        if (!matchManager.isRunning()) return;
        campManager.tickMinute();
        campManager.tickRespawnIndicator();
    }
}
