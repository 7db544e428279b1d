/*
 * Cancels health regained from satiety and from regeneration effects for players while a match is
 * running; every other regain reason passes through untouched.
 */
package ru.privotix.items;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityRegainHealthEvent;

import ru.privotix.match.MatchManager;

public class NaturalRegenListener implements Listener {

    private final MatchManager matchManager;

    public NaturalRegenListener(MatchManager matchManager) {
        this.matchManager = matchManager;
    }

    /**
     * Во время матча отменяет естественную регенерацию игроков (сытость, регенерация);
     * её заменяет {@code ItemEffectTask.tickNaturalRegen}.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onRegain(EntityRegainHealthEvent e) {
        // Outside a match, and for non-player entities, nothing is cancelled.
        if (!matchManager.isRunning() || !(e.getEntity() instanceof Player)) return;

        switch (e.getRegainReason()) {
            // SATIATED is the food-based heal; REGEN and MAGIC_REGEN come from regeneration.
            case SATIATED, REGEN, MAGIC_REGEN -> e.setCancelled(true);
            default -> {
            }
        }
    }
}
