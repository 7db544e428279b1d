/*
 * Runs the in-match item shop as a Bukkit listener. Fountain entry and exit, reported through
 * markEnteredFountain and markLeftFountain, place or remove an opener item in a hotbar slot, and
 * right-clicking that item at the fountain opens a chest menu built by buildShopMenu. The menu's
 * top row holds category tabs and a hints toggle, and the rows below hold item icons; onShopClick
 * reads their persistent-data tags to switch tabs, toggle hints or call purchase. A purchase
 * passes ward-charge, ghost, hero, gold, ownership and slot checks before the item is added and
 * gold is charged. Its recorded time feeds both the recommendation rotation and the sell price
 * onDropSell pays when a MOBA item is dropped at the fountain.
 */
package ru.privotix.shop;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;

import ru.privotix.economy.Economy;
import ru.privotix.heroes.Hero;
import ru.privotix.inventory.ItemChestManager;
import ru.privotix.items.ActiveItemManager;
import ru.privotix.items.MobaItem;
import ru.privotix.lang.Lang;
import ru.privotix.match.MatchManager;
import ru.privotix.respawn.GhostManager;
import ru.privotix.team.MobaTeam;
import ru.privotix.vision.WardManager;

/** Shop: opened via the opener item in a hotbar slot at the player's own fountain. */
public class ShopListener implements Listener {

    /**
     * Flips the player's hint setting. Set.remove returning true means hints were off and are now
     * back on; otherwise the id is added, turning them off. The setting is held only in this set
     * and resetSellTracking does not clear it.
     */
    private void toggleRecommendations(Player player) {
        UUID id = player.getUniqueId();
        if (recommendationsDisabled.remove(id)) {
            player.sendMessage(ChatColor.GREEN
                    + Lang.text(player, "Рекомендации включены.", "Recommendations enabled."));
        } else {
            recommendationsDisabled.add(id);
            player.sendMessage(ChatColor.GRAY
                    + Lang.text(player, "Рекомендации выключены - собирай как хочешь.",
                    "Recommendations disabled - build however you like."));
        }
    }

    /**
     * Roles the recommended tab fills, at most one pick each. buildRecommendedList walks values(),
     * so this declaration order is the order of the recommended icons.
     */
    private enum RecommendRole { FARM, DAMAGE, DEFENSE, SUPPORT, MOBILITY }

    private final Economy economy;
    private final GhostManager ghostManager;
    private final MatchManager matchManager;
    /**
     * Persistent-data keys that tag menu items, so onShopClick can tell an item icon, a category
     * tab and the hints toggle apart without relying on display names; all three share the
     * plugin's namespace.
     */
    private final NamespacedKey mobaItemKey;
    private final NamespacedKey categoryKey;
    private final NamespacedKey toggleKey;

    /**
     * Injected after construction through setters and null until then; the methods that use them
     * check for null first.
     */
    private ItemChestManager chestManager;
    private ru.privotix.heroes.HeroManager heroManager;
    private ru.privotix.team.TeamManager teamManager;
    private ru.privotix.match.MatchReportWriter reportWriter;

    public void setReportWriter(ru.privotix.match.MatchReportWriter reportWriter) {
        this.reportWriter = reportWriter;
    }

    /**
     * UUIDs of players currently inside their own fountain zone; membership is the only gate for
     * opening the shop and for selling by dropping.
     */
    private final java.util.Set<java.util.UUID> playersAtFountain = new java.util.HashSet<>();

    /**
     * Safe to call repeatedly: Set.add returns false on repeat entries, so the hint message goes
     * out only on the first call since the player last left or the set was cleared. The opener is
     * placed only when the slot is empty or air, so an item already sitting there is not
     * overwritten.
     */
    public void markEnteredFountain(org.bukkit.entity.Player player) {
        boolean firstEntry = playersAtFountain.add(player.getUniqueId());
        if (chestManager != null) {
            org.bukkit.inventory.PlayerInventory inv = player.getInventory();
            org.bukkit.inventory.ItemStack current = inv.getItem(ItemChestManager.SHOP_OPENER_SLOT);
            if (current == null || current.getType().isAir()) {
                inv.setItem(ItemChestManager.SHOP_OPENER_SLOT, chestManager.createOpenerItem(player));
            }
        }
        if (firstEntry) {
            player.sendMessage(org.bukkit.ChatColor.DARK_AQUA
                    + "" + org.bukkit.ChatColor.BOLD
                    + ru.privotix.lang.Lang.text(player, "Фонтан", "Fountain")
                    + org.bukkit.ChatColor.GRAY
                    + ru.privotix.lang.Lang.text(player,
                    " - ПКМ предметом в слоте 9, чтобы открыть магазин.",
                    " - right-click the item in slot 9 to open the shop."));
        }
    }

    /**
     * Returns early unless the player was recorded as present, so repeated exit calls do nothing.
     * The slot is cleared only when it still holds the opener, leaving any other item the player
     * moved there in place.
     */
    public void markLeftFountain(org.bukkit.entity.Player player) {
        if (!playersAtFountain.remove(player.getUniqueId())) return;
        if (chestManager == null) return;
        org.bukkit.inventory.PlayerInventory inv = player.getInventory();
        if (chestManager.isOpenerItem(inv.getItem(ItemChestManager.SHOP_OPENER_SLOT))) {
            inv.setItem(ItemChestManager.SHOP_OPENER_SLOT, null);
        }
    }

    /** Whether the player is currently at their fountain. */
    public boolean isAtFountain(java.util.UUID playerId) {
        return playersAtFountain.contains(playerId);
    }

    @org.bukkit.event.EventHandler
    public void onQuit(org.bukkit.event.player.PlayerQuitEvent event) {
        // Drops fountain presence on disconnect, so isAtFountain is false for that player until
        // markEnteredFountain runs again.
        playersAtFountain.remove(event.getPlayer().getUniqueId());
    }

