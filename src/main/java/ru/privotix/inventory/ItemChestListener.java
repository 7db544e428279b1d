/*
 * Guards the chest area of the player inventory, where shop items sit in working slots and markers
 * fill the rest. Clicks, shift-clicks, number keys and drags are checked so that shop items enter
 * working slots only by way of markers and never reach armor or the off hand, while markers, the
 * opener and the talent opener stay in place. Accepted changes schedule a marker refill and a
 * hotbar mirror resync for a later tick. On death all drops and experience are cleared, and on
 * respawn during a match the hotbar items and mirrors are restored on a later tick.
 */
package ru.privotix.inventory;

import com.destroystokyo.paper.event.player.PlayerArmorChangeEvent;

import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.plugin.Plugin;

import ru.privotix.items.ActiveItemManager;
import ru.privotix.items.MobaItem;
import ru.privotix.lang.Lang;
import ru.privotix.levels.LevelManager;
import ru.privotix.match.MatchManager;

public class ItemChestListener implements Listener {

    private final ItemChestManager chestManager;
    private final MatchManager matchManager;
    private final ActiveItemManager activeItemManager;
    private final Plugin plugin;
    private final LevelManager levelManager;

    public ItemChestListener(ItemChestManager chestManager, MatchManager matchManager,
                             ActiveItemManager activeItemManager, Plugin plugin,
                             LevelManager levelManager) {
        this.chestManager = chestManager;
        this.matchManager = matchManager;
        this.activeItemManager = activeItemManager;
        this.plugin = plugin;
        this.levelManager = levelManager;
    }

