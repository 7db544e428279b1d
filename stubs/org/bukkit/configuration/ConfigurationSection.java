// Part of the stand-in for the Paper server (stubs/): only what the plug-in calls, in its simplest form.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Values under dotted paths, kept in nested maps; a missing value falls back to the defaults. */
public class ConfigurationSection {
    protected final Map<String, Object> map;
    protected ConfigurationSection defaults;

    public ConfigurationSection() { this(new LinkedHashMap<>()); }

    protected ConfigurationSection(Map<String, Object> map) { this.map = map; }

    public void setDefaults(ConfigurationSection d) { defaults = d; }

    @SuppressWarnings("unchecked")
    private Object raw(String path) {
        Object cur = map;
        for (String part : path.split("\\.")) {
            if (!(cur instanceof Map<?, ?> m)) return null;
            cur = ((Map<String, Object>) m).get(part);
        }
        return cur;
    }

    public Object get(String path) {
        Object v = raw(path);
        if (v == null && defaults != null) v = defaults.get(path);
        return v instanceof Map<?, ?> ? getConfigurationSection(path) : v;
    }

    public Object get(String path, Object def) { Object v = get(path); return v == null ? def : v; }

    @SuppressWarnings("unchecked")
    public void set(String path, Object value) {
        String[] parts = path.split("\\.");
        Map<String, Object> cur = map;
        for (int i = 0; i < parts.length - 1; i++) {
            Object next = cur.get(parts[i]);
            if (!(next instanceof Map)) { next = new LinkedHashMap<String, Object>(); cur.put(parts[i], next); }
            cur = (Map<String, Object>) next;
        }
        if (value == null) cur.remove(parts[parts.length - 1]);
        else cur.put(parts[parts.length - 1], value instanceof ConfigurationSection s ? s.map : value);
    }

    public boolean contains(String path) { return get(path) != null; }

    public String getString(String path) { return getString(path, null); }
    public String getString(String path, String def) { Object v = get(path); return v == null || v instanceof ConfigurationSection ? def : String.valueOf(v); }
    public int getInt(String path) { return getInt(path, 0); }
    public int getInt(String path, int def) { Object v = get(path); return v instanceof Number n ? n.intValue() : def; }
    public long getLong(String path) { return getLong(path, 0); }
    public long getLong(String path, long def) { Object v = get(path); return v instanceof Number n ? n.longValue() : def; }
    public double getDouble(String path) { return getDouble(path, 0); }
    public double getDouble(String path, double def) { Object v = get(path); return v instanceof Number n ? n.doubleValue() : def; }
    public boolean getBoolean(String path) { return getBoolean(path, false); }
    public boolean getBoolean(String path, boolean def) { Object v = get(path); return v instanceof Boolean b ? b : def; }

    public List<String> getStringList(String path) {
        List<String> out = new ArrayList<>();
        if (get(path) instanceof List<?> l) for (Object o : l) if (o != null) out.add(String.valueOf(o));
        return out;
    }

    @SuppressWarnings("unchecked")
    public ConfigurationSection getConfigurationSection(String path) {
        Object v = raw(path);
        // A section made here has no defaults set, so missing values under it are not looked up in
        // the defaults. Bukkit's sections fall back to the root's defaults instead.
        if (v instanceof Map<?, ?> m) return new ConfigurationSection((Map<String, Object>) m);
        return defaults != null && v == null ? defaults.getConfigurationSection(path) : null;
    }

    @SuppressWarnings("unchecked")
    public Set<String> getKeys(boolean deep) {
        Set<String> out = new LinkedHashSet<>();
        for (Map.Entry<String, Object> e : map.entrySet()) {
            out.add(e.getKey());
            if (deep && e.getValue() instanceof Map<?, ?> m)
                for (String k : new ConfigurationSection((Map<String, Object>) m).getKeys(true)) out.add(e.getKey() + "." + k);
        }
        return out;
    }
}
