/*
 * Handles clicks on the talent UI. The LOWEST-priority handler catches clicks on talent slot items
 * in the player's own inventory, cancels them, and opens that tier's menu when the item carries a
 * tier tag. The second handler cancels every click while a talent menu is the open view. When the
 * clicked item is a talent icon in the menu itself, it picks the talent, closes the menu and then
 * opens the next pending tier, if any. Drags into a talent menu are cancelled as well.
 */
package ru.privotix.levels;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;

import ru.privotix.inventory.ItemChestManager;

public class TalentGuiListener implements Listener {

    private final LevelManager levelManager;
    private final Plugin plugin;

    public TalentGuiListener(LevelManager levelManager, Plugin plugin) {
        this.levelManager = levelManager;
        this.plugin = plugin;
    }

    /**
     * The event is cancelled even for locked or picked slot items, which have no tier, so no slot
     * item can be moved.
     */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onTalentSlotClick(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player player)) {
            return;
        }
        if (event.getClickedInventory() == null
                || !event.getClickedInventory().equals(player.getInventory())
                || !ItemChestManager.TALENT_SLOTS.contains(event.getSlot())) {
            return;
        }
        event.setCancelled(true);
        Integer tier = levelManager.getTalentSlotTier(event.getCurrentItem());
        if (tier == null) {
            return;
        }
        // The menu opens on the next tick instead of inside the click event that is still being
        // processed.
        plugin.getServer().getScheduler().runTask(plugin, () -> levelManager.openTalentMenu(player, tier));
    }

    @EventHandler
    public void onClick(InventoryClickEvent event) {
        InventoryHolder holder = event.getInventory().getHolder();
        if (!(holder instanceof LevelManager.TalentGuiHolder)) {
            return;
        }
        // The click is cancelled before the other checks, so clicks in the player's own inventory
        // below the menu cannot move items either.
        event.setCancelled(true);
        if (!(event.getWhoClicked() instanceof Player player)) {
            return;
        }
        // Only clicks in the menu itself can select a talent.
        if (event.getClickedInventory() == null
                || !(event.getClickedInventory().getHolder() instanceof LevelManager.TalentGuiHolder)) {
            return;
        }
        ItemStack clicked = event.getCurrentItem();
        if (clicked == null) {
            return;
        }

        Talent picked = matchTalent(clicked);
        if (picked == null) {
            return;
        }

        // After a successful pick, the next pending tier opens on the next tick. When nothing is
        // pending, openTalentMenu returns false and the menu stays closed.
        if (levelManager.chooseTalent(player, picked)) {
            player.closeInventory();
            plugin.getServer().getScheduler().runTask(plugin, () -> levelManager.openTalentMenu(player));
        }
    }

    @EventHandler
    public void onDrag(InventoryDragEvent event) {
        if (event.getInventory().getHolder() instanceof LevelManager.TalentGuiHolder) {
            event.setCancelled(true);
        }
    }

    private Talent matchTalent(ItemStack item) {
        return levelManager.matchTalentIcon(item);
    }
}
