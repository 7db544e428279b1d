// Part of the stand-in for the Paper server (stubs/): only what the plug-in calls, in its simplest form.
package org.bukkit.inventory;

import org.bukkit.Material;
import org.bukkit.entity.LivingEntity;

/** What a mob wears and holds: 0 main hand, 1 off hand, 2 boots, 3 leggings, 4 chestplate, 5 helmet. */
public class EntityEquipment {
    /**
     * EntityEquipment is a class here that keeps its own six slots, while on the server it is an
     * interface backed by the entity itself.
     */
    private final LivingEntity holder;
    private final ItemStack[] slots = new ItemStack[6];

    public EntityEquipment(LivingEntity holder) { this.holder = holder; }

    protected ItemStack get(int s) { return slots[s]; }
    protected void put(int s, ItemStack i) { slots[s] = i; }
    private ItemStack read(int s) { ItemStack i = get(s); return i == null ? new ItemStack(Material.AIR) : i; }

    public LivingEntity getHolder() { return holder; }
    public ItemStack getItemInMainHand() { return read(0); }
    public void setItemInMainHand(ItemStack i) { put(0, i); }
    public ItemStack getItemInOffHand() { return read(1); }
    public void setItemInOffHand(ItemStack i) { put(1, i); }
    public ItemStack getBoots() { return read(2); }
    public void setBoots(ItemStack i) { put(2, i); }
    public ItemStack getLeggings() { return read(3); }
    public void setLeggings(ItemStack i) { put(3, i); }
    public ItemStack getChestplate() { return read(4); }
    public void setChestplate(ItemStack i) { put(4, i); }
    public ItemStack getHelmet() { return read(5); }
    public void setHelmet(ItemStack i) { put(5, i); }
    public ItemStack[] getArmorContents() { return new ItemStack[] {get(2), get(3), get(4), get(5)}; }
    public void setArmorContents(ItemStack[] a) { for (int i = 0; i < 4; i++) put(2 + i, a != null && i < a.length ? a[i] : null); }
    /**
     * Drop chances are ignored in this stub, while on the server they are stored and used when the
     * mob dies.
     */
    public void setItemInMainHandDropChance(float c) { }
    public void setHelmetDropChance(float c) { }
    public void setChestplateDropChance(float c) { }
    public void setLeggingsDropChance(float c) { }
    public void setBootsDropChance(float c) { }
}
