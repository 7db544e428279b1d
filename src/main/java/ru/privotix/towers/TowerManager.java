/*
 * Keeps the registered towers keyed by id and spawns a still, persistent guardian mob for each
 * one. Tower health is tracked apart from the guardian's own health bar, in two maps keyed by the
 * guardian's UUID. Tick methods called from outside do three things: refresh backdoor creep
 * sightings; aim each guardian at its nearest enemy and pull it back inside a leash; and split
 * each tower's per-second damage pool across nearby enemies. applyVirtualDamage lowers tower
 * health, rescales the bar and kills the mob at zero, and handleGuardianDeath then clears the maps
 * and rewards the killer's online team. Economy, team manager, experience and stats come from
 * setters after construction, and the features that need them do nothing while they are null.
 */
package ru.privotix.towers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Logger;

import org.bukkit.Color;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Hoglin;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Mob;
import org.bukkit.entity.PiglinAbstract;
import org.bukkit.entity.Player;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

import ru.privotix.creeps.CreepKeys;
import ru.privotix.creeps.CreepType;
import ru.privotix.economy.Economy;
import ru.privotix.lang.Lang;
import ru.privotix.levels.ExperienceManager;
import ru.privotix.match.MatchStats;
import ru.privotix.team.MobaTeam;
import ru.privotix.team.TeamManager;
import ru.privotix.util.MobaLog;

/**
 * Здоровье башни и её защитника РАЗДЕЛЕНЫ.
 *
 *  - {@code virtualHealth} — здоровье башни из {@link TowerTier}.
 *    Уменьшается при атаке (см.{@link #applyVirtualDamage(UUID, double)}).
 *    Когда падает до нуля, защитник погибает.
 *  - Полоска здоровья защитника лишь показывает долю оставшегося виртуального здоровья.
 */
public class TowerManager {

    /**
     * enforceMovementLeash compares this radius with the guardian's distance from its tower
     * location, and teleports a guardian more than 3 blocks away back to that location.
     */
    private static final double MOVEMENT_LEASH_RADIUS = 3.0;
    /**
     * Points per ring in drawRing and drawRedRing, so neighbouring particles are 360 / 24 = 15
     * degrees apart.
     */
    private static final int RING_POINTS = 24;

    private final Plugin plugin;
    private final CreepKeys creepKeys;
    /**
     * Persistent-data key whose string value is the tower id. sweepOrphanGuardians removes any
     * living entity that carries it, even one the maps no longer track.
     */
    private final NamespacedKey towerIdKey;
    private final Logger logger;
    private Economy economy;
    private TeamManager teamManager;

    /**
     * Towers by id. registerTower ignores a duplicate id, so the first registration for an id
     * wins.
     */
    private final Map<String, Tower> towers = new HashMap<>();
    /**
     * Reverse lookup from guardian UUID to tower id. It is filled on spawn and emptied on despawn
     * or death, and isTowerGuardian depends on it alone.
     */
    private final Map<UUID, String> guardianToTower = new HashMap<>();

    /**
     * Remaining tower health per guardian. It can go below zero after the killing hit, and it is
     * removed on despawn or death.
     */
    private final Map<UUID, Double> virtualHealth = new HashMap<>();
    /**
     * Full tower health per guardian, used as the denominator when applyVirtualDamage scales the
     * visible bar.
     */
    private final Map<UUID, Double> virtualMaxHealth = new HashMap<>();

    public TowerManager(Plugin plugin, CreepKeys creepKeys) {
        this.plugin = plugin;
        this.creepKeys = creepKeys;
        this.towerIdKey = new NamespacedKey(plugin, "tower_id");
        this.logger = plugin.getLogger();
    }

    public void setEconomy(Economy economy) { this.economy = economy; }
    public void setTeamManager(TeamManager teamManager) { this.teamManager = teamManager; }

    public Map<String, Tower> getTowers() { return towers; }

    /**
     * Only records the tower; no guardian exists for it until spawnAllTowers runs.
     */
    public void registerTower(String id, Location location, TowerTier tier, MobaTeam owningTeam) {
        if (!towers.containsKey(id)) {
            towers.put(id, new Tower(id, location, tier, owningTeam));
        }
    }

    /**
     * Despawning also drops the guardian's health entries and its reverse lookup, so nothing stale
     * stays behind for that UUID.
     */
    public void removeTower(String id) {
        Tower tower = towers.remove(id);
        if (tower != null) despawnGuardian(tower);
    }

