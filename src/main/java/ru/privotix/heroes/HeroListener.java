/*
 * Listens to Bukkit events and routes them to HeroManager, guarding the hero-pick grid, the anchor
 * travel grid, right-click ability casts and ability arrow hits. Hero picking enforces turn order
 * only once a DraftManager has been injected through setDraftManager; until then any click on a
 * hero icon picks freely. The same HeroManager checks stop ability items from being moved,
 * swapped, dropped, eaten, used on entities or lost on death. Respawn re-issues hotbar and ability
 * items one tick later. Several handlers run at LOWEST priority so that later listeners see the
 * cancelled or adjusted event.
 */
package ru.privotix.heroes;

import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Sound;
import org.bukkit.entity.Arrow;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerItemConsumeEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;

import ru.privotix.inventory.ItemChestManager;
import ru.privotix.lang.Lang;
import ru.privotix.match.MatchManager;

/** События героев: выбор героя, якорь, каст способностей и защита ability-предметов. */
public class HeroListener implements Listener {

    private final HeroManager heroManager;
    private final ItemChestManager chestManager;
    private final MatchManager matchManager;
    private final Plugin plugin;
    /** Менеджер драфта для контроля хода; null - выбор героев вне драфта. */
    private DraftManager draftManager;
    /** Вне активного окна способности любой удар ability-предметом = 1 (кулак). */
    private static final double BARE_HAND_DAMAGE = 1.0;

    public HeroListener(HeroManager heroManager, ItemChestManager chestManager, MatchManager matchManager, Plugin plugin) {
        this.heroManager = heroManager;
        this.chestManager = chestManager;
        this.matchManager = matchManager;
        this.plugin = plugin;
    }

    public void setDraftManager(DraftManager draftManager) {
        this.draftManager = draftManager;
    }

    /** Сетка выбора героя: ход соблюдается только при драфте. */
    @EventHandler
    public void onDraftClick(InventoryClickEvent event) {
        // Checks the top inventory's holder, so the cancel on the next line also covers clicks in
        // the player's own inventory while the grid is open.
        if (!(event.getInventory().getHolder() instanceof HeroManager.HeroDraftHolder)) return;
        event.setCancelled(true);                                   // предметы из сетки не забрать
        if (!(event.getWhoClicked() instanceof Player player)) return;
        // Only a click inside the grid itself can pick; clicks in the bottom inventory stop here,
        // already cancelled.
        if (event.getClickedInventory() == null
                || !(event.getClickedInventory().getHolder() instanceof HeroManager.HeroDraftHolder)) return;
        Hero hero = heroManager.matchHeroIcon(event.getCurrentItem());
        if (hero == null) return;                                   // не иконка героя
        // Out of turn, the player is told who is picking. The name shows "?" when there is no
        // current picker or that player is offline.
        if (draftManager != null && !draftManager.canPick(player)) {
            UUID turn = draftManager.currentPicker();
            Player picking = turn == null ? null : Bukkit.getPlayer(turn);
            player.sendMessage(ChatColor.RED + Lang.text(player,
                    "Сейчас не твой ход. Выбирает: ", "It's not your turn. Picking: ")
                    + (picking != null ? picking.getName() : "?"));
            player.playSound(player.getLocation(), Sound.BLOCK_NOTE_BLOCK_BASS, 0.7f, 0.7f);
            return;
        }
        // Closes only when chooseHero reports success and no draft is active. During a draft the
        // grid stays open, and onDraftClose would reopen it anyway.
        if (heroManager.chooseHero(player, hero) && (draftManager == null || !draftManager.isActive())) {
            player.closeInventory();   // вне драфта сетка больше не нужна
        }
    }

    /** В драфте закрытая сетка выбора открывается заново. */
    @EventHandler
    public void onDraftClose(InventoryCloseEvent event) {
        if (!(event.getInventory().getHolder() instanceof HeroManager.HeroDraftHolder)) return;
        if (!(event.getPlayer() instanceof Player player)) return;
        // Without a DraftManager, closing the grid is final.
        if (draftManager != null) draftManager.reopenFor(player);
    }