    @EventHandler(ignoreCancelled = true)
    public void onArmorChange(PlayerArmorChangeEvent e) {
        // If a shop item reaches an armor slot by any route, the armor is reset and the markers
        // are refilled.
        if (MobaItem.fromStack(e.getNewItem()) != null) {
            Player p = e.getPlayer();
            p.getInventory().setArmorContents(null);
            chestManager.fillMarkers(p);
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onDropOpener(PlayerDropItemEvent e) {
        if (chestManager.isOpenerItem(e.getItemDrop().getItemStack())) {
            e.setCancelled(true);
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onClick(InventoryClickEvent e) {
        if (!(e.getWhoClicked() instanceof Player p)) return;

        int clickedSlot = e.getSlot();

        // In PlayerInventory, indices 36–39 are armor and 40 is the off hand; the equality check
        // makes sure the index belongs to the player's own inventory and not to an open container.
        boolean armorOrOffHand = (clickedSlot >= 36 && clickedSlot <= 40) && p.getInventory().equals(e.getClickedInventory());
        if (armorOrOffHand && (MobaItem.fromStack(e.getCursor()) != null
                || MobaItem.fromStack(e.getCurrentItem()) != null)) {
            e.setCancelled(true);
            return;
        }

        // A shift-click on a shop item in the player's own inventory replaces the vanilla move
        // with handleShiftTransfer, which picks a free marker slot.
        if (e.getClick().isShiftClick() && MobaItem.fromStack(e.getCurrentItem()) != null
                && e.getClickedInventory() != null && e.getClickedInventory().equals(p.getInventory())) {
            e.setCancelled(true);
            handleShiftTransfer(p, e.getSlot(), e.getCurrentItem(), MobaItem.fromStack(e.getCurrentItem()));
            return;
        }

        if (e.getClick() == ClickType.NUMBER_KEY && e.getHotbarButton() >= 0) {
            ItemStack current = e.getCurrentItem();
            ItemStack hotbarCur = p.getInventory().getItem(e.getHotbarButton());
            // The swap is blocked if it would pull a marker out or move the opener from its hotbar
            // slot; every number-key click returns here without the checks below.
            if (chestManager.isMarker(current) || chestManager.isOpenerItem(hotbarCur)) {
                e.setCancelled(true);
            }
            return;
        }

        // The checks below deal only with clicks inside the player's own inventory.
        if (e.getClickedInventory() == null || !e.getClickedInventory().equals(p.getInventory())) return;
        int slot = e.getSlot();
        ItemStack current = e.getCurrentItem();

        // slot 17 holds the talent menu opener
        if (slot == ItemChestManager.TALENT_OPENER_SLOT && chestManager.isTalentOpenerItem(current)) {
            e.setCancelled(true);
            // When levelManager is null, the click is still cancelled but no menu opens.
            if (levelManager != null) {
                levelManager.openTalentMenu(p);
            }
            return;
        }

        // Markers can never be picked up. Clicking one with a shop item on the cursor places that
        // item, but only into a working slot that canPlace accepts.
        if (chestManager.isMarker(current)) {
            e.setCancelled(true);
            ItemStack cursor = e.getCursor();
            // With an empty cursor or another marker on the cursor, the click simply does nothing.
            if (cursor == null || cursor.getType().isAir() || chestManager.isMarker(cursor)) return;
            if (!chestManager.isWorkingSlot(slot)) return;
            MobaItem mobaItem = MobaItem.fromStack(cursor);
            if (mobaItem == null) {
                p.sendMessage(ChatColor.RED + Lang.text(p,
                        "Сюда можно класть только предметы из магазина.",
                        "Only shop items can be placed here."));
                return;
            }
            if (!chestManager.canPlace(mobaItem, slot)) {
                p.sendMessage(ChatColor.RED + Lang.text(p,
                        "Активные предметы можно класть только в ",
                        "Active items can only go in ") + ChatColor.GOLD + Lang.text(p, "оранжевые", "orange")
                        + ChatColor.RED + Lang.text(p, " слоты.", " slots."));
                return;
            }

            // For example, an active item on the cursor over a marker in an allowed working slot:
            // a clone replaces the marker and the cursor is cleared, while the event stays
            // cancelled so vanilla does not move it a second time.
            e.getClickedInventory().setItem(slot, cursor.clone());
            e.setCursor(null);
            plugin.getServer().getScheduler().runTask(plugin,
                    () -> chestManager.syncHotbarMirrors(p, activeItemManager));
            return;
        }

        // A shop item on the cursor may only go into a working slot; a click on any other slot
        // with it is refused.
        if (MobaItem.fromStack(e.getCursor()) != null && !chestManager.isWorkingSlot(slot)) {
            e.setCancelled(true);
            p.sendMessage(ChatColor.RED + Lang.text(p,
                    "Предмет работает только в своём слоте - переложить можно лишь между рабочими слотами.",
                    "Items only work in their own slots - you can move them between working slots only."));
            return;
        }

        // A click on an empty slot without a shop item on the cursor needs no follow-up.
        if (current == null || current.getType().isAir()) return;

        // When an item is taken from or swapped in a working slot, the vanilla click is applied
        // first; a later tick then refills the markers and resyncs the mirrors.
        if (chestManager.isWorkingSlot(slot)) {
            plugin.getServer().getScheduler().runTask(plugin, () -> {
                chestManager.fillMarkers(p);
                chestManager.syncHotbarMirrors(p, activeItemManager);
            });
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onDrag(InventoryDragEvent e) {
        if (!(e.getWhoClicked() instanceof Player p)) return;
        for (int raw : e.getRawSlots()) {
            // Raw slots number the whole view, so each is read as a slot of the inventory it lies
            // in. A drag over indices 9–35 of the player's inventory that touches a marker or a
            // working slot is cancelled as a whole.
            int slot = e.getView().convertSlot(raw);
            if (e.getView().getInventory(raw) == p.getInventory() && slot >= 9 && slot <= 35) {
                ItemStack current = p.getInventory().getItem(slot);
                if (chestManager.isMarker(current) || chestManager.isWorkingSlot(slot)) {
                    e.setCancelled(true);
                    return;
                }
            }
        }
    }

    /**
     * At LOWEST priority the list is cleared before later handlers run, so any drops those
     * handlers add still survive.
     */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onDeath(PlayerDeathEvent e) {
        e.getDrops().clear(); // полная очистка - все стэки лут не дают
        e.setDroppedExp(0);
    }

    @EventHandler
    public void onRespawn(PlayerRespawnEvent e) {
        if (!matchManager.isRunning()) return;
        Player p = e.getPlayer();
        // Setup is deferred by one scheduler task rather than done during the respawn event
        // itself.
        plugin.getServer().getScheduler().runTask(plugin, () -> {
            chestManager.giveHotbarItems(p);
            chestManager.syncHotbarMirrors(p, activeItemManager);
        });
    }

    /**
     * Picks the first marker slot that accepts the item, trying ACTIVE_SLOT_ORDER before
     * PASSIVE_SLOTS and skipping the source slot, then moves the item there.
     */
    private void handleShiftTransfer(Player p, int fromSlot, ItemStack item, MobaItem mobaItem) {
        if (mobaItem == null || item == null) return;
        PlayerInventory inv = p.getInventory();
        Integer target = null;
        for (int s : ItemChestManager.ACTIVE_SLOT_ORDER) {
            if (s == fromSlot) continue;
            // Only slots that hold a marker count as free; canPlace decides whether the item's
            // kind fits.
            if (chestManager.canPlace(mobaItem, s) && chestManager.isMarker(inv.getItem(s))) {
                target = s;
                break;
            }
        }
        if (target == null) {
            for (int s : ItemChestManager.PASSIVE_SLOTS) {
                if (s == fromSlot) continue;
                if (chestManager.canPlace(mobaItem, s) && chestManager.isMarker(inv.getItem(s))) {
                    target = s;
                    break;
                }
            }
        }
        // With no free fitting slot, the item stays where it is and the player is told why.
        if (target == null) {
            p.sendMessage(ChatColor.RED + Lang.text(p,
                    "Некуда переложить - свободных подходящих слотов нет.",
                    "Nowhere to move it - no suitable free slot."));
            return;
        }
        inv.setItem(target, item.clone());
        // A working source slot gets its marker back, and any other source slot is emptied, so the
        // item is moved rather than copied.
        if (chestManager.isWorkingSlot(fromSlot)) {
            chestManager.restoreMarker(p, fromSlot);
        } else {
            inv.setItem(fromSlot, null);
        }
        plugin.getServer().getScheduler().runTask(plugin,
                () -> chestManager.syncHotbarMirrors(p, activeItemManager));
    }
}
