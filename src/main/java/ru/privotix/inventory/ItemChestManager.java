/*
 * Manages a MOBA-style layout of the player's own inventory. Slots 9-26 hold glass-pane markers
 * tagged in the persistent data container, and bought items replace those markers in the four
 * active or nine passive slots. addItem and removeOne swap markers and item stacks, so a slot
 * counts as free only while isMarker sees a marker in it. getEquippedCounts reads the items back
 * through MobaItem.fromStack. syncHotbarMirrors copies active items into hotbar slots 4-7 and tags
 * each copy with its source slot. giveHotbarItems must run first, because addItem can only fill
 * slots that already hold markers.
 */
package ru.privotix.inventory;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;

import ru.privotix.items.ActiveItemManager;
import ru.privotix.items.MobaItem;
import ru.privotix.lang.Lang;

public class ItemChestManager {

    // Слоты активных предметов.
    public static final Set<Integer> ACTIVE_SLOTS = Set.of(10, 12, 14, 16);

    // Пассивные предметы: слоты 18-26.
    public static final Set<Integer> PASSIVE_SLOTS = Set.of(
            18, 19, 20, 21, 22, 23, 24, 25, 26);

    /**
     * Slots 27-35 lie outside the 9-26 range that fillMarkers walks, so no marker is ever placed
     * in them.
     */
    public static final Set<Integer> STORAGE_SLOTS = Set.of(
            27, 28, 29, 30, 31, 32, 33, 34, 35);

    /**
     * These slots alternate with the active slots in the row 9-17. fillMarkers skips them, so
     * whatever they hold, such as the talent opener in slot 17, is left as it is.
     */
    public static final Set<Integer> TALENT_SLOTS = Set.of(9, 11, 13, 15, 17);

    /**
     * Set.of has no defined iteration order, so these lists give a fixed order where position
     * matters. Index i pairs with MIRROR_HOTBAR_SLOTS[i]; for example, index 2 maps active slot 14
     * to hotbar slot 6.
     */
    public static final List<Integer> ACTIVE_SLOT_ORDER = List.of(10, 12, 14, 16);
    public static final List<Integer> TALENT_SLOT_ORDER = List.of(9, 11, 13, 15, 17);

    // Слоты хотбара, в которые кладутся зеркала активных предметов (см. syncHotbarMirrors).
    public static final int[] MIRROR_HOTBAR_SLOTS = {4, 5, 6, 7};

    // Индексы слотов: 0-2 способности, 3 ульта, 8 открыватель магазина, 17 открыватель талантов.
    public static final int ABILITY_SLOT_1 = 0;
    public static final int ABILITY_SLOT_2 = 1;
    public static final int ABILITY_SLOT_3 = 2;
    public static final int ULTIMATE_SLOT = 3;
    public static final int SHOP_OPENER_SLOT = 8;
    /**
     * Slot 17 is also in TALENT_SLOTS, so fillMarkers never covers it with a pane.
     */
    public static final int TALENT_OPENER_SLOT = 17;

    /**
     * The inclusive range 9..26 covers 18 slots: the talent/active row 9-17 and the passive row
     * 18-26.
     */
    private static final int MAIN_INVENTORY_FIRST_SLOT = 9;
    private static final int MARKERS_LAST_SLOT = 26;

    /**
     * Each key is namespaced to the plugin. markerKey holds a STRING kind (ACTIVE, PASSIVE or
     * FILLER), the two opener keys hold the BYTE flag 1, and mirrorKey holds the source slot as a
     * BYTE.
     */
    private final NamespacedKey openerKey;
    private final NamespacedKey markerKey;
    private final NamespacedKey mirrorKey;
    private final NamespacedKey talentOpenerKey;

    public ItemChestManager(Plugin plugin) {
        this.openerKey = new NamespacedKey(plugin, "shop_opener");
        this.talentOpenerKey = new NamespacedKey(plugin, "talent_opener");
        this.markerKey = new NamespacedKey(plugin, "item_slot_marker");
        this.mirrorKey = new NamespacedKey(plugin, "active_mirror");
    }

    public boolean isActiveSlot(int slot) {
        return ACTIVE_SLOTS.contains(slot);
    }

    public boolean isPassiveSlot(int slot) {
        return PASSIVE_SLOTS.contains(slot);
    }

    public boolean isWorkingSlot(int slot) {
        return isActiveSlot(slot) || isPassiveSlot(slot);
    }

    /**
     * Active slots accept any item and passive slots only accept non-active items. For example, an
     * active item at slot 20 gives false, and any item at slot 30 gives false.
     */
    public boolean canPlace(MobaItem item, int slot) {
        if (item == null) return false;
        if (isActiveSlot(slot)) return true;
        if (isPassiveSlot(slot)) return !item.isActive();
        return false;
    }

