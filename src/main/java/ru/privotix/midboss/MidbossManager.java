/*
 * Runs the wither midbosses that stand at registered points during a match. tickSpawnSchedule
 * reads elapsed time from the scoreboard, spawns a boss at each free point at minute 10 and every
 * 5 minutes after, and opens the arena portals, with a title warning up to 15 seconds earlier.
 * Live bosses are tracked in two mirrored maps and tagged with a persistent key so leftovers in a
 * world can be swept. A boss stands still until onHit wakes it, and tickIdleCheck puts it back to
 * sleep once its target is no longer a valid player. handleDeath clears the tracking and rewards
 * the killer's team through whichever reward managers were set.
 */
package ru.privotix.midboss;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Player;
import org.bukkit.entity.Wither;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;

import ru.privotix.economy.Economy;
import ru.privotix.items.RevivalStarManager;
import ru.privotix.lang.Lang;
import ru.privotix.levels.ExperienceManager;
import ru.privotix.respawn.GhostManager;
import ru.privotix.scoreboard.MatchScoreboard;
import ru.privotix.team.MobaTeam;
import ru.privotix.team.TeamManager;
import ru.privotix.util.MobaLog;

public class MidbossManager {

    private static final double SCALE = 1.5;
    private static final double BASE_MAX_HEALTH = 1000.0;
    private static final double HEALTH_INCREMENT_PER_RESPAWN = 250.0;
    private static final double ATTACK_DAMAGE = 15.0;

    private final Plugin plugin;
    private final NamespacedKey midbossKey;
    private final Logger logger;
    private RevivalStarManager starManager;
    private GhostManager ghostManager;
    private MatchScoreboard matchScoreboard;

    /**
     * Returns a new set built from the map values, so callers cannot change the tracked bosses
     * through it.
     */
    public Set<UUID> getAliveBossIds() {
        return new HashSet<>(aliveBosses.values());
    }

    private final Map<String, Location> points = new HashMap<>();
    /**
     * Maps a point id to the UUID of its live boss and is kept in step with bossToPoint by spawn,
     * despawn and handleDeath.
     */
    private final Map<String, UUID> aliveBosses = new HashMap<>();
    private final Map<UUID, String> bossToPoint = new HashMap<>();
    /**
     * Holds the match minutes that already spawned, so a checkpoint minute fires only once even
     * though tickSpawnSchedule is called repeatedly within it.
     */
    private final Set<Integer> triggeredMinutes = new HashSet<>();

    private MidbossArena arena;
    private static final long PORTAL_WARNING_SECONDS = 15;
    private static final double SPAWN_HEIGHT_ABOVE_POINT = 2.0;
    private boolean warningShown = false;

    /**
     * Counts spawns per point to scale health: the third spawn at a point gets 1000 + 250 * 2 =
     * 1500 max health.
     */
    private final Map<String, Integer> spawnCountByPoint = new HashMap<>();

    public static final int MIDBOSS_GOLD_REWARD = 220;
    private TeamManager teamManager;
    private Economy economy;
    private ExperienceManager experienceManager;

    public MidbossManager(Plugin plugin) {
        this.plugin = plugin;
        this.midbossKey = new NamespacedKey(plugin, "midboss_id");
        this.logger = plugin.getLogger();
    }

    public void setStarManager(RevivalStarManager starManager) {
        this.starManager = starManager;
    }

    public void setGhostManager(GhostManager ghostManager) {
        this.ghostManager = ghostManager;
    }

    public void setMatchScoreboard(MatchScoreboard scoreboard) {
        this.matchScoreboard = scoreboard;
    }

    public void registerPoint(String id, Location location) {
        points.put(id, location);
    }

    /**
     * Removing a point also despawns its live boss, if it has one.
     */
    public void removePoint(String id) {
        points.remove(id);
        despawn(id);
    }

    public boolean isMidboss(UUID entityId) {
        return bossToPoint.containsKey(entityId);
    }

    /**
     * Points that already have a live boss are skipped, so no point ever gets a second boss.
     */
    public void spawnAll() {
        MobaLog.info("[MOBA] Мидбосс: точек зарегистрировано - "
                + points.size() + ". Если 0 - значит, точка MIDBOSS никогда не была поставлена через /moba stick.");
        for (String id : points.keySet()) {
            if (!aliveBosses.containsKey(id)) {
                spawn(id);
            }
        }
    }

    public void setArena(MidbossArena arena) {
        this.arena = arena;
    }

    /**
     * Warns once per cycle when 1 to 15 seconds remain; getSecondsUntilNextSpawn gives -1 while
     * any boss is alive or with no scoreboard, so there is no warning then.
     */
    private void tickPortalWarning() {
        if (warningShown) return;
        long secondsToSpawn = getSecondsUntilNextSpawn();
        if (secondsToSpawn <= 0 || secondsToSpawn > PORTAL_WARNING_SECONDS) return;

        warningShown = true;
        for (Player p : Bukkit.getOnlinePlayers()) {
            p.sendTitle(
                    "§4§lСКОРО ОТКРОЕТСЯ ПОРТАЛ",
                    "§c§lНА РЕКЕ К МИДБОССУ",
                    10, 60, 20
            );
            p.playSound(p.getLocation(),
                    Sound.BLOCK_PORTAL_TRIGGER, 0.7f, 0.6f);
        }
    }