    /**
     * Opens the shop only while a match runs, only for right-clicks and only when the main-hand
     * item is the opener. The event is cancelled before the fountain check, so the opener's normal
     * use is suppressed even when the shop refuses to open. The menu always opens on the
     * recommended tab.
     */
    @org.bukkit.event.EventHandler
    public void onOpenShop(org.bukkit.event.player.PlayerInteractEvent event) {
        if (!matchManager.isRunning()) return;
        if (event.getAction() != org.bukkit.event.block.Action.RIGHT_CLICK_AIR
                && event.getAction() != org.bukkit.event.block.Action.RIGHT_CLICK_BLOCK) return;
        if (chestManager == null) return;
        org.bukkit.inventory.ItemStack inHand = event.getPlayer().getInventory().getItemInMainHand();
        if (!chestManager.isOpenerItem(inHand)) return;
        event.setCancelled(true);
        org.bukkit.entity.Player player = event.getPlayer();
        if (!isAtFountain(player.getUniqueId())) {
            player.sendMessage(org.bukkit.ChatColor.RED + ru.privotix.lang.Lang.text(player,
                    "Магазин работает только у своего фонтана.",
                    "The shop only works at your own fountain."));
            return;
        }
        player.openInventory(buildShopMenu(MobaItem.Category.RECOMMENDED, player));
    }

    /**
     * Scans every online player whose team is not the viewer's and who has a hero. It returns
     * three flags in the order pickForRole passes them to isCounterPick: any burst hero, any
     * poison hero, and whether melee heroes make up at least half of those players. When the
     * viewer has no team, or either manager is missing, all three flags are false.
     */
    private boolean[] analyzeEnemyTeam(Player viewer) {
        boolean hasBurst = false, hasPoison = false;
        int meleeCount = 0, playerCount = 0;
        MobaTeam myTeam = teamManager == null ? null : teamManager.getTeam(viewer.getUniqueId());
        if (myTeam == null || heroManager == null || teamManager == null) {
            return new boolean[]{false, false, false};
        }
        for (Player other : Bukkit.getOnlinePlayers()) {
            if (teamManager.getTeam(other.getUniqueId()) == myTeam) continue;
            Hero hero = heroManager.getHero(other.getUniqueId());
            if (hero == null) continue;
            playerCount++;
            switch (hero) {
                case PLAGUE_DOCTOR -> { hasPoison = true; }
                case STORMCALLER, HUNTER -> { hasBurst = true; }
                case WARLORD, BERSERK, DIGGER, GUARDIAN -> { meleeCount++; }
                default -> {}
            }
        }
        // Integer form of meleeCount / playerCount >= 0.5. With 5 enemies, 3 melee gives 6 >= 5,
        // true, and 2 melee gives 4 >= 5, false. Zero enemies yields false without any division.
        boolean toughMelee = playerCount > 0 && meleeCount * 2 >= playerCount;
        return new boolean[]{hasBurst, hasPoison, toughMelee};
    }

    /**
     * Share of the base price paid back for a sale made outside the full-refund window; onDropSell
     * floors the product.
     */
    private static final double SELL_FRACTION = 0.6;
    /** If the item was bought no more than this many ms ago, it's sold for full price. */
    private static final long FULL_REFUND_MILLIS = 10_000L;

    /**
     * Per player, the time in ms each item was last bought; a rebuy overwrites it. onDropSell
     * reads it for the refund window, buildRecommendedList uses the number of entries as its
     * rotation seed, and markUsed removes entries.
     */
    private final Map<UUID, Map<MobaItem, Long>> purchaseTimes = new HashMap<>();
    private ActiveItemManager activeItemManager;
    public void setActiveItemManager(ActiveItemManager activeItemManager) {
        this.activeItemManager = activeItemManager;
    }
    /**
     * The menu is 6 rows of 9, so 54 slots. Row 0 holds the tabs and, in slot 8, the toggle; item
     * icons start at slot 9.
     */
    private static final int TAB_ROW_SIZE = 9;
    private static final int SHOP_ROWS = 6;

    /** Players who turned off the recommendation hints in shop tooltips. */
    private final java.util.Set<java.util.UUID> recommendationsDisabled = new java.util.HashSet<>();
    public void setChestManager(ItemChestManager chestManager) { this.chestManager = chestManager; }
    public void setHeroManager(ru.privotix.heroes.HeroManager heroManager) { this.heroManager = heroManager; }
    public void setTeamManager(ru.privotix.team.TeamManager teamManager) { this.teamManager = teamManager; }
    private WardManager wardManager;

    /**
     * Only the four core collaborators are taken here. The key names fix the persistent-data tags
     * that the icon builders write and onShopClick and isShopIcon read back.
     */
    public ShopListener(Plugin plugin, Economy economy, GhostManager ghostManager, MatchManager matchManager) {
        this.economy = economy;
        this.ghostManager = ghostManager;
        this.matchManager = matchManager;
        this.mobaItemKey = new NamespacedKey(plugin, "shop_moba_item");
        this.categoryKey = new NamespacedKey(plugin, "shop_category");
        this.toggleKey = new NamespacedKey(plugin, "shop_hints_toggle");
    }

