/*
 * Holds each player's match level (default 1, clamped to 1..MAX_LEVEL) and their chosen talents,
 * and mirrors them onto the Bukkit player. This covers the vanilla level bar, fixed armor and
 * max-health modifiers, a talent-opener item and a row of talent slot items. A talent tier unlocks
 * every LEVEL_PER_TIER levels, and each tier allows one pick. pendingTiers lists the reached tiers
 * that have no pick yet, and it drives both the opener item and which menu opens. Menus use
 * TalentGuiHolder and their icons carry a persistent tag with the talent name, which the listener
 * reads back through matchTalentIcon. The chest manager, hero manager and report writer are set
 * after construction, and null-checks make them optional.
 */
package ru.privotix.levels;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Sound;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.attribute.AttributeModifier;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;

import ru.privotix.heroes.HeroManager;
import ru.privotix.inventory.ItemChestManager;
import ru.privotix.lang.Lang;
import ru.privotix.match.MatchReportWriter;

public class LevelManager {

    public static final int MAX_LEVEL = 30;

    /**
     * Per-level bonuses above level 1: armor points, max-health points and a damage fraction.
     */
    private static final double ARMOR_PER_LEVEL = 0.25;
    private static final double HEALTH_PER_LEVEL = 0.4;
    private static final double DAMAGE_PERCENT_PER_LEVEL = 0.07;

    /**
     * Name-derived UUIDs are the same on every call, so an existing level modifier can be found
     * and replaced instead of stacked.
     */
    private static final UUID LEVEL_ARMOR_ID = UUID.nameUUIDFromBytes("moba-level-armor".getBytes());
    private static final UUID LEVEL_HEALTH_ID = UUID.nameUUIDFromBytes("moba-level-health".getBytes());

    private final Plugin plugin;
    /**
     * A player with no entry counts as level 1.
     */
    private final Map<UUID, Integer> levels = new HashMap<>();
    /**
     * chooseTalent keeps this at no more than one talent per tier.
     */
    private final Map<UUID, EnumSet<Talent>> chosenTalents = new HashMap<>();

    private HeroManager heroManager;
    private final NamespacedKey talentSlotKey;
    private final NamespacedKey talentIconKey;

    private MatchReportWriter reportWriter;

    public void setReportWriter(MatchReportWriter reportWriter) {
        this.reportWriter = reportWriter;
    }

    public LevelManager(Plugin plugin) {
        this.plugin = plugin;
        this.talentSlotKey = new NamespacedKey(plugin, "talent_slot_tier");
        this.talentIconKey = new NamespacedKey(plugin, "talent_icon");
    }

    public void setHeroManager(HeroManager heroManager) {
        this.heroManager = heroManager;
    }

    public int getLevel(UUID playerId) {
        return levels.getOrDefault(playerId, 1);
    }

    /**
     * Returns the stored set itself when present. For an unknown player it returns a new empty set
     * that is not stored.
     */
    public Set<Talent> getTalents(UUID playerId) {
        return chosenTalents.getOrDefault(playerId, EnumSet.noneOf(Talent.class));
    }

    public boolean hasTalent(UUID playerId, Talent talent) {
        return getTalents(playerId).contains(talent);
    }

    private ItemChestManager chestManager;

    public void setChestManager(ItemChestManager chestManager) {
        this.chestManager = chestManager;
    }

    /**
     * Clamps before storing: 35 becomes 30 and 0 becomes 1. Lowering a level keeps talents already
     * chosen; only the scaling and the opener item follow the new level.
     */
    public void setLevel(Player player, int level) {
        int clamped = Math.max(1, Math.min(MAX_LEVEL, level));
        levels.put(player.getUniqueId(), clamped);
        player.setLevel(clamped);
        applyLevelScaling(player, clamped);
        player.sendMessage(ChatColor.AQUA + Lang.text(player, "Твой уровень: ", "Your level: ")
                + ChatColor.WHITE + clamped);
        refreshTalentOpener(player);
    }

