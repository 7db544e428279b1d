package ru.privotix.combat;

/**
 * Подброс жертвы на заданную высоту в блоках.
 * Толчок — обычная вертикальная скорость, дальше жертву ведёт физика Minecraft
 * (гравитация 0.08), так что height = v²/(2·0.08) = v²·6.25, отсюда формулы ниже.
 * Чтобы повесить эффект в момент приземления, есть
 * {@link KnockupManager#launchThenSlow} — он выжидает момент приземления.
 */
public enum Knockup {

    /** ~4 блока. */
    LEVEL_1(1, 4.0),

    /** ~8 блоков. */
    LEVEL_2(2, 8.0),

    /** ~12 блоков, максимальный подброс. */
    LEVEL_3(3, 12.0);

    private static final double MINECRAFT_GRAVITY = 0.08;

    private final int level;
    private final double heightBlocks;

    Knockup(int level, double heightBlocks) {
        this.level = level;
        this.heightBlocks = heightBlocks;
    }

    public int getLevel() {
        return level;
    }

    public double getHeightBlocks() {
        return heightBlocks;
    }

    /** Начальная вертикальная скорость, дающая нужную высоту под ванильной гравитацией. */
    public double launchVelocity() {
        // LEVEL_1 gives sqrt(2·0.08·4) = 0.8, LEVEL_2 gives about 1.131 and LEVEL_3 about 1.386.
        return Math.sqrt(2.0 * MINECRAFT_GRAVITY * heightBlocks);
    }

    /** Подброс по номеру уровня (1..3); значения вне диапазона прижимаются к краям. */
    public static Knockup ofLevel(int level) {
        for (Knockup knockup : values()) {
            if (knockup.level == level) return knockup;
        }
        // The loop matches the level field, not the ordinal. Level 0 or below gives LEVEL_1, and 4
        // or above gives LEVEL_3.
        return level < LEVEL_1.level ? LEVEL_1 : LEVEL_3;
    }
}
