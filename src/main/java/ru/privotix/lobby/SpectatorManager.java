package ru.privotix.lobby;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;

import ru.privotix.lang.Lang;

/**
 * Spectator (free-cam) mode for the arena.
 *
 * <p>Entering swaps the player to {@link GameMode#SPECTATOR}, hides them from
 * every other player and remembers where they came from. Other players are not
 * hidden from the spectator, so they can watch the action.
 */
public class SpectatorManager {

    private final Plugin plugin;
    /**
     * A player is a spectator exactly while their id is a key here. previousModes and
     * previousInventories are filled and emptied in step with it.
     */
    private final Map<UUID, Location> returnPoints = new HashMap<>();
    private final Map<UUID, GameMode> previousModes = new HashMap<>();
    private final Map<UUID, ItemStack[]> previousInventories = new HashMap<>();

    public SpectatorManager(Plugin plugin) {
        this.plugin = plugin;
    }

    public boolean isSpectator(UUID playerId) {
        return returnPoints.containsKey(playerId);
    }

    /**
     * Puts the player into free-cam. Returns {@code false} when already spectating
     * or when the game world is missing.
     */
    public boolean enter(Player player) {
        UUID id = player.getUniqueId();
        // Re-entering would overwrite the stored return point, so a second enter is refused.
        if (isSpectator(id)) {
            player.sendMessage(ChatColor.GRAY + Lang.text(player, "Ты уже наблюдатель. Выйти - /spec back", "You're already a spectator. Leave with /spec back"));
            return false;
        }
        Location arena = resolveArenaLocation();
        if (arena == null) {
            player.sendMessage(ChatColor.RED + Lang.text(player,
                    "Игровой мир не настроен - обратись к админу.",
                    "The game world isn't configured - contact an admin."));
            return false;
        }
        // The position and mode are stored before teleport and mode change, so leave can restore
        // the pre-spectate state.
        returnPoints.put(id, player.getLocation().clone());
        previousModes.put(id, player.getGameMode());
        previousInventories.put(id, player.getInventory().getContents());

        // The inventory is cleared on entry and given back on leave.
        player.getInventory().clear();

        player.setGameMode(GameMode.SPECTATOR);
        player.teleport(arena);
        hideFromEveryone(player);

        player.sendMessage(ChatColor.AQUA + "" + ChatColor.BOLD + Lang.text(player, "Режим наблюдателя.", "Spectator mode."));
        player.sendMessage(ChatColor.GRAY + Lang.text(player, "Летай свободно, тебя никто не видит.", "Fly freely, nobody can see you."));
        player.sendMessage(ChatColor.GRAY + Lang.text(player, "ПКМ по игроку - посмотреть его инвентарь.", "Right-click a player to view their inventory."));
        player.sendMessage(ChatColor.YELLOW + "/spec back" + ChatColor.GRAY + Lang.text(player, " - выйти из наблюдения.", " - leave spectating."));
        return true;
    }

    /** Returns the player to where they were before spectating. */
    public boolean leave(Player player) {
        UUID id = player.getUniqueId();
        if (!isSpectator(id)) {
            player.sendMessage(ChatColor.GRAY + Lang.text(player, "Ты не в режиме наблюдателя.", "You're not in spectator mode."));
            return false;
        }
        // Both entries are removed up front, so isSpectator is already false while the player is
        // being restored.
        Location back = returnPoints.remove(id);
        GameMode previous = previousModes.remove(id);
        ItemStack[] items = previousInventories.remove(id);
        if (items != null) player.getInventory().setContents(items);

        // With no stored mode the player falls back to SURVIVAL.
        player.setGameMode(previous != null ? previous : GameMode.SURVIVAL);
        if (back != null) {
            player.teleport(back);
        }
        showToEveryone(player);

        player.sendMessage(ChatColor.GREEN + Lang.text(player, "Ты вышел из режима наблюдателя.", "You left spectator mode."));
        return true;
    }

    /** Hides the spectator from all non-spectator online players. */
    private void hideFromEveryone(Player spectator) {
        for (Player other : Bukkit.getOnlinePlayers()) {
            // Other spectators are skipped and keep seeing the new spectator.
            if (other.equals(spectator) || isSpectator(other.getUniqueId())) {
                continue;
            }
            other.hidePlayer(plugin, spectator);
        }
    }

    /** Reveals a player who stops spectating to everyone already online. */
    private void showToEveryone(Player spectator) {
        for (Player other : Bukkit.getOnlinePlayers()) {
            if (other.equals(spectator)) {
                continue;
            }
            other.showPlayer(plugin, spectator);
        }
    }

    /** Keeps a non-spectator player from seeing spectators. */
    public void applyVisibilityFor(Player joiner) {
        // A spectator viewer sees everyone, so nothing is hidden from them.
        if (isSpectator(joiner.getUniqueId())) {
            return;
        }
        // Spectators who are offline are skipped, because getPlayer returns null for them.
        for (UUID spectatorId : returnPoints.keySet()) {
            Player spectator = Bukkit.getPlayer(spectatorId);
            if (spectator != null) {
                joiner.hidePlayer(plugin, spectator);
            }
        }
    }

    private Location resolveArenaLocation() {
        // A missing world makes enter refuse before any state is stored.
        String worldName = plugin.getConfig().getString("moba-world", "mobaworld");
        World world = plugin.getServer().getWorld(worldName);
        return world != null ? world.getSpawnLocation() : null;
    }

    public void clearAll() {
        // The keys are copied because leave removes from returnPoints; iterating the live key set
        // would throw ConcurrentModificationException.
        for (UUID id : new ArrayList<>(returnPoints.keySet())) {
            Player online = Bukkit.getPlayer(id);
            if (online != null) {
                leave(online);
                continue;
            }
            // The player is offline: just drop the stored return data.
            returnPoints.remove(id);
            previousModes.remove(id);
        }
    }
}
