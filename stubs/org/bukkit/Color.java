// Part of the stand-in for the Paper server (stubs/): only what the plug-in calls, in its simplest form.
package org.bukkit;

public record Color(int red, int green, int blue) {
    public static final Color RED = new Color(255, 0, 0);
    public static final Color WHITE = new Color(255, 255, 255);

    public static Color fromRGB(int r, int g, int b) { return new Color(r, g, b); }

    public static Color fromRGB(int rgb) { return new Color(rgb >> 16 & 255, rgb >> 8 & 255, rgb & 255); }
}
