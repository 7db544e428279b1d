package ru.privotix.lane;

import com.destroystokyo.paper.entity.Pathfinder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Logger;

import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Player;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.plugin.Plugin;

import ru.privotix.creeps.CampManager;
import ru.privotix.creeps.CreepDamageTracker;
import ru.privotix.creeps.CreepKeys;
import ru.privotix.creeps.CreepType;
import ru.privotix.mappoints.MapPoint;
import ru.privotix.mappoints.MapPointManager;
import ru.privotix.mappoints.MapPointType;
import ru.privotix.respawn.GhostManager;
import ru.privotix.team.MobaTeam;
import ru.privotix.team.TeamManager;
import ru.privotix.towers.Tower;
import ru.privotix.towers.TowerManager;

/**
 * Periodically spawns and steers lane-wave creeps from each team's fountain
 * toward the opposite team's fountain.
 *
 * <p>Each wave is spawned at team A's fountain, then a "move order" is issued
 * to its pathfinder: it walks toward team B's fountain.
 *
 * <p>While walking, a very simple state-machine handles combat:
 * <ul>
 *   <li>{@code MOVE}: no target - navigate toward the opposite fountain.</li>
 *   <li>{@code ENGAGE}: the mob has a target (an enemy found within
 *       {@value #ENGAGE_RADIUS} blocks, or one picked by its own AI). Once the
 *       target becomes invalid, {@link #tick()} re-issues a navigation order to
 *       the opposite fountain.</li>
 * </ul>
 *
 * <p>Lane waves are identified by UUID in {@link #creepStates}; see
 * {@link #isLaneWaveCreep(UUID)}.
 */
public class LaneWaveManager {

    /** Speed multiplier applied to second-and-later waves. */
    private static final double SLOWED_SPEED_MULTIPLIER = 0.85;

    /** Radius (in blocks) for detecting nearby enemies while marching. */
    private static final double ENGAGE_RADIUS = 6.0;

    /** First wave spawns this many minutes after match start. */
    private static final long FIRST_WAVE_MINUTE = 1;

    /** Interval between successive waves per team. Waves for each team are scheduled independently. */
    private static final long SPAWN_INTERVAL_SECONDS = 45;

    private final Plugin plugin;

    private final CampManager campManager;

    private final MapPointManager mapPointManager;

    private final TeamManager teamManager;

    private final GhostManager ghostManager;

    /** Used to detect nearby enemy tower guardians. */
    private final TowerManager towerManager;

    /** Used to skip neutral creeps (camp mobs) via PersistentDataContainer lookups. */
    private final CreepKeys creepKeys;

    private final Logger logger;

    /**
     * Per-creep movement intent. Cleared in {@link #clearAll()} and
     * validated on each {@link #tick()}: mobs whose target has become invalid
     * are returned to MOVE, dead or missing mobs are dropped.
     */
    private final Map<UUID, LaneCreepState> creepStates = new HashMap<>();

    /** Set to the current time when the match starts (redefined by {@link #setElapsedSeconds(long)}). */
    private long matchStartMillis;

    /**
     * Time of the last wave spawn per team.
     * The first wave is tracked separately via {@link #firstWaveDoneOtherworld} /
     * {@link #firstWaveDoneNether} - it spawns on the first schedule tick after
     * {@link #FIRST_WAVE_MINUTE} minute(s), regardless of the spawn interval.
     */
    private long lastSpawnMillisOtherworld;

    private long lastSpawnMillisNether;

    private boolean firstWaveDoneOtherworld;

    private boolean firstWaveDoneNether;

    /** Shared combat-damage ledger. */
    private CreepDamageTracker creepDamageTracker;

    /**
     * Constructs a LaneWaveManager with its required dependencies.
     *
     * @param plugin         main plugin instance
     * @param campManager    spawns the wave creeps
     * @param mapPointManager used to find each team's fountain
     * @param teamManager    team manager
     * @param ghostManager   used to ignore ghosted players
     * @param towerManager   used to detect nearby enemy tower guardians
     * @param creepKeys      used to detect neutral creeps without identifying by name
     */
    public LaneWaveManager(Plugin plugin,
                           CampManager campManager,
                           MapPointManager mapPointManager,
                           TeamManager teamManager,
                           GhostManager ghostManager,
                           TowerManager towerManager,
                           CreepKeys creepKeys) {
        this.plugin = plugin;
        this.campManager = campManager;
        this.mapPointManager = mapPointManager;
        this.teamManager = teamManager;
        this.ghostManager = ghostManager;
        this.towerManager = towerManager;
        this.creepKeys = creepKeys;
        this.logger = plugin.getLogger();
    }

