/*
 * Each pass walks the active creep ids from campManager and, for every live Mob, runs four steps
 * in order. It caps the jungle ghast's height, re-points the mob at the player in its aggroTarget
 * tag, deals substitute melee hits, and returns jungle creeps that stray or whose aggro goes
 * stale. State is split between per-entity persistent data tags and the in-memory cooldown map,
 * and sendHome clears both for a creep.
 */
package ru.privotix.creeps;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.damage.DamageSource;
import org.bukkit.damage.DamageType;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Player;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.util.Vector;

import ru.privotix.respawn.GhostManager;

/**
 * Периодический таск для активных крипов:
 *  - держит гаста не выше потолка над лагерем;
 *  - переназначает агро-цель, если крип её потерял;
 *  - fake-melee — периодически бьёт игрока за крипов, которые сами
 *    ближний удар не наносят;
 *  - возвращает в лагерь крипа, который убежал за поводок.
 */
public class CreepLeashTask extends BukkitRunnable {

    /** Как часто пульсит таск. */
    private static final long CHECK_PERIOD_TICKS = 10L;

    /** Дистанция fake-melee удара в блоках. */
    private static final double FAKE_MELEE_RANGE = 2.2;
    /**
     * At 20 ticks per second a 10-tick pass is 500 ms, so a creep in range lands a substitute hit
     * at most every second pass.
     */
    private static final long FAKE_MELEE_COOLDOWN_MILLIS = 1000L;

    /**
     * Время жизни агро-метки с момента последнего удара. Если оно вышло,
     * джангл-крип возвращается в лагерь.
     */
    private static final long AGGRO_TIMEOUT_MILLIS = 8000L;

    private final CreepKeys keys;
    private final CampManager campManager;
    private final GhostManager ghostManager;

    /**
     * Last substitute-hit time per creep UUID; an entry is dropped when the creep vanishes or is
     * sent home.
     */
    private final Map<UUID, Long> fakeMeleeLastHit = new HashMap<>();

    /** Доля максимального HP, восстанавливаемая крипу при возврате в лагерь. */
    private static final double RETURN_HEAL_FRACTION = 0.2;

    /** Максимальная высота гаста над точкой лагеря. */
    private static final double GHAST_MAX_HEIGHT_ABOVE_CAMP = 4.0;

    public CreepLeashTask(CreepKeys keys, CampManager campManager, GhostManager ghostManager) {
        this.keys = keys;
        this.campManager = campManager;
        this.ghostManager = ghostManager;
    }

    public static long getCheckPeriodTicks() { return CHECK_PERIOD_TICKS; }

    /** Полный сброс кулдаунов fake-melee. */
    public void clearAll() {
        fakeMeleeLastHit.clear();
    }

    @Override
    public void run() {
        for (Iterator<UUID> it = campManager.getActiveCreepIds().iterator(); it.hasNext(); ) {
            UUID id = it.next();
            Entity e = Bukkit.getEntity(id);
            // A vanished, dead or non-Mob entity is removed through the iterator and loses its
            // cooldown entry.
            if (e == null || e.isDead() || !(e instanceof Mob mob)) {
                it.remove();
                fakeMeleeLastHit.remove(id);
                continue;
            }

            // Order matters: if reinforceAggro loses the player and sends the creep home,
            // fakeMeleeIfNeeded then finds no player target and skips.
            enforceGhastCeiling(mob);
            reinforceAggro(mob);
            fakeMeleeIfNeeded(mob);
            checkLeash(mob);
        }
    }

    /** Не даёт гасту подняться выше потолка над лагерем. */
    private void enforceGhastCeiling(Mob creep) {
        PersistentDataContainer pdc = creep.getPersistentDataContainer();
        String typeStr = pdc.get(keys.creepType, CreepKeys.STRING);
        // Only JUNGLE_GHAST is capped, by comparing the stored type name with that constant's
        // name.
        if (typeStr == null || !typeStr.equals(CreepType.JUNGLE_GHAST.name())) return;
        Location origin = readOrigin(pdc);
        if (origin == null) return;
        // Origin Y 64 gives a cap of 68, so a ghast at Y 69 is pushed down.
        double max = origin.getY() + GHAST_MAX_HEIGHT_ABOVE_CAMP;
        if (creep.getLocation().getY() <= max) return;
        Vector v = creep.getVelocity();
        // Upward speed is cancelled, then 0.2 is subtracted: vertical speed 0.3 becomes -0.2,
        // while -0.5 becomes -0.7.
        if (v.getY() > 0) v.setY(0);
        // Дожимаем вертикальной скоростью вниз.
        v.setY(v.getY() - 0.2);
        creep.setVelocity(v);
    }

