// Part of the stand-in for the Paper server (stubs/): only what the plug-in calls, in its simplest form.
package org.bukkit.event.inventory;

import java.util.Map;
import java.util.Set;

import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.event.Cancellable;

public class InventoryDragEvent extends InventoryEvent implements Cancellable {
    private final Map<Integer, ItemStack> newItems;
    private final ItemStack oldCursor;

    public InventoryDragEvent(InventoryView view, ItemStack oldCursor, Map<Integer, ItemStack> newItems) {
        super(view); this.oldCursor = oldCursor; this.newItems = newItems;
    }

    public HumanEntity getWhoClicked() { return view.getPlayer(); }
    public Set<Integer> getRawSlots() { return newItems.keySet(); }
}