    /**
     * Keeps the opener item in its slot exactly while some tier is pending. The sound plays only
     * when the item is newly placed, and nothing happens without a chest manager.
     */
    private void refreshTalentOpener(Player player) {
        if (chestManager == null) {
            return;
        }
        PlayerInventory inv = player.getInventory();
        boolean pending = !pendingTiers(player.getUniqueId()).isEmpty();
        boolean present = chestManager.isTalentOpenerItem(inv.getItem(ItemChestManager.TALENT_OPENER_SLOT));
        if (pending && !present) {
            inv.setItem(ItemChestManager.TALENT_OPENER_SLOT, chestManager.createTalentOpenerItem(player));
            player.playSound(player.getLocation(), Sound.ENTITY_PLAYER_LEVELUP, 1f, 1.2f);
        } else if (!pending && present) {
            inv.setItem(ItemChestManager.TALENT_OPENER_SLOT, null);
        }
    }

    public void addLevel(Player player, int amount) {
        setLevel(player, getLevel(player.getUniqueId()) + amount);
    }

    /**
     * Walks the tiers in ascending order and stops at the first tier whose unlock level (tier *
     * LEVEL_PER_TIER) is above the player's level. The result is the reached tiers with no chosen
     * talent, lowest first.
     */
    public List<Integer> pendingTiers(UUID playerId) {
        int level = getLevel(playerId);
        Set<Talent> chosen = getTalents(playerId);
        List<Integer> result = new ArrayList<>();
        for (int tier = 1; tier <= Talent.MAX_TIER; tier++) {
            if (level < tier * Talent.LEVEL_PER_TIER) {
                break;
            }
            int t = tier;
            boolean has = chosen.stream().anyMatch(x -> x.getTier() == t);
            if (!has) {
                result.add(tier);
            }
        }
        return result;
    }

    /**
     * Opens the lowest pending tier. It returns false when nothing is pending.
     */
    public boolean openTalentMenu(Player player) {
        List<Integer> pending = pendingTiers(player.getUniqueId());
        if (pending.isEmpty()) {
            return false;
        }
        player.openInventory(buildTalentMenu(pending.get(0), player.getUniqueId()));
        return true;
    }

    /**
     * Rejects a talent whose unlock level is not reached, or whose tier already has a pick. The
     * opener refresh runs after the add, so it sees the tier as filled.
     */
    public boolean chooseTalent(Player player, Talent talent) {
        UUID id = player.getUniqueId();
        if (getLevel(id) < talent.getUnlockLevel()) {
            return false;
        }
        EnumSet<Talent> chosen = chosenTalents.computeIfAbsent(
                id, k -> EnumSet.noneOf(Talent.class));
        boolean tierTaken = chosen.stream().anyMatch(x -> x.getTier() == talent.getTier());
        if (tierTaken) {
            return false;
        }
        chosen.add(talent);
        if (reportWriter != null) {
            reportWriter.recordTalent(player, talent);
        }
        applyStatModifiers(player, talent);
        refreshTalentSlots(player);
        refreshTalentOpener(player);
        player.sendMessage(ChatColor.GREEN + Lang.text(player, "Талант выбран: ", "Talent picked: ")
                + talent.getDisplayName(player));
        player.playSound(player.getLocation(), Sound.UI_TOAST_CHALLENGE_COMPLETE, 0.7f, 1.4f);
        return true;
    }

    /**
     * Bonus levels are level - 1. Level 11 gives +2.5 armor and +4.0 max health, while level 1
     * gives 0, which just removes the modifiers.
     */
    private void applyLevelScaling(Player player, int level) {
        int bonus = Math.max(0, level - 1);
        setFixedModifier(player, Attribute.ARMOR, LEVEL_ARMOR_ID, "moba_level_armor",
                ARMOR_PER_LEVEL * bonus);
        setFixedModifier(player, Attribute.MAX_HEALTH, LEVEL_HEALTH_ID, "moba_level_health",
                HEALTH_PER_LEVEL * bonus);
    }