    /** Якорь: клик по ячейке начинает каст перемещения к выбранной точке. */
    @EventHandler
    public void onAnchorClick(InventoryClickEvent event) {
        if (!(event.getInventory().getHolder() instanceof HeroManager.AnchorGuiHolder holder)) return;
        event.setCancelled(true);
        // The equals check ignores clicks in the player's own inventory, which were still
        // cancelled above.
        if (event.getClickedInventory() == null
                || !event.getClickedInventory().equals(event.getInventory())) return;
        if (!(event.getWhoClicked() instanceof Player player)) return;
        // Slots with no mapped destination return null and are ignored, so empty cells do nothing.
        Location destination = holder.destinationAt(event.getSlot());
        if (destination == null) return;
        heroManager.beginAnchorCast(player, destination, holder.nameAt(event.getSlot()));
    }

    /** Перетаскивание в сетке выбора героя запрещено. */
    @EventHandler
    public void onDraftDrag(InventoryDragEvent event) {
        if (event.getInventory().getHolder() instanceof HeroManager.HeroDraftHolder) event.setCancelled(true);
    }

    /**
     * Удар ability-предметом вне окна урона способности наносит урон кулака (удар зеркалом -
     * в HotbarMirrorListener, который оставляет урон активного предмета).
     */
    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onAbilityItemMeleeSwing(EntityDamageByEntityEvent event) {
        // Only direct player hits land here; arrows are handled in onAbilityArrowHit.
        if (!(event.getDamager() instanceof Player attacker)) return;
        // Ability damage is dealt through this same event, so skipping it while a cast is dealing
        // damage keeps the ability's full amount instead of reducing it to 1.
        if (heroManager.isCastingAbilityDamage(attacker.getUniqueId())) return;  // идёт урон способности
        ItemStack inHand = attacker.getInventory().getItemInMainHand();
        if (!heroManager.isAbilityItem(inHand)) return;
        event.setDamage(BARE_HAND_DAMAGE);
    }

    /** Клик ability-предметом по сущности отменяется; Благодать Жреца с талантом аптечки лечит союзника. */
    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onAbilityItemEntityClick(PlayerInteractEntityEvent event) {
        // The cancel applies to every entity click with an ability item, even outside a match. The
        // heal only follows when each later check passes: match running, PRIEST_GRACE item, medkit
        // talent, a player target other than self, and an ally.
        Player player = event.getPlayer();
        ItemStack inHand = player.getInventory().getItemInMainHand();
        if (!heroManager.isAbilityItem(inHand)) return;
        event.setCancelled(true);
        if (!matchManager.isRunning()) return;
        if (heroManager.abilityFromStack(inHand) != Ability.PRIEST_GRACE) return;
        if (!heroManager.hasMedkitTalent(player)) return;
        if (!(event.getRightClicked() instanceof Player target)) return;
        if (target.getUniqueId().equals(player.getUniqueId())) return;    // сам себя не лечит
        if (!heroManager.isAllyOf(player, target)) return;                // только союзники
        heroManager.applyMedkit(player, target);
    }

    @EventHandler
    public void onCast(PlayerInteractEvent event) {
        // Only right-clicks during a running match are considered; left-clicks never cast.
        if (!matchManager.isRunning()) return;
        if (event.getAction() != Action.RIGHT_CLICK_AIR && event.getAction() != Action.RIGHT_CLICK_BLOCK) return;
        // The event comes once for each hand; the main hand's is the cast.
        if (event.getHand() != EquipmentSlot.HAND) return;
        Player player = event.getPlayer();
        Ability ability = heroManager.abilityFromStack(player.getInventory().getItemInMainHand());
        // Cancelling only after a main-hand ability is found keeps normal right-clicks with other
        // items working. For ability items it stops block use or placement from also happening.
        if (ability == null) return;
        event.setCancelled(true);
        heroManager.tryCast(player, ability);
    }

    @EventHandler(ignoreCancelled = true)
    public void onConsume(PlayerItemConsumeEvent event) {
        // Ability-предметы нельзя съесть.
        if (heroManager.isAbilityItem(event.getItem())) event.setCancelled(true);
    }

