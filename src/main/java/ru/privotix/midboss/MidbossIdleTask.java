package ru.privotix.midboss;

import org.bukkit.scheduler.BukkitRunnable;

import ru.privotix.match.MatchManager;

/**
 * Периодическая задача: пока идёт матч, каждые {@value #PERIOD_TICKS} тиков
 * обновляет расписание спавна мидбосса и проверку бездействия.
 */
public class MidbossIdleTask extends BukkitRunnable {

    /**
     * At 20 ticks per second this is every 2 seconds.
     */
    public static final long PERIOD_TICKS = 40L;

    private final MidbossManager midbossManager;
    private final MatchManager matchManager;

    public MidbossIdleTask(MidbossManager midbossManager, MatchManager matchManager) {
        this.midbossManager = midbossManager;
        this.matchManager = matchManager;
    }

    @Override
    public void run() {
        // Nothing runs outside a match. The spawn schedule is updated before the idle check.
        if (!matchManager.isRunning()) return;
        midbossManager.tickSpawnSchedule();
        midbossManager.tickIdleCheck();
    }
}
