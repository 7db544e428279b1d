/*
 * Each run exits early unless a match is running and the world named by the moba-world config key
 * (default mobaworld) is loaded. Otherwise every player there gets full food and saturation plus
 * healing, which RegenDebuffManager.scale adjusts per player and which is capped at maximum
 * health.
 */
package ru.privotix.inventory;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitRunnable;

import ru.privotix.items.RegenDebuffManager;
import ru.privotix.match.MatchManager;

// Во время идущего матча игрокам в мире MOBA восстанавливаем сытость и лечим на REGEN_AMOUNT HP.
public class PlayerConditionTask extends BukkitRunnable {

    /**
     * 80 ticks is 4 seconds at the standard 20 ticks per second.
     */
    public static final long PERIOD_TICKS = 80L;
    private static final double REGEN_AMOUNT = 3.0;

    private final Plugin plugin;
    private final MatchManager matchManager;
    private final RegenDebuffManager regenDebuffManager;

    public PlayerConditionTask(Plugin plugin, MatchManager matchManager, RegenDebuffManager regenDebuffManager) {
        this.plugin = plugin;
        this.matchManager = matchManager;
        this.regenDebuffManager = regenDebuffManager;
    }

    @Override
    public void run() {
        if (!matchManager.isRunning()) return;
        // The world name is read from the config on every run rather than cached.
        String mobaWorldName = plugin.getConfig().getString("moba-world", "mobaworld");
        World world = Bukkit.getWorld(mobaWorldName);
        if (world == null) return;

        for (Player player : world.getPlayers()) {
            player.setFoodLevel(20);
            player.setSaturation(20.0f);

            // Лечение с ограничением по максимальному здоровью.
            double maxHealth = 20.0;
            // When the player has no max-health attribute, the default of 20.0 is kept.
            org.bukkit.attribute.AttributeInstance maxHealthAttr = player.getAttribute(Attribute.MAX_HEALTH);
            if (maxHealthAttr != null) maxHealth = maxHealthAttr.getValue();
            // The cap keeps setHealth from going above maximum health, which Bukkit rejects. For
            // example, 18 HP with a scaled 3.0 and a maximum of 20 gives 20.
            double newHealth = Math.min(maxHealth, player.getHealth() + regenDebuffManager.scale(player.getUniqueId(), REGEN_AMOUNT));
            player.setHealth(newHealth);
        }
    }
}
