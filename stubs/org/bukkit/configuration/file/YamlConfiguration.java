// Part of the stand-in for the Paper server (stubs/): only what the plug-in calls, in its simplest form.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import org.bukkit.Bukkit;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

/** YAML through SnakeYAML. */
public class YamlConfiguration extends FileConfiguration {
    private static Yaml yaml() {
        DumperOptions o = new DumperOptions();
        o.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        return new Yaml(o);
    }

    @Override public String saveToString() { return map.isEmpty() ? "" : yaml().dump(map); }

    @SuppressWarnings("unchecked")
    public void loadFromString(String text) {
        map.clear();
        Object root = yaml().load(text);
        if (root instanceof Map<?, ?> m) for (Map.Entry<?, ?> e : m.entrySet()) set(String.valueOf(e.getKey()), normalise(e.getValue()));
    }

    @SuppressWarnings("unchecked")
    private static Object normalise(Object v) {
        if (!(v instanceof Map<?, ?> m)) return v;
        Map<String, Object> out = new java.util.LinkedHashMap<>();
        for (Map.Entry<?, ?> e : m.entrySet()) out.put(String.valueOf(e.getKey()), normalise(e.getValue()));
        return out;
    }

    /** A missing file gives an empty configuration; a broken one is logged and gives an empty one, as on the host. */
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration c = new YamlConfiguration();
        if (!file.exists()) return c;
        try {
            c.loadFromString(Files.readString(file.toPath(), StandardCharsets.UTF_8));
        } catch (IOException | RuntimeException e) {
            if (Bukkit.getServer() != null) Bukkit.getServer().output("[SEVERE] Cannot load " + file + ": " + e);
        }
        return c;
    }

    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration c = new YamlConfiguration();
        c.loadFromString(new java.io.BufferedReader(reader).lines().reduce("", (a, b) -> a + b + "\n"));
        return c;
    }
}
