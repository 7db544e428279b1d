/*
 * Handles the /mob command for players. The first argument picks one of three actions: hand out
 * the map-editor stick, print every stored map point with its block coordinates, or delete all
 * points. Non-player senders and a missing argument get a message and stop early. While the match
 * manager reports a running match, every subcommand except list is refused before the switch is
 * reached. Every path returns true, so Bukkit never prints the command's usage text on its own.
 */
package ru.privotix.mappoints;

import java.util.List;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

import ru.privotix.creeps.CampManager;
import ru.privotix.match.MatchManager;
import ru.privotix.midboss.MidbossManager;
import ru.privotix.towers.TowerManager;

/**
 * /mob stick | list | clear
 *
 *   stick  — выдаёт палку-редактор карты.
 *   list   — список точек с координатами.
 *   clear  — удалить все точки (и снять их привязки).
 *
 * Ограничение: stick и clear недоступны, пока идёт матч.
 */
public class MobCommand implements CommandExecutor {

    /**
     * matchManager is only read to block edits during a match, while the camp, tower and midboss
     * managers are only used when clearing points.
     */
    private final EditorStickListener stickListener;
    private final MapPointManager     mapPointManager;
    private final CampManager         campManager;
    private final TowerManager        towerManager;
    private final MidbossManager      midbossManager;
    private final MatchManager        matchManager;

    public MobCommand(EditorStickListener stickListener,
                      MapPointManager     mapPointManager,
                      CampManager         campManager,
                      TowerManager        towerManager,
                      MidbossManager      midbossManager,
                      MatchManager        matchManager) {
        this.stickListener   = stickListener;
        this.mapPointManager = mapPointManager;
        this.campManager     = campManager;
        this.towerManager    = towerManager;
        this.midbossManager  = midbossManager;
        this.matchManager    = matchManager;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Players only, since the stick goes into an inventory.
        if (!(sender instanceof Player player)) {
            sender.sendMessage("Только для игроков.");
            return true;
        }
        if (args.length == 0) {
            player.sendMessage(ChatColor.YELLOW + "Использование: /mob stick | list | clear");
            return true;
        }

        // Lower-casing happens before the match check, so "LIST" still works mid-match and "Stick"
        // is blocked just like "stick". An unknown word is also refused during a match rather than
        // getting the usage text.
        String sub = args[0].toLowerCase();

        // Во время матча доступен только list.
        if (!sub.equals("list") && matchManager.isRunning()) {
            player.sendMessage(ChatColor.RED + "Эта команда недоступна во время матча.");
            return true;
        }

        switch (sub) {
            case "stick" -> {
                player.getInventory().addItem(stickListener.createStick());
                player.sendMessage(ChatColor.GREEN + "Держи палку-редактор карты.");
            }
            case "list" -> {
                List<MapPoint> points = mapPointManager.getAll();
                if (points.isEmpty()) {
                    player.sendMessage(ChatColor.GRAY + "Точек пока нет.");
                    // The early return skips the "(0)" header.
                    return true;
                }
                player.sendMessage(ChatColor.GOLD + "Точки карты (" + points.size() + "):");
                for (MapPoint p : points) {
                    Location loc = p.getLocation();
                    // Block coordinates are floored, so an x of -0.5 is shown as -1.
                    player.sendMessage(ChatColor.GRAY + " - " + p.getType().getDisplayName()
                            + ChatColor.GRAY + " @ " + loc.getBlockX()
                            + " " + loc.getBlockY()
                            + " " + loc.getBlockZ());
                }
            }
            case "clear" -> {
                // Перед удалением снимаем привязки к лагерям, башням и мидбоссу.
                for (MapPoint p : mapPointManager.getAll()) {
                    // All three binders run for every point, whatever its type, and removal by id
                    // comes only after they finish.
                    MapPointCampBinder.unbind(p, campManager);
                    MapPointTowerBinder.unbind(p, towerManager);
                    MapPointMidbossBinder.unbind(p, midbossManager);
                    mapPointManager.removePoint(p.getId());
                }
                // This confirmation is sent even when there were no points to delete.
                player.sendMessage(ChatColor.RED + "Все точки карты удалены.");
            }
            // Reached only for unknown words outside a match.
            default -> player.sendMessage(ChatColor.YELLOW + "Использование: /mob stick | list | clear");
        }
        return true;
    }
}
