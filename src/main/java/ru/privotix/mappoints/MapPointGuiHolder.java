/*
 * Inventory holder that carries the location a map-point menu refers to. The inventory is attached
 * later through setInventory, so getInventory returns null until that call.
 */
package ru.privotix.mappoints;

import org.bukkit.Location;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

public class MapPointGuiHolder implements InventoryHolder {

    private final Location targetLocation;
    private Inventory inventory;

    public MapPointGuiHolder(Location targetLocation) {
        this.targetLocation = targetLocation;
    }

    public Location getTargetLocation() {
        return targetLocation;
    }

    public void setInventory(Inventory inventory) {
        this.inventory = inventory;
    }

    @Override
    public Inventory getInventory() {
        return inventory;
    }
}
