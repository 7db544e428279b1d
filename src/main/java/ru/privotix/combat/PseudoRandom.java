package ru.privotix.combat;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

/**
 * Псевдослучайные броски с накоплением шанса.
 * <p>
 * На каждую пару (владелец, ключ) хранится <b>текущий шанс</b>, изначально равный базовому.
 * Бросок идёт по текущему шансу, а потом:
 * <ul>
 *   <li>Если сработало — текущий шанс <b>сбрасывается до базового</b>.</li>
 *   <li>Если не сработало — текущий шанс <b>увеличивается на базовый</b>
 *       (не выше 1.0).</li>
 * </ul>
 * <p>
 * Так длинные серии промахов становятся невозможными.
 *
 * <p>Состояние привязано к {@code (ownerId, key)}, хранится только в памяти
 * и сбрасывается через {@link #reset(UUID, String)}, {@link #clear(UUID)} и {@link #clearAll()}.
 */
public class PseudoRandom {

    /** ownerId → key → текущий шанс. */
    private final Map<UUID, Map<String, Double>> chances = new HashMap<>();
    private final Random random = new Random();

    /**
     * Бросок с накоплением шанса.
     *
     * @param ownerId    владелец состояния; при null бросок всегда неудачен
     * @param key        ключ эффекта
     * @param baseChance базовый шанс в [0..1]; например {@code 0.15} для 15%
     * @return true — эффект срабатывает
     */
    public boolean roll(UUID ownerId, String key, double baseChance) {
        // A non-positive chance always fails and a chance of 1 or more always succeeds. Neither
        // stores state.
        if (ownerId == null || baseChance <= 0) return false;
        if (baseChance >= 1.0) return true;

        Map<String, Double> byKey = chances.computeIfAbsent(ownerId, id -> new HashMap<>());
        double current = byKey.getOrDefault(key, baseChance);
        // With base 0.15 the chance climbs 0.15, 0.30, … 0.90, then clamps to 1.0 after the sixth
        // miss. nextDouble is below 1.0, so the seventh roll always fires.
        boolean fired = random.nextDouble() < current;

        // Успех — сброс до baseChance, промах — прибавка baseChance (не выше 1.0).
        byKey.put(key, fired ? baseChance : Math.min(1.0, current + baseChance));
        return fired;
    }

    /**
     * Текущий шанс без броска. Возвращает baseChance, если состояния ещё нет.
     */
    public double currentChance(UUID ownerId, String key, double baseChance) {
        // Reading never creates state. Unknown owners and keys just return the base.
        Map<String, Double> byKey = chances.get(ownerId);
        if (byKey == null) return baseChance;
        return byKey.getOrDefault(key, baseChance);
    }

    /** Сброс состояния одного ключа владельца. */
    public void reset(UUID ownerId, String key) {
        Map<String, Double> byKey = chances.get(ownerId);
        if (byKey != null) byKey.remove(key);
    }

    public void clear(UUID ownerId) {
        // Drops every key for this owner at once.
        chances.remove(ownerId);
    }

    public void clearAll() {
        chances.clear();
    }
}
