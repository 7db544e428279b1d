package ru.privotix.combat;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Считает недавних нападавших на жертву до её смерти — для раздачи ассистов.
 * Ассистом считается любой враг, ударивший жертву в пределах {@link #ASSIST_WINDOW_MILLIS}
 * до момента её смерти. Потом окно сбрасывается вызовом {@link #clear(UUID)}.
 */
public class DamageTracker {

    private static final long ASSIST_WINDOW_MILLIS = 10_000L;

    /** victimId → attackerId → последний момент удара */
    private final Map<UUID, Map<UUID, Long>> recentDamage = new ConcurrentHashMap<>();

    /**
     * Only the latest hit per attacker is kept. A repeat hit overwrites the earlier time, so a
     * player's assist window restarts from their last hit.
     */
    public void recordDamage(UUID victim, UUID attacker) {
        recentDamage
                .computeIfAbsent(victim, v -> new ConcurrentHashMap<>())
                .put(attacker, System.currentTimeMillis());
    }

    /** Набор атакующих за последние {@link #ASSIST_WINDOW_MILLIS}, кроме убийцы. */
    public Set<UUID> getRecentAttackers(UUID victim, UUID excludeKiller) {
        Map<UUID, Long> damageFrom = recentDamage.get(victim);
        if (damageFrom == null) return Set.of();

        // A hit exactly at the cutoff still counts, because only strictly older hits are skipped.
        // For a death at 50_000 ms, a hit at 40_000 counts and one at 39_999 does not.
        long cutoff = System.currentTimeMillis() - ASSIST_WINDOW_MILLIS;
        Set<UUID> attackers = new HashSet<>();

        for (Map.Entry<UUID, Long> entry : damageFrom.entrySet()) {
            if (entry.getKey().equals(excludeKiller)) continue;
            if (entry.getValue() < cutoff) continue;
            attackers.add(entry.getKey());
        }

        return attackers;
    }

    /**
     * Entries stay until this call. Reading attackers never removes old hits.
     */
    public void clear(UUID victim) {
        recentDamage.remove(victim);
    }
}
