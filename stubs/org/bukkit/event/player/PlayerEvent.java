// Part of the stand-in for the Paper server (stubs/): only what the plug-in calls, in its simplest form.
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;

public abstract class PlayerEvent extends Event {
    protected final Player player;

    protected PlayerEvent(Player player) { this.player = player; }

    public Player getPlayer() { return player; }
}
