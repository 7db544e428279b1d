/*
 * Watches player movement and, when a move crosses the border of the lobby zone, tells
 * LobbyItemsListener whether the player entered or left. Moves within one block, and all moves
 * while no zone is defined, are ignored. resolveMobaSpawn looks up the map world's spawn point by
 * the name in the config.
 */
package ru.privotix.lobby;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.plugin.Plugin;

/**
 * Следит за перемещением и сообщает LobbyItemsListener о входе игрока
 * в зону лобби и выходе из неё.
 */
public class LobbyListener implements Listener {

    private final Plugin plugin;
    private final LobbyManager lobbyManager;
    private final LobbyItemsListener lobbyItemsListener;

    public LobbyListener(Plugin plugin, LobbyManager lobbyManager,
                         LobbyItemsListener lobbyItemsListener) {
        this.plugin = plugin;
        this.lobbyManager = lobbyManager;
        this.lobbyItemsListener = lobbyItemsListener;
    }

    @EventHandler
    public void onMove(PlayerMoveEvent event) {
        if (!lobbyManager.isZoneDefined()) return;

        Location from = event.getFrom();
        Location to = event.getTo();
        // A move with no destination cannot be checked, so it is ignored.
        if (to == null) return;

        // реагируем только на смену блока - без нагрузки на каждый тик
        if (from.getBlockX() == to.getBlockX()
                && from.getBlockY() == to.getBlockY()
                && from.getBlockZ() == to.getBlockZ()
                && from.getWorld().equals(to.getWorld())) {
            // The world is part of the check, so a teleport to the same block coordinates in
            // another world still counts as a move.
            return;
        }

        Player player = event.getPlayer();
        boolean wasIn = lobbyManager.contains(from);
        boolean isIn = lobbyManager.contains(to);

        // Only a change of side triggers a call: inside to outside calls onLeaveLobby, outside to
        // inside calls onEnterLobby, and a move that stays on one side calls nothing.
        if (wasIn && !isIn) {
            lobbyItemsListener.onLeaveLobby(player);
        } else if (isIn && !wasIn) {
            lobbyItemsListener.onEnterLobby(player);
        }
    }

    /** Спавн мира карты из конфига; null, если мир не загружен. */
    private Location resolveMobaSpawn() {
        // The world name comes from the moba-world config key, with mobaworld as the default.
        String mobaWorldName = plugin.getConfig().getString("moba-world", "mobaworld");
        World world = plugin.getServer().getWorld(mobaWorldName);
        return world != null ? world.getSpawnLocation() : null;
    }
}
