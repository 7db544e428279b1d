package ru.privotix.respawn;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

/**
 * Tags the ghost's ally-teleport menu, so RespawnListener handles clicks only in that window.
 * getInventory returns null until setInventory is called.
 */
public class AllyTeleportGuiHolder implements InventoryHolder {

    /**
     * The holder has to exist before the inventory it is passed to, so the inventory is filled in
     * afterwards.
     */
    private Inventory inventory;

    public AllyTeleportGuiHolder() {
    }

    public void setInventory(Inventory inventory) {
        this.inventory = inventory;
    }

    @Override
    public Inventory getInventory() {
        return inventory;
    }
}
