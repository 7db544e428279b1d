/*
 * Keeps a player's food level from dropping while a match is running.
 */
package ru.privotix.inventory;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.FoodLevelChangeEvent;

import ru.privotix.match.MatchManager;

public class InfiniteHungerListener implements Listener {

    private final MatchManager matchManager;

    public InfiniteHungerListener(MatchManager matchManager) {
        this.matchManager = matchManager;
    }

    @EventHandler(ignoreCancelled = true)
    public void onFoodChange(FoodLevelChangeEvent e) {
        if (!matchManager.isRunning()) return;
        if (!(e.getEntity() instanceof Player)) return;
        // Only changes to a level below 20 are cancelled, so a change up to a full 20 still goes
        // through; non-players and hunger outside a match are left alone.
        if (e.getFoodLevel() < 20) {
            e.setCancelled(true);
        }
    }
}
