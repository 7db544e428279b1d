/*
 * Spawns and tracks the game's creeps: jungle camps registered by id, lane waves, and the children
 * a creep splits into, and pays gold and experience when one dies. Every creep comes from
 * spawnCreep, which scales its stats by camp tier and by a match-time or tower-loss growth factor,
 * then tags it in its persistent data container with type, camp and leash origin. activeCreepIds,
 * creepToCamp and the pack maps must stay in step, so death, camp removal and clearing each drop
 * an id from all of them. Collaborators arrive through setters after construction and are
 * null-checked wherever used. tickMinute respawns camps left empty for a minute, while
 * tickRespawnIndicator shows nearby players the countdown.
 */
package ru.privotix.creeps;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Logger;

import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.entity.Creeper;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Hoglin;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.MagmaCube;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Piglin;
import org.bukkit.entity.PiglinBrute;
import org.bukkit.entity.Player;
import org.bukkit.entity.Zombie;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.plugin.Plugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

import ru.privotix.economy.Economy;
import ru.privotix.lang.Lang;
import ru.privotix.levels.ExperienceManager;
import ru.privotix.match.MatchStats;
import ru.privotix.scoreboard.MatchScoreboard;
import ru.privotix.team.MobaTeam;
import ru.privotix.team.TeamManager;
import ru.privotix.towers.TowerManager;

public class CampManager {

    /**
     * Radius given to every camp built by registerCamp.
     */
    public static final double CAMP_RADIUS = 10.0;

    /**
     * How long a camp must stay empty before tickMinute respawns it; also the base of the
     * countdown shown by tickRespawnIndicator.
     */
    private static final long RESPAWN_DELAY_MILLIS = 60L * 1000L;

    private final Plugin plugin;
    private final CreepKeys keys;
    private final Logger logger;
    private Economy economy;
    private MatchScoreboard matchScoreboard;
    private TeamManager teamManager;
    private CreepDamageTracker creepDamageTracker;
    private TowerManager towerManager;

    /**
     * Camps keyed by their id; registerCamp overwrites an entry with the same id.
     */
    private final Map<String, JungleCamp> camps = new HashMap<>();
    /**
     * Reverse index from creep to camp id, filled only for camp creeps and their split children,
     * so lane creeps are absent and their deaths pay lane rewards.
     */
    private final Map<UUID, String> creepToCamp = new HashMap<>();
    /**
     * Holds every creep made by spawnCreep, camp or lane alike.
     */
    private final Set<UUID> activeCreepIds = new HashSet<>();
    /**
     * A pack id is the camp id for camp creeps and "lane_" plus a random UUID for each lane wave;
     * packMembers is the inverse and loses a pack's entry when its last member leaves.
     */
    private final Map<UUID, String> creepToPack = new HashMap<>();
    private final Map<String, Set<UUID>> packMembers = new HashMap<>();
    private ExperienceManager experienceManager;
    private MatchStats matchStats;

    public CampManager(Plugin plugin, CreepKeys keys) {
        this.plugin = plugin;
        this.keys = keys;
        this.logger = plugin.getLogger();
    }

    public void setEconomy(Economy economy) {
        this.economy = economy;
    }

    public void setMatchScoreboard(MatchScoreboard matchScoreboard) {
        this.matchScoreboard = matchScoreboard;
    }

    public void setTeamManager(TeamManager teamManager) {
        this.teamManager = teamManager;
    }

    public void setCreepDamageTracker(CreepDamageTracker tracker) {
        this.creepDamageTracker = tracker;
    }

    public CreepDamageTracker getCreepDamageTracker() {
        return creepDamageTracker;
    }

    public void setExperienceManager(ExperienceManager experienceManager) {
        this.experienceManager = experienceManager;
    }

    public void setMatchStats(MatchStats matchStats) {
        this.matchStats = matchStats;
    }

    public void setTowerManager(TowerManager towerManager) {
        this.towerManager = towerManager;
    }

    /**
     * Returns the internal set itself, so changes made by callers alter the tracking here.
     */
    public Set<UUID> getActiveCreepIds() {
        return activeCreepIds;
    }

