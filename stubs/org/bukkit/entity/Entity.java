// Part of the stand-in for the Paper server (stubs/): only what the plug-in calls, in its simplest form.
package org.bukkit.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.event.entity.EntityDismountEvent;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.Vector;

/** An entity in a world. Each tick velocity moves it, with gravity, until it lands on a solid block. */
public class Entity implements CommandSender {
    private static int nextId = 1;

    private final int entityId = nextId++;
    private UUID uuid = UUID.randomUUID();
    protected Location location;
    private Vector velocity = new Vector();
    protected boolean dead;
    private String customName;
    private boolean customNameVisible;
    private boolean glowing, invulnerable, silent, persistent = true, gravity = true, visibleByDefault = true;
    private int fireTicks;
    private float fallDistance;
    private boolean onGround = true;
    private final List<Entity> passengers = new ArrayList<>();
    private Entity vehicle;
    private final PersistentDataContainer pdc = new PersistentDataContainer();
    private final Set<String> tags = new HashSet<>();
    protected int ticksLived;

    public int getEntityId() { return entityId; }
    public UUID getUniqueId() { return uuid; }
    /** Host use: a returning player keeps the id the server knows him by. */
    public void setUniqueIdInternal(UUID id) { uuid = id; }
    public EntityType getType() { return EntityType.of(getClass()); }
    @Override public Server getServer() { return Bukkit.getServer(); }
    @Override public String getName() { return customName != null ? customName : getType().name(); }
    @Override public boolean isOp() { return false; }
    @Override public void sendMessage(String message) { }

    public Location getLocation() { return location.clone(); }
    public Location getLocation(Location into) {
        into.setWorld(location.getWorld()); into.set(location.getX(), location.getY(), location.getZ());
        into.setYaw(location.getYaw()); into.setPitch(location.getPitch()); return into;
    }
    public World getWorld() { return location.getWorld(); }
    public double getX() { return location.getX(); }
    public double getY() { return location.getY(); }
    public double getZ() { return location.getZ(); }
    /**
     * Every kind that does not override these gets a player-sized 1.8 by 0.6 box here; on the
     * server each entity type has its own dimensions.
     */
    public double getHeight() { return 1.8; }
    public double getWidth() { return 0.6; }
    public BoundingBox getBoundingBox() {
        double w = getWidth() / 2;
        return new BoundingBox(getX() - w, getY(), getZ() - w, getX() + w, getY() + getHeight(), getZ() + w);
    }

    /** Host use: places the entity without any event. */
    public void setLocationInternal(Location loc, World world) {
        World old = location == null ? null : location.getWorld();
        loc.setWorld(world);
        location = loc;
        if (old != null && old != world) { old.removeEntity(this); if (!dead) world.addEntity(this); }
    }

    public boolean teleport(Location to) {
        // An entity carrying passengers is moved here, where the server refuses a plain teleport
        // of a vehicle and returns false.
        if (dead || to == null || to.getWorld() == null) return false;
        if (vehicle != null) vehicle.removePassenger(this);
        setLocationInternal(to.clone(), to.getWorld());
        fallDistance = 0;
        onGround = !getWorld().getBlockAt(location.clone().subtract(0, 0.01, 0)).isPassable();
        return true;
    }

    public boolean teleport(Entity target) { return teleport(target.getLocation()); }

    public Vector getVelocity() { return velocity.clone(); }
    public void setVelocity(Vector v) { velocity = v.clone(); if (v.getY() > 0) onGround = false; }
    public boolean isOnGround() { return onGround; }
    public float getFallDistance() { return fallDistance; }
    public void setFallDistance(float d) { fallDistance = d; }
    public int getFireTicks() { return fireTicks; }
    public void setFireTicks(int t) { fireTicks = t; }

    public boolean isDead() { return dead; }
    public boolean isValid() { return !dead && location != null && location.getWorld().getEntities().contains(this); }
    public void remove() {
        dead = true;
        for (Entity p : new ArrayList<>(passengers)) removePassenger(p);
        if (vehicle != null) vehicle.removePassenger(this);
        if (location != null) location.getWorld().removeEntity(this);
    }

    public String getCustomName() { return customName; }
    public void setCustomName(String name) { customName = name; }
    public void setCustomNameVisible(boolean b) { customNameVisible = b; }
    public boolean isInvulnerable() { return invulnerable; }
    public void setInvulnerable(boolean b) { invulnerable = b; }
    public void setSilent(boolean b) { silent = b; }
    public void setPersistent(boolean b) { persistent = b; }
    public boolean hasGravity() { return gravity; }
    public void setGravity(boolean b) { gravity = b; }
    public PersistentDataContainer getPersistentDataContainer() { return pdc; }

    public List<Entity> getNearbyEntities(double dx, double dy, double dz) {
        List<Entity> out = new ArrayList<>(getWorld().getNearbyEntities(location, dx, dy, dz));
        out.remove(this);
        return out;
    }

    public List<Entity> getPassengers() { return new ArrayList<>(passengers); }
    public boolean addPassenger(Entity e) {
        if (e == this || e.vehicle != null) return false;
        // No EntityMountEvent is fired before mounting, unlike on the server, so no handler can
        // cancel it.
        passengers.add(e); e.vehicle = this;
        e.setLocationInternal(location.clone().add(0, 0.5, 0), getWorld());
        return true;
    }
    /** The passenger gets off: EntityDismountEvent, then it stands where the vehicle is. */
    public boolean removePassenger(Entity e) {
        if (!passengers.remove(e)) return false;
        e.vehicle = null;
        Bukkit.getPluginManager().callEvent(new EntityDismountEvent(e, this));
        return true;
    }
    public boolean isEmpty() { return passengers.isEmpty(); }
    public Entity getVehicle() { return vehicle; }
    public boolean isInsideVehicle() { return vehicle != null; }
    public boolean leaveVehicle() { return vehicle != null && vehicle.removePassenger(this); }

    /** One server tick: fire burns down, velocity moves the entity with gravity until it lands. */
    public void tick() {
        ticksLived++;
        if (fireTicks > 0) fireTicks--;
        if (vehicle != null) { location = vehicle.getLocation().add(0, 0.5, 0); return; }
        if (onGround && velocity.isZero()) return;
        Location from = location.clone();
        Location to = from.clone().add(velocity);
        if (hasGravity()) velocity.setY(velocity.getY() - 0.08);
        velocity.setX(velocity.getX() * 0.91).setZ(velocity.getZ() * 0.91);
        // Only the block at the end point is tested, not the path or the entity's box, so a fast
        // mover can pass a thin wall that would stop it on the server.
        if (!getWorld().getBlockAt(to).isPassable()) {
            // Landed (or hit a wall): stand on top of the block and stop.
            if (to.getY() < from.getY()) to.setY(Math.floor(to.getY()) + 1);
            else to = from.clone();
            onLand();
        } else {
            onGround = !hasGravity() && velocity.isZero();
            if (to.getY() < from.getY()) fallDistance += (float) (from.getY() - to.getY());
        }
        moveTo(from, to);
    }

    /** Physics moved the entity; a player fires PlayerMoveEvent here. */
    protected void moveTo(Location from, Location to) { location = to; }

    protected void onLand() { onGround = true; velocity.zero(); fallDistance = 0; }

    @Override public String toString() { return getType() + (customName != null ? "[" + customName + "]" : "") + "#" + entityId; }
}
