// Part of the stand-in for the Paper server (stubs/): only what the plug-in calls, in its simplest form.
package org.bukkit.inventory.meta;

import org.bukkit.potion.PotionType;

public class PotionMeta extends ItemMeta {
    private PotionType base;

    public void setBasePotionType(PotionType t) { base = t; }
    @Override public boolean isEmpty() { return super.isEmpty() && base == null; }
    @Override public boolean equals(Object o) { return super.equals(o) && base == ((PotionMeta) o).base; }
    @Override public PotionMeta clone() { return (PotionMeta) super.clone(); }
}
