/*
 * Repeating Bukkit task that, while a match is running, credits gold per run to every online
 * player who has a team, adding it through Economy.add.
 */
package ru.privotix.economy;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitRunnable;

import ru.privotix.match.MatchManager;
import ru.privotix.team.TeamManager;

/** Пассивный доход: +1 золото за каждый запуск каждому игроку в команде, пока идёт матч. */
public class PassiveIncomeTask extends BukkitRunnable {

    /**
     * Added without any cap, so the total a player earns grows with the number of runs.
     */
    private static final int GOLD_PER_TICK = 1;

    private final Economy economy;
    private final TeamManager teamManager;
    private final MatchManager matchManager;

    public PassiveIncomeTask(Economy economy, TeamManager teamManager, MatchManager matchManager) {
        this.economy = economy;
        this.teamManager = teamManager;
        this.matchManager = matchManager;
    }

    @Override
    public void run() {
        // No gold accrues before a match starts or after it ends.
        if (!matchManager.isRunning()) return;
        for (Player player : Bukkit.getOnlinePlayers()) {
            // Players with no team get nothing, and offline players are never visited, so they
            // miss income for the runs they are away.
            if (teamManager.getTeam(player.getUniqueId()) != null) {
                economy.add(player.getUniqueId(), GOLD_PER_TICK);
            }
        }
    }
}
