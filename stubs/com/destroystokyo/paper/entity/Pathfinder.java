// Part of the stand-in for the Paper server (stubs/): only what the plug-in calls, in its simplest form.
package com.destroystokyo.paper.entity;

import org.bukkit.Location;
import org.bukkit.entity.Mob;

/** Walks its mob in a straight line toward a destination, a little each tick. */
public class Pathfinder {
    private final Mob mob;
    private Location destination;
    private double speed = 1;

    public Pathfinder(Mob mob) { this.mob = mob; }

    public Mob getEntity() { return mob; }

    public boolean moveTo(Location loc) { return moveTo(loc, 1); }

    public boolean moveTo(Location loc, double speed) {
        if (loc == null || loc.getWorld() != mob.getWorld()) return false;
        destination = loc.clone();
        this.speed = speed;
        return true;
    }

    public boolean moveTo(org.bukkit.entity.LivingEntity target, double speed) { return moveTo(target.getLocation(), speed); }

    public Location getDestination() { return destination == null ? null : destination.clone(); }

    /** Host tick: one step toward the destination; arriving ends the path. */
    public void tick() {
        if (destination == null || !mob.hasAI()) return;
        if (destination.getWorld() != mob.getWorld()) { destination = null; return; }
        if (mob.step(destination, speed)) destination = null;
    }
}
