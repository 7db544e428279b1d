package ru.privotix.lane;

import org.bukkit.scheduler.BukkitRunnable;

import ru.privotix.match.MatchManager;

/**
 * Periodic task that triggers lane-wave spawn decisions on a slower cadence.
 *
 * <p>Meant to run every 100 ticks (5s) and delegates the actual "is it time to spawn
 * yet?" check to {@link LaneWaveManager#tickSpawnSchedule()}. Idles when no
 * match is running.
 */
public class LaneSpawnTask extends BukkitRunnable {

    /** How often (in ticks) this task should be re-scheduled by the caller. */
    public static final long PERIOD_TICKS = 100L;

    private final LaneWaveManager laneWaveManager;

    private final MatchManager matchManager;

    /** Constructs the task with its required dependencies. */
    public LaneSpawnTask(LaneWaveManager laneWaveManager, MatchManager matchManager) {
        this.laneWaveManager = laneWaveManager;
        this.matchManager = matchManager;
    }

    /** Asks the {@link LaneWaveManager} whether the next wave is due to spawn; no-op when no match is running. */
    @Override
    public void run() {
        // The spawn check compares wall-clock times, so this period only limits how late a due
        // wave fires. At 20 ticks per second, a wave can start up to about 5s after its due time.
        if (matchManager.isRunning()) {
            laneWaveManager.tickSpawnSchedule();
        }
    }
}
