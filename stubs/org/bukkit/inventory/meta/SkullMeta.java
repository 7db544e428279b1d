// Part of the stand-in for the Paper server (stubs/): only what the plug-in calls, in its simplest form.
package org.bukkit.inventory.meta;

import java.util.Objects;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.profile.PlayerProfile;

public class SkullMeta extends ItemMeta {
    private java.util.UUID owner;

    public OfflinePlayer getOwningPlayer() { return owner == null ? null : Bukkit.getOfflinePlayer(owner); }
    public boolean setOwningPlayer(OfflinePlayer p) { owner = p == null ? null : p.getUniqueId(); return true; }
    public void setOwnerProfile(PlayerProfile p) { owner = p == null ? null : p.getUniqueId(); }
    @Override public boolean isEmpty() { return super.isEmpty() && owner == null; }
    @Override public boolean equals(Object o) { return super.equals(o) && Objects.equals(owner, ((SkullMeta) o).owner); }
    @Override public SkullMeta clone() { return (SkullMeta) super.clone(); }
}
