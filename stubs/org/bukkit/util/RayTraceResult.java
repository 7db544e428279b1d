// Part of the stand-in for the Paper server (stubs/): only what the plug-in calls, in its simplest form.
package org.bukkit.util;

import org.bukkit.block.Block;
import org.bukkit.entity.Entity;

/** What a ray trace hit: the point, and the block or entity there (either may be null). */
public class RayTraceResult {
    private final Vector hitPosition;
    private final Block hitBlock;
    private final Entity hitEntity;

    public RayTraceResult(Vector hitPosition, Block hitBlock, Entity hitEntity) {
        this.hitPosition = hitPosition; this.hitBlock = hitBlock; this.hitEntity = hitEntity;
    }

    public Vector getHitPosition() { return hitPosition.clone(); }
}