    // --- спавн / деспавн ---

    public void spawnAllTowers() {
        // Towers that report themselves alive are skipped, so calling this again does not spawn a
        // second guardian for them.
        for (Tower tower : towers.values()) {
            if (!tower.isAlive()) spawnGuardian(tower);
        }
    }

    /** Удалить ВСЕ сущности с меткой башни в мире и вернуть их количество. */
    public int sweepOrphanGuardians(World world) {
        int removed = 0;
        // Walks the world's entities rather than the maps, so it also removes guardians that
        // persisted in the world untracked. It does not clear the maps or any tower's guardian id.
        for (Entity e : world.getEntities()) {
            if (e instanceof LivingEntity living
                    && living.getPersistentDataContainer().has(towerIdKey, PersistentDataType.STRING)) {
                living.remove();
                removed++;
            }
        }
        return removed;
    }

    public void clearAllTowers() {
        // Removes every guardian but keeps the towers registered, so spawnAllTowers can bring them
        // back.
        for (Tower tower : towers.values()) despawnGuardian(tower);
    }

    /**
     * Длительность горения (в тиках), которую получает цель от разделённого урона башни Nether.
     * Каждый удар продлевает горение, если оно короче.
     *
     *  TIER_1 — не горит (0)
     *  TIER_2 — 2 сек (40 тиков)
     *  TIER_3 — 3 сек (60 тиков)
     */
    private int burnTicksFor(Tower tower) {
        // Only Nether towers set targets on fire; any other owning team always gets 0.
        if (tower.getOwningTeam() != MobaTeam.NETHER) return 0;
        return switch (tower.getTier()) {
            case TIER_1 -> 0;
            case TIER_2 -> 40;   // 2 секунды
            case TIER_3 -> 60;   // 3 секунды
        };
    }

    /**
     * Экипировать защитника: лучник (PILLAGER) получает неломаемый арбалет и лишается брони.
     * Для остальных защитников ничего не надо.
     */
    private void applyGuardianEquipment(LivingEntity guardian, EntityType entityType) {
        if (entityType != EntityType.PILLAGER) return;
        EntityEquipment equipment = guardian.getEquipment();
        if (equipment == null) return;

        ItemStack crossbow = new ItemStack(Material.CROSSBOW);
        ItemMeta meta = crossbow.getItemMeta();
        if (meta != null) {
            meta.setUnbreakable(true); // арбалет не ломается
            crossbow.setItemMeta(meta);
        }
        equipment.setItemInMainHand(crossbow);
        // A drop chance of 0 means killing the guardian never yields the crossbow.
        equipment.setItemInMainHandDropChance(0f);
        // броню с лучника снимаем
        equipment.setHelmet(null);
        equipment.setChestplate(null);
        equipment.setLeggings(null);
        equipment.setBoots(null);
    }

    /** Масштаб защитника по уровню башни; тип сущности не учитывается. */
    private double scaleFor(EntityType entityType, TowerTier tier) {
        return tier.getScale();
    }

    /**
     * Защитник зависит от КОМАНДЫ и УРОВНЯ башни: у Nether всегда blaze,
     * у остальных — тип из {@link TowerTier}.
     */
    private EntityType entityTypeFor(MobaTeam team, TowerTier tier) {
        if (team == MobaTeam.NETHER) {
            return switch (tier) {
                case TIER_1 -> EntityType.BLAZE;
                case TIER_2 -> EntityType.BLAZE;
                case TIER_3 -> EntityType.BLAZE;
            };
        }
        // For non-Nether teams the tier decides, and TowerTier gives PILLAGER for every tier.
        return tier.getEntityType();
    }