    public CreepKeys getKeys() {
        return keys;
    }

    public Map<String, JungleCamp> getCamps() {
        return camps;
    }

    /**
     * Only creates and stores the camp; no creeps appear until spawnCamp or spawnAllCamps runs.
     */
    public JungleCamp registerCamp(String id, Location center, JungleCampTier tier) {
        JungleCamp camp = new JungleCamp(id, center, tier, CAMP_RADIUS);
        camps.put(id, camp);
        return camp;
    }

    /**
     * Count and kinds come from the tier; each creep lands within one block of the center on x and
     * z, e.g. Math.random() of 0.9 gives (0.9 - 0.5) * 2.0 = 0.8.
     */
    public void spawnCamp(JungleCamp camp) {
        int count = camp.getTier().pickRandomCount();
        for (int i = 0; i < count; i++) {
            CreepType kind = camp.getTier().pickRandomKind();
            Location spawnLoc = camp.getCenter().clone().add(
                (Math.random() - 0.5) * 2.0,
                0,
                (Math.random() - 0.5) * 2.0
            );
            LivingEntity creep = spawnCreep(spawnLoc, kind, camp.getId(), camp.getTier());
            camp.getAliveCreeps().add(creep.getUniqueId());
            creepToCamp.put(creep.getUniqueId(), camp.getId());
            registerPackMember(creep.getUniqueId(), camp.getId());
        }
        // Runs after the loop so the camp's state reflects the whole batch already in aliveCreeps.
        camp.markSpawnedNow();
        camp.refreshEmptyState();

        ru.privotix.util.MobaLog.info("[MOBA] Кемп " + camp.getId() + " (" + camp.getTier() + ") заспавнен, крипов: " + count);
    }

    public LivingEntity spawnLaneCreep(Location location) {
        return spawnCreep(location, CreepType.LANE, null, null);
    }

    /**
     * OTHERWORLD gets the otherworld melee type and any other team, null included, gets the nether
     * one.
     */
    public List<LivingEntity> spawnLaneWave(Location origin, MobaTeam team) {
        CreepType meleeType = team == MobaTeam.OTHERWORLD
            ? CreepType.LANE_MELEE_OTHERWORLD
            : CreepType.LANE_MELEE_NETHER;
        int meleeCount = 4;
        // A fresh pack id per wave means getPackMates only returns creeps of the same wave.
        String packId = "lane_" + UUID.randomUUID();
        List<LivingEntity> wave = new ArrayList<>();
        for (int i = 0; i < meleeCount; i++) {
            // Spread is wider than in camps: up to 1.5 blocks either way on x and z.
            Location spawnLoc = origin.clone().add(
                (Math.random() - 0.5) * 3.0,
                0,
                (Math.random() - 0.5) * 3.0
            );
            // No camp id or tier, so the creep keeps base multipliers apart from lane growth and
            // is not added to creepToCamp.
            LivingEntity creep = spawnCreep(spawnLoc, meleeType, null, null);
            registerPackMember(creep.getUniqueId(), packId);
            wave.add(creep);
        }
        return wave;
    }