    public void setWardManager(WardManager wardManager) {
        this.wardManager = wardManager;
    }
    /**
     * For a combined item, computes the price for this buyer: each component the
     * buyer already owns covers its slot in the recipe, each missing one is added at
     * its own price. Owned copies are counted one per slot, so a single copy can't
     * cover two slots of the same recipe.
     */
    private int effectivePrice(MobaItem item, Player player) {
        // Non-combined items cost their listed price, and so does every item when the chest
        // manager is absent.
        if (!item.isCombined() || chestManager == null) return item.getPrice();
        // Owned counts are copied so that decrementing them per recipe slot leaves the chest
        // manager's map alone. Example: price 100, recipe A(50), B(30), A, with one A owned. The
        // first A is consumed, B adds 30 and the second A adds 50, for a total of 180.
        java.util.Map<MobaItem, Integer> owned = new java.util.HashMap<>(chestManager.getEquippedCounts(player));
        int total = item.getPrice();
        for (MobaItem ingredient : item.getRecipe()) {
            int left = owned.getOrDefault(ingredient, 0);
            if (left > 0) {
                owned.put(ingredient, left - 1);    // consumed toward this build
            } else {
                total += ingredient.getPrice();     // missing - must be bought
            }
        }
        return total;
    }

    // =====================================================================
    // Opening the shop
    // =====================================================================

    /** Viewer-aware: personalizes the displayed price by owned combined components. */
    private Inventory buildShopMenu(MobaItem.Category category, Player viewer) {
        // With hints off the enemy scan is skipped and all-false flags are passed on, so no
        // counter pick is preferred in the recommended list.
        Hero viewerHero = currentHero(viewer);
        boolean showRecs = isRecommendationsEnabled(viewer.getUniqueId());
        boolean[] enemyTeam = showRecs ? analyzeEnemyTeam(viewer) : new boolean[]{false, false, false};
        // The holder carries the category so a toggle click can rebuild the same tab, and its type
        // is how onShopClick recognises shop menus.
        ShopGuiHolder holder = new ShopGuiHolder(category);
        String catName = ru.privotix.lang.Lang.isEnglish(viewer)
                ? ru.privotix.lang.ItemTranslations.CATEGORIES.getOrDefault(category.name(), category.getDisplayName())
                : category.getDisplayName();
        Inventory inv = Bukkit.createInventory(holder, TAB_ROW_SIZE * SHOP_ROWS,
                ChatColor.DARK_AQUA + "" + ChatColor.BOLD
                        + ru.privotix.lang.Lang.text(viewer, "Магазин", "Shop")
                        + ChatColor.DARK_GRAY + " - " + ChatColor.stripColor(catName));
        holder.setInventory(inv);
        // Tabs list every category that has at least one item, plus RECOMMENDED, which is filled
        // per viewer; categories after the ninth get no tab.
        java.util.List<MobaItem.Category> cats = new java.util.ArrayList<>();
        for (MobaItem.Category c : MobaItem.Category.values()) {
            boolean hasItems = c == MobaItem.Category.RECOMMENDED
                    || java.util.Arrays.stream(MobaItem.values()).anyMatch(i -> i.getCategory() == c);
            if (hasItems) cats.add(c);
        }
        MobaItem.Category[] categories = cats.toArray(new MobaItem.Category[0]);
        for (int i = 0; i < categories.length && i < TAB_ROW_SIZE; i++) {
            inv.setItem(i, buildTabIcon(categories[i], categories[i] == category, viewer));
        }
        // Pads unused tab slots with dark panes up to slot 7; slot 8 takes the toggle set just
        // below.
        for (int i = categories.length; i < TAB_ROW_SIZE - 1; i++) {
            inv.setItem(i, navIcon(Material.BLACK_STAINED_GLASS_PANE, ChatColor.DARK_GRAY + " "));
        }
        ItemStack toggle = new ItemStack(showRecs ? Material.LIME_DYE : Material.GRAY_DYE);
        ItemMeta tm = toggle.getItemMeta();
        tm.setDisplayName(showRecs
                ? ChatColor.GREEN + ru.privotix.lang.Lang.text(viewer, "Подсказки: ВКЛ", "Hints: ON")
                : ChatColor.GRAY + ru.privotix.lang.Lang.text(viewer, "Подсказки: ВЫКЛ", "Hints: OFF"));
        tm.setLore(ru.privotix.lang.Lang.lines(viewer,
                java.util.List.of(ChatColor.GRAY + "Пометки ★ и ⚔ в описании предметов.",
                        ChatColor.DARK_GRAY + "На покупку не влияют - брать можно всё.",
                        ChatColor.YELLOW + "Клик - переключить"),
                java.util.List.of(ChatColor.GRAY + "★ and ⚔ markers on item descriptions.",
                        ChatColor.DARK_GRAY + "Don't affect purchasing - you can buy anything.",
                        ChatColor.YELLOW + "Click to toggle")));
        // The stored byte is never read; onShopClick only tests whether the key is present.
        tm.getPersistentDataContainer().set(toggleKey, PersistentDataType.BYTE, (byte) 1);
        toggle.setItemMeta(tm);
        inv.setItem(8, toggle);
        // Item icons start in the second row. slot advances by one per icon, and the loop stops at
        // the menu size, so icons past slot 53 are not shown.
        int slot = TAB_ROW_SIZE;
        java.util.List<MobaItem> toShow = category == MobaItem.Category.RECOMMENDED
                ? buildRecommendedList(viewerHero, enemyTeam, viewer)
                : java.util.Arrays.stream(MobaItem.values())
                .filter(i -> i.getCategory() == category)
                .toList();
        // buildRecommendedList returns an empty list when the viewer has no hero. A barrier in
        // slot 22 (row 2, column 4) then asks the player to pick one instead of showing a blank
        // page.
        if (category == MobaItem.Category.RECOMMENDED && toShow.isEmpty()) {
            inv.setItem(TAB_ROW_SIZE * 2 + 4,
                    navIcon(Material.BARRIER, ChatColor.GRAY
                    + ru.privotix.lang.Lang.text(viewer, "Сначала выбери героя - тогда появятся рекомендации",
                    "Pick a hero first - recommendations will appear")));
            return inv;
        }
        // The combined tab spends its first item slot on the explanatory book, which shifts every
        // recipe icon one slot right.
        if (category == MobaItem.Category.COMBINED && slot < inv.getSize()) {
            inv.setItem(slot++, buildCombinedHint(viewer));
        }
        for (MobaItem item : toShow) {
            if (slot >= inv.getSize()) break;
            inv.setItem(slot++, buildIcon(item, viewerHero, showRecs, enemyTeam, viewer));
        }
        return inv;
    }