    /**
     * Only slots whose getItem returns null are filled, so items and existing markers survive, and
     * calling this again does not change slots that are already filled.
     */
    public void fillMarkers(Player player) {
        PlayerInventory inv = player.getInventory();
        for (int slot = MAIN_INVENTORY_FIRST_SLOT; slot <= MARKERS_LAST_SLOT; slot++) {
            if (inv.getItem(slot) != null) continue;
            if (isActiveSlot(slot)) {
                inv.setItem(slot, activeMarker());
            } else if (!TALENT_SLOTS.contains(slot)) {
                // Слоты талантов не трогаем.
                if (isPassiveSlot(slot)) inv.setItem(slot, passiveMarker());
                else inv.setItem(slot, fillerMarker());
            }
        }
    }

    /**
     * Only the presence of markerKey is tested, not its value, so active, passive and filler panes
     * all count as markers.
     */
    public boolean isMarker(ItemStack item) {
        return item != null
                && item.hasItemMeta()
                && item.getItemMeta().getPersistentDataContainer().has(markerKey, PersistentDataType.STRING);
    }

    /**
     * Slots that are neither active nor passive are left unchanged.
     */
    public void restoreMarker(Player player, int slot) {
        PlayerInventory inv = player.getInventory();
        if (isActiveSlot(slot)) inv.setItem(slot, activeMarker());
        else if (isPassiveSlot(slot)) inv.setItem(slot, passiveMarker());
    }

    /**
     * The lore says both kinds of item fit here, which matches canPlace accepting any item in an
     * active slot.
     */
    private ItemStack activeMarker() {
        ItemStack item = new ItemStack(Material.ORANGE_STAINED_GLASS_PANE);
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName(ChatColor.GOLD + "Активный слот");
        meta.setLore(List.of(
                ChatColor.GRAY + "Сюда можно класть активные",
                ChatColor.GRAY + "и пассивные предметы.",
                ChatColor.YELLOW + "ПКМ по активному предмету - использовать."));
        meta.getPersistentDataContainer().set(markerKey, PersistentDataType.STRING, "ACTIVE");
        item.setItemMeta(meta);
        return item;
    }

    private ItemStack passiveMarker() {
        ItemStack item = new ItemStack(Material.LIME_STAINED_GLASS_PANE);
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName(ChatColor.GREEN + "Пассивный слот");
        meta.setLore(List.of(
                ChatColor.GRAY + "Сюда можно класть только",
                ChatColor.GRAY + "пассивные предметы."));
        meta.getPersistentDataContainer().set(markerKey, PersistentDataType.STRING, "PASSIVE");
        item.setItemMeta(meta);
        return item;
    }

    private ItemStack fillerMarker() {
        ItemStack item = new ItemStack(Material.BLACK_STAINED_GLASS_PANE);
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName(ChatColor.DARK_GRAY + " ");
        meta.getPersistentDataContainer().set(markerKey, PersistentDataType.STRING, "FILLER");
        item.setItemMeta(meta);
        return item;
    }

    /**
     * The duplicates counted in getEquippedCounts collapse here into one entry per item.
     */
    public Set<MobaItem> getEquipped(Player player) {
        return getEquippedCounts(player).keySet();
    }

    /**
     * Counts every active and passive slot whose stack MobaItem.fromStack maps to an item, and
     * skips the others. For example, the same item in slots 10 and 20 gives a count of 2.
     */
    public Map<MobaItem, Integer> getEquippedCounts(Player player) {
        PlayerInventory inv = player.getInventory();
        Map<MobaItem, Integer> result = new EnumMap<>(MobaItem.class);
        for (int slot : ACTIVE_SLOTS) {
            MobaItem item = MobaItem.fromStack(inv.getItem(slot));
            if (item != null) result.merge(item, 1, Integer::sum);
        }
        for (int slot : PASSIVE_SLOTS) {
            MobaItem item = MobaItem.fromStack(inv.getItem(slot));
            if (item != null) result.merge(item, 1, Integer::sum);
        }
        return result;
    }

    /**
     * A non-active item tries the passive slots first and falls back to an active slot. An active
     * item goes straight to the active slots. The item only ever replaces a marker, never another
     * item. Because Set.of order is undefined, which free slot is taken is not a fixed
     * left-to-right choice. Returns false when no free marker is found, including when fillMarkers
     * has never run.
     */
    public boolean addItem(Player player, MobaItem item) {
        PlayerInventory inv = player.getInventory();
        if (!item.isActive()) {
            for (int slot : PASSIVE_SLOTS) {
                if (isMarker(inv.getItem(slot))) {
                    inv.setItem(slot, item.buildItemStack(player));
                    return true;
                }
            }
        }
        for (int slot : ACTIVE_SLOTS) {
            if (isMarker(inv.getItem(slot))) {
                inv.setItem(slot, item.buildItemStack(player));
                return true;
            }
        }
        return false;
    }

