// Part of the stand-in for the Paper server (stubs/): only what the plug-in calls, in its simplest form.
package org.bukkit.inventory.meta;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.bukkit.persistence.PersistentDataContainer;

/**
 * A concrete class here, which the potion and skull metas extend; in Bukkit, ItemMeta is an
 * interface that the server implements.
 */
public class ItemMeta implements Cloneable {
    private String displayName;
    private List<String> lore;
    private boolean unbreakable;
    private PersistentDataContainer pdc = new PersistentDataContainer();

    public boolean hasDisplayName() { return displayName != null; }
    public String getDisplayName() { return displayName == null ? "" : displayName; }
    public void setDisplayName(String name) { displayName = name; }
    public boolean hasLore() { return lore != null && !lore.isEmpty(); }
    public List<String> getLore() { return lore == null ? null : new ArrayList<>(lore); }
    public void setLore(List<String> l) { lore = l == null ? null : new ArrayList<>(l); }
    public void setUnbreakable(boolean b) { unbreakable = b; }
    public PersistentDataContainer getPersistentDataContainer() { return pdc; }

    public boolean isEmpty() { return displayName == null && !hasLore() && !unbreakable && pdc.isEmpty(); }

    @Override public ItemMeta clone() {
        try {
            ItemMeta c = (ItemMeta) super.clone();
            c.lore = lore == null ? null : new ArrayList<>(lore);
            c.pdc = new PersistentDataContainer();
            pdc.copyTo(c.pdc);
            return c;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override public boolean equals(Object o) {
        return o instanceof ItemMeta m && m.getClass() == getClass() && Objects.equals(displayName, m.displayName)
                && Objects.equals(lore, m.lore) && unbreakable == m.unbreakable && pdc.equals(m.pdc);
    }

    @Override public int hashCode() { return Objects.hash(displayName, lore); }
}