    /**
     * Help icon only; it carries no persistent-data tag, so onShopClick ignores clicks on it.
     */
    private ItemStack buildCombinedHint(Player viewer) {
        ItemStack book = new ItemStack(Material.KNOWLEDGE_BOOK);
        ItemMeta meta = book.getItemMeta();
        meta.setDisplayName(ChatColor.GOLD + "" + ChatColor.BOLD
                + ru.privotix.lang.Lang.text(viewer,
                "Как работают соединялки",
                "How combined items work"));
        meta.setLore(ru.privotix.lang.Lang.lines(viewer,
                java.util.List.of(
                        ChatColor.GRAY + "Собираются из двух-трёх компонентов.",
                        ChatColor.GRAY + "Компоненты, которые у тебя есть,",
                        ChatColor.GRAY + "заберутся и уйдут в сборку.",
                        "",
                        ChatColor.GRAY + "Чего нет - уже включено в цену,",
                        ChatColor.GRAY + "покупать части заранее не обязательно.",
                        "",
                        ChatColor.RED + "" + ChatColor.BOLD + "Только ОДНА копия!",
                        ChatColor.RED + "Купил соединённый предмет -",
                        ChatColor.RED + "второй раз его уже не купить."),
                java.util.List.of(
                        ChatColor.GRAY + "Built from two or three components.",
                        ChatColor.GRAY + "Any components you own are consumed",
                        ChatColor.GRAY + "and go into the build.",
                        "",
                        ChatColor.GRAY + "Whatever you're missing is already",
                        ChatColor.GRAY + "in the price - no need to buy parts first.",
                        "",
                        ChatColor.RED + "" + ChatColor.BOLD + "ONE copy only!",
                        ChatColor.RED + "Once you've bought a combined item,",
                        ChatColor.RED + "you can't buy it again.")));
        book.setItemMeta(meta);
        return book;
    }

    /**
     * The selected tab is drawn as a lime pane instead of the category's icon and marked with an
     * arrow. Every tab, selected or not, stores the category's enum name under categoryKey.
     * onShopClick turns that name back into a category with valueOf to rebuild the menu.
     */
    private ItemStack buildTabIcon(MobaItem.Category category, boolean selected, Player viewer) {
        ItemStack stack = new ItemStack(selected ? Material.LIME_STAINED_GLASS_PANE : category.getIcon());
        ItemMeta meta = stack.getItemMeta();
        String name = ru.privotix.lang.Lang.isEnglish(viewer)
                ? ru.privotix.lang.ItemTranslations.CATEGORIES.getOrDefault(category.name(), category.getDisplayName())
                : category.getDisplayName();
        meta.setDisplayName(name + (selected ? ChatColor.GREEN + " ◄" : ""));
        meta.setLore(java.util.List.of(selected
                ? ChatColor.GRAY + ru.privotix.lang.Lang.text(viewer, "Текущая категория", "Current category")
                : ChatColor.YELLOW + ru.privotix.lang.Lang.text(viewer, "Клик - открыть", "Click to open")));
        meta.getPersistentDataContainer().set(categoryKey, PersistentDataType.STRING, category.name());
        stack.setItemMeta(meta);
        return stack;
    }
    /**
     * Overload without a viewer: the owned set is empty and the rotation seed is 0, so each role
     * gets its first candidate.
     */
    private List<MobaItem> buildRecommendedList(Hero hero, boolean[] enemyTeam) {
        return buildRecommendedList(hero, enemyTeam, null);
    }

    /**
     * Recommended list: one pick per item role, preferring counters to the enemy
     * composition, then items recommended for the hero, then the rest. The pick
     * rotates with the player's purchases, so re-opening the shop shows variety.
     */
    private List<MobaItem> buildRecommendedList(Hero hero, boolean[] enemyTeam, Player viewer) {
        // Without a hero there is no basis for core picks, so the list is empty and buildShopMenu
        // shows its barrier instead.
        if (hero == null) return List.of();
        java.util.Set<MobaItem> owned = (viewer != null && chestManager != null)
                ? chestManager.getEquipped(viewer) : java.util.Set.of();
        // Rotation seed: number of distinct items in the player's purchase history.
        int rotation = viewer == null ? 0
                : purchaseTimes.getOrDefault(viewer.getUniqueId(), new java.util.HashMap<>()).size();
        List<MobaItem> list = new java.util.ArrayList<>();
        // Each distinct item added to the purchase history raises the seed by one and shifts which
        // candidate each role shows; markUsed removing an entry lowers it. Passing list as taken
        // stops one item from filling two roles. A role with an empty pool adds nothing, so the
        // list can hold fewer than five items.
        for (RecommendRole role : RecommendRole.values()) {
            MobaItem pick = pickForRole(role, hero, enemyTeam, owned, list, rotation);
            if (pick != null) list.add(pick);
        }
        return list;
    }

