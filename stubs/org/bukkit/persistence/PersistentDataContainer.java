// Part of the stand-in for the Paper server (stubs/): only what the plug-in calls, in its simplest form.
package org.bukkit.persistence;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.bukkit.NamespacedKey;

public class PersistentDataContainer {
    private final Map<NamespacedKey, Object> values = new HashMap<>();

    /**
     * This stub ignores the type and stores even a null value as it is, while the server rejects a
     * null value with IllegalArgumentException.
     */
    public <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value) { values.put(key, value); }

    public <P, C> C get(NamespacedKey key, PersistentDataType<P, C> type) {
        Object v = values.get(key);
        return type.getComplexType().isInstance(v) ? type.getComplexType().cast(v) : null;
    }

    public <P, C> C getOrDefault(NamespacedKey key, PersistentDataType<P, C> type, C def) {
        C v = get(key, type);
        return v == null ? def : v;
    }

    public <P, C> boolean has(NamespacedKey key, PersistentDataType<P, C> type) { return get(key, type) != null; }

    public boolean has(NamespacedKey key) { return values.containsKey(key); }

    public void remove(NamespacedKey key) { values.remove(key); }

    public Set<NamespacedKey> getKeys() { return values.keySet(); }

    public boolean isEmpty() { return values.isEmpty(); }

    public void copyTo(PersistentDataContainer other) { other.values.putAll(values); }

    @Override public boolean equals(Object o) { return o instanceof PersistentDataContainer p && p.values.equals(values); }

    @Override public int hashCode() { return values.hashCode(); }
}
