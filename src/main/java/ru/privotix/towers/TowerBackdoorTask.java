package ru.privotix.towers;

import org.bukkit.scheduler.BukkitRunnable;

import ru.privotix.match.MatchManager;

/**
 * Каждые 2 сек во время матча запускает проверку backdoor, обнаружение целей
 * и показ частиц радиуса башен.
 */
public class TowerBackdoorTask extends BukkitRunnable {
    /**
     * 40 ticks is 2 s at the standard 20 ticks per second.
     */
    public static final long PERIOD_TICKS = 40L;
    private final TowerManager towerManager;
    private final MatchManager match;

    public TowerBackdoorTask(TowerManager towerManager, MatchManager match) {
        this.towerManager = towerManager;
        this.match = match;
    }

    @Override
    public void run() {
        // Outside a match the task stays scheduled but does nothing.
        if (!match.isRunning()) return;
        towerManager.tickBackdoorCheck();
        towerManager.tickDetection();
        towerManager.showRangeParticles();
    }
}
