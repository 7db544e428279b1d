package ru.privotix.lane;

import org.bukkit.scheduler.BukkitRunnable;

import ru.privotix.match.MatchManager;

/**
 * Periodic task that drives the lane-wave state machine (MOVE -> ENGAGE -> MOVE).
 *
 * <p>Meant to run every 10 ticks (0.5s). Does nothing if no match is currently running.
 */
public class LaneMovementTask extends BukkitRunnable {

    /** How often (in ticks) this task should be re-scheduled by the caller. */
    public static final long PERIOD_TICKS = 10L;

    private final LaneWaveManager laneWaveManager;

    private final MatchManager matchManager;

    /** Constructs the task with its required dependencies. */
    public LaneMovementTask(LaneWaveManager laneWaveManager, MatchManager matchManager) {
        this.laneWaveManager = laneWaveManager;
        this.matchManager = matchManager;
    }

    /** Advances the lane-wave state machine if a match is currently running. */
    @Override
    public void run() {
        // Checking on each run lets the task stay scheduled between matches. Lane state only
        // advances while a match is live, so nothing marches before start or after end.
        if (matchManager.isRunning()) {
            laneWaveManager.tick();
        }
    }
}
