/*
 * Stores, per player id, the wall-clock times at which a regen block and a regen reduction end.
 * These limits are applied in two places: scale for amounts computed by other code, and onRegen
 * for regain events. A block always takes precedence over a reduction. Expired entries stay in the
 * maps and simply compare as past until clearAll empties both.
 */
package ru.privotix.items;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityRegainHealthEvent;

/**
 * Временные ограничения регенерации игроков: ослабление (регенерация умножается на
 * {@link #REDUCTION_MULTIPLIER}) и полная блокировка.
 */
public class RegenDebuffManager implements Listener {

    private static final double REDUCTION_MULTIPLIER = 0.6;

    /**
     * Values are System.currentTimeMillis end times; an entry is in force only while the current
     * time is strictly earlier.
     */
    private final Map<UUID, Long> debuffedUntilMillis = new HashMap<>();
    private final Map<UUID, Long> regenBlockedUntilMillis = new HashMap<>();

    /** Полностью блокирует регенерацию на заданное число секунд. */
    public void blockRegen(UUID id, int seconds) {
        long until = System.currentTimeMillis() + seconds * 1000L;
        // Более короткая повторная блокировка не сокращает уже действующую
        regenBlockedUntilMillis.merge(id, until, Math::max);
    }

    public boolean isRegenBlocked(UUID id) {
        Long until = regenBlockedUntilMillis.get(id);
        return until != null && System.currentTimeMillis() < until;
    }

    public void applyDebuff(UUID id, int seconds) {
        // Overwrites any earlier end time, so a later, shorter debuff shortens one that is still
        // running.
        debuffedUntilMillis.put(id, System.currentTimeMillis() + seconds * 1000L);
    }

    public void clearDebuff(UUID id) {
        debuffedUntilMillis.remove(id);
    }

    public boolean isDebuffed(UUID id) {
        Long until = debuffedUntilMillis.get(id);
        return until != null && System.currentTimeMillis() < until;
    }

    /** Пересчитывает величину регенерации с учётом блокировки и ослабления. */
    public double scale(UUID id, double amount) {
        if (isRegenBlocked(id)) return 0;
        return isDebuffed(id) ? amount * REDUCTION_MULTIPLIER : amount;
    }

    /** Применяет те же ограничения к регенерации через события. */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onRegen(EntityRegainHealthEvent e) {
        if (!(e.getEntity() instanceof Player p)) return;
        // Cancels regardless of the regain reason, so a blocked player gains health from no event
        // at all.
        if (isRegenBlocked(p.getUniqueId())) {
            e.setCancelled(true);
            return;
        }
        if (isDebuffed(p.getUniqueId())) {
            // A 2.0 heal becomes 1.2.
            e.setAmount(e.getAmount() * REDUCTION_MULTIPLIER);
        }
    }

    public void clearAll() {
        debuffedUntilMillis.clear();
        regenBlockedUntilMillis.clear();
    }
}
