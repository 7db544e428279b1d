// Part of the stand-in for the Paper server (stubs/): only what the plug-in calls, in its simplest form.
package org.bukkit;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Predicate;

import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

/**
 * A flat world: grass at GROUND_LEVEL - 1, stone below, air above, plus the blocks that were set.
 * It holds its entities and ticks them; particles and sounds are only recorded.
 */
public class World {
    public static final int GROUND_LEVEL = 64;

    private final String name;
    private final UUID uid = UUID.randomUUID();
    private final Map<Long, Material> blocks = new HashMap<>();
    private final List<Entity> entities = new ArrayList<>();
    private final Map<GameRule<?>, Object> gameRules = new HashMap<>();
    private Location spawn;
    private long time = 1000;
    /** Every particle and sound shown here, one short line each; the console prints them on demand. */
    public final List<String> effects = new ArrayList<>();

    public World(String name) {
        this.name = name;
        this.spawn = new Location(this, 0.5, GROUND_LEVEL, 0.5);
    }

    public String getName() { return name; }
    public UUID getUID() { return uid; }
    public Location getSpawnLocation() { return spawn.clone(); }
    public boolean setSpawnLocation(Location l) { spawn = l.clone(); return true; }
    public long getTime() { return time % 24000; }
    public void setTime(long t) { time = t; }
    /**
     * Both heights are fixed for every world here, while Paper takes them from each world's
     * dimension.
     */
    public int getMinHeight() { return -64; }
    public int getMaxHeight() { return 320; }

    public <T> boolean setGameRule(GameRule<T> rule, T value) { gameRules.put(rule, value); return true; }

    /**
     * A rule that was never set gives null in this stub, unlike Paper, which gives the rule's
     * current value, that is, its default when it was never changed.
     */
    @SuppressWarnings("unchecked")
    public <T> T getGameRuleValue(GameRule<T> rule) { return (T) gameRules.get(rule); }

    private static long key(int x, int y, int z) { return ((long) x & 0x3FFFFFF) << 38 | ((long) z & 0x3FFFFFF) << 12 | (y & 0xFFF); }

    public Material getTypeAt(int x, int y, int z) {
        Material m = blocks.get(key(x, y, z));
        if (m != null) return m;
        if (y >= GROUND_LEVEL) return Material.AIR;
        return y == GROUND_LEVEL - 1 ? Material.GRASS_BLOCK : Material.STONE;
    }

    public void setTypeAt(int x, int y, int z, Material type) { blocks.put(key(x, y, z), type); }

    /** The blocks set in this world (by the plug-in or the console) that differ from the flat terrain. */
    public Map<String, Material> getChangedBlocks() {
        Map<String, Material> out = new java.util.TreeMap<>();
        for (Map.Entry<Long, Material> e : blocks.entrySet()) {
            long k = e.getKey();
            int x = (int) (k >> 38), z = (int) (k << 26 >> 38), y = (int) (k & 0xFFF);
            if (y >= 2048) y -= 4096;
            if (e.getValue() != flat(y)) out.put(x + " " + y + " " + z, e.getValue());
        }
        return out;
    }

    private static Material flat(int y) { return y >= GROUND_LEVEL ? Material.AIR : y == GROUND_LEVEL - 1 ? Material.GRASS_BLOCK : Material.STONE; }

    public Block getBlockAt(int x, int y, int z) { return new Block(this, x, y, z); }
    public Block getBlockAt(Location l) { return getBlockAt(l.getBlockX(), l.getBlockY(), l.getBlockZ()); }

    public int getHighestBlockYAt(int x, int z) {
        for (int y = getMaxHeight() - 1; y > getMinHeight(); y--) if (getTypeAt(x, y, z).isSolid()) return y;
        return getMinHeight();
    }

    public int getHighestBlockYAt(Location l) { return getHighestBlockYAt(l.getBlockX(), l.getBlockZ()); }

    public List<Entity> getEntities() { return new ArrayList<>(entities); }

    public List<Player> getPlayers() {
        List<Player> out = new ArrayList<>();
        for (Entity e : entities) if (e instanceof Player p && p.isOnline()) out.add(p);
        return out;
    }

    @SuppressWarnings("unchecked")
    public <T extends Entity> Collection<T> getEntitiesByClass(Class<T> cls) {
        List<T> out = new ArrayList<>();
        for (Entity e : entities) if (cls.isInstance(e)) out.add((T) e);
        return out;
    }

    public Collection<Entity> getNearbyEntities(Location c, double dx, double dy, double dz) { return getNearbyEntities(c, dx, dy, dz, e -> true); }

    /**
     * Only each entity's location point is tested against the box around c. Bukkit instead checks
     * whether each entity's bounding box overlaps the box.
     */
    public Collection<Entity> getNearbyEntities(Location c, double dx, double dy, double dz, Predicate<? super Entity> filter) {
        List<Entity> out = new ArrayList<>();
        for (Entity e : entities) {
            Location l = e.getLocation();
            if (Math.abs(l.getX() - c.getX()) <= dx && Math.abs(l.getY() - c.getY()) <= dy && Math.abs(l.getZ() - c.getZ()) <= dz
                    && filter.test(e)) out.add(e);
        }
        return out;
    }

    public Collection<LivingEntity> getNearbyLivingEntities(Location c, double r) { return getNearbyLivingEntities(c, r, r, r); }

