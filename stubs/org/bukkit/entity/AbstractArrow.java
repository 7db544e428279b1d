// Part of the stand-in for the Paper server (stubs/): only what the plug-in calls, in its simplest form.
package org.bukkit.entity;

import java.util.ArrayList;

import org.bukkit.Location;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent.DamageCause;
import org.bukkit.util.Vector;

/** An arrow in flight: it falls a little each tick and hits the first living entity in its path, then is gone. */
public class AbstractArrow extends Projectile {
    public enum PickupStatus { DISALLOWED, ALLOWED, CREATIVE_ONLY }

    private double damage = 2;
    private boolean critical, inGround;
    private PickupStatus pickup = PickupStatus.ALLOWED;
    private int groundTicks;

    public double getDamage() { return damage; }
    public void setDamage(double d) { damage = d; }
    public void setCritical(boolean b) { critical = b; }
    public void setPickupStatus(PickupStatus s) { pickup = s; }
    @Override public double getHeight() { return 0.5; }
    @Override public double getWidth() { return 0.5; }

    @Override
    public void tick() {
        ticksLived++;
        if (inGround) { if (++groundTicks >= 1200) remove(); return; }
        Vector v = getVelocity();
        Location from = getLocation();
        int steps = Math.max(1, (int) Math.ceil(v.length() / 0.2));
        for (int i = 1; i <= steps; i++) {
            Location p = from.clone().add(v.clone().multiply((double) i / steps));
            for (Entity e : new ArrayList<>(getWorld().getEntities())) {
                if (!(e instanceof LivingEntity le) || le.isDead() || e == getShooter() || e instanceof ArmorStand) continue;
                if (!le.getBoundingBox().expand(0.3).contains(p.toVector())) continue;
                location = p;
                le.applyDamage(new EntityDamageByEntityEvent(this, le, DamageCause.PROJECTILE, Math.ceil(v.length() * damage)));
                remove();
                return;
            }
            if (!getWorld().getBlockAt(p).isPassable()) { location = p; inGround = true; setVelocity(new Vector()); return; }
        }
        location = from.add(v);
        setVelocity(v.multiply(0.99).setY(v.getY() * 0.99 - 0.05));
    }
}