    /**
     * Removes at most one stack, searching the active slots before the passive ones. The slot gets
     * the marker for its own kind, which makes it free again for addItem.
     */
    public boolean removeOne(Player player, MobaItem item) {
        PlayerInventory inv = player.getInventory();
        for (int slot : ACTIVE_SLOTS) {
            if (MobaItem.fromStack(inv.getItem(slot)) == item) {
                inv.setItem(slot, activeMarker());
                return true;
            }
        }
        for (int slot : PASSIVE_SLOTS) {
            if (MobaItem.fromStack(inv.getItem(slot)) == item) {
                inv.setItem(slot, passiveMarker());
                return true;
            }
        }
        return false;
    }

    // Возвращает исходный слот вещи-зеркала в хотбаре, либо null если это не зеркало.
    public Integer getMirrorSourceSlot(ItemStack item) {
        if (item == null || !item.hasItemMeta()) return null;
        Byte slot = item.getItemMeta().getPersistentDataContainer().get(mirrorKey, PersistentDataType.BYTE);
        // The byte written by buildMirror is widened back to int. The active slots 10-16 fit in a
        // byte, so no information is lost.
        return slot == null ? null : (int) slot;
    }

    public boolean isMirrorItem(ItemStack item) {
        return getMirrorSourceSlot(item) != null;
    }

    // Для каждого слота из MIRROR_HOTBAR_SLOTS держим копию активной вещи из соответствующего слота ACTIVE_SLOT_ORDER.
    // Если активной вещи нет - зеркало из слота хотбара убираем. Если в слоте хотбара лежит собственная вещь
    // игрока (не зеркало), ее не трогаем.
    public void syncHotbarMirrors(Player player, ActiveItemManager activeItemManager) {
        PlayerInventory inv = player.getInventory();
        for (int i = 0; i < MIRROR_HOTBAR_SLOTS.length; i++) {
            int hotbarSlot = MIRROR_HOTBAR_SLOTS[i];
            // The source is found by position, not by item, so a mirror always follows whatever
            // sits in its paired active slot.
            int sourceSlot = ACTIVE_SLOT_ORDER.get(i);
            ItemStack existing = inv.getItem(hotbarSlot);

            MobaItem source = MobaItem.fromStack(inv.getItem(sourceSlot));
            // A passive item placed in an active slot, which canPlace allows, also leads to the
            // mirror being removed. Only a tagged mirror is ever cleared, never a player's own
            // item.
            if (source == null || !source.isActive()) {
                if (isMirrorItem(existing)) inv.setItem(hotbarSlot, null);
                continue;
            }

            // Чужая вещь в хотбаре: не вытесняем ее копией.
            if (existing != null && !existing.getType().isAir() && !isMirrorItem(existing)) continue;

            // With no manager the cooldown is 0, which buildMirror turns into a stack of 1.
            int cooldownLeft = activeItemManager == null
                    ? 0
                    : activeItemManager.getRemainingCooldownSeconds(player, source);
            ItemStack mirror = buildMirror(source, sourceSlot, hotbarSlot, cooldownLeft, player);
            // Перезаписываем слот, только если зеркало изменилось.
            if (existing == null
                    || !mirror.isSimilar(existing)
                    || existing.getAmount() != mirror.getAmount()) {
                // isSimilar ignores stack size, so the separate amount check is what makes a
                // cooldown tick from 5 to 4 rewrite the slot.
                inv.setItem(hotbarSlot, mirror);
            }
        }
    }

    /**
     * Builds a fresh stack from the item and appends a hotkey line that shows the hotbar slot
     * 1-based, so slot 4 reads as "slot 5". The cooldown is clamped into a stack size: 0 gives 1,
     * 12 gives 12, and 100 gives 64.
     */
    private ItemStack buildMirror(MobaItem item, int sourceSlot, int hotbarSlot, int cooldownLeftSeconds, Player player) {
        ItemStack mirror = item.buildItemStack(player);
        ItemMeta meta = mirror.getItemMeta();
        // getLore may be null when the item has no lore, so a new list is started in that case.
        List<String> lore = meta.getLore() != null ? new ArrayList<>(meta.getLore()) : new ArrayList<>();
        lore.add(ChatColor.LIGHT_PURPLE + Lang.text(player,
                "Хоткей: слот " + (hotbarSlot + 1) + " - ПКМ в руке, чтобы использовать.",
                "Hotkey: slot " + (hotbarSlot + 1) + " - right-click in hand to use."));
        meta.setLore(lore);
        // Исходный активный слот хранится в PDC.
        meta.getPersistentDataContainer().set(mirrorKey, PersistentDataType.BYTE, (byte) sourceSlot);
        mirror.setItemMeta(meta);
        // Размер стака показывает оставшиеся секунды перезарядки (1..64).
        mirror.setAmount(Math.max(1, Math.min(64, cooldownLeftSeconds)));
        return mirror;
    }