    public Collection<LivingEntity> getNearbyLivingEntities(Location c, double dx, double dy, double dz) {
        List<LivingEntity> out = new ArrayList<>();
        for (Entity e : getNearbyEntities(c, dx, dy, dz)) if (e instanceof LivingEntity le) out.add(le);
        return out;
    }

    /** Creates an entity of the class, runs the consumer on it, then adds it (CreatureSpawnEvent, reason CUSTOM; ProjectileLaunchEvent for a projectile). */
    public <T extends Entity> T spawn(Location loc, Class<T> cls, Consumer<? super T> before) {
        return spawn(loc, cls, before, CreatureSpawnEvent.SpawnReason.CUSTOM);
    }

    public <T extends Entity> T spawn(Location loc, Class<T> cls) { return spawn(loc, cls, null); }

    public <T extends Entity> T spawn(Location loc, Class<T> cls, Consumer<? super T> before, CreatureSpawnEvent.SpawnReason reason) {
        T e = EntityType.create(cls);
        e.setLocationInternal(loc.clone(), this);
        if (before != null) before.accept(e);
        if (e instanceof LivingEntity le && !(e instanceof Player)) {
            CreatureSpawnEvent ev = new CreatureSpawnEvent(le, reason);
            Bukkit.getPluginManager().callEvent(ev);
            if (ev.isCancelled()) return e;
        }
        if (e instanceof org.bukkit.entity.Projectile pr) {
            org.bukkit.event.entity.ProjectileLaunchEvent ev = new org.bukkit.event.entity.ProjectileLaunchEvent(pr);
            Bukkit.getPluginManager().callEvent(ev);
            if (ev.isCancelled()) return e;
        }
        entities.add(e);
        return e;
    }

    public Entity spawnEntity(Location loc, EntityType type) { return spawn(loc, type.getEntityClass()); }

    /** Puts an entity that already exists (a player) into this world. */
    public void addEntity(Entity e) { if (!entities.contains(e)) entities.add(e); }

    public void removeEntity(Entity e) { entities.remove(e); }

    /** Nothing to write: the stand-in keeps worlds in memory only. */
    public void save() { }

    /** A dropped item entity with the stack. */
    public org.bukkit.entity.Item dropItemNaturally(Location l, org.bukkit.inventory.ItemStack stack) {
        // The item is placed exactly at l here, while Bukkit adds a small random offset to the
        // drop position.
        return spawn(l, org.bukkit.entity.Item.class, i -> i.setItemStack(stack));
    }

    public RayTraceResult rayTraceBlocks(Location start, Vector direction, double maxDistance) {
        return rayTraceBlocks(start, direction, maxDistance, FluidCollisionMode.NEVER, true);
    }

    /** Steps along the ray and returns the first solid block (passable blocks are ignored), or null. */
    public RayTraceResult rayTraceBlocks(Location start, Vector direction, double maxDistance, FluidCollisionMode fluids, boolean ignorePassable) {
        // The fluid mode and the ignorePassable flag are ignored here. Hits come from sampling
        // every 0.1 blocks, and the result holds only the hit point, while Bukkit also reports the
        // hit block and face.
        Vector dir = direction.clone().normalize();
        for (double d = 0; d <= maxDistance; d += 0.1) {
            Location p = start.clone().add(dir.clone().multiply(d));
            Block b = getBlockAt(p);
            if (b.getType().isSolid()) return new RayTraceResult(p.toVector());
        }
        return null;
    }

    // Particles and sounds: recorded only.
    public void spawnParticle(Particle p, Location l, int count) { record("particle " + p, l); }
    public void spawnParticle(Particle p, Location l, int count, double dx, double dy, double dz) { record("particle " + p, l); }
    public void spawnParticle(Particle p, Location l, int count, double dx, double dy, double dz, double extra) { record("particle " + p, l); }
    public <T> void spawnParticle(Particle p, Location l, int count, T data) { record("particle " + p, l); }
    public <T> void spawnParticle(Particle p, Location l, int count, double dx, double dy, double dz, T data) { record("particle " + p, l); }
    public <T> void spawnParticle(Particle p, Location l, int count, double dx, double dy, double dz, double extra, T data) { record("particle " + p, l); }
    public <T> void spawnParticle(Particle p, Location l, int count, double dx, double dy, double dz, double extra, T data, boolean force) { record("particle " + p, l); }
    public void spawnParticle(Particle p, double x, double y, double z, int count) { record("particle " + p, new Location(this, x, y, z)); }
    public void spawnParticle(Particle p, double x, double y, double z, int count, double dx, double dy, double dz, double extra) { record("particle " + p, new Location(this, x, y, z)); }
    public <T> void spawnParticle(Particle p, double x, double y, double z, int count, double dx, double dy, double dz, double extra, T data) { record("particle " + p, new Location(this, x, y, z)); }
    public void playSound(Location l, Sound s, float volume, float pitch) { record("sound " + s, l); }
    public void strikeLightningEffect(Location l) { record("lightning", l); }

    private void record(String what, Location l) {
        if (effects.size() > 2000) effects.subList(0, 1000).clear();
        effects.add(what + " @ " + l.getBlockX() + " " + l.getBlockY() + " " + l.getBlockZ());
    }

    /** One server tick of every entity here. */
    public void tick() {
        for (Entity e : new ArrayList<>(entities)) {
            if (e.isDead() && !(e instanceof Player)) { entities.remove(e); continue; }
            e.tick();
        }
    }

    @Override public String toString() { return "World{" + name + "}"; }
}
