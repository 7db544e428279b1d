// Part of the stand-in for the Paper server (stubs/): only what the plug-in calls, in its simplest form.
package org.bukkit.persistence;

/** A value type stored under a key; the stand-in keeps the value as it is. */
public final class PersistentDataType<P, C> {
    public static final PersistentDataType<Byte, Byte> BYTE = new PersistentDataType<>(Byte.class);
    public static final PersistentDataType<Integer, Integer> INTEGER = new PersistentDataType<>(Integer.class);
    public static final PersistentDataType<Long, Long> LONG = new PersistentDataType<>(Long.class);
    public static final PersistentDataType<Double, Double> DOUBLE = new PersistentDataType<>(Double.class);
    public static final PersistentDataType<String, String> STRING = new PersistentDataType<>(String.class);

    private final Class<C> type;

    private PersistentDataType(Class<C> type) { this.type = type; }

    public Class<C> getComplexType() { return type; }
}
