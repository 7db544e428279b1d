// Part of the stand-in for the Paper server (stubs/): only what the plug-in calls, in its simplest form.
package org.bukkit.event.entity;

import java.util.List;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public class PlayerDeathEvent extends EntityDeathEvent {
    private String deathMessage;
    private boolean keepInventory, keepLevel;

    /**
     * Both keep flags start false here; Player.die copies the keepInventory game rule into both
     * before firing the event.
     */
    public PlayerDeathEvent(Player player, List<ItemStack> drops, int exp, String deathMessage) { super(player, drops, exp); this.deathMessage = deathMessage; }

    @Override public Player getEntity() { return (Player) entity; }
    public Player getPlayer() { return (Player) entity; }
    public String getDeathMessage() { return deathMessage; }
    public void setDeathMessage(String m) { deathMessage = m; }
    public boolean getKeepInventory() { return keepInventory; }
    public void setKeepInventory(boolean b) { keepInventory = b; }
    public boolean getKeepLevel() { return keepLevel; }
    public void setKeepLevel(boolean b) { keepLevel = b; }
}