    /**
     * Level 11 gives 1.0 + 0.07 * 10 = 1.7, and level 1 gives 1.0.
     */
    public double getLevelDamageMultiplier(UUID playerId) {
        return 1.0 + DAMAGE_PERCENT_PER_LEVEL * Math.max(0, getLevel(playerId) - 1);
    }

    /**
     * Removes any modifier with this id before adding one, so repeated calls replace the value. An
     * amount of zero or less leaves the attribute without it, and a player lacking the attribute
     * is skipped.
     */
    private void setFixedModifier(Player player, Attribute attribute, UUID id, String name, double amount) {
        AttributeInstance instance = player.getAttribute(attribute);
        if (instance == null) {
            return;
        }
        AttributeModifier existing = findModifier(instance, id);
        if (existing != null) {
            instance.removeModifier(existing);
        }
        if (amount <= 0) {
            return;
        }
        instance.addModifier(new AttributeModifier(id, name, amount,
                AttributeModifier.Operation.ADD_NUMBER));
    }

    private void clearLevelScaling(Player player) {
        setFixedModifier(player, Attribute.ARMOR, LEVEL_ARMOR_ID, "moba_level_armor", 0.0);
        setFixedModifier(player, Attribute.MAX_HEALTH, LEVEL_HEALTH_ID, "moba_level_health", 0.0);
    }

    /**
     * The values are in hearts; applyStatModifiers doubles them into health points, so VITALITY
     * adds 4 and TITAN adds 6.
     */
    private static final Map<Talent, Double> HEALTH_TALENT_HEARTS = Map.of(
            Talent.VITALITY, 2.0,
            Talent.TITAN, 3.0
    );
    /**
     * With MULTIPLY_SCALAR_1, 0.1 means +10% movement speed.
     */
    private static final double SWIFT_FEET_SPEED_BONUS = 0.1;

    /**
     * Only the talents listed here change attributes; any other talent adds no modifier in this
     * method.
     */
    private void applyStatModifiers(Player player, Talent talent) {
        Double hearts = HEALTH_TALENT_HEARTS.get(talent);
        if (hearts != null) {
            addModifier(player, Attribute.MAX_HEALTH, talent, hearts * 2.0,
                    AttributeModifier.Operation.ADD_NUMBER);
        } else if (talent == Talent.SWIFT_FEET) {
            addModifier(player, Attribute.MOVEMENT_SPEED, talent, SWIFT_FEET_SPEED_BONUS,
                    AttributeModifier.Operation.MULTIPLY_SCALAR_1);
        }
    }

    /**
     * Strips the level scaling and the talent attribute modifiers from the player. The stored
     * levels and talent picks are left untouched.
     */
    public void clearStatModifiers(Player player) {
        clearLevelScaling(player);
        for (Talent talent : HEALTH_TALENT_HEARTS.keySet()) {
            removeModifier(player, Attribute.MAX_HEALTH, talent);
        }
        removeModifier(player, Attribute.MOVEMENT_SPEED, Talent.SWIFT_FEET);
    }

    /**
     * Skips the add when a modifier with the talent's id is already present, so re-applying a
     * talent never stacks.
     */
    private void addModifier(Player player, Attribute attribute, Talent talent, double amount,
                             AttributeModifier.Operation operation) {
        AttributeInstance instance = player.getAttribute(attribute);
        if (instance == null) {
            return;
        }
        UUID id = keyFor(talent);
        if (findModifier(instance, id) != null) {
            return;
        }
        instance.addModifier(new AttributeModifier(id, "moba_talent_" + talent.name(),
                amount, operation));
    }

    private void removeModifier(Player player, Attribute attribute, Talent talent) {
        AttributeInstance instance = player.getAttribute(attribute);
        if (instance == null) {
            return;
        }
        AttributeModifier mod = findModifier(instance, keyFor(talent));
        if (mod != null) {
            instance.removeModifier(mod);
        }
    }