    private boolean matchesRole(MobaItem item, RecommendRole role) {
        return switch (role) {
            case FARM -> item == MobaItem.WHETSTONE
                    || item == MobaItem.HUNTERS_MARK
                    || item == MobaItem.VAMPIRE_BLADE
                    || item == MobaItem.LIFE_BLOOM
                    || item == MobaItem.FLAME_BLADE
                    || item == MobaItem.FROST_SHARD
                    || item == MobaItem.VENOM_TIP;
            case DAMAGE -> item == MobaItem.BLOOD_PACT
                    || item == MobaItem.BATTLE_DRUM
                    || item == MobaItem.EARTHSHAKER
                    || item == MobaItem.DUAL_BLADE
                    || item == MobaItem.VENOM_BITE
                    || item == MobaItem.METEOR_SHARD
                    || item == MobaItem.FIRE_WILL
                    || item == MobaItem.ICE_WILL
                    || item == MobaItem.AMETHYST_SHARD_ITEM
                    || item == MobaItem.MAGIC_MECHANISM;
            case DEFENSE -> item == MobaItem.GUARDIAN_PLATE
                    || item == MobaItem.IRON_WILL
                    || item == MobaItem.GIANT_HEART
                    || item == MobaItem.THORN_SHELL
                    || item == MobaItem.BLIND_CLOAK
                    || item == MobaItem.ANVIL
                    || item == MobaItem.BARRIER_CRYSTAL
                    || item == MobaItem.BULWARK
                    || item == MobaItem.OBSIDIAN_SHIELD
                    || item == MobaItem.DIAMOND_SKIN
                    || item == MobaItem.FROST_DOME;
            case SUPPORT -> item == MobaItem.WARD
                    || item == MobaItem.HEALING_FLASK
                    || item == MobaItem.PURIFY_CHARM
                    || item == MobaItem.THERMOS
                    || item == MobaItem.CLEANSING_RAIN
                    || item == MobaItem.SPELL_BOTTLE;
            case MOBILITY -> item == MobaItem.SPRING_BOOTS
                    || item == MobaItem.FEATHER_SOLE
                    || item == MobaItem.SWIFT_CLOAK
                    || item == MobaItem.BLINK_STONE
                    || item == MobaItem.LEAP_TOTEM
                    || item == MobaItem.SUPER_LEAP_TOTEM
                    || item == MobaItem.PHANTOM_VEIL
                    || item == MobaItem.SMOKE_BOMB
                    || item == MobaItem.SPEED_SCROLL
                    || item == MobaItem.VOID_ANCHOR
                    || item == MobaItem.MAGIC_SENSOR;
        };
    }

    /**
     * Picks one item for a role. Candidates matching the role that are not already
     * picked and not owned (unless stackable) are ordered counter > core > generic,
     * and the pick is taken from that list by {@code rotation}.
     */
    private MobaItem pickForRole(RecommendRole role, Hero hero, boolean[] enemyTeam,
                                 java.util.Set<MobaItem> owned, List<MobaItem> taken, int rotation) {
        List<MobaItem> counters = new java.util.ArrayList<>();
        List<MobaItem> core = new java.util.ArrayList<>();
        List<MobaItem> generic = new java.util.ArrayList<>();
        // Items are scanned in enum declaration order, so candidates keep that order within each
        // tier.
        for (MobaItem item : MobaItem.values()) {
            if (!matchesRole(item, role)) continue;
            if (taken.contains(item)) continue;
            // Owned non-stackable items are left out; owned stackable ones stay eligible.
            if (owned.contains(item) && !item.isStackable()) continue;
            // Each candidate lands in exactly one tier: counter when isCounterPick holds for the
            // enemy flags, otherwise core when it is recommended for the hero, otherwise generic.
            if (item.isCounterPick(enemyTeam[0], enemyTeam[1], enemyTeam[2])) counters.add(item);
            else if (item.isRecommendedFor(hero)) core.add(item);
            else generic.add(item);
        }
        List<MobaItem> pool = new java.util.ArrayList<>();
        pool.addAll(counters);
        pool.addAll(core);
        pool.addAll(generic);
        if (pool.isEmpty()) return null;
        // The rotation wraps over the whole ordered pool, so a larger seed can move past the
        // counters into core or generic picks. With 3 candidates and seed 4, index 1 is taken.
        return pool.get(rotation % pool.size());
    }

    private Hero currentHero(Player player) {
        return heroManager == null ? null : heroManager.getHero(player.getUniqueId());
    }

    /** Whether the player's shop recommendation hints are on (true by default). */
    public boolean isRecommendationsEnabled(java.util.UUID playerId) {
        // Works as an opt-out set: any player not in it, including one never seen before, has
        // hints on.
        return !recommendationsDisabled.contains(playerId);
    }


    /**
     * Display-only item with no persistent-data tag, so onShopClick ignores clicks on it.
     */
    private ItemStack navIcon(Material material, String name) {
        ItemStack stack = new ItemStack(material);
        ItemMeta meta = stack.getItemMeta();
        meta.setDisplayName(name);
        stack.setItemMeta(meta);
        return stack;
    }

    /** Handles clicks in the shop menu: hints toggle, category tabs and item purchases. */
    @org.bukkit.event.EventHandler(ignoreCancelled = true)
    public void onShopClick(InventoryClickEvent event) {
        // Any click while a shop menu is the top inventory is cancelled, including clicks in the
        // player's own inventory below it, so items cannot be moved into or out of the menu. Only
        // clicks that land in the shop itself go on to be handled.
        if (!(event.getInventory().getHolder() instanceof ShopGuiHolder holder)) return;
        event.setCancelled(true);
        if (!(event.getWhoClicked() instanceof Player player)) return;
        if (event.getClickedInventory() == null
                || !(event.getClickedInventory().getHolder() instanceof ShopGuiHolder)) return;
        ItemStack stack = event.getCurrentItem();
        if (stack == null || !stack.hasItemMeta()) return;
        ItemMeta meta = stack.getItemMeta();
        PersistentDataContainer data = meta.getPersistentDataContainer();
        // Tags are tested in the order toggle, category, item, and each branch returns, so one
        // click does at most one thing.
        if (data.has(toggleKey, PersistentDataType.BYTE)) {
            toggleRecommendations(player);
            // Rebuilds the tab the player was on, so the toggle's dye colour and label show the
            // new setting.
            player.openInventory(buildShopMenu(holder.getCategory(), player));
            return;
        }
        String category = data.get(categoryKey, PersistentDataType.STRING);
        if (category != null) {
            // valueOf throws IllegalArgumentException for a name with no matching constant; the
            // click then does nothing.
            try {
                MobaItem.Category picked = MobaItem.Category.valueOf(category);
                player.openInventory(buildShopMenu(picked, player));
            } catch (IllegalArgumentException ignored) {
            }
            return;
        }
        String id = data.get(mobaItemKey, PersistentDataType.STRING);
        if (id != null) {
            // A stored item name with no matching MobaItem constant is ignored the same way.
            try {
                purchase(player, MobaItem.valueOf(id));
            } catch (IllegalArgumentException ignored) {
            }
        }
    }

