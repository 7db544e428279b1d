// Part of the stand-in for the Paper server (stubs/): only what the plug-in calls, in its simplest form.
package org.bukkit;

import org.bukkit.plugin.Plugin;

public record NamespacedKey(String namespace, String key) {
    public NamespacedKey(Plugin plugin, String key) { this(plugin.getName().toLowerCase(), key.toLowerCase()); }

    public String getKey() { return key; }
    @Override public String toString() { return namespace + ":" + key; }
}
