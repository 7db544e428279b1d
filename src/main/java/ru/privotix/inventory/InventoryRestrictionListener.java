/*
 * Blocks swapping items between the main hand and the off hand while a match runs; outside a match
 * the swap goes ahead.
 */
package ru.privotix.inventory;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerSwapHandItemsEvent;

import ru.privotix.match.MatchManager;

public class InventoryRestrictionListener implements Listener {

    private final MatchManager matchManager;

    public InventoryRestrictionListener(MatchManager matchManager) {
        this.matchManager = matchManager;
    }

    @EventHandler(ignoreCancelled = true)
    public void onSwapHands(PlayerSwapHandItemsEvent e) {
        if (matchManager.isRunning()) {
            e.setCancelled(true);
        }
    }
}
