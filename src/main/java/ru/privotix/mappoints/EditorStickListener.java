/*
 * Turns a tagged blaze rod into a map editor. Right-clicking a block opens a chest menu with one
 * icon per MapPointType, and clicking an icon adds a point of that type above the block and binds
 * it to the camp, tower and midboss managers. Sneak plus left-click removes the nearest point
 * within REMOVE_RADIUS and unbinds it the same way. The clicked location reaches the menu click
 * through the MapPointGuiHolder, and slot numbers map straight to enum order, so openTypeSelector
 * and onGuiClick have to agree on that layout.
 */
package ru.privotix.mappoints;

import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;

import ru.privotix.creeps.CampManager;
import ru.privotix.lang.Lang;
import ru.privotix.midboss.MidbossManager;
import ru.privotix.towers.TowerManager;

public class EditorStickListener implements Listener {

	/**
	 * Search radius in blocks around the target, handed to removeNearest.
	 */
	private static final double REMOVE_RADIUS = 2.5;
	private final Plugin plugin;

	private final MapPointManager mapPointManager;
	private final CampManager campManager;
	private final TowerManager towerManager;
	private final MidbossManager midbossManager;
	/**
	 * The stick is recognised by this persistent-data tag, not by its name, so a renamed stick
	 * still works and a plain blaze rod does not.
	 */
	private final NamespacedKey editorToolKey;

	public EditorStickListener(Plugin plugin, MapPointManager mapPointManager, CampManager campManager,
                               TowerManager towerManager, MidbossManager midbossManager) {
		this.plugin = plugin;
		this.mapPointManager = mapPointManager;
		this.campManager = campManager;
		this.towerManager = towerManager;
		this.midbossManager = midbossManager;
		this.editorToolKey = new NamespacedKey(plugin, "editor_tool");
	}

	public ItemStack createStick() {
		ItemStack stick = new ItemStack(Material.BLAZE_ROD);
		ItemMeta meta = stick.getItemMeta();
		meta.setDisplayName(ChatColor.LIGHT_PURPLE + "" + ChatColor.BOLD + "Редактор карты");
		meta.setLore(List.of(
				ChatColor.GRAY + "ПКМ по блоку " + ChatColor.WHITE + "- поставить объект",
				ChatColor.GRAY + "Шифт+ЛКМ по блоку " + ChatColor.WHITE + "- убрать ближайший объект"));
		meta.getPersistentDataContainer().set(editorToolKey, PersistentDataType.BYTE, (byte) 1);
		stick.setItemMeta(meta);
		return stick;
	}

	private boolean isEditorStick(ItemStack item) {
		if (item == null || item.getType() != Material.BLAZE_ROD || !item.hasItemMeta()) return false;
		Byte flag = item.getItemMeta().getPersistentDataContainer().get(editorToolKey, PersistentDataType.BYTE);
		// Only the byte value 1 set by createStick counts.
		return flag != null && flag == 1;
	}

    @EventHandler
    public void onInteract(PlayerInteractEvent event) {
        if (!isEditorStick(event.getItem())) return;
        // Clicks on air carry no block and are ignored.
        if (event.getClickedBlock() == null) return;
        Player player = event.getPlayer();
        // Top centre of the clicked block: a block at (10, 64, -3) gives (10.5, 65, -3.5).
        Location target = event.getClickedBlock().getLocation().add(0.5, 1, 0.5);

        // A left-click without sneaking matches neither branch, so it is not cancelled here.
        if (event.getAction() == Action.LEFT_CLICK_BLOCK && player.isSneaking()) {
            event.setCancelled(true);
            MapPoint removed = mapPointManager.removeNearest(target, REMOVE_RADIUS);
            if (removed != null) {
                // The removed point goes to all three binders so that each manager can drop
                // whatever it linked to the point.
                MapPointCampBinder.unbind(removed, campManager);
                MapPointTowerBinder.unbind(removed, towerManager);
                MapPointMidbossBinder.unbind(removed, midbossManager);
                player.sendMessage(ChatColor.RED + Lang.text(player, "Удалено: ", "Removed: ") + removed.getType().getDisplayName());
            } else {
                player.sendMessage(ChatColor.GRAY + Lang.text(player, "Рядом нет точек для удаления.", "No points nearby to remove."));
            }
        } else if (event.getAction() == Action.RIGHT_CLICK_BLOCK) {
            event.setCancelled(true);
            openTypeSelector(player, target);
        }
    }

    /** Slots for the type-picker chest GUI: enough rows to fit every MapPointType, between 1 and 6 rows. */
    private int guiSize() {
        // Example: 20 types give ceil(20 / 9.0) = 3 rows, so 27 slots; more than 54 types are
        // capped at 6 rows, and the fill loop leaves out the rest.
        int rows = (int) Math.ceil(MapPointType.values().length / 9.0);
        rows = Math.max(1, Math.min(rows, 6));
        return rows * 9;
    }

    private void openTypeSelector(Player player, Location target) {
        // The holder keeps the target for onGuiClick and is linked to the inventory after it is
        // created.
        MapPointGuiHolder holder = new MapPointGuiHolder(target);
        Inventory gui = Bukkit.createInventory(holder, guiSize(), ChatColor.DARK_GRAY + "Что поставить сюда?");
        holder.setInventory(gui);
        MapPointType[] types = MapPointType.values();
        // Slot i shows types[i]; onGuiClick reads the slot back as the same index.
        for (int i = 0; i < types.length && i < gui.getSize(); i++) {
            MapPointType type = types[i];
            ItemStack icon = new ItemStack(type.getIcon());
            ItemMeta meta = icon.getItemMeta();
            meta.setDisplayName(type.getDisplayName());
            icon.setItemMeta(meta);
            gui.setItem(i, icon);
        }
        player.openInventory(gui);
    }

    @EventHandler
    public void onGuiClick(InventoryClickEvent event) {
        if (!(event.getInventory().getHolder() instanceof MapPointGuiHolder holder)) return;
        // Cancelling before the clicked-inventory check also blocks moving items in the player's
        // own inventory while the menu is open.
        event.setCancelled(true);
        // Only clicks in the selector itself count, not in the player's own inventory.
        if (event.getClickedInventory() == null || !event.getClickedInventory().equals(event.getInventory())) return;

        int slot = event.getSlot();
        MapPointType[] types = MapPointType.values();
        // Empty slots past the last type are ignored.
        if (slot < 0 || slot >= types.length) return;

        MapPointType chosen = types[slot];
        // Uses the stored location, so the point lands at the right-clicked block even if the
        // player has moved since.
        MapPoint point = mapPointManager.addPoint(chosen, holder.getTargetLocation());
        MapPointCampBinder.bind(point, campManager);
        MapPointTowerBinder.bind(point, towerManager);
        MapPointMidbossBinder.bind(point, midbossManager);
        Player player = (Player) event.getWhoClicked();
        player.closeInventory();
        player.sendMessage(ChatColor.GREEN + Lang.text(player, "Поставлено: ", "Placed: ") + chosen.getDisplayName());
    }
}
