// Part of the stand-in for the Paper server (stubs/): only what the plug-in calls, in its simplest form.
package com.destroystokyo.paper.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerEvent;
import org.bukkit.inventory.ItemStack;

/** An armour slot of the player changed. */
public class PlayerArmorChangeEvent extends PlayerEvent {
    private final int slot;
    private final ItemStack oldItem, newItem;

    public PlayerArmorChangeEvent(Player player, int slot, ItemStack oldItem, ItemStack newItem) {
        super(player); this.slot = slot; this.oldItem = oldItem; this.newItem = newItem;
    }

    public int getSlot() { return slot; }
    public ItemStack getOldItem() { return oldItem; }
    public ItemStack getNewItem() { return newItem; }
}
