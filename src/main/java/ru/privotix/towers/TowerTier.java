/*
 * Fixed settings for the three tower tiers: guardian type, tower health, backdoor, detection
 * range, scale and damage pool. Also holds the shared radii, the bar cap, the backdoor delay and
 * the gold reward used by the tower manager.
 */
package ru.privotix.towers;

import org.bukkit.entity.EntityType;

public enum TowerTier {
    // Параметры: имя, тип защитника, здоровье башни, бэкдор, радиус обнаружения,
    // масштаб защитника, пул урона в секунду.
    TIER_1("§eLesser Ifrit", EntityType.PILLAGER, 400, false, 5.0, 1.8, 8),
    TIER_2("§eGreater Ifrit", EntityType.PILLAGER, 1000, true, 7.0, 2.2, 13),
    TIER_3("§eElder Ifrit", EntityType.PILLAGER, 1800, true, 8.0, 2.6, 21),
    ;

    /** Верхний предел HP полоски защитника; виртуальное здоровье башни может быть больше. */
    public static final double MAX_ALLOWED_HEALTH = 1024.0;
    /** Задержка бэкдора в миллисекундах. */
    public static final long BACKDOOR_DELAY_MILLIS = 15_000L;

    /**
     * Used both for the backdoor creep check and for the smoke and red rings, so changing it moves
     * both.
     */
    public static final double BACKDOOR_RADIUS = 3.0;
    /**
     * The same 3 blocks as the backdoor radius, but a separate constant, read only by the damage
     * split.
     */
    public static final double DAMAGE_SPLIT_RADIUS = 3.0;

    /**
     * Gold paid to each online member of the killing team for each destroyed tower.
     */
    public static final int GOLD_REWARD = 250;

    private final String displayName;
    private final EntityType entityType;
    private final double maxHealth;
    private final boolean hasBackdoor;
    private final double detectionRadius;
    private final double scale;
    private final double damagePoolPerSecond;

    TowerTier(String displayName, EntityType entityType, double maxHealth,
              boolean hasBackdoor, double detectionRadius, double scale, double damagePoolPerSecond) {
        this.displayName = displayName;
        this.entityType = entityType;
        this.maxHealth = maxHealth;
        this.hasBackdoor = hasBackdoor;
        this.detectionRadius = detectionRadius;
        this.scale = scale;
        this.damagePoolPerSecond = damagePoolPerSecond;
    }

    public String getDisplayName() { return displayName; }
    public EntityType getEntityType() { return entityType; }
    public double getMaxHealth() { return maxHealth; }
    public boolean hasBackdoor() { return hasBackdoor; }
    public double getDetectionRadius() { return detectionRadius; }
    public double getScale() { return scale; }
    public double getDamagePoolPerSecond() { return damagePoolPerSecond; }
}