    /**
     * Not ignoreCancelled, so it still enforces the block after another plugin has un-cancelled or
     * cancelled the click. Either the clicked slot's item or the cursor item being an ability item
     * is enough to cancel.
     */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onInventoryClick(InventoryClickEvent event) {
        if (heroManager.isAbilityItem(event.getCurrentItem()) || heroManager.isAbilityItem(event.getCursor())) {
            event.setCancelled(true);
            return;
        }
        // Обмен с хотбаром цифровой клавишей тоже не должен двигать ability-предмет
        if (event.getClick() == ClickType.NUMBER_KEY && event.getHotbarButton() >= 0) {
            ItemStack hotbarItem = event.getWhoClicked().getInventory().getItem(event.getHotbarButton());
            if (heroManager.isAbilityItem(hotbarItem)) event.setCancelled(true);
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onDrop(PlayerDropItemEvent event) {
        // ignoreCancelled, so drops already cancelled elsewhere are not rechecked.
        if (heroManager.isAbilityItem(event.getItemDrop().getItemStack())) event.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onDeath(PlayerDeathEvent event) {
        // Ability-предметы и предметы-открывашки не выпадают при смерти.
        event.getDrops().removeIf(this::isHotbarSpecial);
        heroManager.resetOnDeath(event.getEntity().getUniqueId());
    }

    /** Попадание ability-стрелы: дротик Визера даёт только свой эффект, выстрел с точкой
     *  происхождения считает урон по дистанции, иначе берётся сохранённый урон способности. */
    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onAbilityArrowHit(EntityDamageByEntityEvent event) {
        if (!(event.getDamager() instanceof Arrow arrow)) return;
        // The dart's hit is always cancelled and the arrow removed. Its effect is applied only
        // when a Player shot it and the target is a LivingEntity.
        if (heroManager.isWitherDart(arrow)) {
            if (arrow.getShooter() instanceof Player shooter && event.getEntity() instanceof LivingEntity target) {
                heroManager.onWitherDartHit(shooter, target);
            }
            event.setCancelled(true);                   // урон отменён; эффект дротика - единственный
            arrow.remove();
            return;
        }
        // The origin key takes precedence over the stored damage key. For example, "10.5;64;-3"
        // splits into three parts and becomes a shoot point in the arrow's world. Damage is then
        // resolved from that point to where the arrow is at impact.
        String origin = arrow.getPersistentDataContainer().get(heroManager.getShotOriginKey(), PersistentDataType.STRING);
        if (origin != null) {
            // A non-player shooter, a part count other than 3, or an unparsable number all leave
            // the vanilla damage unchanged.
            if (!(arrow.getShooter() instanceof Player shooter)) return;
            String[] p = origin.split(";");
            if (p.length != 3) return;
            try {
                Location shootPoint = new Location(arrow.getWorld(),
                        Double.parseDouble(p[0]), Double.parseDouble(p[1]), Double.parseDouble(p[2]));
                event.setDamage(heroManager.resolveRangedShotDamage(shooter, shootPoint, arrow.getLocation()));
            } catch (NumberFormatException ignored) {}
        } else {
            Double pending = arrow.getPersistentDataContainer().get(heroManager.getAbilityArrowDamageKey(), PersistentDataType.DOUBLE);
            // Without either key, the arrow is ordinary and its vanilla damage stands.
            if (pending != null) event.setDamage(pending);
        }
    }

    /** Паутину Охотника нельзя сломать. */
    @EventHandler(ignoreCancelled = true)
    public void onWebBreak(BlockBreakEvent event) {
        if (heroManager.isHunterWeb(event.getBlock())) event.setCancelled(true);
    }

    @EventHandler
    public void onRespawn(PlayerRespawnEvent event) {
        // Respawns outside a running match get no items.
        if (!matchManager.isRunning()) return;
        Player player = event.getPlayer();
        // Предметы выдаются через тик после респавна.
        plugin.getServer().getScheduler().runTask(plugin, () -> {
            chestManager.giveHotbarItems(player);
            heroManager.giveAbilityItems(player);
        });
    }

    /** Ни ability-предмет, ни предмет-открывашка не должны выпадать при смерти. */
    private boolean isHotbarSpecial(ItemStack stack) {
        // Used as the removeIf predicate in onDeath, so stacks matching either manager's check
        // never reach the ground.
        return heroManager.isAbilityItem(stack) || chestManager.isOpenerItem(stack);
    }
}
