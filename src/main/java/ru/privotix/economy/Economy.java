package ru.privotix.economy;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Экономика: золото каждого игрока.
 * Баланс — потокобезопасный AtomicInteger на игрока; списания идут
 * через CAS-циклы в charge / subtractClamped, поэтому параллельные
 * изменения не теряются и баланс не уходит в минус при списании.
 */
public class Economy {

    /** Стартовое золото игрока. */
    private static final int STARTING_GOLD = 0;

    private final Map<UUID, AtomicInteger> balances = new ConcurrentHashMap<>();

    /** Внутренний accessor: возвращает существующий баланс или создаёт новый со STARTING_GOLD. */
    private AtomicInteger balanceOf(UUID playerId) {
        // computeIfAbsent creates the counter atomically, so concurrent first accesses share one
        // AtomicInteger.
        return balances.computeIfAbsent(playerId, id -> new AtomicInteger(STARTING_GOLD));
    }

    public int getBalance(UUID playerId) {
        return balanceOf(playerId).get();
    }

    /** Безусловно добавляет amount. Возвращает новый баланс. */
    public int add(UUID playerId, int amount) {
        // No bounds are applied here; a negative amount lowers the balance without the zero floor.
        return balanceOf(playerId).addAndGet(amount);
    }

    /**
     * Списывает amount; true если успешно, false если баланса не хватает.
     * CAS-цикл: читаем, проверяем, обновляем через compareAndSet; повторяем при конфликте,
     * чтобы параллельные покупки не превратили баланс в отрицательный.
     */
    public boolean charge(UUID playerId, int amount) {
        AtomicInteger balance = balanceOf(playerId);
        while (true) {
            int current = balance.get();
            // A failed charge leaves the balance untouched; a balance equal to amount succeeds and
            // leaves 0.
            if (current < amount) {
                return false;
            }
            if (balance.compareAndSet(current, current - amount)) {
                return true;
            }
            // Кто-то сделал конкурирующее изменение — пробуем ещё раз на актуальном значении.
        }
    }

    /** Сбрасывает баланс игрока (удаляет запись; при следующем обращении будет STARTING_GOLD). */
    public void reset(UUID playerId) {
        balances.remove(playerId);
    }

    /** Сбрасывает все балансы. */
    public void resetAll() {
        balances.clear();
    }

    /**
     * CAS-цикл вычитания с полом на нуле. Возвращает новый баланс, который
     * никогда не становится отрицательным.
     */
    public int subtractClamped(UUID playerId, int amount) {
        AtomicInteger balance = balanceOf(playerId);
        while (true) {
            int current = balance.get();
            // Example: balance 30, amount 50 gives 0; balance 80, amount 50 gives 30.
            int next = Math.max(0, current - amount);
            if (balance.compareAndSet(current, next)) {
                return next;
            }
        }
    }
}
