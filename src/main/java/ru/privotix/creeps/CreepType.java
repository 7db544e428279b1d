/*
 * Holds the fixed stats for each creep kind: display name with colour codes, vanilla entity type,
 * max health, attack damage, movement speed, default leash radius, a substitute-melee flag, an
 * owning team and a lane reward. The constant name is what is stored in an entity's type tag and
 * read back with valueOf or compared by name. Renaming a constant therefore leaves already tagged
 * entities with a name that the catch blocks in the leash task skip. Plain lane and jungle
 * constants pass null for team and reward, and only the two lane-wave constants set both.
 */
package ru.privotix.creeps;

import org.bukkit.entity.EntityType;

import ru.privotix.team.MobaTeam;

/**
 * Типы крипов с их базовыми статами: обычный лейн-крип, крипы лесных
 * лагерей и lane-wave-крипы команд.
 */
public enum CreepType {

    /** Обычный лейн-крип. */
    LANE(
            "§7Lane Creep",
            EntityType.ZOMBIE,
            40.0, 4.0,
            0.23, 3.5,
            false,
            null,
            null
    ),

    /** Крипы лесных лагерей. */
    JUNGLE_ZOGLIN(
            "§aCreep (Zoglin)",
            EntityType.ZOGLIN,
            30.0, 5.6,
            0.24, 12.0,
            false,
            null,
            null
    ),
    JUNGLE_SKELETON(
            "§aCreep (Skeleton)",
            EntityType.SKELETON,
            18.8, 2.4,
            0.22, 12.0,
            false,
            null,
            null
    ),
    JUNGLE_ZOMBIE(
            "§aCreep (Zombie)",
            EntityType.ZOMBIE,
            26.2, 4.0,
            0.23, 12.0,
            false,
            null,
            null
    ),
    JUNGLE_ENDERMAN(
            "§aCreep (Enderman)",
            EntityType.ENDERMAN,
            30.0, 4.8,
            0.3, 12.0,
            false,
            null,
            null
    ),
    JUNGLE_ENDERMITE(
            "§aCreep (Endermite)",
            EntityType.ENDERMITE,
            11.2, 1.6,
            0.25, 12.0,
            false,
            null,
            null
    ),
    JUNGLE_ZOMBIFIED_PIGLIN(
            "§aCreep (Zombified Piglin)",
            EntityType.ZOMBIFIED_PIGLIN,
            26.2, 4.0,
            0.23, 12.0,
            false,
            null,
            null
    ),
    JUNGLE_HOGLIN(
            "§aCreep (Hoglin)",
            EntityType.HOGLIN,
            45.0, 5.6,
            0.24, 12.0,
            false,
            null,
            null
    ),
    JUNGLE_WITHER_SKELETON(
            "§aCreep (Wither Skeleton)",
            EntityType.WITHER_SKELETON,
            26.2, 4.0,
            0.22, 12.0,
            false,
            null,
            null
    ),
    JUNGLE_MAGMA_CUBE(
            "§aCreep (Magma Cube)",
            EntityType.MAGMA_CUBE,
            26.2, 4.0,
            0.22, 12.0,
            false,
            null,
            null
    ),
    JUNGLE_PIGLIN(
            "§aCreep (Piglin)",
            EntityType.PIGLIN,
            18.8, 3.2,
            0.22, 12.0,
            false,
            null,
            null
    ),
    JUNGLE_WITCH(
            "§aCreep (Witch)",
            EntityType.WITCH,
            22.5, 2.4,
            0.25, 12.0,
            false,
            null,
            null
    ),
    JUNGLE_PILLAGER(
            "§aCreep (Pillager)",
            EntityType.PILLAGER,
            18.8, 3.2,
            0.22, 12.0,
            false,
            null,
            null
    ),
    JUNGLE_VINDICATOR(
            "§aCreep (Vindicator)",
            EntityType.VINDICATOR,
            26.2, 6.4,
            0.25, 12.0,
            false,
            null,
            null
    ),
    JUNGLE_RAVAGER(
            "§aCreep (Ravager)",
            EntityType.RAVAGER,
            60.0, 8.0,
            0.25, 12.0,
            false,
            null,
            null
    ),
    JUNGLE_IRON_GOLEM(
            "§aCreep (Iron Golem)",
            EntityType.IRON_GOLEM,
            75.0, 8.0,
            0.20, 12.0,
            false,
            null,
            null
    ),
    /**
     * JUNGLE_STRIDER is the only constant with the flag set, so it is the only kind the leash task
     * hits players for, dealing 4.8 per hit.
     */
    JUNGLE_STRIDER(
            "§aCreep (Strider)",
            EntityType.STRIDER,
            30.0, 4.8,
            0.20, 12.0,
            true,  // нужен fake melee
            null,
            null
    ),
    /**
     * Shares EntityType.MAGMA_CUBE with JUNGLE_MAGMA_CUBE. The two are told apart only by the
     * stored constant name, and the split listener lets just this name divide.
     */
    JUNGLE_MAGMA_CUBE_LARGE(
            // Большой куб (vanilla size 4); при смерти делится через MagmaCubeSplitListener.
            "§aCreep (Magma Cube, large)",
            EntityType.MAGMA_CUBE,
            45.0, 4.8,
            0.20, 12.0,
            false,
            null,
            null
    ),
    JUNGLE_PIGLIN_BRUTE(
            "§aCreep (Piglin Brute)",
            EntityType.PIGLIN_BRUTE,
            45.0, 7.2,
            0.20, 12.0,
            false,
            null,
            null
    ),
    JUNGLE_BLAZE(
            "§aCreep (Blaze)",
            EntityType.BLAZE,
            33.8, 4.8,
            0.23, 12.0,
            false,
            null,
            null
    ),
    /**
     * The leash task keeps this kind within 4 blocks above its origin, matching it by this exact
     * name.
     */
    JUNGLE_GHAST(
            "§aCreep (Ghast)",
            EntityType.GHAST,
            45.0, 6.0,
            0.20, 12.0,
            false,
            null,
            null
    ),

