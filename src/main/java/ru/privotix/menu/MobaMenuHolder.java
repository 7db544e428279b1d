/*
 * Marks an inventory as a MOBA menu and records whether it is the admin screen or the player
 * screen, so click handlers can tell them apart. The inventory is attached after construction. The
 * usual order is to create the holder, create the inventory with it, then call setInventory; until
 * then getInventory returns null.
 */
package ru.privotix.menu;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

/** Tags a MOBA menu inventory and stores which screen it represents. */
public class MobaMenuHolder implements InventoryHolder {

    public enum Kind {
        ADMIN,
        PLAYER
    }

    private final Kind kind;
    private Inventory inventory;

    public MobaMenuHolder(Kind kind) {
        this.kind = kind;
    }

    public Kind getKind() {
        return kind;
    }

    public void setInventory(Inventory inventory) {
        this.inventory = inventory;
    }

    @Override
    public Inventory getInventory() {
        return inventory;
    }
}