    private void spawnGuardian(Tower tower) {
        // Called here before the early returns as well as after spawning, so the tower's seen time
        // is refreshed even when no guardian gets created.
        tower.markCreepSeenNow();
        TowerTier tier = tower.getTier();
        MobaTeam team = tower.getOwningTeam();
        Location spawnLoc = tower.getLocation();
        World world = spawnLoc.getWorld();
        // With no world, the tower is left without a guardian and without map entries.
        if (world == null) return;

        EntityType entityType = entityTypeFor(team, tier);
        Class<? extends Entity> entityClass = entityType.getEntityClass();
        if (entityClass == null) return;

        // The cast relies on the tier's entity type being a living mob.
        LivingEntity guardian = (LivingEntity) world.spawn(spawnLoc, entityClass);

        // Имя: команда + название уровня башни.
        guardian.setCustomName(team + " " + tier.getDisplayName());
        guardian.setCustomNameVisible(false);
        // Guardians must not despawn when no player is nearby, nor be dropped when their chunk
        // unloads.
        guardian.setRemoveWhenFarAway(false);
        guardian.setPersistent(true);
        guardian.setCollidable(false);

        // Максимум полоски здоровья защитника ограничен 1024.
        double barHealth = Math.min(tier.getMaxHealth(), TowerTier.MAX_ALLOWED_HEALTH);
        AttributeInstance maxHealthAttr = guardian.getAttribute(Attribute.MAX_HEALTH);
        if (maxHealthAttr != null) {
            maxHealthAttr.setBaseValue(barHealth);
            // Current health is set from getValue, which includes any modifiers, so the bar starts
            // full.
            guardian.setHealth(maxHealthAttr.getValue());
        }
        // Виртуальное здоровье — РЕАЛЬНОЕ HP башни.
        virtualMaxHealth.put(guardian.getUniqueId(), tier.getMaxHealth());
        virtualHealth.put(guardian.getUniqueId(), tier.getMaxHealth());

        // Нулевая скорость — защитник не двигается.
        AttributeInstance speedAttr = guardian.getAttribute(Attribute.MOVEMENT_SPEED);
        if (speedAttr != null) speedAttr.setBaseValue(0.0);

        // Лучник вооружается арбалетом; остальные защитники экипировку не меняют.
        applyGuardianEquipment(guardian, entityType);

        AttributeInstance scaleAttr = guardian.getAttribute(Attribute.SCALE);
        // Scale depends only on the tier; for example, TIER_3 gives 2.6.
        if (scaleAttr != null) scaleAttr.setBaseValue(scaleFor(entityType, tier));

        // Бесконечное замедление — защитник стоит на месте.
        guardian.addPotionEffect(new PotionEffect(
            PotionEffectType.SLOWNESS, Integer.MAX_VALUE, 5, false, false));

        // Отключаем ИИ.
        // Делаем это и синхронно, и через планировщик (чтобы победить инициализацию ИИ на спавне).
        guardian.setAI(false);
        plugin.getServer().getScheduler().runTask(plugin, () -> {
            if (!guardian.isDead()) guardian.setAI(false);
        });

        AttributeInstance knockbackAttr = guardian.getAttribute(Attribute.KNOCKBACK_RESISTANCE);
        // A resistance of 1.0 cancels knockback, so hits do not push the guardian off its spot.
        if (knockbackAttr != null) knockbackAttr.setBaseValue(1.0);

        // Пиглины и хоглины не превращаются в зомби.
        if (guardian instanceof PiglinAbstract piglinGuardian) {
            piglinGuardian.setImmuneToZombification(true);
        }
        if (guardian instanceof Hoglin hoglinGuardian) {
            hoglinGuardian.setImmuneToZombification(true);
        }

        // This tag lets sweepOrphanGuardians find the entity later, even when the maps have lost
        // it.
        guardian.getPersistentDataContainer().set(towerIdKey, PersistentDataType.STRING, tower.getId());

        tower.setGuardianId(guardian.getUniqueId());
        // Сразу после спавна считаем, что крип «виден».
        tower.markCreepSeenNow();
        // The reverse lookup is registered last, so isTowerGuardian becomes true only once the
        // entity is fully set up.
        guardianToTower.put(guardian.getUniqueId(), tower.getId());

        MobaLog.info("[MOBA] Башня " + tower.getId() + " (" + team + " " + tier + ") заспавнена.");
    }

    private void despawnGuardian(Tower tower) {
        // A null guardian id means no guardian is tracked for this tower, and the call does
        // nothing.
        UUID guardianId = tower.getGuardianId();
        if (guardianId != null) {
            guardianToTower.remove(guardianId);
            virtualHealth.remove(guardianId);
            virtualMaxHealth.remove(guardianId);
            Entity entity = plugin.getServer().getEntity(guardianId);
            // The entity is removed only if the server still finds it and it is not dead; the map
            // entries are dropped either way.
            if (entity != null && !entity.isDead()) entity.remove();
            tower.setGuardianId(null);
        }
    }

    // --- запросы ---