    // ============================================================
    // Lane-wave-крипы команд.
    // Награда за убийство масштабируется таймером игры (ScalingReward).
    // ============================================================
    LANE_MELEE_OTHERWORLD(
            "§5Otherworld Lane Creep (melee)",
            EntityType.ZOMBIE,
            30.0, 3.0,
            0.23, 40.0,
            false,
            MobaTeam.OTHERWORLD,
            new ScalingReward(14, 1)
    ),
    /**
     * The leash task returns before reading any radius for lane-wave kinds.
     */
    LANE_MELEE_NETHER(
            "§cNether Lane Creep (melee)",
            EntityType.ZOMBIFIED_PIGLIN,
            30.0, 3.0,
            0.23, 40.0,
            false,
            MobaTeam.NETHER,
            new ScalingReward(14, 1)
    );

    /**
     * Text uses the section-sign colour codes of chat formatting, such as §a on every jungle kind.
     */
    private final String displayName;
    private final EntityType entityType;
    private final double maxHealth;
    private final double attackDamage;
    private final double movementSpeed;
    /**
     * Default leash radius: 3.5 for LANE, 12 for jungle kinds and 40 for lane-wave kinds.
     */
    private final double defaultLeashRadius;
    private final boolean needsFakeMelee;
    /**
     * Null for every constant except the two lane-wave ones, as is laneReward below.
     */
    private final MobaTeam owningTeam;
    private final ScalingReward laneReward;

    /**
     * Arguments follow this order, so in each constant the first pair of doubles is max health
     * then attack damage, and the next pair is movement speed then leash radius.
     */
    CreepType(String displayName, EntityType entityType, double maxHealth, double attackDamage,
              double movementSpeed, double defaultLeashRadius, boolean needsFakeMelee,
              MobaTeam owningTeam, ScalingReward laneReward) {
        this.displayName = displayName;
        this.entityType = entityType;
        this.maxHealth = maxHealth;
        this.attackDamage = attackDamage;
        this.movementSpeed = movementSpeed;
        this.defaultLeashRadius = defaultLeashRadius;
        this.needsFakeMelee = needsFakeMelee;
        this.owningTeam = owningTeam;
        this.laneReward = laneReward;
    }

    public String getDisplayName() { return displayName; }
    public EntityType getEntityType() { return entityType; }
    public double getMaxHealth() { return maxHealth; }
    /**
     * The leash task uses this value as is for substitute hits, with no tier damage multiplier
     * applied there.
     */
    public double getAttackDamage() { return attackDamage; }
    public double getMovementSpeed() { return movementSpeed; }
    public double getDefaultLeashRadius() { return defaultLeashRadius; }
    public boolean needsFakeMelee() { return needsFakeMelee; }
    public MobaTeam getOwningTeam() { return owningTeam; }
    public ScalingReward getLaneReward() { return laneReward; }
    /**
     * Returns false for every constant.
     */
    public boolean isRanged() { return false; }
    /**
     * Lane-wave-крип: для таких нет лагеря, поводка и возврата на origin.
     */
    public boolean isLaneWaveType() {
        // Only these two constants count; plain LANE is not a lane-wave kind, so it still goes
        // through the leash checks.
        return this == LANE_MELEE_OTHERWORLD || this == LANE_MELEE_NETHER;
    }
}
