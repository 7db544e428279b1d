package ru.privotix.creeps;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.entity.LivingEntity;

/**
 * In-memory состояние одного лагеря: UUID-ы живых мобов, время последнего
 * спавна и состояние "лагерь сейчас пуст".
 */
public class JungleCamp {

    private final String id;
    private final Location center;
    private final JungleCampTier tier;
    private final double campRadius;
    /**
     * getAliveCreeps returns this set itself, so changes made by callers change the camp's state.
     */
    private final Set<UUID> aliveCreeps = new HashSet<>();

    /** Время последнего спавна; изначально — момент создания лагеря. */
    private long lastSpawnMillis = System.currentTimeMillis();

    /** Когда все мобы в лагере умерли последним разом (для "пустой" детекции). */
    private long emptySinceMillis = 0L;

    /** Были ли уже пустыми на текущий момент (для рассчёта переходов). */
    private boolean wasEmpty = true;

    public JungleCamp(String id, Location center, JungleCampTier tier, double campRadius) {
        this.id = id;
        this.center = center;
        this.tier = tier;
        this.campRadius = campRadius;
    }

    public String getId() { return id; }
    public Location getCenter() { return center; }
    public JungleCampTier getTier() { return tier; }
    public double getCampRadius() { return campRadius; }
    public Set<UUID> getAliveCreeps() { return aliveCreeps; }

    public boolean isEmpty() { return aliveCreeps.isEmpty(); }

    public long getLastSpawnMillis() { return lastSpawnMillis; }
    public void markSpawnedNow() { this.lastSpawnMillis = System.currentTimeMillis(); }

    /**
     * Обновить флаг "лагерь пуст" и запомнить момент, когда он стал пустым.
     */
    public void refreshEmptyState() {
        boolean nowEmpty = aliveCreeps.isEmpty();
        // Only a non-empty to empty transition stamps the time. Until that happens,
        // emptySinceMillis stays 0, so an empty camp that never had creeps reports the full
        // current epoch time as its empty duration.
        if (nowEmpty && !wasEmpty) emptySinceMillis = System.currentTimeMillis();
        this.wasEmpty = nowEmpty;
    }

    public long getEmptyDurationMillis() {
        // A camp with any live creep has been empty for 0 ms.
        if (!aliveCreeps.isEmpty()) return 0L;
        return System.currentTimeMillis() - emptySinceMillis;
    }

    /**
     * Проверка: находится ли этот LivingEntity вне лагеря (отошёл слишком далеко).
     * Возвращает true, если в другом мире или дальше границы.
     */
    public boolean isOutsideCamp(LivingEntity entity) {
        // A creep in a different world counts as outside. The check also keeps distanceSquared
        // from being called across worlds, where Bukkit throws.
        if (!entity.getWorld().equals(center.getWorld())) return true;
        return entity.getLocation().distanceSquared(center) > campRadius * campRadius;
    }
}