    /**
     * Builds one creep in fixed order: base entity flags and AI, per-class tweaks, visuals, scaled
     * attributes, then data tags, and finally records it in activeCreepIds; camp and pack indexing
     * is left to callers.
     */
    private LivingEntity spawnCreep(Location location, CreepType type, String campId, JungleCampTier campTier) {
        EntityType entityType = type.getEntityType();
        Class<? extends Entity> entityClass = entityType.getEntityClass();
        // Types whose entity class is unknown to the API cannot be spawned and abort with an
        // exception.
        if (entityClass == null) {
            throw new IllegalStateException("EntityType " + entityType + " не поддерживает спавн через API");
        }

        LivingEntity creep = (LivingEntity) location.getWorld().spawn(location, entityClass);
        creep.setRemoveWhenFarAway(false);
        creep.setPersistent(false);
        creep.setCustomName(type.getDisplayName());
        creep.setCustomNameVisible(true);
        if (type.isLaneWaveType()) {
            creep.setAI(true);
        } else {
            creep.setAI(false);
            // Re-apply on the next tick so camp creeps stay idle after spawn
            plugin.getServer().getScheduler().runTask(plugin, () -> {
                if (!creep.isDead()) {
                    creep.setAI(false);
                }
            });
        }

        if (creep instanceof Mob mob) {
            mob.setCanPickupItems(false);
            var knockbackAttr = mob.getAttribute(Attribute.KNOCKBACK_RESISTANCE);
            if (knockbackAttr != null) {
                // Lane creeps take some knockback; camp creeps get full resistance so hits do not
                // push them off their spot.
                knockbackAttr.setBaseValue(type.isLaneWaveType() ? 0.6 : 1.0);
            }
            var startEquipment = mob.getEquipment();
            if (startEquipment != null) {
                // Strips any starting armor so only what applyVisual sets stays on the mob.
                startEquipment.setHelmet(null);
                startEquipment.setChestplate(null);
                startEquipment.setLeggings(null);
                startEquipment.setBoots(null);
            }
        }

        if (creep instanceof Piglin piglin) {
            piglin.setImmuneToZombification(true);
        }
        if (creep instanceof PiglinBrute brute) {
            brute.setImmuneToZombification(true);
        }
        if (creep instanceof Hoglin hoglin) {
            hoglin.setImmuneToZombification(true);
        }

        if (creep instanceof Zombie zombie) {
            zombie.setShouldBurnInDay(false);
        }
        if (creep instanceof Creeper creeper) {
            // Creepers are kept but their explosion does no block damage radius.
            creeper.setExplosionRadius(0);
        }
        if (creep instanceof MagmaCube magmaCube) {
            // Only types listed in the map are resized; others keep the size the spawn gave them.
            Integer vanillaSize = JungleCampTier.MAGMA_CUBE_VANILLA_SIZE.get(type);
            if (vanillaSize != null) {
                magmaCube.setSize(vanillaSize);
            }
        }
        // Duration Integer.MAX_VALUE makes the effect last for the creep's life, with ambient and
        // particles off.
        creep.addPotionEffect(new PotionEffect(PotionEffectType.FIRE_RESISTANCE, Integer.MAX_VALUE, 0, false, false));

        applyVisual(creep, type);

        // Example: a tier health multiplier of 1.5 and a jungle creep spawned at minute 10 give
        // growth 1.6, so healthMult becomes 2.4 and a type with 20 max health gets 48.
        double scaleMult = campTier != null ? campTier.getScaleMultiplier() : 1.0;
        double healthMult = campTier != null ? campTier.getHealthMultiplier() : 1.0;
        double damageMult = campTier != null ? campTier.getDamageMultiplier() : 1.0;
        // Creeps with no owning team grow with match time; team-owned lane creeps grow with the
        // enemy towers already destroyed.
        double growth = type.getOwningTeam() == null
            ? jungleGrowthMultiplier()
            : laneGrowthMultiplier(type);
        healthMult *= growth;
        damageMult *= growth;

        var maxHealthAttr = creep.getAttribute(Attribute.MAX_HEALTH);
        if (maxHealthAttr != null) {
            maxHealthAttr.setBaseValue(type.getMaxHealth() * healthMult);
        }
        // Max health is raised first because Bukkit rejects setHealth above the current maximum.
        creep.setHealth(type.getMaxHealth() * healthMult);

        var damageAttr = creep.getAttribute(Attribute.ATTACK_DAMAGE);
        if (damageAttr != null) {
            damageAttr.setBaseValue(type.getAttackDamage() * damageMult);
        }

        var speedAttr = creep.getAttribute(Attribute.MOVEMENT_SPEED);
        if (speedAttr != null) {
            speedAttr.setBaseValue(type.getMovementSpeed());
        }

        var followAttr = creep.getAttribute(Attribute.FOLLOW_RANGE);
        if (followAttr != null) {
            // Lane creeps notice targets from twice as far as camp creeps.
            followAttr.setBaseValue(type.isLaneWaveType() ? 24.0 : 12.0);
        }

        var scaleAttr = creep.getAttribute(Attribute.SCALE);
        if (scaleAttr != null) {
            // The ghast keeps a fixed half scale whatever the tier's scale multiplier.
            scaleAttr.setBaseValue(type == CreepType.JUNGLE_GHAST ? 0.5 : scaleMult);
        }

        PersistentDataContainer pdc = creep.getPersistentDataContainer();
        // isCreep is what sweepOrphanCreeps looks for; creepType is read back by handleCreepDeath
        // and spawnSplitChildren, campId by spawnSplitChildren.
        pdc.set(keys.isCreep, CreepKeys.BYTE, (byte) 1);
        pdc.set(keys.creepType, CreepKeys.STRING, type.name());
        if (campId != null) {
            pdc.set(keys.campId, CreepKeys.STRING, campId);
        }

        // The leash origin is the creep's own randomized spawn point, with the tier's radius for
        // camp creeps and the type default otherwise.
        pdc.set(keys.leashWorld, CreepKeys.STRING, location.getWorld().getName());
        pdc.set(keys.leashOriginX, CreepKeys.DOUBLE, location.getX());
        pdc.set(keys.leashOriginY, CreepKeys.DOUBLE, location.getY());
        pdc.set(keys.leashOriginZ, CreepKeys.DOUBLE, location.getZ());
        pdc.set(keys.leashRadius, CreepKeys.DOUBLE, campTier != null
            ? campTier.getLeashRadius()
            : type.getDefaultLeashRadius());

        activeCreepIds.add(creep.getUniqueId());
        return creep;
    }