    public int countTowers(MobaTeam team, TowerTier tier) {
        int count = 0;
        for (Tower t : towers.values()) {
            if (t.getOwningTeam() == team && t.getTier() == tier) count++;
        }
        return count;
    }

    public int countAliveTowers(MobaTeam team, TowerTier tier) {
        int count = 0;
        for (Tower t : towers.values()) {
            if (t.getOwningTeam() == team && t.getTier() == tier && t.isAlive()) count++;
        }
        return count;
    }

    /**
     * Sums tower health, not bar health, over alive towers whose guardian entity is still present.
     * Example: two untouched TIER_3 towers give 3600.
     */
    public double getTotalGuardianHealth(MobaTeam team, TowerTier tier) {
        double total = 0;
        for (Tower t : towers.values()) {
            if (t.getOwningTeam() == team && t.getTier() == tier && t.isAlive()) {
                Entity entity = plugin.getServer().getEntity(t.getGuardianId());
                if (entity instanceof LivingEntity living && !living.isDead()) {
                    total += getVirtualHealth(t.getGuardianId());
                }
            }
        }
        return total;
    }

    public int countDestroyedTowers(MobaTeam team) {
        int count = 0;
        for (Tower t : towers.values()) {
            if (t.getOwningTeam() == team && !t.isAlive()) count++;
        }
        return count;
    }

    private ExperienceManager experienceManager;
    private MatchStats matchStats;

    public void setExperienceManager(ExperienceManager experienceManager) { this.experienceManager = experienceManager; }
    public void setMatchStats(MatchStats matchStats) { this.matchStats = matchStats; }

    /** Все UUID ЖИВЫХ защитников башен. */
    public Set<UUID> getGuardianIds() {
        // Builds a new set on each call, so a caller changing it does not affect the manager.
        Set<UUID> ids = new HashSet<>();
        for (Tower t : towers.values()) {
            if (t.isAlive() && t.getGuardianId() != null) ids.add(t.getGuardianId());
        }
        return ids;
    }

    public boolean isTowerGuardian(UUID entityId) {
        // Checks only the UUID map, so this stays true until despawn or handleGuardianDeath
        // removes the entry.
        return guardianToTower.containsKey(entityId);
    }

    /**
     * Применить виртуальный урон по защитнику башни. Если виртуальное здоровье
     * опустилось до нуля — защитник убивается.
     */
    public void applyVirtualDamage(UUID guardianId, double amount) {
        Double current = virtualHealth.get(guardianId);
        Double max = virtualMaxHealth.get(guardianId);
        // UUIDs without both entries are ignored, such as ordinary mobs or a guardian already
        // handled by handleGuardianDeath.
        if (current == null || max == null || max <= 0) return;
        double left = current - amount;
        // Stored before looking up the entity, so tower health drops even if getEntity finds
        // nothing.
        virtualHealth.put(guardianId, left);

        Entity entity = plugin.getServer().getEntity(guardianId);
        if (entity instanceof LivingEntity living && !living.isDead()) {
            if (left <= 0) {
                // Виртуальное здоровье кончилось — убиваем защитника.
                living.setHealth(0);
            } else {
                AttributeInstance attr = living.getAttribute(Attribute.MAX_HEALTH);
                double barMax = attr != null ? attr.getValue() : living.getHealth();
                // Example: a TIER_3 bar of 1024 after 900 damage has 900 of 1800 left, so the bar
                // shows 1024 × 0.5 = 512. The 0.5 floor means only the zero branch above ever
                // brings the bar to 0.
                double shown = Math.max(0.5, Math.min(barMax, barMax * (left / max)));
                living.setHealth(shown);
            }
        }
    }

    public double getVirtualHealth(UUID guardianId) {
        // Returns 0 for a UUID that is not tracked.
        return virtualHealth.getOrDefault(guardianId, 0.0);
    }

    public Tower getTowerFor(UUID guardianId) {
        String id = guardianToTower.get(guardianId);
        // Null when the UUID is not a tracked guardian, or when its tower has been removed.
        return id != null ? towers.get(id) : null;
    }

    // --- бэкдор: цикл проверки ---

