package ru.privotix.towers;

import java.util.UUID;

import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageEvent;

/**
 * Виртуальное здоровье гвардов башен: каждый входящий удар вычитает свой «финальный урон» из
 * виртуального пула {@link TowerManager}.
 */
public class TowerVirtualHealthListener implements Listener {

    private final TowerManager towerManager;

    public TowerVirtualHealthListener(TowerManager towerManager) {
        this.towerManager = towerManager;
    }

    /**
     * MONITOR with ignoreCancelled runs after every other handler has adjusted or cancelled the
     * hit, so the pool loses only the damage that actually lands.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onDamage(EntityDamageEvent event) {
        Entity damaged = event.getEntity();
        if (!(damaged instanceof LivingEntity le)) return;
        UUID id = le.getUniqueId();
        if (!towerManager.isTowerGuardian(id)) return;

        double finalDamage = event.getFinalDamage();
        // Fully absorbed hits (zero or negative final damage) leave the virtual pool untouched.
        if (finalDamage <= 0) return;

        towerManager.applyVirtualDamage(id, finalDamage);
        // The bar now shows the remaining share; the host applies the hit after the event, so it
        // must not take it off the bar a second time.
        event.setDamage(0);
    }
}
