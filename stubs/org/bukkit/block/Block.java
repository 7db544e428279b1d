// Part of the stand-in for the Paper server (stubs/): only what the plug-in calls, in its simplest form.
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;

/** One block position in a world; its type is read from and written to the world. */
public class Block {
    private final World world;
    private final int x, y, z;

    public Block(World world, int x, int y, int z) { this.world = world; this.x = x; this.y = y; this.z = z; }

    public World getWorld() { return world; }
    public int getX() { return x; }
    public int getY() { return y; }
    public int getZ() { return z; }
    public Location getLocation() { return new Location(world, x, y, z); }
    public Material getType() { return world.getTypeAt(x, y, z); }
    public void setType(Material type) { world.setTypeAt(x, y, z, type); }
    public void setType(Material type, boolean applyPhysics) { setType(type); }
    public boolean isEmpty() { return getType().isAir(); }
    public boolean isPassable() { return !getType().isSolid(); }
    public boolean isSolid() { return getType().isSolid(); }

    @Override public boolean equals(Object o) { return o instanceof Block b && b.world == world && b.x == x && b.y == y && b.z == z; }
    @Override public int hashCode() { return (x * 31 + y) * 31 + z; }
    @Override public String toString() { return getType() + " at " + x + " " + y + " " + z; }
}
