/*
 * Cancels creature spawns in the two configured worlds unless the spawn reason is one of four
 * explicit reasons. The world names are read from the plugin config on every event, so edits apply
 * after a config reload without registering the listener again. Spawns in other worlds, and spawns
 * already cancelled by an earlier listener, are not touched.
 */
package ru.privotix.match;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.plugin.Plugin;

/**
 * Blocks natural mob spawns in the MOBA world and the spawn world.
 *
 * <p>Only custom, slime-split, command and spawn-egg spawns are let through.
 */
public class NaturalSpawnGuard implements Listener {

    private final Plugin plugin;
    private final MatchManager match;

    public NaturalSpawnGuard(Plugin plugin, MatchManager match) {
        this.plugin = plugin;
        this.match = match;
    }

    @EventHandler(ignoreCancelled = true)
    public void onSpawn(CreatureSpawnEvent event) {
        String worldName = event.getEntity().getWorld().getName();
        // The defaults apply when the config has no key. Names are compared exactly, with
        // case-sensitive String.equals.
        String mobaWorld = plugin.getConfig().getString("moba-world", "mobaworld");
        String spawnWorld = plugin.getConfig().getString("spawn-world", "world");
        if (!worldName.equals(mobaWorld) && !worldName.equals(spawnWorld)) return;
        if (isAllowedReason(event.getSpawnReason())) return;
        event.setCancelled(true);
    }

    /**
     * Every other reason, including natural, spawner and breeding spawns, is blocked in these
     * worlds.
     */
    private boolean isAllowedReason(CreatureSpawnEvent.SpawnReason reason) {
        return reason == CreatureSpawnEvent.SpawnReason.CUSTOM
                || reason == CreatureSpawnEvent.SpawnReason.SLIME_SPLIT
                || reason == CreatureSpawnEvent.SpawnReason.COMMAND
                || reason == CreatureSpawnEvent.SpawnReason.SPAWNER_EGG;
    }
}