    /**
     * Обновить «последний раз видели крип» для каждой живой башни с бэкдором.
     */
    public void tickBackdoorCheck() {
        // Only alive towers whose tier has a backdoor are checked, which means TIER_2 and TIER_3.
        // hasNearbyCreep accepts creeps of either team.
        for (Tower tower : towers.values()) {
            if (!tower.isAlive()) continue;
            if (!tower.getTier().hasBackdoor()) continue;
            if (hasNearbyCreep(tower)) {
                tower.markCreepSeenNow();
            }
        }
    }

    // --- разделение урона ---

    /** ID защитников, которые сейчас наносят разделённый урон. */
    private final Set<UUID> dealingSplitDamage = new HashSet<>();

    /**
     * The set is non-empty only while tickDamageSplit is inside its damage loop. This lets other
     * code tell split damage apart from the guardian's own attacks.
     */
    public boolean isDealingSplitDamage(UUID guardianId) {
        return dealingSplitDamage.contains(guardianId);
    }

    /**
     * Урон по игрокам и крипам ВРАЖЕСКОЙ команды в радиусе
     * {@value TowerTier#DAMAGE_SPLIT_RADIUS} блоков:
     * {@link TowerTier#getDamagePoolPerSecond()} распределяется поровну, башни Nether поджигают цели.
     */
    public void tickDamageSplit() {
        // Without a team manager, no enemy players can be identified, so no tower deals damage.
        if (teamManager == null) return;
        double radius = TowerTier.DAMAGE_SPLIT_RADIUS;

        for (Tower tower : towers.values()) {
            if (!tower.isAlive()) continue;
            Entity entity = plugin.getServer().getEntity(tower.getGuardianId());
            if (!(entity instanceof Mob guardian) || guardian.isDead()) continue;

            // Any owner other than OTHERWORLD is treated as facing OTHERWORLD as the enemy.
            MobaTeam enemyTeam = (tower.getOwningTeam() == MobaTeam.OTHERWORLD) ? MobaTeam.NETHER : MobaTeam.OTHERWORLD;
            double radiusSq = radius * radius;

            // Цели = ВРАГ: игроки вражеской команды + ВРАЖЕСКИЕ крипы (по PersistentDataContainer).
            List<LivingEntity> targets = new ArrayList<>();
            for (Player player : plugin.getServer().getOnlinePlayers()) {
                if (teamManager.getTeam(player.getUniqueId()) != enemyTeam) continue;
                if (player.getGameMode() == GameMode.SPECTATOR) continue;
                if (!player.getWorld().equals(guardian.getWorld())) continue;
                if (player.getLocation().distanceSquared(guardian.getLocation()) > radiusSq) continue;
                targets.add(player);
            }
            for (Entity nearby : guardian.getWorld().getNearbyEntities(guardian.getLocation(), radius, radius, radius)) {
                if (!(nearby instanceof LivingEntity living)) continue;
                // Players are left out here because the loop above has already added the enemy
                // players.
                if (living instanceof Player || living.equals(guardian) || living.isDead()) continue;
                Byte isCreep = living.getPersistentDataContainer().get(creepKeys.isCreep, CreepKeys.BYTE);
                if (isCreep == null || isCreep != (byte) 1) continue;
                String typeName = living.getPersistentDataContainer().get(creepKeys.creepType, CreepKeys.STRING);
                if (typeName == null) continue;
                CreepType type;
                // An unknown creep type name skips that entity rather than aborting the tick.
                try { type = CreepType.valueOf(typeName); } catch (IllegalArgumentException ignored) { continue; }
                if (type.getOwningTeam() == enemyTeam) targets.add(living);
            }
            if (targets.isEmpty()) continue;

            // Режем пул поровну между ВСЕМИ целями (игроки + крипы).
            double perTarget = tower.getTier().getDamagePoolPerSecond() / targets.size();
            // The finally block always removes the guardian's id from the set, even if a damage
            // call throws.
            dealingSplitDamage.add(guardian.getUniqueId());
            try {
                int burnTicks = burnTicksFor(tower);
                for (LivingEntity target : targets) {
                    // The guardian is passed as the damage source, so the hit is attributed to it.
                    target.damage(perTarget, guardian);
                    // Поджигаем, только если цель горит меньше нужного времени.
                    if (burnTicks > 0 && target.getFireTicks() < burnTicks) target.setFireTicks(burnTicks);
                }
            } finally {
                dealingSplitDamage.remove(guardian.getUniqueId());
            }
            // Красные частицы над защитником.
            guardian.getWorld().spawnParticle(Particle.DUST, guardian.getLocation().add(0, 1.5, 0),
                12, 0.4, 0.4, 0.4,
                new Particle.DustOptions(Color.RED, 1.3f));
        }
    }

