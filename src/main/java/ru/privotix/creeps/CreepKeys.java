package ru.privotix.creeps;

import org.bukkit.NamespacedKey;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;

/**
 * Central source of truth for the creep PDC namespaced keys.
 *
 * <p>Creeps carry {@link #isCreep} + {@link #creepType} markers on their
 * {@code PersistentDataContainer}. Aggro keys are written at runtime as players interact.
 */
public final class CreepKeys {

    /** Marks an entity as a MOBA creep; the value is {@code (byte) 1}. */
    public final NamespacedKey isCreep;

    /** {@link CreepType#name()} of the creep. */
    public final NamespacedKey creepType;

    /** Id of the camp the creep belongs to. */
    public final NamespacedKey campId;

    /**
     * Leash origin — the world-space position and world of the creep's leash, stored as
     * separate keys, plus the leash radius.
     */
    public final NamespacedKey leashOriginX;
    public final NamespacedKey leashOriginY;
    public final NamespacedKey leashOriginZ;
    public final NamespacedKey leashWorld;
    public final NamespacedKey leashRadius;

    /** Current aggro target UUID as a string. */
    public final NamespacedKey aggroTarget;

    /** Time in epoch millis of the last player hit that set the aggro target. */
    public final NamespacedKey aggroLastHitMillis;

    /** Marks creep as a split child. */
    public final NamespacedKey splitChild;

    /**
     * Keys are namespaced by the plugin. Changing a key string or the plugin name orphans data
     * already stored on living creeps.
     */
    public CreepKeys(Plugin plugin) {
        this.isCreep             = new NamespacedKey(plugin, "is_creep");
        this.creepType           = new NamespacedKey(plugin, "creep_type");
        this.campId              = new NamespacedKey(plugin, "camp_id");
        this.leashOriginX        = new NamespacedKey(plugin, "leash_x");
        this.leashOriginY        = new NamespacedKey(plugin, "leash_y");
        this.leashOriginZ        = new NamespacedKey(plugin, "leash_z");
        this.leashWorld          = new NamespacedKey(plugin, "leash_world");
        this.leashRadius         = new NamespacedKey(plugin, "leash_radius");
        // Holds UUID.toString() of a player, compared as a string by CreepFriendlyTargetListener.
        this.aggroTarget         = new NamespacedKey(plugin, "aggro_target");
        // Epoch millis from System.currentTimeMillis(), stored with LONG.
        this.aggroLastHitMillis  = new NamespacedKey(plugin, "aggro_last_hit_millis");
        this.splitChild          = new NamespacedKey(plugin, "split_child");
    }

    /** Shorthand persistent data types. */
    public static final PersistentDataType<Byte, Byte>     BYTE   = PersistentDataType.BYTE;
    /**
     * A key must be read with the type it was written with. The plug-in uses BYTE for is_creep,
     * STRING for creep_type and aggro_target, and LONG for aggro_last_hit_millis.
     */
    public static final PersistentDataType<String, String> STRING = PersistentDataType.STRING;
    public static final PersistentDataType<Double, Double> DOUBLE = PersistentDataType.DOUBLE;
    public static final PersistentDataType<Long, Long>     LONG   = PersistentDataType.LONG;
}