    /**
     * Wires in the shared {@link CreepDamageTracker} (optional; may stay {@code null}).
     *
     * @param creepDamageTracker the tracker consulted for attacker history
     */
    public void setCreepDamageTracker(CreepDamageTracker creepDamageTracker) {
        // Null is allowed. wasHitBy then answers false for every player, and clearAll skips
        // purging attacker history.
        this.creepDamageTracker = creepDamageTracker;
    }

    /**
     * Resets match state at match start: restarts the match clock, clears the
     * spawn schedule and removes all tracked creeps.
     */
    public void reset() {
        matchStartMillis = System.currentTimeMillis();
        lastSpawnMillisOtherworld = 0L;
        lastSpawnMillisNether = 0L;
        firstWaveDoneOtherworld = false;
        firstWaveDoneNether = false;
        // Runs after the clock restarts. Creeps left over from an earlier match are removed and no
        // longer counted as lane-wave creeps.
        clearAll();
    }

    /**
     * Redefines match start {@code matchStartMillis} so that the computed
     * match age matches the {@code seconds} passed.
     *
     * @param seconds current match age
     */
    public void setElapsedSeconds(long seconds) {
        // Example: seconds = 90 puts the start 90,000 ms before now, so the 60s first-wave gate is
        // already open. The first-wave flags and last-spawn times are left unchanged.
        matchStartMillis = System.currentTimeMillis() - seconds * 1000L;
    }

    /**
     * Clears the wave state and removes all mobs that are still tracked.
     * Called from {@link #reset()}.
     */
    public void clearAll() {
        // Iterates a snapshot of the keys. The map is cleared once, after every tracked id has
        // been handled.
        for (UUID id : new ArrayList<>(creepStates.keySet())) {
            Entity e = plugin.getServer().getEntity(id);
            // Entities the server cannot find (for example, unloaded ones) are not removed, but
            // their state is still dropped.
            if (e != null && !e.isDead()) {
                e.remove();
            }
            // Purge attacker history for any creep that despawned before a kill event.
            if (creepDamageTracker != null) {
                // Runs for every tracked id, whether or not the entity was found.
                creepDamageTracker.clear(id);
            }
        }
        creepStates.clear();
    }

    /**
     * Called from {@link ru.privotix.lane.LaneSpawnTask}: checks if the first-wave
     * minute has passed since the match start and whether it is time to spawn a
     * new wave for each team, subject to the spawn interval.
     */
    public void tickSpawnSchedule() {
        long now = System.currentTimeMillis();
        // Integer division truncates. For example, 59,999 ms counts as 59s and is still below the
        // 60s gate.
        long elapsedSeconds = (now - matchStartMillis) / 1000L;
        if (elapsedSeconds < FIRST_WAVE_MINUTE * 60L) {
            return;
        }

        // The flag, not the interval, decides the first wave, which is why it spawns at full
        // speed. Recording the time makes the next wave wait a full interval after it.
        if (!firstWaveDoneOtherworld) {
            spawnWave(MobaTeam.OTHERWORLD, true);
            firstWaveDoneOtherworld = true;
            // This is recorded even if spawnWave returned early for a missing fountain. The first
            // wave then counts as done, and the next attempt waits 45s.
            lastSpawnMillisOtherworld = now;
        } else if (now - lastSpawnMillisOtherworld >= SPAWN_INTERVAL_SECONDS * 1000L) {
            spawnWave(MobaTeam.OTHERWORLD, false);
            lastSpawnMillisOtherworld = now;
        }

        // Both teams use the same `now`, so aligned waves spawn on the same check.
        if (!firstWaveDoneNether) {
            spawnWave(MobaTeam.NETHER, true);
            firstWaveDoneNether = true;
            lastSpawnMillisNether = now;
        } else if (now - lastSpawnMillisNether >= SPAWN_INTERVAL_SECONDS * 1000L) {
            spawnWave(MobaTeam.NETHER, false);
            lastSpawnMillisNether = now;
        }
    }