    private static final int SPLIT_CHILD_VANILLA_SIZE = 2;
    private static final double SPLIT_CHILD_HEALTH_FACTOR = 0.5;

    /**
     * Spawns count copies of the parent's type next to it; returns without spawning if count is
     * zero or less, or the parent has no type tag or one naming no CreepType constant.
     */
    public void spawnSplitChildren(LivingEntity parent, int count) {
        if (count <= 0) return;
        PersistentDataContainer parentPdc = parent.getPersistentDataContainer();
        String typeName = parentPdc.get(keys.creepType, CreepKeys.STRING);
        if (typeName == null) return;
        CreepType type;
        try {
            type = CreepType.valueOf(typeName);
        } catch (IllegalArgumentException unknownType) {
            return;
        }

        String campId = parentPdc.get(keys.campId, CreepKeys.STRING);
        // Children join the parent's camp and tier only while that camp is still registered;
        // otherwise they are stand-alone and get no camp multipliers.
        JungleCamp camp = campId != null ? camps.get(campId) : null;
        JungleCampTier tier = camp != null ? camp.getTier() : null;
        String aggroTarget = parentPdc.get(keys.aggroTarget, CreepKeys.STRING);

        for (int i = 0; i < count; i++) {
            Location spawnLoc = parent.getLocation().clone().add(
                (Math.random() - 0.5) * 2.0, 0, (Math.random() - 0.5) * 2.0);
            LivingEntity child = spawnCreep(spawnLoc, type, campId, tier);
            PersistentDataContainer childPdc = child.getPersistentDataContainer();
            // This flag stops handleCreepDeath from paying any reward for the child.
            childPdc.set(keys.splitChild, CreepKeys.BYTE, (byte) 1);
            if (child instanceof MagmaCube cube) {
                // Resizing resets max health, damage and speed to the size's own, so the values
                // spawnCreep scaled are put back after it.
                List<Attribute> resized = List.of(Attribute.MAX_HEALTH, Attribute.ATTACK_DAMAGE, Attribute.MOVEMENT_SPEED);
                List<Double> scaled = resized.stream().map(a -> child.getAttribute(a).getBaseValue()).toList();
                cube.setSize(SPLIT_CHILD_VANILLA_SIZE);
                for (int a = 0; a < resized.size(); a++) child.getAttribute(resized.get(a)).setBaseValue(scaled.get(a));
            }
            AttributeInstance maxHealthAttr = child.getAttribute(Attribute.MAX_HEALTH);
            if (maxHealthAttr != null) {
                // Halves the already scaled maximum and fills the child to it, e.g. a scaled 40
                // becomes 20 with 20 health; getValue includes modifiers, so they fold into the
                // new base.
                maxHealthAttr.setBaseValue(maxHealthAttr.getValue() * SPLIT_CHILD_HEALTH_FACTOR);
                child.setHealth(maxHealthAttr.getValue());
            }
            // Overwrites the child's own leash tags so it returns to the parent's origin rather
            // than to where it spawned.
            copyLeashOrigin(parentPdc, childPdc);
            if (camp != null) {
                camp.getAliveCreeps().add(child.getUniqueId());
                creepToCamp.put(child.getUniqueId(), camp.getId());
                registerPackMember(child.getUniqueId(), camp.getId());
            }
            // Children of an aggroed parent inherit its target with a fresh hit time, and their AI
            // is turned on by a task queued after the AI-off task inside spawnCreep, so it runs
            // later on that tick.
            if (aggroTarget != null) {
                childPdc.set(keys.aggroTarget, CreepKeys.STRING, aggroTarget);
                childPdc.set(keys.aggroLastHitMillis, CreepKeys.LONG, System.currentTimeMillis());
                plugin.getServer().getScheduler().runTask(plugin, () -> {
                    if (!child.isDead() && child instanceof Mob mob) {
                        mob.setAI(true);
                    }
                });
            }
        }

        if (camp != null) {
            camp.refreshEmptyState();
        }
    }