    // --- обнаружение врагов ---

    /**
     * Для каждого живого защитника найти ближайшего врага (крипа или игрока) в радиусе башни
     * и навести защитника на него. Если в радиусе пусто — выключить AI. ИИ включаем только,
     * пока есть цель.
     */
    public void tickDetection() {
        for (Tower tower : towers.values()) {
            if (!tower.isAlive()) continue;
            Entity entity = plugin.getServer().getEntity(tower.getGuardianId());
            if (!(entity instanceof Mob guardian) || guardian.isDead()) continue;

            // The leash runs before targeting, so a guardian that was pushed away is returned
            // before it picks a target.
            enforceMovementLeash(tower, guardian);
            LivingEntity enemy = findNearestEnemyTarget(tower, guardian);
            if (enemy != null) {
                // AI is on only while a target exists, and is switched off again as soon as none
                // is in range.
                guardian.setAI(true);
                guardian.setTarget(enemy);
            } else {
                guardian.setTarget(null);
                guardian.setAI(false);
            }
        }
    }

    /** Показать радиус обнаружения и радиус бэкдора башни частицами. */
    public void showRangeParticles() {
        // Each alive tower gets three rings. One marks the detection radius in its team's
        // particle, and two mark the backdoor radius, in smoke and in red dust.
        for (Tower tower : towers.values()) {
            if (!tower.isAlive()) continue;
            Location center = tower.getLocation();
            World world = center.getWorld();
            if (world == null) continue;
            // Nether towers use flame and every other team uses end-rod particles.
            Particle particle = (tower.getOwningTeam() == MobaTeam.NETHER) ? Particle.FLAME : Particle.END_ROD;
            drawRing(world, center, tower.getTier().getDetectionRadius(), particle);
            drawRing(world, center, TowerTier.BACKDOOR_RADIUS, Particle.SMOKE);
            drawRedRing(world, center, TowerTier.BACKDOOR_RADIUS);
        }
    }

    private void drawRedRing(World world, Location center, double radius) {
        Particle.DustOptions dust = new Particle.DustOptions(Color.RED, 1.0f);
        for (int i = 0; i < RING_POINTS; i++) {
            // Example: i = 6 gives an angle of π/2, so that point sits radius blocks along +z from
            // the centre.
            double angle = 2 * Math.PI * i / RING_POINTS;
            double x = center.getX() + radius * Math.cos(angle);
            double z = center.getZ() + radius * Math.sin(angle);
            world.spawnParticle(Particle.DUST, x, center.getY() + 0.1, z,
                1, 0, 0, 0, 0, dust);
        }
    }

    private void drawRing(World world, Location center, double radius, Particle particle) {
        for (int i = 0; i < RING_POINTS; i++) {
            double angle = 2 * Math.PI * i / RING_POINTS;
            double x = center.getX() + radius * Math.cos(angle);
            double z = center.getZ() + radius * Math.sin(angle);
            world.spawnParticle(particle, x, center.getY() + 0.1, z, 1, 0, 0, 0, 0);
        }
    }

    private void enforceMovementLeash(Tower tower, Mob guardian) {
        Location expected = tower.getLocation();
        // Squared distances are compared, so the 3-block leash becomes 9 and no square root is
        // needed.
        if (guardian.getLocation().distanceSquared(expected) > MOVEMENT_LEASH_RADIUS * MOVEMENT_LEASH_RADIUS) {
            guardian.teleport(expected);
        }
    }

