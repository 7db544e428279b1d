// Part of the stand-in for the Paper server (stubs/): only what the plug-in calls, in its simplest form.
package org.bukkit.util;

/** What a ray trace hit: the point. */
public class RayTraceResult {
    private final Vector hitPosition;

    public RayTraceResult(Vector hitPosition) { this.hitPosition = hitPosition; }

    public Vector getHitPosition() { return hitPosition.clone(); }
}