    /**
     * All-or-nothing: if any of the five values is missing, nothing is copied and the child keeps
     * the leash tags spawnCreep wrote.
     */
    private void copyLeashOrigin(PersistentDataContainer from, PersistentDataContainer to) {
        String world = from.get(keys.leashWorld, CreepKeys.STRING);
        Double x = from.get(keys.leashOriginX, CreepKeys.DOUBLE);
        Double y = from.get(keys.leashOriginY, CreepKeys.DOUBLE);
        Double z = from.get(keys.leashOriginZ, CreepKeys.DOUBLE);
        Double radius = from.get(keys.leashRadius, CreepKeys.DOUBLE);
        if (world == null || x == null || y == null || z == null || radius == null) return;
        to.set(keys.leashWorld, CreepKeys.STRING, world);
        to.set(keys.leashOriginX, CreepKeys.DOUBLE, x);
        to.set(keys.leashOriginY, CreepKeys.DOUBLE, y);
        to.set(keys.leashOriginZ, CreepKeys.DOUBLE, z);
        to.set(keys.leashRadius, CreepKeys.DOUBLE, radius);
    }

    /**
     * Unregisters the camp and despawns its living creeps, removing each from every index and from
     * the damage tracker; an unknown id does nothing.
     */
    public void removeCamp(String campId) {
        JungleCamp camp = camps.remove(campId);
        if (camp == null) return;
        for (UUID creepId : camp.getAliveCreeps()) {
            creepToCamp.remove(creepId);
            activeCreepIds.remove(creepId);
            removeFromPack(creepId);
            Entity entity = plugin.getServer().getEntity(creepId);
            if (entity != null && !entity.isDead()) {
                entity.remove();
            }
            if (creepDamageTracker != null) {
                creepDamageTracker.clear(creepId);
            }
        }
        camp.getAliveCreeps().clear();
    }

    /**
     * Removes every living entity tagged as a creep in the world, tracked or not, and returns how
     * many; the maps and sets here are left untouched.
     */
    public int sweepOrphanCreeps(World world) {
        int removed = 0;
        for (Entity entity : world.getEntities()) {
            if (!(entity instanceof LivingEntity living)) continue;
            Byte flag = living.getPersistentDataContainer().get(keys.isCreep, CreepKeys.BYTE);
            if (flag != null && flag == (byte) 1) {
                living.remove();
                removed++;
            }
        }
        return removed;
    }

