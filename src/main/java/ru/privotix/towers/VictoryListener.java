/*
 * Ends the match when a tier-3 tower's guardian dies. The dead entity is resolved to its tower
 * through TowerManager, the tower's owner is taken as the loser, every online player gets a
 * localized announcement, and MatchManager then stops the match with the other team as winner.
 */
package ru.privotix.towers;

import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDeathEvent;

import ru.privotix.lang.Lang;
import ru.privotix.match.MatchManager;
import ru.privotix.team.MobaTeam;

/**
 * Слушает смерть гварда главной башни (T3) и объявляет победу
 * противоположной команды через {@link MatchManager}.
 */
public class VictoryListener implements Listener {

    private final TowerManager towerManager;
    private final MatchManager matchManager;

    public VictoryListener(TowerManager towerManager, MatchManager matchManager) {
        this.towerManager = towerManager;
        this.matchManager = matchManager;
    }

    /**
     * LOWEST priority makes this run before death handlers registered at higher priorities.
     */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onGuardianDeath(EntityDeathEvent event) {
        UUID id = event.getEntity().getUniqueId();
        if (!towerManager.isTowerGuardian(id)) return;
        Tower tower = towerManager.getTowerFor(id);
        // Guardians of lower tiers, or a guardian with no tower found, leave the match running.
        if (tower == null || tower.getTier() != TowerTier.TIER_3) return;

        MobaTeam losing = tower.getOwningTeam();
        // Any owner other than OTHERWORLD, including null, makes OTHERWORLD the winner; a fallen
        // NETHER tower therefore gives OTHERWORLD.
        MobaTeam winner = losing == MobaTeam.OTHERWORLD ? MobaTeam.NETHER : MobaTeam.OTHERWORLD;

        for (Player p : Bukkit.getOnlinePlayers()) {
            p.sendMessage(ChatColor.GOLD + "" + ChatColor.BOLD
                    + Lang.text(p, "ГЛАВНАЯ БАШНЯ ", "THE MAIN TOWER OF ") + losing
                    + Lang.text(p, " РАЗРУШЕНА! ПОБЕДА КОМАНДЫ ", " HAS FALLEN! VICTORY FOR TEAM ")
                    + winner + "!");
        }
        matchManager.stop(winner);
    }
}
