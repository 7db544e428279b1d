// Part of the stand-in for the Paper server (stubs/): only what the plug-in calls, in its simplest form.
package org.bukkit;

public enum Particle {
    ANGRY_VILLAGER, CLOUD, CRIT, DUST, END_ROD, EXPLOSION, FLAME, HEART, ITEM, LARGE_SMOKE, LAVA, PORTAL, REVERSE_PORTAL, SMOKE, SNOWFLAKE, SOUL_FIRE_FLAME, TOTEM_OF_UNDYING, HAPPY_VILLAGER;

    /** Options of the DUST particle: a colour and a size. */
    public record DustOptions(Color color, float size) {
        public Color getColor() { return color; }
    }
}