    /**
     * Camps stay registered and lane creeps are not affected; each camp's set is iterated as a
     * copy and cleared at the end.
     */
    public void clearAllCampCreeps() {
        for (JungleCamp camp : camps.values()) {
            for (UUID creepId : new HashSet<>(camp.getAliveCreeps())) {
                creepToCamp.remove(creepId);
                activeCreepIds.remove(creepId);
                removeFromPack(creepId);
                Entity entity = plugin.getServer().getEntity(creepId);
                if (entity != null && !entity.isDead()) {
                    entity.remove();
                }
                if (creepDamageTracker != null) {
                    creepDamageTracker.clear(creepId);
                }
            }
            camp.getAliveCreeps().clear();
        }
    }

    /**
     * Spawns only camps that report empty, so calling it twice does not double a camp.
     */
    public void spawnAllCamps() {
        for (JungleCamp camp : camps.values()) {
            if (camp.isEmpty()) {
                spawnCamp(camp);
            }
        }
    }

    /**
     * Drops the creep from the active and pack indexes, pays rewards, clears its damage record and
     * updates its camp.
     */
    public void handleCreepDeath(LivingEntity creep, Player killer) {
        UUID creepId = creep.getUniqueId();
        activeCreepIds.remove(creepId);
        removeFromPack(creepId);

        PersistentDataContainer pdc = creep.getPersistentDataContainer();
        String typeName = pdc.get(keys.creepType, CreepKeys.STRING);
        // A missing type tag falls back to LANE; a tag naming no constant makes valueOf throw.
        CreepType type = typeName != null ? CreepType.valueOf(typeName) : CreepType.LANE;
        String campId = creepToCamp.remove(creepId);
        JungleCamp camp = campId != null ? camps.get(campId) : null;

        Byte splitChild = pdc.get(keys.splitChild, CreepKeys.BYTE);
        boolean isSplitChild = splitChild != null && splitChild == (byte) 1;

        // Deaths without a player killer and split children give nothing; camp membership decides
        // between the jungle and lane payout.
        if (killer != null && !isSplitChild) {
            if (camp != null) {
                distributeJungleReward(creepId, camp.getTier());
            } else {
                distributeLaneReward(creepId, killer, type);
            }
        }
        // Cleared only after the payout, since splitAmongRecentAttackers reads the recent
        // attackers from this tracker.
        if (creepDamageTracker != null) {
            creepDamageTracker.clear(creepId);
        }

        if (camp != null) {
            camp.getAliveCreeps().remove(creepId);
            camp.refreshEmptyState();
        }
    }

    public void tickMinute() {
        // Iterates a copy of the camp collection while spawning.
        for (JungleCamp camp : new ArrayList<>(camps.values())) {
            if (camp.isEmpty() && camp.getEmptyDurationMillis() >= RESPAWN_DELAY_MILLIS) {
                spawnCamp(camp);
            }
        }
    }

    public void tickRespawnIndicator() {
        for (JungleCamp camp : camps.values()) {
            if (!camp.isEmpty()) continue;
            // Camps already due for respawn are skipped; remaining time is rounded up, e.g. 1500
            // ms gives (1500 + 999) / 1000 = 2 seconds and exactly 1000 ms gives 1.
            long remainingMillis = RESPAWN_DELAY_MILLIS - camp.getEmptyDurationMillis();
            if (remainingMillis <= 0) continue;
            long remainingSeconds = (remainingMillis + 999) / 1000;
            World world = camp.getCenter().getWorld();
            if (world == null) continue;
            for (Player player : world.getPlayers()) {
                // 225 is 15 squared, so only players within 15 blocks of the center see the
                // countdown.
                if (player.getLocation().distanceSquared(camp.getCenter()) > 225.0) continue;
                player.sendActionBar(LegacyComponentSerializer.legacySection()
                    .deserialize(ChatColor.GRAY + Lang.text(player,
                        "Кемп пуст - респавн через ", "Camp cleared - respawn in ")
                        + ChatColor.WHITE + remainingSeconds + Lang.text(player, "с", "s")));
            }
        }
    }

