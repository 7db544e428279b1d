/*
 * Defines otherworld and nether variants of three camp sizes. Each carries a kill reward read by
 * elapsed minutes, an inclusive range of creep counts, size, health and damage multipliers, a
 * leash radius and a pool of creep kinds. pickRandomCount and pickRandomKind give the random draws
 * from these ranges and pools.
 */
package ru.privotix.creeps;

import java.util.List;
import java.util.Map;

/**
 * Тиры лесных лагерей: награда за убийство, число мобов, множители
 * размера/HP/урона, радиус поводка и пул видов мобов.
 */
public enum JungleCampTier {
    /** Маленький лагерь. */
    SMALL_OTHERWORLD(
            new ScalingReward(16, 1), 2, 4,
            0.80, 0.85, 0.70, 5.0,
            List.of(CreepType.JUNGLE_SKELETON, CreepType.JUNGLE_ZOMBIE)
    ),
    /** Средний лагерь. */
    MEDIUM_OTHERWORLD(
            new ScalingReward(30, 2), 1, 5,
            1.00, 0.85, 0.65, 10.0,
            List.of(CreepType.JUNGLE_PILLAGER, CreepType.JUNGLE_VINDICATOR, CreepType.JUNGLE_ZOGLIN)
    ),
    /** Большой лагерь. */
    LARGE_OTHERWORLD(
            new ScalingReward(75, 6), 1, 3,
            1.30, 1.15, 0.85, 20.0,
            List.of(CreepType.JUNGLE_RAVAGER, CreepType.JUNGLE_IRON_GOLEM)
    ),

    // Те же тиры — с nether-мобами для стороны NETHER.
    SMALL_NETHER(
            new ScalingReward(16, 1), 2, 4,
            0.80, 0.85, 0.70, 5.0,
            List.of(CreepType.JUNGLE_MAGMA_CUBE, CreepType.JUNGLE_ZOMBIFIED_PIGLIN)
    ),
    /**
     * Pool of four kinds, one more than MEDIUM_OTHERWORLD, so each kind is drawn with chance 1/4
     * instead of 1/3.
     */
    MEDIUM_NETHER(
            new ScalingReward(30, 2), 1, 5,
            1.00, 0.85, 0.65, 10.0,
            List.of(CreepType.JUNGLE_HOGLIN, CreepType.JUNGLE_WITHER_SKELETON, CreepType.JUNGLE_PIGLIN, CreepType.JUNGLE_MAGMA_CUBE_LARGE)
    ),
    LARGE_NETHER(
            new ScalingReward(75, 6), 1, 3,
            1.30, 1.15, 0.85, 20.0,
            List.of(CreepType.JUNGLE_GHAST, CreepType.JUNGLE_BLAZE)
    );

    /** Vanilla-размер магма-куба по CreepType. */
    public static final Map<CreepType, Integer> MAGMA_CUBE_VANILLA_SIZE =
            Map.of(
                    CreepType.JUNGLE_MAGMA_CUBE, 2,
                    CreepType.JUNGLE_MAGMA_CUBE_LARGE, 4
            );

    private final ScalingReward killReward;
    private final int minCount;
    private final int maxCount;
    private final double scaleMultiplier;
    private final double healthMultiplier;
    private final double damageMultiplier;
    /**
     * Tier leash radius (5, 10 or 20), separate from the 12-block default in each jungle
     * CreepType.
     */
    private final double leashRadius;
    private final List<CreepType> kinds;

    JungleCampTier(ScalingReward killReward, int minCount, int maxCount, double scaleMultiplier,
                   double healthMultiplier, double damageMultiplier,
                   double leashRadius, List<CreepType> kinds) {
        this.leashRadius = leashRadius;
        this.killReward = killReward;
        this.minCount = minCount;
        this.maxCount = maxCount;
        this.scaleMultiplier = scaleMultiplier;
        this.healthMultiplier = healthMultiplier;
        this.damageMultiplier = damageMultiplier;
        this.kinds = kinds;
    }

    /** Вернуть текущую сумму за килл в момент времени {@code elapsedMinutes}. */
    public int killRewardAt(long elapsedMinutes) { return killReward.at(elapsedMinutes); }

    public int pickRandomCount() {
        // Draws uniformly from minCount to maxCount inclusive. For SMALL (2..4), a random value of
        // 0.7 gives (int)(0.7*3) = 2, so 4 creeps. Since the random value stays below 1, the
        // result never passes maxCount.
        return minCount + (int) (Math.random() * (maxCount - minCount + 1));
    }

    /** Выбрать случайный вид моба из пула этого тира. */
    public CreepType pickRandomKind() {
        // The index runs from 0 to size-1: with two kinds, 0.6 gives index 1. Every constant has a
        // non-empty list, which this relies on.
        return kinds.get((int) (Math.random() * kinds.size()));
    }

    public double getLeashRadius() { return leashRadius; }
    public double getScaleMultiplier() { return scaleMultiplier; }
    public double getHealthMultiplier() { return healthMultiplier; }
    public double getDamageMultiplier() { return damageMultiplier; }
}
