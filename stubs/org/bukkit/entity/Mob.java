// Part of the stand-in for the Paper server (stubs/): only what the plug-in calls, in its simplest form.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.attribute.Attribute;

import com.destroystokyo.paper.entity.Pathfinder;

/** A mob with AI: a target it walks toward and a Pathfinder. */
public class Mob extends LivingEntity {
    private LivingEntity target;
    private final Pathfinder pathfinder = new Pathfinder(this);
    private boolean aware = true;

    public LivingEntity getTarget() { return target; }

    /** As on the host, a plug-in's setTarget fires no EntityTargetEvent (only the mob's own AI does: {@link #retaliate}). */
    public void setTarget(LivingEntity t) { target = t; }

    /** The mob's own AI hits back: a mob hurt by a living entity turns on it (EntityTargetLivingEntityEvent). */
    public void retaliate(LivingEntity attacker) {
        if (!hasAI() || !aware || attacker == this || attacker == target || attacker.isDead()) return;
        org.bukkit.event.entity.EntityTargetLivingEntityEvent ev = new org.bukkit.event.entity.EntityTargetLivingEntityEvent(
                this, attacker, org.bukkit.event.entity.EntityTargetEvent.TargetReason.TARGET_ATTACKED_ENTITY);
        org.bukkit.Bukkit.getPluginManager().callEvent(ev);
        if (!ev.isCancelled()) target = ev.getTarget();
    }

    public Pathfinder getPathfinder() { return pathfinder; }

    /** One step toward a point at the mob's speed; true once it is there. */
    public boolean step(Location to, double speedMultiplier) {
        Location here = getLocation();
        double dx = to.getX() - here.getX(), dz = to.getZ() - here.getZ();
        double dist = Math.sqrt(dx * dx + dz * dz);
        double stepLen = getAttribute(Attribute.MOVEMENT_SPEED).getValue() * speedMultiplier;
        if (dist <= Math.max(stepLen, 0.5)) {
            setLocationInternal(new Location(getWorld(), to.getX(), here.getY(), to.getZ(), here.getYaw(), here.getPitch()), getWorld());
            return true;
        }
        Location next = here.clone().add(dx / dist * stepLen, 0, dz / dist * stepLen);
        if (!getWorld().getBlockAt(next).isPassable()) next.add(0, 1, 0);
        if (!getWorld().getBlockAt(next).isPassable()) return false;
        next.setDirection(new org.bukkit.util.Vector(dx, 0, dz));
        setLocationInternal(next, getWorld());
        return false;
    }

    @Override
    public void tick() {
        super.tick();
        if (isDead() || !hasAI()) return;
        if (target != null && (target.isDead() || target.getWorld() != getWorld())) target = null;
        if (target != null) {
            if (getLocation().distance(target.getLocation()) > 1.5) step(target.getLocation(), 1);
        } else {
            pathfinder.tick();
        }
    }
}