    private AttributeModifier findModifier(AttributeInstance instance, UUID id) {
        for (AttributeModifier mod : instance.getModifiers()) {
            if (mod.getUniqueId().equals(id)) {
                return mod;
            }
        }
        return null;
    }

    /**
     * The id is derived from the enum name, so the same talent always maps to the same modifier
     * id.
     */
    private UUID keyFor(Talent talent) {
        return UUID.nameUUIDFromBytes(("moba-talent-" + talent.name()).getBytes());
    }

    /**
     * Rebuilds one slot per tier, taking the slot from TALENT_SLOT_ORDER at index tier - 1. A slot
     * shows one of three states: the picked talent's icon, an enchanting table for a reached tier
     * with no pick, or a grey pane for a locked tier.
     */
    public void refreshTalentSlots(Player player) {
        UUID id = player.getUniqueId();
        int level = getLevel(id);
        Set<Talent> chosen = getTalents(id);
        PlayerInventory inv = player.getInventory();

        for (int tier = 1; tier <= Talent.MAX_TIER; tier++) {
            int slot = ItemChestManager.TALENT_SLOT_ORDER.get(tier - 1);
            int unlockLevel = tier * Talent.LEVEL_PER_TIER;
            int t = tier;
            Talent picked = chosen.stream().filter(x -> x.getTier() == t).findFirst().orElse(null);

            ItemStack item;
            if (picked != null) {
                item = new ItemStack(picked.getIcon());
                ItemMeta meta = item.getItemMeta();
                meta.setDisplayName(picked.getDisplayName(player));
                List<String> lore = new ArrayList<>(picked.getDescription(player));
                lore.add("");
                lore.add(ChatColor.DARK_GRAY + Lang.text(player,
                        "Талант " + unlockLevel + " уровня (выбран)",
                        "Level " + unlockLevel + " talent (picked)"));
                meta.setLore(lore);
                item.setItemMeta(meta);
            } else if (level >= unlockLevel) {
                item = new ItemStack(Material.ENCHANTING_TABLE);
                ItemMeta meta = item.getItemMeta();
                meta.setDisplayName(ChatColor.LIGHT_PURPLE + "" + ChatColor.BOLD
                        + Lang.text(player, "Выбери талант!", "Pick a talent!"));
                meta.setLore(Lang.lines(player,
                        List.of(ChatColor.GRAY + "Тир " + unlockLevel + " уровня открыт.",
                                ChatColor.YELLOW + "Клик - открыть выбор."),
                        List.of(ChatColor.GRAY + "Level " + unlockLevel + " tier unlocked.",
                                ChatColor.YELLOW + "Click to open the choice.")));
                // Only this unpicked-but-unlocked state gets the tier tag, so clicking a picked or
                // locked slot opens nothing.
                meta.getPersistentDataContainer().set(talentSlotKey, PersistentDataType.INTEGER, tier);
                item.setItemMeta(meta);
            } else {
                item = new ItemStack(Material.GRAY_STAINED_GLASS_PANE);
                ItemMeta meta = item.getItemMeta();
                meta.setDisplayName(ChatColor.DARK_GRAY + Lang.text(player,
                        "Талант с " + unlockLevel + " уровня", "Talent from level " + unlockLevel));
                meta.setLore(List.of(ChatColor.DARK_GRAY + Lang.text(player,
                        "Твой уровень: ", "Your level: ") + level));
                item.setItemMeta(meta);
            }
            inv.setItem(slot, item);
        }
    }

    /**
     * Returns null for items with no meta or no tier tag.
     */
    public Integer getTalentSlotTier(ItemStack item) {
        if (item == null || !item.hasItemMeta()) {
            return null;
        }
        return item.getItemMeta().getPersistentDataContainer()
                .get(talentSlotKey, PersistentDataType.INTEGER);
    }

