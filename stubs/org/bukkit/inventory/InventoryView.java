// Part of the stand-in for the Paper server (stubs/): only what the plug-in calls, in its simplest form.
package org.bukkit.inventory;

import org.bukkit.entity.Player;

/** What a player has open: the top inventory (a menu, or the 2x2 crafting grid) over the own inventory. */
public class InventoryView {
    private final Player player;
    private final Inventory top;

    public InventoryView(Player player, Inventory top) { this.player = player; this.top = top; }

    public Inventory getTopInventory() { return top; }
    public PlayerInventory getBottomInventory() { return player.getInventory(); }
    public Player getPlayer() { return player; }
    public String getTitle() { return top.getTitle(); }
    public int countSlots() { return top.getSize() + 36; }
}
