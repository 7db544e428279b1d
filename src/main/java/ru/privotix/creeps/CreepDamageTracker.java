package ru.privotix.creeps;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Per-creep damage log.
 *
 * <p>Stores, per creep, the time of each attacker's latest hit ({@code attackerUUID -> millis})
 * and the total damage the creep took. Only attackers whose latest hit falls within a
 * rolling window count as recent.
 */
public class CreepDamageTracker {

    /** Attackers whose latest hit is within this many milliseconds count as recent. */
    private static final long SPLIT_WINDOW_MILLIS = 5000L;

    /**
     * creepId to (attackerId to millis of that attacker's latest hit). put overwrites, so only the
     * newest hit per attacker is kept.
     */
    private final Map<UUID, Map<UUID, Long>> recentDamage = new ConcurrentHashMap<>();
    private final Map<UUID, Double> totalDamage = new ConcurrentHashMap<>();

    public void recordHit(UUID creepId, UUID attackerId) {
        recentDamage
            .computeIfAbsent(creepId, k -> new ConcurrentHashMap<>())
            .put(attackerId, System.currentTimeMillis());
    }

    /** Accumulates the damage a creep took; non-positive amounts are ignored. */
    public void recordDamageAmount(UUID creepId, double amount) {
        if (amount <= 0) return;
        // Sums across calls: hits of 4.5 then 3.0 give 7.5.
        totalDamage.merge(creepId, amount, Double::sum);
    }

    public double getTotalDamage(UUID creepId) {
        return totalDamage.getOrDefault(creepId, 0.0);
    }

    /**
     * Returns attackers who damaged {@code creepId} within {@link #SPLIT_WINDOW_MILLIS}.
     * Empty if no one has recently hit it.
     */
    public Set<UUID> getRecentAttackers(UUID creepId) {
        Map<UUID, Long> entry = recentDamage.get(creepId);
        if (entry == null) return Set.of();
        // With now = 12000, the cutoff is 7000: a hit at 7000 counts (>=), one at 6999 does not.
        // Old entries are not pruned here, only by clear.
        long cutoff = System.currentTimeMillis() - SPLIT_WINDOW_MILLIS;
        Set<UUID> result = new HashSet<>();
        for (Map.Entry<UUID, Long> e : entry.entrySet()) {
            if (e.getValue() >= cutoff) result.add(e.getKey());
        }
        // The result is a fresh HashSet, while the no-entry case returns the immutable Set.of().
        return result;
    }

    /**
     * Both maps keep a creep's entries until this or clearAll is called.
     */
    public void clear(UUID creepId) {
        recentDamage.remove(creepId);
        totalDamage.remove(creepId);
    }

    public void clearAll() {
        recentDamage.clear();
        totalDamage.clear();
    }
}