    /**
     * The tier comes from an item, so it is checked again here. The method returns false when the
     * tier is locked or already picked.
     */
    public boolean openTalentMenu(Player player, int tier) {
        UUID id = player.getUniqueId();
        if (getLevel(id) < tier * Talent.LEVEL_PER_TIER) {
            return false;
        }
        if (getTalents(id).stream().anyMatch(x -> x.getTier() == tier)) {
            return false;
        }
        player.openInventory(buildTalentMenu(tier, id));
        return true;
    }

    /**
     * Creates the holder before the inventory and links it afterwards, because createInventory
     * needs the holder. The 27 slots form three rows, and the title shows the tier's unlock level.
     * Options come from Talent.ofTier with the viewer's hero, or with null when there is no hero
     * manager.
     */
    private Inventory buildTalentMenu(int tier, UUID viewerId) {
        Player viewer = Bukkit.getPlayer(viewerId);
        TalentGuiHolder holder = new TalentGuiHolder(tier);
        Inventory inv = Bukkit.createInventory(holder, 27,
                ChatColor.DARK_PURPLE + "" + ChatColor.BOLD
                        + Lang.text(viewer, "Талант - уровень ", "Talent - level ") + (tier * Talent.LEVEL_PER_TIER));
        holder.setInventory(inv);

        List<Talent> options = Talent.ofTier(tier,
                heroManager == null ? null : heroManager.getHero(viewerId));
        int[] slots = {11, 13, 15};
        // Places up to three options in the middle row; any further options are not shown.
        for (int i = 0; i < options.size() && i < slots.length; i++) {
            inv.setItem(slots[i], buildTalentIcon(options.get(i), viewer));
        }

        // Fills every empty slot with a black pane. The panes carry no talent tag, so
        // matchTalentIcon returns null for them.
        for (int i = 0; i < inv.getSize(); i++) {
            if (inv.getItem(i) == null) {
                ItemStack filler = new ItemStack(Material.BLACK_STAINED_GLASS_PANE);
                ItemMeta meta = filler.getItemMeta();
                meta.setDisplayName(ChatColor.DARK_GRAY + " ");
                filler.setItemMeta(meta);
                inv.setItem(i, filler);
            }
        }
        return inv;
    }

    private ItemStack buildTalentIcon(Talent talent, Player player) {
        ItemStack item = new ItemStack(talent.getIcon());
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName(talent.getDisplayName(player));
        List<String> lore = new ArrayList<>(talent.getDescription(player));
        lore.add("");
        lore.add(ChatColor.YELLOW + Lang.text(player,
                "Клик - выбрать (навсегда, до конца матча)",
                "Click to pick (permanent, for the whole match)"));
        meta.setLore(lore);
        // Stores the enum constant name so matchTalentIcon can turn it back with valueOf.
        meta.getPersistentDataContainer().set(talentIconKey, PersistentDataType.STRING, talent.name());
        item.setItemMeta(meta);
        return item;
    }

    /**
     * Returns null for an item with no meta, no tag, or a stored name that is not a Talent
     * constant.
     */
    public Talent matchTalentIcon(ItemStack item) {
        if (item == null || !item.hasItemMeta()) {
            return null;
        }
        String name = item.getItemMeta().getPersistentDataContainer()
                .get(talentIconKey, PersistentDataType.STRING);
        if (name == null) {
            return null;
        }
        try {
            return Talent.valueOf(name);
        } catch (IllegalArgumentException ex) {
            return null;
        }
    }

    /**
     * Forgets all levels and picks, but leaves any attribute modifiers on players untouched.
     */
    public void clearAll() {
        levels.clear();
        chosenTalents.clear();
    }

    /**
     * Marker holder for talent menus that records which tier the menu offers. The listener
     * recognises menus by checking instanceof on it.
     */
    public static class TalentGuiHolder implements InventoryHolder {

        private final int tier;
        private Inventory inventory;

        public TalentGuiHolder(int tier) {
            this.tier = tier;
        }

        public int getTier() {
            return tier;
        }

        @Override
        public Inventory getInventory() {
            return inventory;
        }

        public void setInventory(Inventory inventory) {
            this.inventory = inventory;
        }
    }
}
