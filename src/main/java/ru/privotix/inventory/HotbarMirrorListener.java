/*
 * Hotbar mirror items stand in for items kept in the player's chest slots. A right-click with a
 * mirror finds its source slot through the chest manager, activates the item found there if it is
 * active, and then resyncs the mirrors. The other handlers stop mirrors from dealing normal melee
 * damage, from interacting with entities, from being moved by clicks or number keys, from being
 * dropped, and from appearing in death drops. The listener keeps no state of its own; it reads the
 * player's inventory and delegates to ItemChestManager and ActiveItemManager.
 */
package ru.privotix.inventory;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;

import ru.privotix.items.ActiveItemManager;
import ru.privotix.items.MobaItem;
import ru.privotix.match.MatchManager;

public class HotbarMirrorListener implements Listener {

    private final ItemChestManager chestManager;
    private final ActiveItemManager activeItemManager;
    private final MatchManager matchManager;
    private final Plugin plugin;

    public HotbarMirrorListener(ItemChestManager chestManager,
                                ActiveItemManager activeItemManager,
                                MatchManager matchManager,
                                Plugin plugin) {
        this.chestManager = chestManager;
        this.activeItemManager = activeItemManager;
        this.matchManager = matchManager;
        this.plugin = plugin;
    }

    @EventHandler
    public void onUse(PlayerInteractEvent e) {
        // Outside a running match, right-clicks pass through untouched.
        if (!matchManager.isRunning()) return;
        Action a = e.getAction();
        if (a != Action.RIGHT_CLICK_AIR && a != Action.RIGHT_CLICK_BLOCK) return;
        // The event comes once for each hand; the main hand's is the use.
        if (e.getHand() != EquipmentSlot.HAND) return;
        Player p = e.getPlayer();
        ItemStack hand = p.getInventory().getItemInMainHand();
        // A null slot means the held stack is not a mirror, so ordinary items keep their normal
        // use.
        Integer slot = chestManager.getMirrorSourceSlot(hand);
        if (slot == null) return;

        // The event is cancelled before activation, so the held stack's own vanilla use does not
        // happen alongside it.
        e.setCancelled(true);
        ItemStack chestItem = p.getInventory().getItem(slot);
        // The item's data is read from the chest slot the mirror points to, not from the stack in
        // hand.
        MobaItem item = MobaItem.fromStack(chestItem);
        if (item != null && item.isActive()) {
            activeItemManager.tryActivate(p, item);
            // After an activation the resync is handed to the scheduler and runs after this
            // handler and tryActivate return; for an inactive or unreadable item the resync runs
            // at once instead.
            plugin.getServer().getScheduler().runTask(plugin,
                    () -> chestManager.syncHotbarMirrors(p, activeItemManager));
        } else {
            chestManager.syncHotbarMirrors(p, activeItemManager);
        }
    }

    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onMirrorMeleeSwing(EntityDamageByEntityEvent e) {

        if (!(e.getDamager() instanceof Player p)) return;
        if (activeItemManager.isCastingItemDamage(p.getUniqueId())) return; // active hits keep their damage
        if (chestManager.isMirrorItem(p.getInventory().getItemInMainHand())) {
            // Any other hit made while holding a mirror is set to 1.0 damage; at LOWEST priority
            // this runs first, so later handlers see this value and may still change it.
            e.setDamage(1.0);
        }
    }

    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onMirrorEntityClick(PlayerInteractEntityEvent e) {
        // This check runs whether or not a match is running, so mirrors never interact with
        // entities.
        if (chestManager.isMirrorItem(e.getPlayer().getInventory().getItemInMainHand())) {
            e.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onClick(InventoryClickEvent e) {
        // The click is blocked if either the clicked stack or the stack on the cursor is a mirror.
        if (chestManager.isMirrorItem(e.getCurrentItem()) || chestManager.isMirrorItem(e.getCursor())) {
            e.setCancelled(true);
            return;
        }
        // A number-key click swaps with hotbar slot getHotbarButton(), which is -1 for other
        // clicks; blocking it when that slot holds a mirror stops the mirror being swapped out by
        // its key.
        if (e.getClick() == ClickType.NUMBER_KEY && e.getHotbarButton() >= 0) {
            if (chestManager.isMirrorItem(e.getWhoClicked().getInventory().getItem(e.getHotbarButton()))) {
                e.setCancelled(true);
            }
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onDrop(PlayerDropItemEvent e) {
        if (chestManager.isMirrorItem(e.getItemDrop().getItemStack())) {
            e.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onDeath(PlayerDeathEvent e) {
        // This handler removes only mirror stacks from the drop list.
        e.getDrops().removeIf(chestManager::isMirrorItem);
    }
}
