// Part of the stand-in for the Paper server (stubs/): only what the plug-in calls, in its simplest form.
package org.bukkit.util;

public record EulerAngle(double x, double y, double z) {
    public static final EulerAngle ZERO = new EulerAngle(0, 0, 0);

    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }
}
