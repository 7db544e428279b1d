/*
 * Cancels block breaking and placing in the configured moba world and tells the player why in
 * their own language. Players that MatchManager reports as editing are exempt. The spawn world is
 * not protected here. The world name comes from the config on every event.
 */
package ru.privotix.match;

import java.util.UUID;

import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.plugin.Plugin;

import ru.privotix.lang.Lang;

/** Blocks breaking and placing blocks in the moba world for players not in edit mode. */
public class WorldProtectionListener implements Listener {

    private final Plugin plugin;
    private final MatchManager match;

    public WorldProtectionListener(Plugin plugin, MatchManager match) {
        this.plugin = plugin;
        this.match = match;
    }

    @EventHandler(ignoreCancelled = true)
    public void onBreak(BlockBreakEvent event) {
        // With ignoreCancelled, events already cancelled elsewhere skip this check and the
        // message.
        if (!isProtectedFor(event.getPlayer().getUniqueId(), event.getBlock().getWorld().getName())) return;
        event.setCancelled(true);
        event.getPlayer().sendMessage(ChatColor.RED +
                Lang.text(event.getPlayer(),
                        "Карта mobaworld защищена. Зайти в редактирование: /moba map edit (только опы).",
                        "The mobaworld map is protected. To edit it: /moba map edit (operators only)."));
    }

    @EventHandler(ignoreCancelled = true)
    public void onPlace(BlockPlaceEvent event) {
        // Uses the same rule and the same message as breaking, so the two handlers must be kept in
        // step.
        if (!isProtectedFor(event.getPlayer().getUniqueId(), event.getBlock().getWorld().getName())) return;
        event.setCancelled(true);
        event.getPlayer().sendMessage(ChatColor.RED +
                Lang.text(event.getPlayer(),
                        "Карта mobaworld защищена. Зайти в редактирование: /moba map edit (только опы).",
                        "The mobaworld map is protected. To edit it: /moba map edit (operators only)."));
    }

    /**
     * The world must match exactly. Outside it, edit mode does not matter and nothing is blocked.
     */
    private boolean isProtectedFor(UUID playerId, String worldName) {
        String mobaWorld = plugin.getConfig().getString("moba-world", "mobaworld");
        if (!worldName.equals(mobaWorld)) return false;
        // Only the edit flag decides. There is no operator check here.
        return !match.isEditing(playerId);
    }
}