    public void tickSpawnSchedule() {
        tickPortalWarning();
        if (matchScoreboard == null) return;
        long elapsedMin = matchScoreboard.getElapsedMillis() / 60_000;

        // Spawns at minute 10 and every 5 minutes after, once per checkpoint.
        if (elapsedMin >= 10 && ((elapsedMin - 10) % 5 == 0)) {
            int wholeMin = (int) elapsedMin;
            // Set.add returns false for a minute already recorded, so the spawn below runs once
            // per checkpoint.
            if (triggeredMinutes.add(wholeMin)) {
                MobaLog.info("[MOBA] Мидбосс: наступила "
                        + wholeMin + "-я минута - спавн.");
                spawnAll();
                // Cleared after the spawn so the next cycle can show its warning again.
                warningShown = false;
                if (arena != null) arena.openPortals();
            }
        }
    }

    /**
     * Example: at 12 min 30 s, sinceFirst is 2 and remainder is 2, so the next spawn is minute 15
     * and the result is 900 - 750 = 150 seconds. During a checkpoint minute the remainder is 0 and
     * the difference is negative, so Math.max returns 0.
     */
    public long getSecondsUntilNextSpawn() {
        if (matchScoreboard == null) return -1;
        if (!aliveBosses.isEmpty()) return -1;

        long elapsedMs = matchScoreboard.getElapsedMillis();
        long elapsedSec = elapsedMs / 1000;
        long elapsedMin = elapsedSec / 60;

        long nextSpawnMin;
        if (elapsedMin < 10) {
            nextSpawnMin = 10;
        } else {
            long sinceFirst = elapsedMin - 10;
            long remainder = sinceFirst % 5;
            nextSpawnMin = remainder == 0 ? elapsedMin : elapsedMin + (5 - remainder);
        }
        long nextSpawnSec = nextSpawnMin * 60;
        return Math.max(0, nextSpawnSec - elapsedSec);
    }

    /**
     * Removes every living entity in the world that carries midbossKey, tracked or not, and
     * returns the count; the tracking maps are left unchanged.
     */
    public int sweepOrphans(World world) {
        int removed = 0;
        List<Entity> all = world.getEntities();
        for (Entity en : all) {
            if (!(en instanceof LivingEntity le)) continue;
            if (le.getPersistentDataContainer().has(midbossKey, PersistentDataType.STRING)) {
                le.remove();
                removed++;
            }
        }
        return removed;
    }

    /**
     * Registered points are kept. Clearing the minutes, counters and warning flag makes the next
     * match spawn again from minute 10 at base health, with its portal warning.
     */
    public void clearAll() {
        // Despawns the boss of each registered point and empties both tracking maps.
        for (String id : new ArrayList<>(points.keySet())) {
            despawn(id);
        }
        triggeredMinutes.clear();
        spawnCountByPoint.clear();
        warningShown = false;
    }

    private void spawn(String pointId) {
        Location loc = points.get(pointId);
        // The clone keeps the registered location from being shifted by add.
        if (loc != null) loc = loc.clone().add(0, SPAWN_HEIGHT_ABOVE_POINT, 0);
        // With no point or no world, nothing spawns and the spawn counter is not advanced.
        if (loc == null || loc.getWorld() == null) return;

        // merge stores and returns the new count, 1 on the first spawn at a point.
        int spawnNumber = spawnCountByPoint.merge(pointId, 1, Integer::sum);
        double maxHealth = BASE_MAX_HEALTH
                + HEALTH_INCREMENT_PER_RESPAWN * (spawnNumber - 1);

        Wither boss = loc.getWorld().spawn(loc, Wither.class);
        boss.setCustomName("§4§lMidboss (Wither)");
        boss.setCustomNameVisible(false);
        boss.setRemoveWhenFarAway(false);
        // The boss is saved with the chunk, so an unloaded arena keeps it; tagged leftovers are
        // found by midbossKey in sweepOrphans.
        boss.setPersistent(true);

        // The max health attribute is raised before setHealth because setHealth rejects values
        // above the current maximum.
        AttributeInstance maxHp = boss.getAttribute(Attribute.MAX_HEALTH);
        if (maxHp != null) maxHp.setBaseValue(maxHealth);
        boss.setHealth(maxHealth);

        AttributeInstance atk = boss.getAttribute(Attribute.ATTACK_DAMAGE);
        if (atk != null) atk.setBaseValue(ATTACK_DAMAGE);

        AttributeInstance scale = boss.getAttribute(Attribute.SCALE);
        if (scale != null) scale.setBaseValue(SCALE);

        // The boss stands still until onHit turns its AI on.
        boss.setAI(false);
        // Disable AI again on the next tick in case spawning re-enabled it.
        plugin.getServer().getScheduler().runTask(plugin, () -> {
            if (!boss.isDead()) boss.setAI(false);
        });

        // Clears invulnerability ticks so hits register as soon as the boss appears.
        boss.setInvulnerabilityTicks(0);

        // The boss enters with half its max health, for example 500 of 1000 on a first spawn.
        boss.setHealth(maxHealth / 2.0);

        // The tag stores the point id and is what both sweep methods look for.
        boss.getPersistentDataContainer().set(midbossKey,
                PersistentDataType.STRING, pointId);
        aliveBosses.put(pointId, boss.getUniqueId());
        bossToPoint.put(boss.getUniqueId(), pointId);

        MobaLog.info("[MOBA] Мидбосс " + pointId
                + " заспавнен (спавн №" + spawnNumber
                + ", макс. ХП " + (int) maxHealth + ").");
    }

