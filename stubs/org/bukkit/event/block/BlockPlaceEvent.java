// Part of the stand-in for the Paper server (stubs/): only what the plug-in calls, in its simplest form.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

public class BlockPlaceEvent extends Event implements Cancellable {
    private final Block block;
    private final Player player;

    public BlockPlaceEvent(Block placed, Player player) { this.block = placed; this.player = player; }

    public Block getBlock() { return block; }
    public Player getPlayer() { return player; }
}