    // =====================================================================
    // Purchasing
    // =====================================================================

    private ItemStack buildIcon(MobaItem item, Hero viewerHero, boolean showRecs, boolean[] enemyTeam, Player viewer) {
        // The name shows effectivePrice for this viewer. For a combined item that price drops as
        // owned components cover recipe slots.
        ItemStack stack = new ItemStack(item.getIcon());
        ItemMeta meta = stack.getItemMeta();
        String name = item.getDisplayName(viewer);
        meta.setDisplayName(name + ChatColor.GOLD + " ("
                + effectivePrice(item, viewer) + ru.privotix.lang.Lang.text(viewer, "з", "g") + ")");

        java.util.List<String> lore = new java.util.ArrayList<>();

        // Description colours are stripped and replaced with grey so every tooltip reads alike.
        for (String raw : item.getDescription(viewer)) {
            lore.add(ChatColor.GRAY + ChatColor.stripColor(raw));
        }

        if (item.isActive()) {
            lore.add(ChatColor.DARK_GRAY + ru.privotix.lang.Lang.text(viewer, "КД: ", "CD: ") + item.getCooldownSeconds()
                    + ru.privotix.lang.Lang.text(viewer, " сек", " sec"));
        }

        // Ward charges are counted per team. The first line turns red at zero charges; the second
        // shows the wait, or the full-stock line when secs is 0 or less.
        if (item == MobaItem.WARD && wardManager != null) {
            int charges = wardManager.getAvailableCharges(viewer);
            int secs = wardManager.getSecondsUntilNextCharge(viewer);
            lore.add((charges > 0 ? ChatColor.GREEN : ChatColor.RED)
                    + ru.privotix.lang.Lang.text(viewer, "Зарядов команды: ", "Team charges: ")
                    + charges + "/2");
            lore.add(secs > 0
                    ? ChatColor.YELLOW + ru.privotix.lang.Lang.text(viewer, "Следующий заряд через " + secs + " сек.", "Next charge in " + secs + " sec.")
                    : ChatColor.GREEN + ru.privotix.lang.Lang.text(viewer, "Запас полон - можно покупать.", "Fully stocked - available to buy."));
        }

        if (item.isCombined()) {
            lore.add(ChatColor.DARK_PURPLE
                    + ru.privotix.lang.Lang.text(viewer, "Собирается из:", "Made from:"));
            // A component is ticked when at least one copy is in the owned set; the check is
            // membership, not a count.
            java.util.Set<MobaItem> owned = chestManager != null
                    ? chestManager.getEquipped(viewer) : java.util.Set.of();
            for (MobaItem component : item.getRecipe()) {
                boolean have = owned.contains(component);
                lore.add(have
                        ? ChatColor.GREEN + "  ✔ " + ChatColor.stripColor(component.getDisplayName(viewer))
                        : ChatColor.RED + "  ✘ " + ChatColor.stripColor(component.getDisplayName(viewer)));
            }
        } else {
            // For plain items, one line per combined item this one feeds into, listing that
            // recipe's other parts. Every recipe slot equal to this item is left out of the list.
            for (MobaItem recipe : item.getCombinesInto()) {
                java.util.List<String> otherParts = new java.util.ArrayList<>();
                for (MobaItem part : recipe.getRecipe()) {
                    if (part != item) {
                        otherParts.add(ChatColor.stripColor(part.getDisplayName(viewer)));
                    }
                }
                String others = String.join(" + ", otherParts);
                lore.add(ChatColor.DARK_PURPLE
                        + ru.privotix.lang.Lang.text(viewer, "Соединяется с ", "Combines with ")
                        + others + ru.privotix.lang.Lang.text(viewer, " в ", " into ") + ChatColor.stripColor(recipe.getDisplayName(viewer)));
            }
        }

        meta.setLore(lore);
        // The enum name stored here is what onShopClick passes to valueOf and what isShopIcon
        // tests for.
        meta.getPersistentDataContainer().set(mobaItemKey, PersistentDataType.STRING, item.name());
        stack.setItemMeta(meta);
        return stack;
    }