    /**
     * Works like sweepOrphans: removes each tagged living entity in the world, returns the count
     * and leaves the maps unchanged.
     */
    public int sweepOrphanBosses(World world) {
        int removed = 0;
        List<Entity> all = world.getEntities();
        for (Entity en : all) {
            if (!(en instanceof LivingEntity le)) continue;
            if (le.getPersistentDataContainer().has(midbossKey, PersistentDataType.STRING)) {
                le.remove();
                removed++;
            }
        }
        return removed;
    }

    /**
     * Tracking is cleared even when the entity cannot be found, since getEntity returns null for
     * an entity not currently loaded.
     */
    private void despawn(String pointId) {
        UUID id = aliveBosses.remove(pointId);
        if (id != null) {
            bossToPoint.remove(id);
            Entity e = plugin.getServer().getEntity(id);
            if (e != null && !e.isDead()) e.remove();
        }
    }

    /**
     * A hit wakes a boss that is a Mob and makes it target the attacker; tickIdleCheck later
     * undoes this when the target becomes invalid.
     */
    public void onHit(LivingEntity boss, Player attacker) {
        if (boss instanceof Mob m) {
            m.setAI(true);
            m.setTarget(attacker);
        }
    }

    /**
     * A target counts as invalid when it is missing, not a player, offline, dead or a ghost; the
     * boss then drops it and goes back to sleep.
     */
    public void tickIdleCheck() {
        for (UUID bossId : bossToPoint.keySet()) {
            Entity e = plugin.getServer().getEntity(bossId);
            if (!(e instanceof Mob mob) || mob.isDead()) continue;
            LivingEntity target = mob.getTarget();
            boolean invalid = !(target instanceof Player);
            if (target instanceof Player tp) {
                if (!tp.isOnline() || tp.isDead()) {
                    invalid = true;
                } else if (ghostManager != null && ghostManager.isGhost(tp.getUniqueId())) {
                    invalid = true;
                }
            }
            if (invalid) {
                mob.setTarget(null);
                mob.setAI(false);
            }
        }
    }

    public void handleDeath(LivingEntity boss, Player killer) {
        // Portals close on any call, before checking whether the entity was a tracked boss.
        if (arena != null) arena.closePortals();
        String pointId = bossToPoint.remove(boss.getUniqueId());
        if (pointId != null) aliveBosses.remove(pointId);

        // Tracking is cleared first, so a death without a killer or without a team manager still
        // frees the point for the next spawn.
        if (killer == null || teamManager == null) return;

        MobaTeam killerTeam = teamManager.getTeam(killer.getUniqueId());
        // A killer with no team gets only a revival star.
        if (killerTeam == null) {
            if (starManager != null) starManager.grant(killer);
            return;
        }

        // Each online teammate who is not a ghost gets a star and gold, including the killer.
        for (Player p : Bukkit.getOnlinePlayers()) {
            if (teamManager.getTeam(p.getUniqueId()) != killerTeam) continue;
            if (ghostManager != null && ghostManager.isGhost(p.getUniqueId())) continue;
            if (starManager != null) starManager.grant(p);
            if (economy != null) {
                int gold = economy.add(p.getUniqueId(), MIDBOSS_GOLD_REWARD);
                String goldLabel = Lang.text(p,
                        " Денег §7(", " Gold §7(");
                // The number in parentheses is the value economy.add returned.
                p.sendMessage("§6+" + MIDBOSS_GOLD_REWARD + goldLabel + gold + ")");
            }
        }

        // The team experience award is a fixed 300, handed to experienceManager together with the
        // team.
        int xp = 300;
        if (experienceManager != null) {
            experienceManager.awardTeam(teamManager, killerTeam, xp, "мидбосс");
        }

        // Every online player is told which team won, with Lang.text choosing one of the two texts
        // for each player.
        for (Player p : Bukkit.getOnlinePlayers()) {
            p.sendMessage(Lang.text(p,
                    "§5§lМидбосс повержен! §7Команда "
                            + killerTeam.getColoredName() + " §7получает награду.",
                    "§5§lMidboss defeated! §7Team "
                            + killerTeam.getColoredName() + " §7takes the reward."));
        }
    }

    /**
     * Until this is called, teamManager is null and handleDeath gives no rewards.
     */
    public void setRewardContext(TeamManager tm, Economy e, ExperienceManager xp) {
        this.teamManager = tm;
        this.economy = e;
        this.experienceManager = xp;
    }
}
