/*
 * Creates revival star items, hands them to players, and keeps one expiry timer per player that
 * removes a star after EXPIRE_TICKS (3600 ticks). A star is recognised by its type plus a byte
 * stored in its persistent data under the plugin's revival_star key, so its name and lore do not
 * matter. On death, consumeIfPresentOnDeath takes one star, cancels that player's timer and
 * records whether the death used a star. wasRevivalDeath reads that flag until clearDeathFlag or
 * clearAll removes it. The chest manager is optional and set after construction; it only decides
 * where a granted star is placed.
 */
package ru.privotix.items;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;

import ru.privotix.inventory.ItemChestManager;
import ru.privotix.lang.Lang;

/**
 * «Звезда возрождения» ({@code NETHER_STAR} с PDC-меткой): при смерти расходуется и
 * помечает смерть как возрождающую; если не пригодилась, сама исчезает через 3 минуты.
 */
public class RevivalStarManager {

	/** 3 минуты. */
	private static final long EXPIRE_TICKS = 20L * 60 * 3;

	public static final String STAR_NAME = "§d§lЗвезда возрождения";

	private final Plugin plugin;
	private final NamespacedKey starKey;
	/**
	 * Holds at most one pending task per player id, because cancelExpiry runs before every new
	 * schedule.
	 */
	private final Map<UUID, BukkitTask> expiryTasks = new HashMap<>();
	/** Была ли последняя смерть игрока смертью со звездой. */
	private final Map<UUID, Boolean> revivalDeathFlags = new HashMap<>();
	private ItemChestManager chestManager;

	public RevivalStarManager(Plugin plugin) {
		this.plugin = plugin;
		this.starKey = new NamespacedKey(plugin, "revival_star");
	}

	private ItemStack createStarItem() {
		ItemStack star = new ItemStack(Material.NETHER_STAR);
		ItemMeta meta = star.getItemMeta();
		meta.setDisplayName(STAR_NAME);
		meta.setLore(List.of(
			ChatColor.GRAY + "При смерти исчезает, возрождение через 5 сек",
			ChatColor.GRAY + "ровно на месте смерти, без потери золота.",
			ChatColor.DARK_GRAY + "Исчезает сама через 3 минуты, если не пригодится."
		));
		meta.getPersistentDataContainer().set(starKey, PersistentDataType.BYTE, (byte) 1);
		star.setItemMeta(meta);
		return star;
	}

	public void setChestManager(ItemChestManager chestManager) {
		this.chestManager = chestManager;
	}

	/** Выдаёт звезду: в первый пассивный слот с маркером, иначе в инвентарь; перезапускает таймер исчезновения. */
	public void grant(Player player) {
		ItemStack star = createStarItem();
		boolean placed = false;
		if (chestManager != null) {
			PlayerInventory inv = player.getInventory();
			// Slots are tried in PASSIVE_SLOTS order, and the first marker found is replaced by
			// the star.
			for (int slot : ItemChestManager.PASSIVE_SLOTS) {
				if (chestManager.isMarker(inv.getItem(slot))) {
					inv.setItem(slot, star);
					placed = true;
					break;
				}
			}
		}
		// Fallback used when there is no chest manager or no passive slot holds a marker.
		if (!placed) player.getInventory().addItem(star);
		player.sendMessage(ChatColor.LIGHT_PURPLE + Lang.text(player,
				"Ты получил ", "You received ") + STAR_NAME + ChatColor.LIGHT_PURPLE + "!");

		UUID id = player.getUniqueId();
		// Granting again restarts the full three minutes; the earlier timer is cancelled rather
		// than left to remove a star early.
		cancelExpiry(id);
		BukkitTask task = Bukkit.getScheduler().runTaskLater(plugin, () -> {
			// Removes whichever star the inventory scan finds first, which need not be the one
			// granted here.
			if (removeOneStar(player)) {
				player.sendMessage(ChatColor.GRAY + STAR_NAME + ChatColor.GRAY
						+ Lang.text(player, " исчезла - время вышло.", " is gone - time ran out."));
			}
			// Removes its own entry after running, so the map holds only pending tasks.
			expiryTasks.remove(id);
		}, EXPIRE_TICKS);
		expiryTasks.put(id, task);
	}

	private void cancelExpiry(UUID id) {
		BukkitTask previous = expiryTasks.remove(id);
		if (previous != null) previous.cancel();
	}

	public void clearAll() {
		// Pending timers are cancelled, not just forgotten, so none of them fires after the maps
		// are cleared.
		for (BukkitTask task : expiryTasks.values()) task.cancel();
		expiryTasks.clear();
		revivalDeathFlags.clear();
	}

	private boolean isStarItem(ItemStack item) {
		return item != null && item.getType() == Material.NETHER_STAR
				&& item.hasItemMeta()
				&& item.getItemMeta().getPersistentDataContainer().has(starKey, PersistentDataType.BYTE);
	}

	/** Убирает из инвентаря одну звезду; возвращает, была ли она найдена. */
	private boolean removeOneStar(Player player) {
		PlayerInventory inv = player.getInventory();
		// Scans slot indexes from 0 upward and stops at the first star stack.
		for (int i = 0; i < inv.getSize(); i++) {
			ItemStack star = inv.getItem(i);
			if (isStarItem(star)) {
				// One star of a stack is taken; the last one clears the slot.
				if (star.getAmount() > 1) star.setAmount(star.getAmount() - 1);
				else inv.setItem(i, null);
				return true;
			}
		}
		return false;
	}

	public boolean hasStar(Player player) {
		PlayerInventory inv = player.getInventory();
		for (int i = 0; i < inv.getSize(); i++) {
			if (isStarItem(inv.getItem(i))) return true;
		}
		return false;
	}

	/**
	 * Если у игрока есть звезда, расходует её, отменяет таймер и проигрывает эффект тотема.
	 * Результат запоминается как флаг последней смерти.
	 */
	public boolean consumeIfPresentOnDeath(Player player) {
		boolean had = removeOneStar(player);
		// Stored even when false, so a death without a star overwrites an earlier revival flag.
		revivalDeathFlags.put(player.getUniqueId(), had);
		if (had) {
			// The timer is cancelled only when a star was actually used.
			cancelExpiry(player.getUniqueId());
			playTotemEffect(player);
		}
		return had;
	}

	private void playTotemEffect(Player player) {
		player.getWorld().playSound(player.getLocation(), Sound.ITEM_TOTEM_USE, 1f, 1f);
		player.getWorld().spawnParticle(Particle.TOTEM_OF_UNDYING,
				player.getLocation().add(0, 1, 0), 30, 0.5, 0.5, 0.5, 0.05);
	}

	public boolean wasRevivalDeath(UUID playerId) {
		// A player with no recorded death reads as false.
		return revivalDeathFlags.getOrDefault(playerId, false);
	}

	public void clearDeathFlag(UUID playerId) {
		revivalDeathFlags.remove(playerId);
	}
}
