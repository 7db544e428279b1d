package ru.privotix.items;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.plugin.Plugin;

/**
 * Заморозка игроков (Морозный купол, Ледяная воля): замороженный не может сдвинуться с места,
 * но может свободно осматриваться.
 *
 * <p>Для каждого игрока хранится момент окончания заморозки; по его наступлении заморозка
 * снимается сама, без отдельной задачи.
 */
public class FreezeManager implements Listener {

    private final Plugin plugin;

    /**
     * Expired entries are dropped when the player next moves; until then they read as inactive.
     */
    private final Map<UUID, Long> frozenUntilMillis = new HashMap<>();

    public FreezeManager(Plugin plugin) {
        this.plugin = plugin;
    }

    /** Заморозить игрока на заданное число секунд. */
    public void freeze(Player p, int seconds) {
        // Multiplying by 1000L keeps the arithmetic in long.
        freezeMillis(p, seconds * 1000L);
    }

    /** Заморозить игрока на заданное число миллисекунд. */
    public void freezeMillis(Player p, long millis) {
        if (p == null || millis <= 0) return;
        long until = System.currentTimeMillis() + millis;
        // Более короткая повторная заморозка не сокращает уже действующую
        frozenUntilMillis.merge(p.getUniqueId(), until, Math::max);
    }

    /** Снять заморозку; для незамороженного игрока ничего не делает. */
    public void release(UUID playerId) {
        if (playerId == null) return;
        frozenUntilMillis.remove(playerId);
    }

    private boolean isFrozen(UUID playerId) {
        Long until = frozenUntilMillis.get(playerId);
        if (until == null) return false;
        if (System.currentTimeMillis() < until) return true;
        // Время вышло - заморозка закончилась сама
        frozenUntilMillis.remove(playerId);
        return false;
    }

    /** Отменяет перемещение замороженного игрока; поворот головы не ограничивается. */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onMove(PlayerMoveEvent event) {
        Location from = event.getFrom();
        Location to = event.getTo();
        if (to == null) return;
        // Only a change of x, y or z counts as a move, so yaw and pitch stay free.
        if (from.getX() == to.getX() && from.getY() == to.getY() && from.getZ() == to.getZ()) return;
        if (!isFrozen(event.getPlayer().getUniqueId())) return;
        event.setCancelled(true);
    }

    /** Снимает заморозку со всех игроков. */
    public void clearAll() {
        frozenUntilMillis.clear();
    }
}
