// Part of the stand-in for the Paper server (stubs/): only what the plug-in calls, in its simplest form.
package org.bukkit.inventory;

import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryType;

/** 41 slots: 0-8 hotbar, 9-35 main, 36-39 boots, leggings, chestplate, helmet, 40 off hand. */
public class PlayerInventory extends Inventory {
    private final Player player;
    private int held;
    private final EntityEquipment equipment;

    public PlayerInventory(Player player) {
        super(player, InventoryType.PLAYER, 41, "Inventory");
        this.player = player;
        this.equipment = new EntityEquipment(player) {
            @Override protected ItemStack get(int s) { return getItem(slotOf(s)); }
            @Override protected void put(int s, ItemStack i) { setItem(slotOf(s), i); }
        };
    }

    private int slotOf(int equipmentSlot) { return equipmentSlot == 0 ? held : equipmentSlot == 1 ? 40 : 34 + equipmentSlot; }

    public EntityEquipment equipment() { return equipment; }
    @Override public Player getHolder() { return player; }
    @Override protected int storageSize() { return 36; }
    public int getHeldItemSlot() { return held; }
    /**
     * This stub has no range check and later uses the stored slot as the main hand, while the
     * server rejects a slot outside 0-8 with IllegalArgumentException.
     */
    public void setHeldItemSlot(int s) { held = s; }
    public ItemStack getItemInMainHand() { return equipment.getItemInMainHand(); }
    public void setItemInMainHand(ItemStack i) { setItem(held, i); }
    public ItemStack getItemInOffHand() { return equipment.getItemInOffHand(); }
    public void setItemInOffHand(ItemStack i) { setItem(40, i); }
    public ItemStack[] getArmorContents() { return new ItemStack[] {getItem(36), getItem(37), getItem(38), getItem(39)}; }
    public void setArmorContents(ItemStack[] a) { for (int i = 0; i < 4; i++) setItem(36 + i, a != null && i < a.length ? a[i] : null); }
    public ItemStack getHelmet() { return getItem(39); }
    public void setHelmet(ItemStack i) { setItem(39, i); }
    public ItemStack getChestplate() { return getItem(38); }
    public void setChestplate(ItemStack i) { setItem(38, i); }
    public ItemStack getLeggings() { return getItem(37); }
    public void setLeggings(ItemStack i) { setItem(37, i); }
    public ItemStack getBoots() { return getItem(36); }
    public void setBoots(ItemStack i) { setItem(36, i); }
}