    /**
     * Spawns one wave for {@code spawnTeam} at spawnTeam's fountain and issues a
     * move order to the opposite team's fountain for the entire wave. The first
     * wave moves at full speed, later ones at {@value #SLOWED_SPEED_MULTIPLIER}.
     *
     * @param spawnTeam the side whose fountain the wave spawns at
     * @param first     {@code true} for the first wave (no slowdown)
     */
    private void spawnWave(MobaTeam spawnTeam, boolean first) {
        Location spawnLocation = fountainLocation(spawnTeam);
        // Any team other than OTHERWORLD targets the OTHERWORLD fountain.
        Location targetLocation = fountainLocation(spawnTeam == MobaTeam.OTHERWORLD ? MobaTeam.NETHER : MobaTeam.OTHERWORLD);
        if (spawnLocation == null || targetLocation == null) {
            // Log prominently - a missing fountain setup means waves never march.
            logger.warning("[MOBA] Лейн-волна " + String.valueOf(spawnTeam)
                    + " НЕ заспавнена: "
                    + (spawnLocation == null ? "не найден свой фонтан " : "")
                    + (targetLocation == null ? "не найден вражеский фонтан" : "")
                    + " - проверь, что оба фонтана поставлены через /moba stick.");
            return;
        }

        // The first wave uses 1.0, and every later wave uses 0.85.
        double speedMultiplier = first ? 1.0 : SLOWED_SPEED_MULTIPLIER;

        List<LivingEntity> spawned = campManager.spawnLaneWave(spawnLocation, spawnTeam);
        for (LivingEntity creep : spawned) {
            // State is registered before the move order, so the next movement tick already treats
            // the creep as a lane creep. A repeated UUID replaces the earlier state.
            creepStates.put(creep.getUniqueId(),
                    new LaneCreepState(spawnTeam, targetLocation, speedMultiplier));
            issueMoveOrder(creep, targetLocation, speedMultiplier);
        }

        // Particles appear only when at least one creep was spawned and the location has a world.
        if (!spawned.isEmpty() && spawnLocation.getWorld() != null) {
            spawnLocation.getWorld().spawnParticle(
                    spawnTeam == MobaTeam.OTHERWORLD ? Particle.PORTAL : Particle.FLAME,
                    spawnLocation.clone().add(0.0, 1.0, 0.0),
                    40, 1.2, 0.6, 1.2, 0.02);
        }

        ru.privotix.util.MobaLog.info("[MOBA] Лейн-волна " + String.valueOf(spawnTeam) + " заспавнена (первая=" + first + ").");
    }

    /**
     * Returns the location of the first fountain map point for {@code team}, or
     * {@code null} if none has been placed - the wave will not spawn
     * until setup is complete.
     */
    private Location fountainLocation(MobaTeam team) {
        // Every team other than OTHERWORLD maps to the nether fountain.
        MapPointType type = team == MobaTeam.OTHERWORLD
                ? MapPointType.FOUNTAIN_OTHERWORLD
                : MapPointType.FOUNTAIN_NETHER;
        List<MapPoint> all = mapPointManager.getByType(type);
        if (all.isEmpty()) {
            return null;
        }
        // When several fountains of one type are placed, only the first in the list is used.
        return all.get(0).getLocation();
    }

    /**
     * Issues a pathfinder order to {@code destination} for the passed mob.
     *
     * <p>For non-Mob {@link LivingEntity} it does nothing.
     */
    private void issueMoveOrder(LivingEntity creep, Location destination, double speedMultiplier) {
        // Non-Mob creeps get no order. tick() later drops them, because it keeps only Mob
        // entities.
        if (!(creep instanceof Mob mob)) {
            return;
        }
        Pathfinder pf = mob.getPathfinder();
        pf.moveTo(destination, speedMultiplier);
    }