    /**
     * The opener is told apart by the openerKey flag rather than by being an emerald. The Russian
     * and English text variants are both handed to Lang for the player.
     */
    public ItemStack createOpenerItem(Player player) {
        ItemStack item = new ItemStack(Material.EMERALD);
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName(ChatColor.GREEN + "" + ChatColor.BOLD + Lang.text(player, "Магазин", "Shop"));
        meta.setLore(Lang.lines(player,
                List.of(
                        ChatColor.GRAY + "ПКМ у своего фонтана - открыть магазин.",
                        ChatColor.DARK_GRAY + "Вне радиуса фонтана не работает."),
                List.of(
                        ChatColor.GRAY + "Right-click at your fountain to open the shop.",
                        ChatColor.DARK_GRAY + "Doesn't work outside the fountain's radius.")));
        meta.getPersistentDataContainer().set(openerKey, PersistentDataType.BYTE, (byte) 1);
        item.setItemMeta(meta);
        return item;
    }

    /**
     * Needs the flag to be exactly 1; a missing key or any other byte gives false.
     */
    public boolean isOpenerItem(ItemStack item) {
        if (item == null || !item.hasItemMeta()) return false;
        Byte flag = item.getItemMeta().getPersistentDataContainer().get(openerKey, PersistentDataType.BYTE);
        return flag != null && flag == (byte) 1;
    }

    /**
     * It uses the same material as the ultimate placeholder, so only talentOpenerKey separates the
     * two.
     */
    public ItemStack createTalentOpenerItem(Player player) {
        ItemStack item = new ItemStack(Material.NETHER_STAR);
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName(ChatColor.GOLD + "" + ChatColor.BOLD + Lang.text(player, "Выбери талант!", "Pick a talent!"));
        meta.setLore(List.of(ChatColor.GRAY + Lang.text(player, "Клик - открыть выбор.", "Click to open the choice.")));
        meta.getPersistentDataContainer().set(talentOpenerKey, PersistentDataType.BYTE, (byte) 1);
        item.setItemMeta(meta);
        return item;
    }

    public boolean isTalentOpenerItem(ItemStack item) {
        if (item == null || !item.hasItemMeta()) return false;
        Byte flag = item.getItemMeta().getPersistentDataContainer().get(talentOpenerKey, PersistentDataType.BYTE);
        return flag != null && flag == (byte) 1;
    }

    // Временная заглушка способности.
    private ItemStack createAbilityPlaceholder(int number) {
        ItemStack item = new ItemStack(Material.BLAZE_POWDER);
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName(ChatColor.AQUA + "Способность " + number + " " + ChatColor.DARK_GRAY + "(заглушка)");
        meta.setLore(List.of(ChatColor.GRAY + "Скоро здесь появится способность."));
        item.setItemMeta(meta);
        return item;
    }

    private ItemStack createUltimatePlaceholder() {
        ItemStack item = new ItemStack(Material.NETHER_STAR);
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName(ChatColor.GOLD + "" + ChatColor.BOLD + "Ультимейт " + ChatColor.DARK_GRAY + "(заглушка)");
        meta.setLore(List.of(ChatColor.GRAY + "Скоро здесь появится ультимейт."));
        item.setItemMeta(meta);
        return item;
    }

    // Раскладывает заглушки способностей в хотбар и маркеры в слоты инвентаря 9-26.
    public void giveHotbarItems(Player player) {
        PlayerInventory inv = player.getInventory();
        // Хотбар (0-3 + 8).
        inv.setItem(ABILITY_SLOT_1, createAbilityPlaceholder(1));
        inv.setItem(ABILITY_SLOT_2, createAbilityPlaceholder(2));
        inv.setItem(ABILITY_SLOT_3, createAbilityPlaceholder(3));
        inv.setItem(ULTIMATE_SLOT, createUltimatePlaceholder());
        // 8-й слот освобождаем.
        inv.setItem(SHOP_OPENER_SLOT, null);
        // Ряды инвентаря 9-26: маркеры под вещи плюс черные стеклянные панели в остальных слотах.
        fillMarkers(player);
    }

    public void clearAll() {
    }
}
