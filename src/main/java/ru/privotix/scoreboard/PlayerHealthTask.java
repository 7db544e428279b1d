/*
 * Each run refreshes every online player's health suffix on every viewer board through
 * MatchScoreboard.updateHealthSuffix.
 */
package ru.privotix.scoreboard;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitRunnable;

/**
 * Обновляет HP-суффикс всех онлайн-игроков на всех scoreboard.
 */
public class PlayerHealthTask extends BukkitRunnable {

    /** 10 тиков ≈ 0.5 сек. */
    public static final long PERIOD_TICKS = 10L;

    private final MatchScoreboard matchScoreboard;

    public PlayerHealthTask(MatchScoreboard matchScoreboard) {
        this.matchScoreboard = matchScoreboard;
    }

    @Override
    public void run() {
        // Players who are offline keep their last suffix until a run finds them online again.
        for (Player player : Bukkit.getOnlinePlayers()) {
            matchScoreboard.updateHealthSuffix(player);
        }
    }
}
