/*
 * A repeating task that asks the tower manager to apply split guardian damage on each run while a
 * match is active.
 */
package ru.privotix.towers;

import org.bukkit.scheduler.BukkitRunnable;

import ru.privotix.match.MatchManager;

/**
 * Каждую секунду во время матча запускает нанесение урона гардианов через сплит.
 */
public class TowerDamageSplitTask extends BukkitRunnable {
    /**
     * At the standard 20 ticks per second, this period is one second.
     */
    public static final long PERIOD_TICKS = 20L;
    private final TowerManager towerManager;
    private final MatchManager match;

    public TowerDamageSplitTask(TowerManager towerManager, MatchManager match) {
        this.towerManager = towerManager;
        this.match = match;
    }

    @Override
    public void run() {
        if (!match.isRunning()) return;
        towerManager.tickDamageSplit();
    }
}