    /**
     * Checks run in this order and stop at the first failure: ward charges, ghost state, hero
     * restriction, gold, an already assembled result, a second blood pact, max copies, then a free
     * slot. Gold is charged only after addItem succeeds, and a failed charge removes the added
     * item again.
     */
    private void purchase(Player player, MobaItem item) {
        if (chestManager == null) return;
        UUID id = player.getUniqueId();
        // Ward stock is checked before any other condition, and the refusal includes the seconds
        // until the next charge.
        if (item == MobaItem.WARD && wardManager != null
                && wardManager.getAvailableCharges(player) <= 0) {
            int secs = wardManager.getSecondsUntilNextCharge(player);
            player.sendMessage(ChatColor.RED
                    + ru.privotix.lang.Lang.text(player,
                    "Заряды вардов кончились - следующий через " + secs + " сек.",
                    "Out of ward charges - next one in " + secs + " sec."));
            return;
        }

        if (ghostManager.isGhost(id)) {
            player.sendMessage(ChatColor.RED + ru.privotix.lang.Lang.text(player, "В состоянии призрака нельзя покупать предметы.", "You can't buy items while a ghost."));
            return;
        }
        // Hero-locked items are refused only when the hero manager exists and the player's hero
        // differs from the required one.
        if (item.getRequiredHero() != null && heroManager != null
                && heroManager.getHero(id) != item.getRequiredHero()) {
            player.sendMessage(ChatColor.RED + item.getDisplayName(player)
                    + ChatColor.RED + ru.privotix.lang.Lang.text(player, " доступен только герою ", " is only available for ")
                    + item.getRequiredHero().getDisplayName() + ChatColor.RED + ".");
            return;
        }
        // The price is computed once and reused for the balance check, the charge, the report and
        // the message, so all four agree.
        int effectivePrice = effectivePrice(item, player);
        int balance = economy.getBalance(id);
        if (balance < effectivePrice) {
            player.sendMessage(ChatColor.RED + ru.privotix.lang.Lang.text(player, "Не хватает золота: нужно ", "Not enough gold: need ") + effectivePrice + ru.privotix.lang.Lang.text(player, ", у тебя ", ", you have ") + balance + ".");
            return;
        }
        // If the player already owns any combined item this one feeds into, the component is
        // refused.
        java.util.Map<MobaItem, Integer> owned = chestManager.getEquippedCounts(player);
        for (MobaItem combined : item.getCombinesInto()) {
            if (owned.getOrDefault(combined, 0) > 0) {
                player.sendMessage(ChatColor.RED
                        + ru.privotix.lang.Lang.text(player, "У тебя уже собран ", "You've already assembled ") + combined.getDisplayName(player)
                        + ChatColor.RED + ru.privotix.lang.Lang.text(player, " - его составные части больше не продаются.", " - its components are no longer for sale."));
                return;
            }
        }
        if (item == MobaItem.BLOOD_PACT && activeItemManager != null
                && activeItemManager.hasBloodPact(id)) {
            player.sendMessage(ChatColor.RED + ru.privotix.lang.Lang.text(player, "Договор уже заключён - второй раз его не подписать.", "The pact is already sealed - you can't sign it twice."));
            return;
        }

        // The limit comes from getMaxCopies; only the wording of the refusal depends on whether
        // the item stacks.
        int currentCopies = owned.getOrDefault(item, 0);
        int maxCopies = item.getMaxCopies();
        if (currentCopies >= maxCopies) {
            String message = item.isStackable()
                    ? ChatColor.RED + ru.privotix.lang.Lang.text(player, "У тебя уже максимум (" + item.getMaxCopies() + ") копий " + item.getDisplayName(player) + ".", "You already have the max (" + item.getMaxCopies() + ") copies of " + item.getDisplayName(player) + ".")
                    : ChatColor.RED + ru.privotix.lang.Lang.text(player, "У тебя уже есть " + item.getDisplayName(player) + " в инвентаре.", "You already have " + item.getDisplayName(player) + " in your inventory.");
            player.sendMessage(message);
            return;
        }

        // A false result from addItem is reported as no free slot of the needed kind, active or
        // regular.
        if (!chestManager.addItem(player, item)) {
            player.sendMessage(ChatColor.RED + (item.isActive()
                    ? ru.privotix.lang.Lang.text(player, "Нет свободного активного слота (их всего 4).", "No free active slot (only 4 total).")
                    : ru.privotix.lang.Lang.text(player, "Свободных слотов нет (их всего 9).", "No free slots left (only 9 total).")));
            return;
        }

        // The item is already placed at this point, so a failed charge undoes the add before
        // returning.
        if (!economy.charge(id, effectivePrice)) {
            chestManager.removeOne(player, item);
            return;
        }

        // Counts are re-read after the add. One owned copy is removed per recipe slot, with the
        // same per-slot counting effectivePrice used to credit them, so only components that were
        // priced as owned are taken.
        if (item.isCombined()) {
            java.util.Map<MobaItem, Integer> remaining = new java.util.HashMap<>(chestManager.getEquippedCounts(player));
            for (MobaItem component : item.getRecipe()) {
                int have = remaining.getOrDefault(component, 0);
                if (have > 0) {
                    chestManager.removeOne(player, component);
                    remaining.put(component, have - 1);
                }
            }
            player.sendMessage(ChatColor.LIGHT_PURPLE + ru.privotix.lang.Lang.text(player, "Собрано: ", "Assembled: ") + ChatColor.stripColor(item.getDisplayName(player)));
        }

        // Recorded only after a successful charge. This time starts the full-refund window, and a
        // new item adds to the rotation seed.
        purchaseTimes.computeIfAbsent(id, k -> new HashMap<>()).put(item, System.currentTimeMillis());

        if (reportWriter != null) {
            reportWriter.recordPurchase(player, item, effectivePrice);
        }

        if (item == MobaItem.WARD && wardManager != null) {
            // Spends one team charge, then messages every online teammate, buyer included, with
            // the buyer's name and the charges left. Without a team manager, consumeCharge
            // receives null and no teammate message is sent.
            wardManager.consumeCharge(teamManager == null ? null : teamManager.getTeam(id));
            int left = wardManager.getAvailableCharges(player);
            int nextIn = wardManager.getSecondsUntilNextCharge(player);
            for (Player mate : Bukkit.getOnlinePlayers()) {
                if (teamManager != null
                        && teamManager.getTeam(mate.getUniqueId()) == teamManager.getTeam(id)) {
                    mate.sendMessage(ChatColor.DARK_AQUA
                            + ru.privotix.lang.Lang.text(mate, "Вард куплен (" + player.getName()
                            + "). Осталось зарядов: " + left + "/2"
                            + (nextIn > 0 ? ", следующий через " + nextIn + " сек." : "."),
                                    "Ward bought by " + player.getName() + ". Charges left: " + left + "/2"
                                    + (nextIn > 0 ? ", next one in " + nextIn + " sec." : ".")));
                }
            }
        }

        // The balance is read again after charging, so the message shows the new total.
        player.sendMessage(ChatColor.GREEN + ru.privotix.lang.Lang.text(player, "Куплено: ", "Bought: ") + item.getDisplayName(player)
                + ChatColor.GRAY + " (-" + effectivePrice + ru.privotix.lang.Lang.text(player, " золота, баланс: ", " gold, balance: ") + economy.getBalance(id) + ")");
    }

