/*
 * Heals players standing near their own team's fountain, puts out their fire, and tells
 * ShopListener when they enter or leave that zone. While a match is running and at least one
 * fountain exists, each run builds the set of players within 5 blocks of their own fountain and
 * heals each of them. It then compares that set with playersInside from the last run to send enter
 * and leave signals, and stores the new set. PERIOD_TICKS of 20 gives one run a second, which
 * matches HEAL_PER_SECOND. clearAll forgets who was inside.
 */
package ru.privotix.mappoints;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitRunnable;

import ru.privotix.match.MatchManager;
import ru.privotix.shop.ShopListener;
import ru.privotix.team.MobaTeam;
import ru.privotix.team.TeamManager;

/**
 * Регенерация возле собственного фонтана: {@value #HEAL_PER_SECOND} HP раз в секунду,
 * плюс тушение огня и отметка входа/выхода для магазина.
 */
public class FountainTask extends BukkitRunnable {

    /** Радиус действия в блоках. */
    private static final double RADIUS          = 8.0;
    public static final long   PERIOD_TICKS    = 20L;
    private static final double HEAL_PER_SECOND = 14.0;

    private final MapPointManager mapPointManager;
    private final ShopListener shopListener;
    private final TeamManager teamManager;
    private final MatchManager matchManager;

    /** Игроки, которые в прошлый тик были в радиусе своего фонтана. */
    private final Set<UUID> playersInside = new HashSet<>();

    public FountainTask(MapPointManager mapPointManager, ShopListener shopListener,
                        TeamManager teamManager, MatchManager matchManager) {
        this.mapPointManager = mapPointManager;
        this.shopListener = shopListener;
        this.teamManager = teamManager;
        this.matchManager = matchManager;
    }

    @Override
    public void run() {
        // When the match is not running the method returns before the comparison, so no leave
        // signals go out and the set keeps its last contents until clearAll.
        if (!matchManager.isRunning()) {
            return;
        }
        List<MapPoint> fountains = fountainPoints();
        if (fountains.isEmpty()) {
            return;
        }

        // Built fresh on each run. A player listed here gets an enter signal only if they were
        // absent from the previous set.
        Set<UUID> currentlyInside = new HashSet<>();
        for (World world : Bukkit.getWorlds()) {
            for (Player player : world.getPlayers()) {
                MobaTeam team = teamManager.getTeam(player.getUniqueId());
                // Players without a team are never counted as inside, so they get no healing and
                // no shop signals. Dead players are not filtered out here.
                if (team == null) {
                    continue;
                }
                if (!isNearOwnFountain(player, team, fountains)) {
                    continue;
                }
                currentlyInside.add(player.getUniqueId());
                // Лечение и огонь.
                heal(player);
                // Если только что вошёл — сигналим ShopListener.
                if (!playersInside.contains(player.getUniqueId())) {
                    shopListener.markEnteredFountain(player);
                }
            }
        }
        // Anyone present last run and missing now gets a leave signal. If they went offline,
        // Bukkit.getPlayer returns null and no signal is sent, but their id still drops out of the
        // set below.
        for (UUID id : playersInside) {
            if (!currentlyInside.contains(id)) {
                Player left = Bukkit.getPlayer(id);
                if (left != null) {
                    shopListener.markLeftFountain(left);
                }
            }
        }
        // The old set is replaced only after the leave loop, because both loops need the previous
        // members for their comparisons.
        playersInside.clear();
        playersInside.addAll(currentlyInside);
    }

    /** Each match starts with nobody inside. */
    public void clearAll() {
        playersInside.clear();
    }

    private List<MapPoint> fountainPoints() {
        List<MapPoint> result = new ArrayList<>();
        for (MapPoint point : mapPointManager.getAll()) {
            if (point.getType().isFountain()) {
                result.add(point);
            }
        }
        return result;
    }

    /**
     * Only fountains of the player's own team in the same world count. A player 3 blocks east and
     * 4 blocks north is at 9 + 16 = 25 and is still inside.
     */
    private boolean isNearOwnFountain(Player player, MobaTeam team, List<MapPoint> fountains) {
        for (MapPoint fountain : fountains) {
            if (fountain.getType().getTeam() != team) continue;
            Location loc = fountain.getLocation();
            if (!loc.getWorld().equals(player.getWorld())) continue;
            // Зона лечения — 5 блоков (кв. 25).
            if (player.getLocation().distanceSquared(loc) <= 25.0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Adds 14 but caps the result at the max-health attribute, so a player at 10 of 20 ends at 20,
     * not 24. Healing is skipped when the attribute is missing or health is already full. Fire is
     * put out whether or not any healing happened.
     */
    private void heal(Player player) {
        AttributeInstance maxAttr = player.getAttribute(Attribute.MAX_HEALTH);
        if (maxAttr != null && player.getHealth() < maxAttr.getValue()) {
            player.setHealth(Math.min(maxAttr.getValue(), player.getHealth() + HEAL_PER_SECOND));
        }
        if (player.getFireTicks() > 0) {
            player.setFireTicks(0);
        }
    }
}
