// Part of the stand-in for the Paper server (stubs/): only what the plug-in calls, in its simplest form.
package org.bukkit;

/** Makes a new flat world (there is no disk here) and adds it to the server. */
public class WorldCreator {
    private final String name;

    public WorldCreator(String name) { this.name = name; }

    public String name() { return name; }

    public World createWorld() {
        World existing = Bukkit.getWorld(name);
        if (existing != null) return existing;
        World w = new World(name);
        Bukkit.getServer().addWorld(w);
        return w;
    }
}