    private void reinforceAggro(Mob creep) {
        PersistentDataContainer pdc = creep.getPersistentDataContainer();
        String aggroStr = pdc.get(keys.aggroTarget, CreepKeys.STRING);
        if (aggroStr == null) return;
        Player target;
        try {
            target = Bukkit.getPlayer(UUID.fromString(aggroStr));
        } catch (IllegalArgumentException ex) {
            // A malformed UUID string drops only the aggroTarget tag; the mob's target and its
            // last-hit tag stay as they are.
            pdc.remove(keys.aggroTarget);
            return;
        }
        // A player who is gone, offline, dead or a ghost ends the chase: both aggro tags and the
        // target are cleared before handleTargetLost runs.
        if (target == null || !target.isOnline() || target.isDead() || ghostManager.isGhost(target.getUniqueId())) {
            pdc.remove(keys.aggroTarget);
            pdc.remove(keys.aggroLastHitMillis);
            creep.setTarget(null);
            handleTargetLost(creep, pdc);
            return;
        }
        // Переназначаем, если крип "забыл" цель.
        LivingEntity currentTarget = creep.getTarget();
        if (currentTarget == null || !target.getUniqueId().equals(currentTarget.getUniqueId())) {
            creep.setTarget(target);
        }
    }

    /**
     * Only types with needsFakeMelee that target a player within range and off cooldown deal
     * damage, using the type's base attack damage as a mob attack from the creep.
     */
    private void fakeMeleeIfNeeded(Mob creep) {
        PersistentDataContainer pdc = creep.getPersistentDataContainer();
        String typeName = pdc.get(keys.creepType, CreepKeys.STRING);
        if (typeName == null) return;
        CreepType type;
        try { type = CreepType.valueOf(typeName); }
        catch (IllegalArgumentException ex) { return; }
        if (!type.needsFakeMelee()) return;

        LivingEntity target = creep.getTarget();
        if (!(target instanceof Player player)) return;

        double distSq = creep.getLocation().distanceSquared(player.getLocation());
        // Range 2.2 squares to 4.84, so a player 2.0 blocks away (4.0) is hit and one 2.3 away
        // (5.29) is not.
        if (distSq > FAKE_MELEE_RANGE * FAKE_MELEE_RANGE) return;

        long now = System.currentTimeMillis();
        Long last = fakeMeleeLastHit.get(creep.getUniqueId());
        // A creep with no entry hits at once; otherwise 1000 ms must pass since its last hit.
        if (last != null && now - last < FAKE_MELEE_COOLDOWN_MILLIS) return;

        DamageSource source = DamageSource.builder(DamageType.MOB_ATTACK)
                .withCausingEntity(creep)
                .withDirectEntity(creep)
                .build();
        player.damage(type.getAttackDamage(), source);
        fakeMeleeLastHit.put(creep.getUniqueId(), now);
    }

