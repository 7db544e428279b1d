// Part of the stand-in for the Paper server (stubs/): only what the plug-in calls, in its simplest form.
package org.bukkit.inventory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.bukkit.entity.HumanEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryType;

/** A fixed number of slots, a holder and a title. */
public class Inventory implements Iterable<ItemStack> {
    private final InventoryHolder holder;
    private final InventoryType type;
    private final String title;
    protected final ItemStack[] slots;
    public final List<Player> viewers = new ArrayList<>();

    public Inventory(InventoryHolder holder, InventoryType type, int size, String title) {
        if (type == InventoryType.CHEST && (size % 9 != 0 || size < 9 || size > 54))
            throw new IllegalArgumentException("Chest inventory size must be a multiple of 9 between 9 and 54 slots (got " + size + ")");
        this.holder = holder; this.type = type; this.title = title; this.slots = new ItemStack[size];
    }

    public InventoryHolder getHolder() { return holder; }
    public InventoryType getType() { return type; }
    public String getTitle() { return title; }
    public int getSize() { return slots.length; }

    public ItemStack getItem(int slot) {
        ItemStack i = slots[slot];
        return i == null || i.getType().isAir() || i.getAmount() <= 0 ? null : i;
    }

    public void setItem(int slot, ItemStack item) { slots[slot] = item == null || item.getType().isAir() ? null : item; }

    public ItemStack[] getContents() {
        ItemStack[] out = new ItemStack[slots.length];
        for (int i = 0; i < slots.length; i++) out[i] = getItem(i);
        return out;
    }

    public void setContents(ItemStack[] items) { for (int i = 0; i < slots.length; i++) setItem(i, i < items.length ? items[i] : null); }

    public void clear() { java.util.Arrays.fill(slots, null); }
    public void clear(int slot) { slots[slot] = null; }

    /** The slots addItem and firstEmpty use, in order. */
    protected int storageSize() { return slots.length; }

    public int firstEmpty() {
        for (int i = 0; i < storageSize(); i++) if (getItem(i) == null) return i;
        return -1;
    }

    public boolean contains(org.bukkit.Material m) {
        for (ItemStack i : getContents()) if (i != null && i.getType() == m) return true;
        return false;
    }

    /** Tops up similar stacks first, then fills empty slots; returns what did not fit. */
    public HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> left = new HashMap<>();
        for (int n = 0; n < items.length; n++) {
            // A null entry fails here with NullPointerException, while the server rejects it with
            // IllegalArgumentException.
            ItemStack add = items[n].clone();
            for (int i = 0; i < storageSize() && add.getAmount() > 0; i++) {
                ItemStack s = getItem(i);
                if (s == null || !s.isSimilar(add)) continue;
                int move = Math.min(add.getAmount(), s.getMaxStackSize() - s.getAmount());
                if (move <= 0) continue;
                s.setAmount(s.getAmount() + move);
                add.setAmount(add.getAmount() - move);
            }
            while (add.getAmount() > 0) {
                int free = firstEmpty();
                if (free < 0) { left.put(n, add); break; }
                ItemStack put = add.clone();
                put.setAmount(Math.min(add.getAmount(), add.getMaxStackSize()));
                setItem(free, put);
                add.setAmount(add.getAmount() - put.getAmount());
            }
        }
        return left;
    }

    @Override public java.util.Iterator<ItemStack> iterator() { return java.util.Arrays.asList(getContents()).iterator(); }
}