    /**
     * The tier's reward for the current match minute goes to recent attackers of any team.
     */
    private void distributeJungleReward(UUID creepId, JungleCampTier tier) {
        int reward = tier.killRewardAt(elapsedMatchMinutes());
        splitAmongRecentAttackers(creepId, reward, true, null);
    }

    /**
     * A type with no lane reward pays nothing; splitAmongRecentAttackers returns at once on a zero
     * reward.
     */
    private void distributeLaneReward(UUID creepId, Player killer, CreepType type) {
        ScalingReward reward = type.getLaneReward();
        if (reward == null) {
            splitAmongRecentAttackers(creepId, 0, false, null);
            return;
        }
        int fullReward = reward.at(elapsedMatchMinutes());

        MobaTeam owningTeam = type.getOwningTeam();
        MobaTeam killerTeam = teamManager != null ? teamManager.getTeam(killer.getUniqueId()) : null;
        // Denying your own team's creep gives the killer half the reward directly, e.g. 25 gives
        // 12, with no stats or experience; otherwise the owning team's attackers are left out of
        // the split.
        if (owningTeam != null && killerTeam == owningTeam) {
            int denyReward = fullReward / 2;
            giveGold(killer, denyReward, "деним своего крипа");
        } else {
            splitAmongRecentAttackers(creepId, fullReward, false, owningTeam);
        }
    }

    /**
     * Splits by integer division among online recent attackers, e.g. 25 among 3 gives 8 each and
     * the remainder is lost, while 2 among 3 gives 0 and nobody is paid; each paid player also
     * gets a creep and gold stat and 24 or 30 experience.
     */
    private void splitAmongRecentAttackers(UUID creepId, int reward, boolean jungle, MobaTeam excludeTeam) {
        if (reward <= 0 || creepDamageTracker == null) return;
        List<Player> eligible = new ArrayList<>();
        for (UUID attackerId : creepDamageTracker.getRecentAttackers(creepId)) {
            Player player = plugin.getServer().getPlayer(attackerId);
            if (player == null) continue;
            if (excludeTeam != null && teamManager != null && teamManager.getTeam(attackerId) == excludeTeam) continue;
            eligible.add(player);
        }
        if (eligible.isEmpty()) return;
        int share = reward / eligible.size();
        if (share <= 0) return;
        boolean split = eligible.size() > 1;
        for (Player player : eligible) {
            String creepLabel = jungle
                ? Lang.text(player, "лесной крип", "jungle creep")
                : Lang.text(player, "крип", "creep");
            String reasonLabel = split ? creepLabel + Lang.text(player, " (напополам)", " (split)") : creepLabel;
            giveGold(player, share, reasonLabel);
            if (matchStats != null) {
                matchStats.addCreep(player.getUniqueId());
                matchStats.addGold(player.getUniqueId(), share);
            }
            if (experienceManager != null) {
                experienceManager.award(player, jungle ? 24 : 30, creepLabel);
            }
        }
    }

    /**
     * Whole minutes only, so 119 seconds counts as 1; 0 without a scoreboard.
     */
    private long elapsedMatchMinutes() {
        return matchScoreboard != null ? matchScoreboard.getElapsedMillis() / 60_000L : 0L;
    }

    /**
     * Without an economy the player only sees the message and no balance changes.
     */
    private void giveGold(Player player, int amount, String reasonLabel) {
        if (economy == null) {
            player.sendMessage("§6+" + amount + Lang.text(player, " золота", " gold"));
            return;
        }
        int balance = economy.add(player.getUniqueId(), amount);
        player.sendMessage("§6+" + amount + Lang.text(player, " золота", " gold") + " §7(" + balance + ")");
    }

    private void registerPackMember(UUID creepId, String packId) {
        creepToPack.put(creepId, packId);
        packMembers.computeIfAbsent(packId, k -> new HashSet<>()).add(creepId);
    }

