// Part of the stand-in for the Paper server (stubs/): only what the plug-in calls, in its simplest form.
package org.bukkit.inventory;

import java.util.Objects;

import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.PotionMeta;
import org.bukkit.inventory.meta.SkullMeta;

/** A stack of one material; its meta is copied in and out, as on the host. */
public class ItemStack implements Cloneable {
    private Material type;
    private int amount;
    private ItemMeta meta;

    public ItemStack(Material type) { this(type, 1); }

    public ItemStack(Material type, int amount) { this.type = type; this.amount = amount; }

    public Material getType() { return type; }
    public void setType(Material type) { this.type = type; }
    public int getAmount() { return amount; }
    public void setAmount(int amount) { this.amount = amount; }
    public boolean isEmpty() { return type.isAir() || amount <= 0; }

    /**
     * Stack sizes here come from a short list of names, so pickaxes, shovels, hoes, helmets,
     * leggings and boots report 64, while on the server they stack to 1.
     */
    public int getMaxStackSize() {
        String n = type.name();
        if (n.endsWith("_SWORD") || n.endsWith("_AXE") || n.endsWith("_CHESTPLATE") || n.endsWith("POTION")
                || type == Material.BOW || type == Material.CROSSBOW || type == Material.TRIDENT || type == Material.SHIELD
                || type == Material.TOTEM_OF_UNDYING || type == Material.ENCHANTED_BOOK || type == Material.KNOWLEDGE_BOOK
                || type == Material.SPYGLASS || type == Material.GOAT_HORN) return 1;
        if (type == Material.ENDER_PEARL || type == Material.HONEY_BOTTLE || n.endsWith("_BANNER") || n.endsWith("_SIGN")) return 16;
        return 64;
    }

    public boolean hasItemMeta() { return meta != null && !meta.isEmpty(); }

    public ItemMeta getItemMeta() {
        if (type.isAir()) return null;
        return meta != null ? meta.clone() : newMeta(type);
    }

    /**
     * This stub always returns true, even for meta the material cannot take, while the server
     * returns false when the meta is not applied.
     */
    public boolean setItemMeta(ItemMeta m) { meta = m == null ? null : m.clone(); return true; }

    private static ItemMeta newMeta(Material type) {
        if (type == Material.PLAYER_HEAD) return new SkullMeta();
        if (type == Material.POTION || type == Material.SPLASH_POTION) return new PotionMeta();
        return new ItemMeta();
    }

    /** Same material and meta; the amount may differ. */
    public boolean isSimilar(ItemStack o) {
        if (o == null) return false;
        if (o == this) return true;
        return type == o.type && Objects.equals(hasItemMeta() ? meta : null, o.hasItemMeta() ? o.meta : null);
    }

    @Override public ItemStack clone() {
        ItemStack c = new ItemStack(type, amount);
        c.meta = meta == null ? null : meta.clone();
        return c;
    }

    @Override public boolean equals(Object o) { return o instanceof ItemStack s && s.amount == amount && isSimilar(s); }

    @Override public int hashCode() { return Objects.hash(type, amount); }

    @Override public String toString() {
        String name = hasItemMeta() && meta.hasDisplayName() ? meta.getDisplayName() : type.name();
        return name + (amount != 1 ? " x" + amount : "");
    }
}
