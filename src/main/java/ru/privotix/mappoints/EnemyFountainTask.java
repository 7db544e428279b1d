/*
 * Deals magic damage to players who stand near a fountain owned by a team other than their own,
 * but only while a match is running. Each run takes the fountain points from MapPointManager and
 * walks every player in every world. Players with no team and dead players are skipped. Anyone
 * within 8 blocks of a foreign fountain takes one hit. The task is meant to run every
 * PERIOD_TICKS; at 20 game ticks a second that gives 5 runs, so hits of 14 / 5 = 2.8 add up to 14
 * per second.
 */
package ru.privotix.mappoints;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.damage.DamageSource;
import org.bukkit.damage.DamageType;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitRunnable;

import ru.privotix.match.MatchManager;
import ru.privotix.team.MobaTeam;
import ru.privotix.team.TeamManager;

/**
 * Находящийся на вражеском фонтане игрок получает магический урон
 * (5 тактов задачи в секунду).
 */
public class EnemyFountainTask extends BukkitRunnable {

    /** Радиус действия в блоках (кв. 64). */
    private static final double RADIUS                  = 8.0;
    /** Период задачи в тактах. */
    public static final long   PERIOD_TICKS            = 4L;
    /** Повторных {@code damage()} в секунду (5). */
    private static final int   SUB_TICKS_PER_SECOND    = 5;
    /** Целевой урон в секунду у фонтана. */
    private static final double DAMAGE_PER_SECOND      = 14.0;
    /**
     * Built once and shared by every hit, so each zap has the same magic damage type.
     */
    private static final DamageSource ZAP_SOURCE       =
            DamageSource.builder(DamageType.MAGIC).build();

    private final MapPointManager mapPointManager;
    private final TeamManager teamManager;
    private final MatchManager matchManager;

    public EnemyFountainTask(MapPointManager mapPointManager, TeamManager teamManager, MatchManager matchManager) {
        this.mapPointManager = mapPointManager;
        this.teamManager = teamManager;
        this.matchManager = matchManager;
    }

    @Override
    public void run() {
        // Outside a running match the method returns before it builds the fountain list, so nobody
        // is damaged.
        if (!matchManager.isRunning()) {
            return;
        }
        // The list is rebuilt on every run, so fountains added or removed through MapPointManager
        // count from the next run.
        List<MapPoint> fountains = fountainPoints();
        if (fountains.isEmpty()) {
            return;
        }

        for (World world : Bukkit.getWorlds()) {
            for (Player player : world.getPlayers()) {
                MobaTeam team = teamManager.getTeam(player.getUniqueId());
                // A player without a team cannot be judged friend or enemy, and a dead player is
                // not hit again.
                if (team == null || player.isDead()) {
                    continue;
                }
                if (isAtEnemyFountain(player, team, fountains)) {
                    // A run every 4 ticks falls inside the immunity window a hit leaves, so the
                    // window is cleared for the zap and put back after it.
                    int noDamageTicksBefore = player.getNoDamageTicks();
                    player.setNoDamageTicks(0);
                    // Each call deals 14.0 / 5 = 2.8.
                    player.damage(
                            DAMAGE_PER_SECOND / SUB_TICKS_PER_SECOND,
                            ZAP_SOURCE);
                    // Restoring the saved count means the zap neither starts nor clears an
                    // immunity window that other damage would see.
                    player.setNoDamageTicks(noDamageTicksBefore);
                }
            }
        }
    }

    /**
     * Returns true at the first fountain whose team differs from the player's, is in the player's
     * world and lies within 8 blocks. The squared distance is compared with 64 to avoid a square
     * root, so a player 6 blocks east and 5 north (36 + 25 = 61) is hit.
     */
    private boolean isAtEnemyFountain(Player player, MobaTeam team, List<MapPoint> fountains) {
        for (MapPoint fountain : fountains) {
            if (fountain.getType().getTeam() == team) {
                continue;
            }
            Location loc = fountain.getLocation();
            if (loc.getWorld().equals(player.getWorld())
                    && player.getLocation().distanceSquared(loc) <= RADIUS * RADIUS) {
                return true;
            }
        }
        return false;
    }

    /**
     * Keeps only the two fountain types and returns a new list, which is empty when no fountain
     * has been placed.
     */
    private List<MapPoint> fountainPoints() {
        List<MapPoint> result = new ArrayList<>();
        for (MapPoint point : mapPointManager.getAll()) {
            if (point.getType().isFountain()) {
                result.add(point);
            }
        }
        return result;
    }
}