    /**
     * Ids never put in a pack are ignored; a pack whose last member leaves is deleted.
     */
    private void removeFromPack(UUID creepId) {
        String packId = creepToPack.remove(creepId);
        if (packId == null) return;
        Set<UUID> members = packMembers.get(packId);
        if (members != null) {
            members.remove(creepId);
            if (members.isEmpty()) {
                packMembers.remove(packId);
            }
        }
    }

    /**
     * Excludes the creep itself and members that are dead or not found by the server; returns an
     * empty list when the creep has no pack.
     */
    public List<Mob> getPackMates(UUID creepId) {
        String packId = creepToPack.get(creepId);
        if (packId == null) return List.of();
        Set<UUID> members = packMembers.get(packId);
        if (members == null) return List.of();
        List<Mob> result = new ArrayList<>();
        for (UUID id : members) {
            if (id.equals(creepId)) continue;
            Entity entity = plugin.getServer().getEntity(id);
            if (entity instanceof Mob mob && !mob.isDead()) {
                result.add(mob);
            }
        }
        return result;
    }

    /**
     * Grows 6 percent per whole minute and caps at 2.5, reached at minute 25 (1.0 + 0.06 * 25),
     * e.g. minute 10 gives 1.6.
     */
    private double jungleGrowthMultiplier() {
        if (matchScoreboard == null) return 1.0;
        long minutes = matchScoreboard.getElapsedMillis() / 60_000L;
        return Math.min(2.5, 1.0 + 0.06 * minutes);
    }

    /**
     * Grows 12 percent per destroyed tower of the opposing team with no cap, e.g. 3 towers give
     * 1.36.
     */
    private double laneGrowthMultiplier(CreepType type) {
        if (towerManager == null) return 1.0;
        MobaTeam creepTeam = type.getOwningTeam();
        if (creepTeam == null) return 1.0;
        MobaTeam opponent = creepTeam.opposite();
        int destroyed = towerManager.countDestroyedTowers(opponent);
        return 1.0 + 0.12 * destroyed;
    }

    /**
     * Weapons are unbreakable so creeps never lose them during a match.
     */
    private ItemStack unbreakableItem(Material material) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        meta.setUnbreakable(true);
        item.setItemMeta(meta);
        return item;
    }

    /**
     * Only mobs get gear; drop chances are zeroed for all armor slots and the main hand so killed
     * creeps drop none of it.
     */
    private void applyVisual(LivingEntity creep, CreepType type) {
        if (!(creep instanceof Mob mob)) {
            return;
        }

        EntityEquipment equipment = mob.getEquipment();
        if (equipment == null) return;

        switch (type) {
            case LANE_MELEE_OTHERWORLD -> equipment.setItemInMainHand(unbreakableItem(Material.GOLDEN_SWORD));
            case LANE_MELEE_NETHER -> equipment.setItemInMainHand(unbreakableItem(Material.GOLDEN_SWORD));

            case JUNGLE_SKELETON -> equipment.setItemInMainHand(unbreakableItem(Material.BOW));
            case JUNGLE_PILLAGER, JUNGLE_PIGLIN -> equipment.setItemInMainHand(unbreakableItem(Material.CROSSBOW));
            case JUNGLE_VINDICATOR -> equipment.setItemInMainHand(unbreakableItem(Material.IRON_AXE));
            case JUNGLE_WITHER_SKELETON -> equipment.setItemInMainHand(unbreakableItem(Material.STONE_SWORD));
            default -> { }
        }

        equipment.setHelmetDropChance(0f);
        equipment.setChestplateDropChance(0f);
        equipment.setLeggingsDropChance(0f);
        equipment.setBootsDropChance(0f);
        equipment.setItemInMainHandDropChance(0f);
    }

    /**
     * Resolves the camp's ids through the server and omits creeps that are dead or not found.
     */
    public List<Mob> getAliveMobsInCamp(JungleCamp camp) {
        List<Mob> result = new ArrayList<>();
        for (UUID uuid : camp.getAliveCreeps()) {
            Entity entity = plugin.getServer().getEntity(uuid);
            if (entity instanceof Mob mob && !mob.isDead()) {
                result.add(mob);
            }
        }
        return result;
    }
}
