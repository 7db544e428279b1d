// Part of the stand-in for the Paper server (stubs/): only what the plug-in calls, in its simplest form.
package org.bukkit.inventory;

import org.bukkit.entity.Player;

/** What a player has open: the top inventory (a menu, or the 2x2 crafting grid) over the own inventory. */
public class InventoryView {
    private final Player player;
    private final Inventory top;

    public InventoryView(Player player, Inventory top) { this.player = player; this.top = top; }

    public Inventory getTopInventory() { return top; }
    public Player getPlayer() { return player; }
    public String getTitle() { return top.getTitle(); }

    private boolean ownOnly() { return top.getType() == org.bukkit.event.inventory.InventoryType.CRAFTING; }

    /** The raw slot of a slot of the player's inventory: as the client numbers the view. */
    public int rawSlotOfPlayerSlot(int slot) {
        if (ownOnly()) return slot < 9 ? 36 + slot : slot <= 35 ? slot : slot == 40 ? 45 : 44 - slot;
        return slot < 9 ? top.getSize() + 27 + slot : top.getSize() + slot - 9;
    }

    /** The inventory a raw slot of the view lies in: the top one, or the player's below it. */
    public Inventory getInventory(int raw) { return raw < top.getSize() ? top : player.getInventory(); }

    /** A raw slot as a slot of the inventory it lies in. */
    public int convertSlot(int raw) { return raw < top.getSize() ? raw : playerSlotOfRawSlot(raw); }

    /** The slot of the player's inventory at a raw slot below the top inventory. */
    public int playerSlotOfRawSlot(int raw) {
        if (ownOnly()) return raw >= 36 && raw <= 44 ? raw - 36 : raw >= 9 ? (raw == 45 ? 40 : raw) : 44 - raw;
        int s = raw - top.getSize();
        return s < 27 ? s + 9 : s - 27;
    }
}
