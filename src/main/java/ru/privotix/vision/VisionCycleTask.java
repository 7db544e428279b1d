package ru.privotix.vision;

import java.util.HashSet;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.GameRule;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitRunnable;

import ru.privotix.match.MatchManager;

/**
 * Поочерёдный цикл «день → ночь → день» для мира MOBA и миров онлайн-игроков.
 * <p>
 * Ванильный цикл дня отключается, а время мира задаётся явно: в каждой фазе оно плавно
 * переходит от дня к ночи или обратно. Вне матча время не меняется; {@link #resetToDay()}
 * возвращает цикл к началу дня.
 */
public class VisionCycleTask extends BukkitRunnable {

    public static final long PERIOD_TICKS = 20L; // раз в секунду

    /** Длительность одной фазы ДЕНЬ / НОЧЬ. */
    private static final long PHASE_MILLIS = 5 * 60 * 1000L;

    private static final long DAY_TIME = 1000L;
    private static final long NIGHT_TIME = 13000L;
    /** Игровое время, начиная с которого считается, что наступила ночь. */
    private static final long NIGHT_THRESHOLD = 7000L;

    /** Радиус видимости в блоках днём / ночью. */
    private static final double DAY_RADIUS = 14.0;
    private static final double NIGHT_RADIUS = 7.0;

    private final Plugin plugin;
    private final MatchManager matchManager;

    /**
     * Phase timing counts from here; set by resetToDay.
     */
    private long matchStartMillis;
    private boolean night = false;

    public VisionCycleTask(Plugin plugin, MatchManager matchManager) {
        this.plugin = plugin;
        this.matchManager = matchManager;
    }

    public boolean isNight() {
        return night;
    }

    /** Текущий радиус видимости в блоках. */
    public double getVisionRadius() {
        return night ? NIGHT_RADIUS : DAY_RADIUS;
    }

    /**
     * Сбрасывает цикл к ДНЮ: отсчёт фаз начинается заново, а время затронутых миров ставится на день.
     */
    public void resetToDay() {
        night = false;
        matchStartMillis = System.currentTimeMillis();
        for (World world : affectedWorlds()) {
            // With the vanilla cycle off, time changes only through setTime here and in run.
            world.setGameRule(GameRule.DO_DAYLIGHT_CYCLE, false);
            world.setTime(DAY_TIME);
        }
    }

    @Override
    public void run() {
        // Outside a match the time stays wherever it was last set.
        if (!matchManager.isRunning()) return;

        long elapsed = System.currentTimeMillis() - matchStartMillis;
        // For example, at 7.5 min elapsed the phase index is 1 (night to day) with progress 0.5,
        // so the time is 13000 + round(-12000 × 0.5) = 7000.
        long phaseIndex = elapsed / PHASE_MILLIS;
        long intoPhase = elapsed % PHASE_MILLIS;
        double progress = (double) intoPhase / PHASE_MILLIS;

        // Even phases go from day to night, odd phases from night to day, moving linearly between
        // 1000 and 13000.
        boolean dayToNightPhase = (phaseIndex % 2 == 0);
        long fromTime = dayToNightPhase ? DAY_TIME : NIGHT_TIME;
        long toTime = dayToNightPhase ? NIGHT_TIME : DAY_TIME;
        long currentTime = fromTime + Math.round((toTime - fromTime) * progress);

        for (World world : affectedWorlds()) {
            // Reapplied every run so worlds that players entered since the last run are covered
            // too.
            world.setGameRule(GameRule.DO_DAYLIGHT_CYCLE, false);
            world.setTime(currentTime);
        }

        // Time 7000 is the midpoint of both transitions. Night therefore spans the second half of
        // a day-to-night phase and the first half of the following phase.
        night = (currentTime >= NIGHT_THRESHOLD);
    }

    /** Настроенный мир MOBA (если загружен) и миры всех онлайн-игроков. */
    private Set<World> affectedWorlds() {
        // The set keeps the MOBA world only once when players are also in it.
        Set<World> worlds = new HashSet<>();
        World configured = mobaWorld();
        if (configured != null) worlds.add(configured);
        for (Player player : Bukkit.getOnlinePlayers()) {
            World playerWorld = player.getWorld();
            if (playerWorld != null) worlds.add(playerWorld);
        }
        return worlds;
    }

    private World mobaWorld() {
        String mobaWorldName = plugin.getConfig().getString("moba-world", "mobaworld");
        return Bukkit.getWorld(mobaWorldName);
    }
}