    /**
     * Dropping a MOBA item at the player's fountain sells it: full price if it was
     * bought within FULL_REFUND_MILLIS, otherwise SELL_FRACTION of the price. The
     * dropped entity is removed. Outside a fountain the drop is cancelled outright.
     */
    @org.bukkit.event.EventHandler(priority = org.bukkit.event.EventPriority.HIGH, ignoreCancelled = true)
    public void onDropSell(org.bukkit.event.player.PlayerDropItemEvent event) {
        // Only stacks that MobaItem.fromStack recognises are handled; any other drop goes ahead
        // untouched.
        ItemStack stack = event.getItemDrop().getItemStack();
        MobaItem item = MobaItem.fromStack(stack);
        if (item == null) return;

        org.bukkit.entity.Player player = event.getPlayer();
        UUID id = player.getUniqueId();

        // Away from the fountain the drop is cancelled, so the item stays with the player.
        if (!isAtFountain(id)) {
            event.setCancelled(true);
            player.sendMessage(ChatColor.RED + ru.privotix.lang.Lang.text(player, "MOBA-предметы нельзя выбрасывать. ", "You can't drop MOBA items. ")
                    + ChatColor.GRAY + ru.privotix.lang.Lang.text(player, "Продать можно, выбросив его в зоне СВОЕГО фонтана.", "You can sell one by dropping it near YOUR OWN fountain."));
            return;
        }

        // The dropped entity is deleted rather than left on the ground, so the sold stack leaves
        // the world. The chest manager's fillMarkers then runs for this player.
        event.getItemDrop().remove();

        if (chestManager != null) {
            chestManager.fillMarkers(player);
        }

        // An item with no recorded purchase defaults to time 0, far outside the window, so it
        // sells at the reduced rate. The refund is based on item.getPrice(). Example: price 125
        // sold 30 s after buying gives floor(75.0) = 75, within 10 s it gives 125, and price 7
        // gives floor(4.2) = 4.
        long boughtAt = purchaseTimes.getOrDefault(id, java.util.Map.of()).getOrDefault(item, 0L);
        boolean fullRefund = (System.currentTimeMillis() - boughtAt) <= FULL_REFUND_MILLIS;
        int refund = fullRefund ? item.getPrice() : (int) Math.floor(item.getPrice() * SELL_FRACTION);

        economy.add(id, refund);
        player.sendMessage(ChatColor.GOLD + ru.privotix.lang.Lang.text(player, "Продано: ", "Sold: ") + item.getDisplayName(player)
                + ChatColor.GOLD + ru.privotix.lang.Lang.text(player, " за ", " for ") + refund + ru.privotix.lang.Lang.text(player, " золота", " gold")
                + (fullRefund
                    ? ChatColor.GREEN + ru.privotix.lang.Lang.text(player, " (полный возврат - продано сразу после покупки)", " (full refund - sold right after buying)")
                    : ChatColor.GRAY + ru.privotix.lang.Lang.text(player, " (60% цены)", " (60% of price)"))
                + ChatColor.GRAY + ru.privotix.lang.Lang.text(player, ". Баланс: ", ". Balance: ") + economy.getBalance(id) + ".");
        player.playSound(player.getLocation(), org.bukkit.Sound.ENTITY_EXPERIENCE_ORB_PICKUP, 1, 0.7f);
    }

    /**
     * True only for item icons from buildIcon; tabs, the toggle, the hint book and the panes carry
     * no mobaItemKey.
     */
    public boolean isShopIcon(ItemStack stack) {
        if (stack == null || !stack.hasItemMeta()) return false;
        return stack.getItemMeta().getPersistentDataContainer()
                .get(mobaItemKey, PersistentDataType.STRING) != null;
    }

    /**
     * Forgets the item's purchase time. A later sale then gets the reduced rate, and if an entry
     * existed the rotation seed drops by one.
     */
    public void markUsed(UUID playerId, MobaItem item) {
        Map<MobaItem, Long> map = purchaseTimes.get(playerId);
        if (map != null) map.remove(item);
    }

    /** Clears all purchase times and fountain presence. */
    public void resetSellTracking() {
        // The players' hint opt-outs are not cleared here.
        purchaseTimes.clear();
        playersAtFountain.clear();
    }

    /** Inventory holder that lets us recognise our own shop menus safely. */
    public static class ShopGuiHolder implements InventoryHolder {
        /**
         * Fixed per menu; each tab switch builds a new holder with the new category.
         */
        private final MobaItem.Category category;
        /**
         * Null until setInventory. buildShopMenu sets it right after Bukkit.createInventory, which
         * needs the holder before the inventory exists.
         */
        private Inventory inventory;

        public ShopGuiHolder(MobaItem.Category category) {
            this.category = category;
        }

        public MobaItem.Category getCategory() { return category; }

        @Override
        public Inventory getInventory() { return inventory; }

        public void setInventory(Inventory inventory) { this.inventory = inventory; }
    }
}