    private LivingEntity findNearestEnemyTarget(Tower tower, Mob guardian) {
        if (teamManager == null) return null;
        MobaTeam enemyTeam = (tower.getOwningTeam() == MobaTeam.OTHERWORLD) ? MobaTeam.NETHER : MobaTeam.OTHERWORLD;
        double radius = tower.getTier().getDetectionRadius();
        double radiusSq = radius * radius;
        LivingEntity nearest = null;
        // Starting at the radius squared admits only targets inside the detection radius. Because
        // the checks use <=, a later candidate at an equal distance replaces the earlier one, so a
        // creep beats a player at the same distance.
        double nearestDistSq = radiusSq;

        // Сначала игроки.
        for (Player player : plugin.getServer().getOnlinePlayers()) {
            if (teamManager.getTeam(player.getUniqueId()) != enemyTeam) continue;
            if (player.getGameMode() == GameMode.SPECTATOR) continue;
            if (!player.getWorld().equals(guardian.getWorld())) continue;
            double distSq = player.getLocation().distanceSquared(guardian.getLocation());
            if (distSq <= nearestDistSq) {
                nearest = player;
                nearestDistSq = distSq;
            }
        }
        // Затем крипы вражеской команды — ищем по PersistentDataContainer.
        for (Entity nearby : guardian.getWorld().getNearbyEntities(guardian.getLocation(), radius, radius, radius)) {
            if (!(nearby instanceof LivingEntity living)) continue;
            if (living.equals(guardian) || living.isDead()) continue;
            Byte isCreep = living.getPersistentDataContainer().get(creepKeys.isCreep, CreepKeys.BYTE);
            if (isCreep == null || isCreep != (byte) 1) continue;
            String typeName = living.getPersistentDataContainer().get(creepKeys.creepType, CreepKeys.STRING);
            if (typeName == null) continue;
            CreepType type;
            try { type = CreepType.valueOf(typeName); } catch (IllegalArgumentException ignored) { continue; }
            MobaTeam creepTeam = type.getOwningTeam();
            if (creepTeam != enemyTeam) continue;
            double distSq = living.getLocation().distanceSquared(guardian.getLocation());
            if (distSq <= nearestDistSq) {
                nearest = living;
                nearestDistSq = distSq;
            }
        }
        return nearest;
    }

    private boolean hasNearbyCreep(Tower tower) {
        Location loc = tower.getLocation();
        World world = loc.getWorld();
        if (world == null) return false;
        // Uses the fixed backdoor radius rather than the tier's detection radius.
        double radius = TowerTier.BACKDOOR_RADIUS;
        for (Entity entity : world.getNearbyEntities(loc, radius, radius, radius)) {
            if (!(entity instanceof LivingEntity living)) continue;
            Byte flag = living.getPersistentDataContainer().get(creepKeys.isCreep, CreepKeys.BYTE);
            if (flag != null && flag == (byte) 1) {
                // расстояние не проверяем точно — getNearbyEntities уже ограничил по bounding box
                return true;
            }
        }
        return false;
    }

    /**
     * Both maps are cleared first, whatever happens next, so a repeat call for the same UUID finds
     * no tower id and returns before any effect or reward.
     */
    public void handleGuardianDeath(UUID guardianId, Player killer) {
        virtualHealth.remove(guardianId);
        virtualMaxHealth.remove(guardianId);
        String towerId = guardianToTower.remove(guardianId);
        if (towerId == null) return;
        Tower tower = towers.get(towerId);
        if (tower != null) {
            // Башня разрушена.
            tower.setGuardianId(null);
            // Звук и частицы взрыва на месте башни.
            World world = tower.getLocation().getWorld();
            if (world != null) {
                world.playSound(tower.getLocation(), Sound.ENTITY_GENERIC_EXPLODE, 1.5f, 1.0f);
                world.spawnParticle(Particle.EXPLOSION, tower.getLocation(), 3);
            }
        }
        // Награда команде убийцы: каждому игроку команды в сети — золото, опыт и статистика.
        if (killer != null && teamManager != null && economy != null) {
            MobaTeam killerTeam = teamManager.getTeam(killer.getUniqueId());
            if (killerTeam != null) {
                for (Player player : plugin.getServer().getOnlinePlayers()) {
                    if (teamManager.getTeam(player.getUniqueId()) == killerTeam) {
                        // Every online player on the killer's team gets the gold, the killer
                        // included and regardless of where they are. The returned balance is shown
                        // in the message.
                        int balance = economy.add(player.getUniqueId(), TowerTier.GOLD_REWARD);
                        String goldText = Lang.text(player, " золота", " gold");
                        player.sendMessage("§6+" + TowerTier.GOLD_REWARD + goldText + " §7(" + balance + ")");
                        // The 220 experience is a fixed amount and does not depend on the tower's
                        // tier.
                        if (experienceManager != null) experienceManager.award(player, 220, "башня");
                        if (matchStats != null) {
                            matchStats.addTower(player.getUniqueId());
                            matchStats.addGold(player.getUniqueId(), TowerTier.GOLD_REWARD);
                        }
                    }
                }
            }
        }
    }
}
