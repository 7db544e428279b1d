// Part of the stand-in for the Paper server (stubs/): only what the plug-in calls, in its simplest form.
package org.bukkit.event.player;

import org.bukkit.Location;
import org.bukkit.entity.Player;

public class PlayerRespawnEvent extends PlayerEvent {
    private Location respawnLocation;

    public PlayerRespawnEvent(Player player, Location respawnLocation) { super(player); this.respawnLocation = respawnLocation; }

    public Location getRespawnLocation() { return respawnLocation; }
    public void setRespawnLocation(Location l) { respawnLocation = l; }
}
