// Part of the stand-in for the Paper server (stubs/): only what the plug-in calls, in its simplest form.
package org.bukkit.entity;

/** The kinds of entity; each has its own class, so spawning a class makes that kind. */
public enum EntityType {
    PLAYER(Player.class), ARMOR_STAND(ArmorStand.class), ARROW(Arrow.class), TEXT_DISPLAY(TextDisplay.class), ITEM(Item.class),
    ZOMBIE(Zombie.class), ZOMBIFIED_PIGLIN(PigZombie.class), CREEPER(Creeper.class), WITHER(Wither.class),
    PIGLIN(Piglin.class), PIGLIN_BRUTE(PiglinBrute.class), HOGLIN(Hoglin.class), SLIME(Slime.class), MAGMA_CUBE(MagmaCube.class),
    BLAZE(Blaze.class), DROWNED(Drowned.class), ENDERMAN(Enderman.class), ENDERMITE(Endermite.class), GHAST(Ghast.class),
    HUSK(Husk.class), IRON_GOLEM(IronGolem.class), PHANTOM(Phantom.class), PILLAGER(Pillager.class), RAVAGER(Ravager.class),
    SKELETON(Skeleton.class), SKELETON_HORSE(SkeletonHorse.class), STRAY(Stray.class), STRIDER(Strider.class),
    VINDICATOR(Vindicator.class), WITCH(Witch.class), WITHER_SKELETON(WitherSkeleton.class), ZOGLIN(Zoglin.class),
    /**
     * UNKNOWN maps to Entity.class here, whereas the Bukkit constant has no entity class and
     * getEntityClass gives null.
     */
    ZOMBIE_HORSE(ZombieHorse.class), ZOMBIE_VILLAGER(ZombieVillager.class), UNKNOWN(Entity.class);

    private final Class<? extends Entity> cls;

    EntityType(Class<? extends Entity> cls) { this.cls = cls; }

    public Class<? extends Entity> getEntityClass() { return cls; }

    public static EntityType of(Class<?> c) {
        for (EntityType t : values()) if (t.cls == c) return t;
        return UNKNOWN;
    }

    /** Host use: a new entity of the class. */
    public static <T extends Entity> T create(Class<T> c) {
        try {
            return c.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException ex) {
            throw new IllegalArgumentException("Cannot spawn " + c.getName(), ex);
        }
    }

    // Kinds the plug-in names only through EntityType.
    public static class Blaze extends Mob { }
    /**
     * Nested classes in this stub; in Bukkit each of these kinds is its own interface in
     * org.bukkit.entity.
     */
    public static class Drowned extends Zombie { }
    public static class Enderman extends Mob { }
    public static class Endermite extends Mob { }
    public static class Ghast extends Mob { }
    public static class Husk extends Zombie { }
    public static class IronGolem extends Mob { }
    public static class Phantom extends Mob { @Override public boolean isUndead() { return true; } }
    public static class Pillager extends Mob { }
    public static class Ravager extends Mob { }
    public static class Skeleton extends Mob { @Override public boolean isUndead() { return true; } }
    public static class SkeletonHorse extends Mob { @Override public boolean isUndead() { return true; } }
    public static class Stray extends Skeleton { }
    public static class Strider extends Mob { }
    public static class Vindicator extends Mob { }
    public static class Witch extends Mob { }
    public static class WitherSkeleton extends Skeleton { }
    public static class Zoglin extends Mob { @Override public boolean isUndead() { return true; } }
    public static class ZombieHorse extends Mob { @Override public boolean isUndead() { return true; } }
    public static class ZombieVillager extends Zombie { }
}
