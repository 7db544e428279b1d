// Part of the stand-in for the Paper server (stubs/): only what the plug-in calls, in its simplest form.
package org.bukkit.entity;

import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.PlayerInventory;

public abstract class HumanEntity extends LivingEntity implements InventoryHolder {
    @Override public abstract PlayerInventory getInventory();
}
