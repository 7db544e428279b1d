// Part of the stand-in for the Paper server (stubs/): only what the plug-in calls, in its simplest form.
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.event.Cancellable;

/** A click on one slot of the open view; the host carries it out afterwards unless cancelled. */
public class InventoryClickEvent extends InventoryEvent implements Cancellable {
    private final Inventory clicked;
    private final int slot;
    private final int rawSlot;
    private final ClickType click;
    private final int hotbarButton;
    private ItemStack current;
    private ItemStack cursor;

    public InventoryClickEvent(InventoryView view, Inventory clicked, int slot, ClickType click, int hotbarButton) {
        super(view);
        this.clicked = clicked; this.slot = slot; this.click = click; this.hotbarButton = hotbarButton;
        this.rawSlot = clicked == view.getTopInventory() ? slot : view.rawSlotOfPlayerSlot(slot);
        this.current = clicked == null ? null : clicked.getItem(slot);
        this.cursor = view.getPlayer().getItemOnCursor();
    }

    public HumanEntity getWhoClicked() { return view.getPlayer(); }
    public Inventory getClickedInventory() { return clicked; }
    public int getSlot() { return slot; }
    public ClickType getClick() { return click; }
    public int getHotbarButton() { return hotbarButton; }
    public boolean isShiftClick() { return click.isShiftClick(); }
    public ItemStack getCurrentItem() { return current; }
    public ItemStack getCursor() { return cursor; }
    public void setCursor(ItemStack i) { cursor = i; view.getPlayer().setItemOnCursor(i); }
}