    /**
     * Runs one step of the "march toward the opposite fountain" tick. Invoked from
     * {@link ru.privotix.lane.LaneMovementTask}.
     *
     * <p>Per-creep logic:
     * <ol>
     *   <li>entity dead/despawned or not a Mob -> remove from {@link #creepStates}.</li>
     *   <li>{@code ENGAGE}: target missing, dead, a neutral camp creep, or an
     *       offline/ghosted player -> drop the target and re-issue the move order.</li>
     *   <li>{@code MOVE} with a target: a neutral camp creep, or a player who has not
     *       recently hit this creep, is dropped and the march resumes; any other
     *       target switches to {@code fighting = true}.</li>
     *   <li>{@code MOVE} without a target: scan for a nearby enemy. Found one ->
     *       engage it. No one in range -> re-issue the move order.</li>
     * </ol>
     */
    public void tick() {
        // An explicit iterator lets entries be removed mid-walk without a
        // ConcurrentModificationException.
        Iterator<Map.Entry<UUID, LaneCreepState>> it = creepStates.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, LaneCreepState> entry = it.next();
            UUID creepId = entry.getKey();
            LaneCreepState state = entry.getValue();

            Entity entity = plugin.getServer().getEntity(creepId);
            // getEntity gives null for missing or unloaded entities, and the instanceof check
            // rejects null. Once dropped, the entity stops counting as a lane-wave creep.
            if (!(entity instanceof Mob mob) || mob.isDead()) {
                it.remove();
                continue;
            }

            if (state.fighting) {
                LivingEntity t = mob.getTarget();
                boolean invalid = t == null || t.isDead()
                        || isNeutralCreep(t)
                        || (t instanceof Player p
                                && (!p.isOnline() || ghostManager.isGhost(p.getUniqueId())));
                if (invalid) {
                    state.fighting = false;
                    // The target is cleared so the mob's own AI does not keep chasing it after the
                    // march resumes.
                    mob.setTarget(null);
                    issueMoveOrder(mob, state.destination, state.speedMultiplier);
                }
                // A fighting creep never rescans, so it keeps its current target until that target
                // becomes invalid.
                continue;
            }

            // In MOVE state this scan has not set any target, so a non-null target came from the
            // mob's own AI.
            if (mob.getTarget() != null) {
                if (isNeutralCreep(mob.getTarget())) {
                    // Dragged into a camp fight - return to the lane march.
                    mob.setTarget(null);
                    issueMoveOrder(mob, state.destination, state.speedMultiplier);
                    continue;
                }
                // A player is only a valid target if they actually attacked this
                // creep; otherwise drop the target so the wave marches on.
                if (mob.getTarget() instanceof Player targetPlayer
                        && !wasHitBy(creepId, targetPlayer)) {
                    mob.setTarget(null);
                    issueMoveOrder(mob, state.destination, state.speedMultiplier);
                    continue;
                }
                // Other targets, such as lane creeps, tower guardians or other mobs, are kept as
                // the AI chose them.
                state.fighting = true;
                continue;
            }

            LivingEntity enemy = findNearbyEnemy(mob, state.team);
            if (enemy != null) {
                state.fighting = true;
                // AI is turned on before the target is set, because the march itself uses only the
                // pathfinder.
                mob.setAI(true);
                mob.setTarget(enemy);
            } else {
                // Re-issued every movement tick (0.5s) while no enemy is near, so the path is
                // refreshed after knockback or drift.
                issueMoveOrder(mob, state.destination, state.speedMultiplier);
            }
        }
    }

    /**
     * Returns {@code true} if {@code player} is among the recent attackers of
     * {@code creepId} according to {@link CreepDamageTracker}.
     */
    private boolean wasHitBy(UUID creepId, Player player) {
        // Without a tracker, no player ever counts as an attacker.
        if (creepDamageTracker == null) {
            return false;
        }
        return creepDamageTracker.getRecentAttackers(creepId).contains(player.getUniqueId());
    }

    /**
     * Returns {@code true} if {@code entity} is a neutral camp mob, i.e. it
     * carries the creep marker and the {@link CreepType} stored on it has no
     * {@link CreepType#getOwningTeam owning team}. Unknown type names count as
     * not neutral.
     *
     * @param entity potential neutral camp creep
     * @return {@code true} if the entity is a typed neutral camp creep, {@code false} otherwise
     */
    private boolean isNeutralCreep(LivingEntity entity) {
        PersistentDataContainer pdc = entity.getPersistentDataContainer();
        Byte marker = pdc.get(creepKeys.isCreep, CreepKeys.BYTE);
        // The marker must be exactly 1. A missing marker or any other byte means the entity is not
        // a creep.
        if (marker == null || marker != (byte) 1) {
            return false;
        }
        String typeId = pdc.get(creepKeys.creepType, CreepKeys.STRING);
        if (typeId == null) {
            return false;
        }
        try {
            // valueOf matches names exactly and throws for unknown names. Such creeps are treated
            // as not neutral.
            CreepType t = CreepType.valueOf(typeId);
            return t.getOwningTeam() == null;
        } catch (IllegalArgumentException ignored) {
            return false;
        }
    }

    /**
     * Looks for any enemy entity within {@link #ENGAGE_RADIUS} of the wave creep -
     * enemy tower guardian (via {@link TowerManager#getTowerFor(UUID)}) or enemy
     * lane creep ({@link CreepType#getOwningTeam()} != ownTeam and != null).
     * Players are not counted here.
     *
     * @param mob      wave mob
     * @param ownTeam  its team (entities of this team are ignored)
     * @return nearby enemy, {@code null} if none nearby
     */
    private LivingEntity findNearbyEnemy(Mob mob, MobaTeam ownTeam) {
        // The three radii are half-extents of a box, not a sphere. The box is 12 blocks on each
        // side, and its corners lie about 10.4 blocks (6·√3) from the mob.
        for (Entity e : mob.getWorld().getNearbyEntities(mob.getLocation(),
                ENGAGE_RADIUS, ENGAGE_RADIUS, ENGAGE_RADIUS)) {
            if (!(e instanceof LivingEntity le) || le.equals(mob) || le.isDead()) {
                continue;
            }
            // Guardians are checked before creep tags, so a guardian is judged only by its tower's
            // team. Friendly guardians are skipped.
            if (towerManager.isTowerGuardian(le.getUniqueId())) {
                Tower tower = towerManager.getTowerFor(le.getUniqueId());
                // A guardian with no tower mapping is ignored.
                if (tower == null) {
                    continue;
                }
                if (tower.getOwningTeam() != ownTeam) {
                    return le;
                }
                continue;
            }
            Byte flag = le.getPersistentDataContainer().get(creepKeys.isCreep, CreepKeys.BYTE);
            if (flag == null || flag != (byte) 1) {
                continue;
            }
            String typeId = le.getPersistentDataContainer().get(creepKeys.creepType, CreepKeys.STRING);
            if (typeId == null) {
                continue;
            }
            try {
                // Unknown type names are skipped by the empty catch, and the scan continues.
                CreepType type = CreepType.valueOf(typeId);
                MobaTeam owning = type.getOwningTeam();
                // Neutral camp creeps and own-team creeps are never engaged from this scan.
                if (owning == null || owning == ownTeam) {
                    continue;
                }
                // Returns the first match in iteration order, which is not necessarily the
                // nearest.
                return le;
            } catch (IllegalArgumentException ignored) {
            }
        }
        return null;
    }

    /**
     * Returns {@code true} if {@code id} is currently tracked as a wave creep.
     *
     * @param id UUID of the entity to check
     * @return {@code true} if this UUID belongs to a tracked lane-wave creep
     */
    public boolean isLaneWaveCreep(UUID id) {
        // An id stays tracked only until tick() finds the entity dead, missing or not a Mob, or
        // until clearAll() runs.
        return creepStates.containsKey(id);
    }

    /** Per-creep movement state. Mutable (fighting flips) but the goal/speed are final. */
    private static class LaneCreepState {
        /** Owning team - used to compare against nearby enemy towers/creeps. */
        final MobaTeam team;

        /** The location this wave is trying to reach (opposite team's fountain). */
        final Location destination;

        /** Applied when re-asking the pathfinder after a disengage. */
        final double speedMultiplier;

        /** {@code true} while engaged with a target; cleared once the target becomes invalid. */
        boolean fighting = false;

        /**
         * Creates an initial movement state for a freshly-spawned wave creep.
         *
         * @param team             owning team of the wave
         * @param destination      opposite team's fountain the wave walks toward
         * @param speedMultiplier  navigation speed factor (1.0 for the first wave, slowed for others)
         */
        LaneCreepState(MobaTeam team, Location destination, double speedMultiplier) {
            this.team = team;
            this.destination = destination;
            this.speedMultiplier = speedMultiplier;
        }
    }
}