    /**
     * Lane-wave creeps are skipped, while an unknown type name falls through. Only creeps with a
     * campId tag can reach either return-home branch below.
     */
    private void checkLeash(Mob creep) {
        PersistentDataContainer pdc = creep.getPersistentDataContainer();

        // Lane-wave-крипы не привязаны к лагерю — поводок для них не проверяем.
        String typeEarly = pdc.get(keys.creepType, CreepKeys.STRING);
        if (typeEarly != null) {
            try {
                if (CreepType.valueOf(typeEarly).isLaneWaveType()) return;
            } catch (IllegalArgumentException ignored) {}
        }

        boolean isJungle = pdc.get(keys.campId, CreepKeys.STRING) != null;
        boolean isAggroed = pdc.get(keys.aggroTarget, CreepKeys.STRING) != null;
        if (!isJungle && isAggroed) return; // не-джангл крип с агро-целью поводком не возвращается

        String worldName = pdc.get(keys.leashWorld, CreepKeys.STRING);
        Double ox = pdc.get(keys.leashOriginX, CreepKeys.DOUBLE);
        Double oy = pdc.get(keys.leashOriginY, CreepKeys.DOUBLE);
        Double oz = pdc.get(keys.leashOriginZ, CreepKeys.DOUBLE);
        Double radius = pdc.get(keys.leashRadius, CreepKeys.DOUBLE);
        // Without every leash tag and a loaded world, the creep is left where it is.
        if (worldName == null || ox == null || oy == null || oz == null || radius == null) return;

        World world = Bukkit.getWorld(worldName);
        if (world == null) return;

        Location origin = new Location(world, ox, oy, oz);
        Location current = creep.getLocation();
        double distSq = current.distanceSquared(origin);

        // Джанглеры телепортятся сразу, если ушли за радиус лагеря.
        if (isJungle && distSq > radius * radius) {
            // Radius 12 and a creep 13 blocks away give 169 > 144, so it is teleported home at
            // once, even mid-chase.
            sendHome(creep, origin);
            return;
        }

        // Джанглер с протухшей агро-меткой (старше AGGRO_TIMEOUT_MILLIS)
        // возвращается в лагерь.
        if (isJungle && isAggroed) {
            Long lastHit = pdc.get(keys.aggroLastHitMillis, CreepKeys.LONG);
            // A missing last-hit tag sends the creep home at once. Otherwise it goes home after
            // more than 8000 ms, so a hit 9 s ago sends it back.
            if (lastHit == null || System.currentTimeMillis() - lastHit > AGGRO_TIMEOUT_MILLIS) {
                sendHome(creep, origin);
            }
        }
    }

    /**
     * Clears both aggro tags, the cooldown entry and the target before teleporting, then zeroes
     * velocity and fall distance.
     */
    private void sendHome(Mob creep, Location origin) {
        PersistentDataContainer pdc = creep.getPersistentDataContainer();
        pdc.remove(keys.aggroTarget);
        pdc.remove(keys.aggroLastHitMillis);
        fakeMeleeLastHit.remove(creep.getUniqueId());
        creep.setTarget(null);
        creep.teleport(origin);
        creep.setVelocity(new Vector(0, 0, 0));
        creep.setFallDistance(0);
        // Вернувшемуся крипу отключаем AI.
        creep.setAI(false);
        // Лечим на RETURN_HEAL_FRACTION от максимального HP.
        AttributeInstance maxHp = creep.getAttribute(Attribute.MAX_HEALTH);
        if (maxHp != null) {
            double max = maxHp.getValue();
            // Heals 20% of max HP, capped at max: with max 40, health 30 becomes 38 and health 35
            // becomes 40.
            creep.setHealth(Math.min(max, creep.getHealth() + max * RETURN_HEAL_FRACTION));
        }
    }

    /**
     * AI is turned on first, so lane-wave creeps keep moving. Others, including ones with an
     * unknown type name, go through sendHome when the origin can be read, and sendHome turns AI
     * off again.
     */
    private void handleTargetLost(Mob creep, PersistentDataContainer pdc) {
        creep.setAI(true);
        // Lane-wave-крипы в origin не возвращаются.
        String typeName = pdc.get(keys.creepType, CreepKeys.STRING);
        if (typeName != null) {
            try {
                if (CreepType.valueOf(typeName).isLaneWaveType()) return;
            } catch (IllegalArgumentException ignored) {}
        }
        // Потерял игрока — возвращаемся на стартовую позицию.
        Location origin = readOrigin(pdc);
        if (origin != null) sendHome(creep, origin);
    }

    /**
     * Returns null when any origin tag is missing or the world is not loaded; the radius is not
     * read.
     */
    private Location readOrigin(PersistentDataContainer pdc) {
        String worldName = pdc.get(keys.leashWorld, CreepKeys.STRING);
        Double ox = pdc.get(keys.leashOriginX, CreepKeys.DOUBLE);
        Double oy = pdc.get(keys.leashOriginY, CreepKeys.DOUBLE);
        Double oz = pdc.get(keys.leashOriginZ, CreepKeys.DOUBLE);
        if (worldName == null || ox == null || oy == null || oz == null) return null;
        World world = Bukkit.getWorld(worldName);
        if (world == null) return null;
        return new Location(world, ox, oy, oz);
    }
}
