// Part of the stand-in for the Paper server (stubs/): only what the plug-in calls, in its simplest form.
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.inventory.ItemStack;

public class PlayerSwapHandItemsEvent extends PlayerEvent implements Cancellable {
    private final ItemStack toMain, toOff;

    public PlayerSwapHandItemsEvent(Player player, ItemStack toMain, ItemStack toOff) { super(player); this.toMain = toMain; this.toOff = toOff; }
}
