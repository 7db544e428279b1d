// Part of the stand-in for the Paper server (stubs/): only what the plug-in calls, in its simplest form.
package org.bukkit.event.entity;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;

public class EntityChangeBlockEvent extends EntityEvent implements Cancellable {
    private final Block block;
    private final Material to;

    public EntityChangeBlockEvent(Entity entity, Block block, Material to) { super(entity); this.block = block; this.to = to; }

    public Block getBlock() { return block; }
    public Material getTo() { return to; }
}
