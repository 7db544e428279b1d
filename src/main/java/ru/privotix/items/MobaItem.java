/*
 * Defines the fixed catalogue of shop items as enum constants and turns them into tagged Bukkit
 * item stacks and back. Each constant holds its display name, icon, price, cooldown, lore lines,
 * copy limit, optional hero restriction and charge count, filled in through a chain of
 * constructors with defaults. The switch-based methods derive shop data from the constant
 * identity: hero recommendations, counter-picks, recipes, reverse recipes and the shop category.
 * buildItemStack writes the constant name into the item's persistent data under KEY, and fromStack
 * reads it back. init must run first so that KEY exists.
 */
package ru.privotix.items;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;

import ru.privotix.heroes.Hero;
import ru.privotix.lang.ItemTranslations;
import ru.privotix.lang.Lang;

/**
 * Each constant picks one of the constructors below by its argument shape. A trailing int is
 * maxCopies. An int after the price is the cooldown in seconds. The nine-argument form also sets
 * the hero restriction and the charges.
 */
public enum MobaItem {

    /**
     * Uses the maxCopies overload with 3, so it has no cooldown and can be held three times. This
     * is the largest copy count among the constants and equals MAX_STACKABLE_COPIES.
     */
    WHETSTONE(Type.PASSIVE, "§fТочильный камень",
            Material.FLINT, 190, List.of(
            "§7+0.75 урона в ближнем бою.",
            "§cПри 3 копиях: §7входящий урон §c+10%§7 (просел доспех)."), 3),

    VAMPIRE_BLADE(Type.PASSIVE, "§cКлинок вампира", Material.GHAST_TEAR, 240, List.of(
            "§7Восстанавливает §c8%§7 нанесённого",
            "§7урона как здоровье.")),

    ANVIL(Type.PASSIVE, "§7Наковальня", Material.ANVIL, 250, List.of(
            "§7Первый входящий урон снижен",
            "§7на §b50%§7. Перезарядка §e5 сек§7.")),

    GIANT_HEART(Type.PASSIVE, "§dСердце гиганта", Material.GOLDEN_APPLE, 150, List.of(
            "§7+2.5 сердца макс. здоровья.")),

    LIFE_BLOOM(Type.PASSIVE, "§dЦвет жизни", Material.SWEET_BERRIES, 300, List.of(
            "§7Копит §e1 хп поглощения§7 каждые 3 сек.",
            "§7Потолок - §e5 сердец§7.")),

    THORN_SHELL(Type.ACTIVE, "§2Шипастый панцирь", Material.CACTUS, 190, 30, List.of(
            "§7Пассивно: возвращает §220%§7 урона",
            "§7атакующему в ближнем бою.",
            "§7Активно: §2+30%§7 сверху на 6 сек.")),

    FROST_SHARD(Type.PASSIVE, "§9Ледяной клинок", Material.PRISMARINE_SHARD, 210, List.of(
            "§7Удары замедляют цель на §b1 сек§7.",
            "§7Две копии - §b2 сек§7 замедления."), 2),

    FLAME_BLADE(Type.PASSIVE, "§6Пылающий клинок", Material.FIRE_CHARGE, 210, List.of(
            "§7Удары поджигают цель на §61.5 сек§7.",
            "§7Две копии - §63 сек§7 горения."), 2),

    /**
     * Uses the full constructor: 50-second cooldown, one copy, no hero restriction and 2 charges.
     * The lore then says the cooldown applies per charge.
     */
    HEALING_FLASK(Type.ACTIVE, "§dФлакон исцеления", Material.HONEY_BOTTLE,
            160, 50, List.of(
            "§7Восстанавливает §d4.75 сердца§7.",
            "§b2 заряда§7 - у каждого свой кулдаун 50 сек."),
            1, null, 2),

    SPEED_SCROLL(Type.ACTIVE, "§bСвиток рывка", Material.PAPER, 140, 45, List.of(
            "§7Скорость II на 5 секунд.")),

    BARRIER_CRYSTAL(Type.ACTIVE, "§3Кристалл барьера", Material.DIAMOND, 210, 55, List.of(
            "§7+6 сердец поглощения на 8 сек.")),

    SMOKE_BOMB(Type.ACTIVE, "§8Дымовая шашка", Material.INK_SAC, 460, 45, List.of(
            "§7Невидимость на 5 секунд.")),

    LEAP_TOTEM(Type.ACTIVE, "§aТотем прыжка", Material.RABBIT_FOOT, 150, 30, List.of(
            "§7Резкий рывок вперёд",
            "§7в направлении взгляда.")),

    PURIFY_CHARM(Type.ACTIVE, "§fОберег очищения", Material.SUGAR, 180, 40, List.of(
            "§7Снимает все НЕГАТИВНЫЕ эффекты",
            "§7(яд, замедление, слабость...) и тушит огонь.")),

    IRON_WILL(Type.PASSIVE, "§7Железная воля", Material.IRON_INGOT, 240, List.of(
            "§7+1.5 сердца макс. здоровья."), 2),

    SPRING_BOOTS(Type.PASSIVE, "§aПружинистые сапоги", Material.RABBIT_HIDE, 150, List.of(
            "§7Постоянное Усиление прыжка I.")),

    FEATHER_SOLE(Type.PASSIVE, "§fПерьевая подошва", Material.FEATHER, 150, List.of(
            "§7Нет урона от падения.")),

    /**
     * Although typed ACTIVE, it goes through the maxCopies overload, so its cooldown falls back to
     * 0 and it may be held twice.
     */
    BLOOD_PACT(Type.ACTIVE, "§4Кровавый договор", Material.REDSTONE_BLOCK, 320, List.of(
            "§7+2 урона, но",
            "§7-2 хп макс. здоровья."), 2),

    GUARDIAN_PLATE(Type.PASSIVE, "§9Пластина стража", Material.IRON_NUGGET, 290, List.of(
            "§7-8% ко всему входящему урону.",
            "§8До 2 копий - эффект складывается."), 2),

    VENOM_TIP(Type.PASSIVE, "§2Удар со спидом", Material.SPIDER_EYE, 200, List.of(
            "§7Удары накладывают Отравление I",
            "§7на 2 сек, не чаще раза в 5 сек.")),

    BULWARK(Type.ACTIVE, "§8Бастион", Material.NETHERITE_SCRAP, 300, 25, List.of(
            "§7На 5 сек: физический урон §cне проходит§7 -",
            "§7ни по тебе, ни от тебя.",
            "§7Способности бьют как обычно, в обе стороны.")),

    HUNTERS_MARK(Type.PASSIVE, "§6Перчатка лесника", Material.TARGET, 340, List.of(
            "§7+20% урона по крипам.",
            "§8По героям и башням бонуса нет.")),

    BLIND_CLOAK(Type.PASSIVE, "§8Плащ слепоты", Material.BLACK_DYE, 350, List.of(
            "§7Когда тебя бьют - враг получает",
            "§7§8Тьму на 2 сек§7.",
            "§8Не чаще раза в 5 сек.")),

    BLINK_STONE(Type.ACTIVE, "§dКамень мгновения", Material.AMETHYST_SHARD, 160, 50, List.of(
            "§7Проходишь §dсквозь существ§7 6 сек",
            "§7(игроков, крипов, стражей).")),

    BATTLE_DRUM(Type.PASSIVE, "§cБоевой барабан", Material.NOTE_BLOCK, 370, List.of(
            "§7Ударили тебя - §cСила I§7 на 4 сек.",
            "§7Ударил ты - §bСкорость I§7 на 4 сек.",
            "§8Общий кулдаун 15 сек на оба эффекта.")),

    FROST_DOME(Type.ACTIVE, "§bМорозный купол", Material.PACKED_ICE, 500, 200, List.of(
            "§7Сопротивление IV и Регенерация V",
            "§7на 5 сек - но ты §cне можешь двигаться§7.",
            "§7Через 5 сек размораживает.",
            "§c§lОДНОРАЗОВЫЙ§7 - после применения исчезает.")),

    VOID_ANCHOR(Type.ACTIVE, "§5Якорь бездны", Material.CHORUS_FRUIT, 340, 45, List.of(
            "§7Запоминает точку, через 12 сек",
            "§7возвращает тебя обратно.")),

    EARTHSHAKER(Type.ACTIVE, "§6Землетрясение", Material.MAGMA_BLOCK, 270, 45, List.of(
            "§7Врагов в радиусе 6 подбрасывает",
            "§7вверх - подброс §62 уровня §7(8 блоков).",
            "§7После падения - Замедление II на 4 сек.")),

    /**
     * The cooldown is passed explicitly as 0, so its lore shows a 0-second cooldown line. The team
     * charge timing in the text is display only here.
     */
    WARD(Type.ACTIVE, "§bВард", Material.SEA_LANTERN, 60, 0, List.of(
            "§7Даёт зрение §bсквозь блоки§7 в радиусе 12",
            "§7на 45 секунд - для своей команды.",
            "§7У команды §b2 заряда§7, по одному раз в 35 сек.",
            "§c§lОДНОРАЗОВЫЙ§7 - после установки исчезает.")),

    DUAL_BLADE(Type.PASSIVE, "§dМеч двух стихий", Material.NETHERITE_SWORD, 300, List.of(
            "§7Удары поджигают на §62 сек§7",
            "§7и замедляют на §b1.5 сек§7.",
            "§7Перегрев: раз в 8 сек следующий",
            "§7удар добивает §c+6 урона§7.")),

    VENOM_BITE(Type.PASSIVE, "§2Ядовитый укус", Material.FERMENTED_SPIDER_EYE, 250, List.of(
            "§7Удары накладывают Отравление I",
            "§7и восстанавливают здоровье (вампиризм).")),

    OBSIDIAN_SHIELD(Type.PASSIVE, "§8Обсидиановый щит", Material.OBSIDIAN, 200, List.of(
            "§7+§b30%§7 сопротивления отбросу.",
            "§7Раз в §e4 сек§7 тушит на тебе огонь.",
            "§8Только огонь - другие эффекты не снимает.")),

    CLEANSING_RAIN(Type.ACTIVE, "§bОчищающий дождь", Material.SPLASH_POTION, 300, 30, List.of(
            "§7В радиусе 5: §c+3 урона§7 врагам,",
            "§7§a+3 хп§7 союзникам (не крипам/башням).",
            "§7Всем задетым: §c-40% лечения§7 на 7 сек.")),

    MAGIC_SENSOR(Type.PASSIVE, "§dСенсор магии", Material.SCULK_SENSOR, 230, List.of(
            "§7+2 блока к радиусу ВСЕХ способностей.")),

    AMETHYST_SHARD_ITEM(Type.PASSIVE, "§dКусок аметиста", Material.AMETHYST_SHARD, 250, List.of(
            "§7+10% урона ВСЕХ способностей",
            "§7(кроме стрелы Охотника и не-аурных).")),

    MAGIC_MECHANISM(Type.PASSIVE, "§dМеханизм", Material.SCULK_SHRIEKER, 350, List.of(
            "§7-20% кулдауна ВСЕХ способностей",
            "§7и ультимейтов (не аурных).",
            "§8Общий потолок снижения кд: -40%.")),

    SPELL_BOTTLE(Type.PASSIVE, "§dБутыль", Material.EXPERIENCE_BOTTLE, 250, List.of(
            "§7+2 сек к длительности эффектов,",
            "§7накладываемых способностями.")),

    PHANTOM_VEIL(Type.ACTIVE, "§8Призрачная завеса", Material.GRAY_DYE, 200, 30, List.of(
            "§7Невидимость на 5 сек §7+ Скорость II.")),

    SUPER_LEAP_TOTEM(Type.ACTIVE, "§aТотем сверхпрыжка", Material.RABBIT_FOOT, 200, 18, List.of(
            "§7Увеличенный рывок вперёд",
            "§7§aсквозь всех существ§7.")),

    SWIFT_CLOAK(Type.PASSIVE, "§bПлащ скорохода", Material.PHANTOM_MEMBRANE, 200, List.of(
            "§7Ускорение прыжка I, нет урона",
            "§7от падения и §c+10% урона§7,",
            "§7пока ты §bв воздухе§7.")),

    METEOR_SHARD(Type.ACTIVE, "§cКусок метеора", Material.MAGMA_CREAM, 300, 60, List.of(
            "§7Активирует: следующие §c3 удара§7",
            "§7добивают §c+8 урона§7 (без модификаторов).",
            "§7Не ударил за 5 сек - баф пропадает.")),

    THERMOS(Type.ACTIVE, "§6Термос", Material.NAUTILUS_SHELL, 280, 35, List.of(
            "§7Снимает все НЕГАТИВНЫЕ эффекты",
            "§7(яд, замедление, слабость, заморозка...) и тушит огонь.",
            "§b2 заряда§7 - у каждого свой кулдаун 35 сек.",
            "§8Кулдаун не сокращается предметами."), 1, null, 2),

    DIAMOND_SKIN(Type.ACTIVE, "§bАлмазная кожа", Material.DIAMOND, 200, 40, List.of(
            "§7Пассивно: §a+3 сердца§7 макс. здоровья",
            "§7+ Скорость I, пока ХП < 50%.",
            "§7Активно: §b+6 сердец поглощения§7 на 8 сек.")),

    FIRE_WILL(Type.PASSIVE, "§6Огненная воля", Material.BLAZE_POWDER, 510, List.of(
            "§7Удары поджигают цель на 5 сек.",
            "§7+1.5 сердца макс. здоровья §7(§a+1 хп сверху§7).",
            "§7Растущий шанс поджечь цель надолго",
            "§7(псевдослучайно, сброс после срабатывания).")),

    ICE_WILL(Type.PASSIVE, "§bЛедяная воля", Material.BLUE_ICE, 510, List.of(
            "§7Удары замедляют цель на 2.5 сек.",
            "§7+1.5 сердца макс. здоровья §7(§a+1 хп сверху§7).",
            "§7Растущий шанс заморозить атакующего",
            "§7(псевдослучайно, сброс после срабатывания).")),

    FROST_ROD(Type.PASSIVE, "§bМорозный жезл", Material.BLAZE_ROD, 200, List.of(
            "§7Удары дают §bЗамедление II§7 на §b4 сек",
            "§7и §cполностью выключают лечение§7 цели",
            "§7на те же §b4 сек§7 - любое, включая",
            "§7хилки союзников и реген."));

    /**
     * Has the same value as WHETSTONE's maxCopies, the highest copy count any constant declares.
     */
    public static final int MAX_STACKABLE_COPIES = 3;

    public enum Type { PASSIVE, ACTIVE }

    /**
     * The fields below are final and set once per constant in the last constructor. The
     * description list is shared by every stack built from this constant.
     */
    private final Type type;
    private final String displayName;
    private final Material icon;
    private final int price;
    private final int cooldownSeconds;
    private final List<String> description;

    /** Максимальное кол-во копий, которые можно держать. 1 - не стакается, >1 - стакается. */
    private final int maxCopies;
    /** Если не null - предмет предназначен только для этого героя. */
    private final Hero requiredHero;
    /** Число зарядов (активные); у каждого заряда свой кулдаун. 1 - обычный предмет. */
    private final int charges;
    /**
     * Static and set only by init. Until then it is null, and every stack tag write or read
     * depends on it.
     */
    private static NamespacedKey KEY;

    /** Рекомендуется ли предмет для данного героя. */
    public boolean isRecommendedFor(Hero hero) {
        // Returning early keeps a null hero away from the enum switch, which would throw on null.
        if (hero == null) return false;
        // The switch has no default, so it compiles only while every Hero constant has a case. A
        // new hero needs a case here. Each group recommends exactly six items.
        return switch (hero) {
            case WARLORD, BERSERK -> this == WHETSTONE || this == VAMPIRE_BLADE
                    || this == BLOOD_PACT || this == GIANT_HEART
                    || this == DUAL_BLADE || this == BATTLE_DRUM;
            case GUARDIAN, DIGGER -> this == GUARDIAN_PLATE || this == ANVIL
                    || this == IRON_WILL || this == THORN_SHELL
                    || this == BLIND_CLOAK || this == OBSIDIAN_SHIELD;
            case HUNTER, STORMCALLER -> this == WHETSTONE || this == HUNTERS_MARK
                    || this == SWIFT_CLOAK || this == BLINK_STONE
                    || this == FROST_SHARD || this == PHANTOM_VEIL;
            case PRIEST -> this == LIFE_BLOOM || this == CLEANSING_RAIN
                    || this == HEALING_FLASK || this == WARD
                    || this == THERMOS || this == BARRIER_CRYSTAL;
            case PLAGUE_DOCTOR -> this == VENOM_TIP || this == WHETSTONE
                    || this == LIFE_BLOOM || this == EARTHSHAKER
                    || this == SWIFT_CLOAK || this == WARD;
            case WITHER -> this == GIANT_HEART || this == IRON_WILL
                    || this == SWIFT_CLOAK || this == BLINK_STONE
                    || this == GUARDIAN_PLATE || this == WARD;
        };
    }

    /** Помогает ли предмет против данной связки врага. */
    public boolean isCounterPick(boolean enemyBurst, boolean enemyPoison, boolean enemyMelee) {
        // Checks run poison, then burst, then melee, and any matching flag returns true. With all
        // three flags false the result is false. For example, THERMOS gives true only when
        // enemyPoison is set.
        if (enemyPoison && (this == PURIFY_CHARM || this == CLEANSING_RAIN || this == THERMOS)) return true;
        if (enemyBurst && (this == BARRIER_CRYSTAL || this == FROST_DOME || this == IRON_WILL)) return true;
        return enemyMelee && (this == THORN_SHELL || this == BLIND_CLOAK || this == GUARDIAN_PLATE || this == BULWARK);
    }

    /**
     * Рецепт: из каких предметов собирается этот.
     * Пустой список = базовый предмет.
     */
    public List<MobaItem> getRecipe() {
        // A repeated ingredient means that many copies are required. For example, METEOR_SHARD
        // needs two WHETSTONE plus one VAMPIRE_BLADE. Any constant without a case gets an empty
        // list and counts as a base item.
        return switch (this) {
            case DUAL_BLADE -> List.of(FLAME_BLADE, FROST_SHARD);
            case VENOM_BITE -> List.of(VENOM_TIP, VAMPIRE_BLADE);
            case OBSIDIAN_SHIELD -> List.of(ANVIL);
            case CLEANSING_RAIN -> List.of(HEALING_FLASK, PURIFY_CHARM);
            case PHANTOM_VEIL -> List.of(SPEED_SCROLL, SMOKE_BOMB);
            case SUPER_LEAP_TOTEM -> List.of(LEAP_TOTEM, BLINK_STONE);
            case SWIFT_CLOAK -> List.of(SPRING_BOOTS, FEATHER_SOLE);
            // Lists two WHETSTONE entries, so a consumer counting ingredients needs both copies,
            // not just the presence of the item.
            case METEOR_SHARD -> List.of(WHETSTONE, WHETSTONE, VAMPIRE_BLADE);
            case THERMOS -> List.of(PURIFY_CHARM);
            case DIAMOND_SKIN -> List.of(GIANT_HEART, BARRIER_CRYSTAL);
            case FIRE_WILL -> List.of(FLAME_BLADE, FLAME_BLADE, IRON_WILL);
            case ICE_WILL -> List.of(FROST_SHARD, FROST_SHARD, IRON_WILL);
            case FROST_ROD -> List.of(FROST_SHARD, FROST_SHARD, PURIFY_CHARM);
            default -> List.of();
        };
    }

    /** Иммунитет к снижению кулдауна (CDR) - только у Термоса. */
    public boolean isCooldownReductionImmune() {
        // Only THERMOS answers true, matching its lore line that item effects do not shorten its
        // cooldown.
        return this == MobaItem.THERMOS;
    }

    /** Собирается ли предмет из других (есть рецепт). */
    public boolean isCombined() {
        // Derived entirely from getRecipe, so adding a recipe case moves the item into COMBINED
        // and out of its old shop section.
        return !getRecipe().isEmpty();
    }

    /** В какие предметы этот ингредиент входит (для подсказки «собирается в …»). */
    public List<MobaItem> getCombinesInto() {
        // Builds a fresh mutable list on each call by scanning every constant's recipe in
        // declaration order. It is empty when nothing uses this item.
        List<MobaItem> out = new java.util.ArrayList<>();
        for (MobaItem item : values()) {
            // contains adds a result once even when this item appears twice in its recipe. For
            // example, FLAME_BLADE yields DUAL_BLADE and FIRE_WILL, each once.
            if (item.getRecipe().contains(this)) out.add(item);
        }
        return out;
    }

    /** Категория для раздела магазина; собираемые предметы всегда в COMBINED. */
    public Category getCategory() {
        // The recipe check runs before the switch, so any item with a recipe lands in COMBINED
        // whatever case also names it.
        if (isCombined()) return Category.COMBINED;
        return switch (this) {
            case WHETSTONE, VAMPIRE_BLADE, FROST_SHARD, FLAME_BLADE, BLOOD_PACT,
                 VENOM_TIP, HUNTERS_MARK, BATTLE_DRUM, EARTHSHAKER -> Category.OFFENSE;
            case ANVIL, GIANT_HEART, THORN_SHELL, BARRIER_CRYSTAL,
                 IRON_WILL, GUARDIAN_PLATE, BULWARK, BLIND_CLOAK, FROST_DOME -> Category.DEFENSE;
            case LIFE_BLOOM, HEALING_FLASK, PURIFY_CHARM, WARD -> Category.UTILITY;
            case MAGIC_SENSOR, AMETHYST_SHARD_ITEM, MAGIC_MECHANISM, SPELL_BOTTLE -> Category.SPELLS;
            case FROST_ROD -> Category.OFFENSE;
            // Base items not named above fall here: SPEED_SCROLL, SMOKE_BOMB, LEAP_TOTEM,
            // SPRING_BOOTS, FEATHER_SOLE, BLINK_STONE and VOID_ANCHOR. getCategory never returns
            // RECOMMENDED, so that section has to be filled from isRecommendedFor instead.
            default -> Category.MOBILITY;
        };
    }

    /** Категории раздела магазина. */
    public enum Category {
        /**
         * Each section carries its own tab label and icon, independent of any item's fields.
         */
        RECOMMENDED("§eРекомендуемое", Material.NETHER_STAR),
        OFFENSE("§cАтака", Material.IRON_SWORD),
        DEFENSE("§9Защита", Material.IRON_CHESTPLATE),
        UTILITY("§aПоддержка", Material.GLOW_BERRIES),
        MOBILITY("§bМобильность", Material.FEATHER),
        SPELLS("§dЗаклинания", Material.ENCHANTED_BOOK),
        COMBINED("§dСоединялки", Material.CRAFTING_TABLE);

        private final String displayName;
        private final Material icon;
        Category(String displayName, Material icon) {
            this.displayName = displayName;
            this.icon = icon;
        }
        public String getDisplayName() { return displayName; }
        public Material getIcon() { return icon; }
    }

    /**
     * The shortest form gives no cooldown, one copy, no hero restriction and, through the chain,
     * one charge.
     */
    MobaItem(Type type, String displayName, Material icon, int price, List<String> description) {
        this(type, displayName, icon, price, 0, description, 1, null);
    }

    MobaItem(Type type, String displayName, Material icon, int price, List<String> description, int maxCopies) {
        this(type, displayName, icon, price, 0, description, maxCopies, null);
    }

    MobaItem(Type type, String displayName, Material icon, int price, List<String> description, Hero requiredHero) {
        this(type, displayName, icon, price, 0, description, 1, requiredHero);
    }

    MobaItem(Type type, String displayName, Material icon, int price, int cooldownSeconds, List<String> description) {
        this(type, displayName, icon, price, cooldownSeconds, description, 1, null);
    }

    /**
     * Every shorter constructor ends up here, and this one supplies the default of 1 charge before
     * delegating to the full constructor.
     */
    MobaItem(Type type, String displayName, Material icon, int price, int cooldownSeconds, List<String> description, int maxCopies, Hero requiredHero) {
        this(type, displayName, icon, price, cooldownSeconds, description, maxCopies, requiredHero, 1);
    }

    /**
     * No range checks are made. Values such as maxCopies or charges below 1 are stored as given
     * and only affect the isStackable test and the lore conditions.
     */
    MobaItem(Type type, String displayName, Material icon, int price, int cooldownSeconds, List<String> description, int maxCopies, Hero requiredHero, int charges) {
        this.type = type;
        this.displayName = displayName;
        this.icon = icon;
        this.price = price;
        this.cooldownSeconds = cooldownSeconds;
        this.description = description;
        this.maxCopies = maxCopies;
        this.requiredHero = requiredHero;
        this.charges = charges;
    }

    public Type getType() { return type; }
    /**
     * The same ACTIVE test decides, in buildItemStack, which header and which slot hint the lore
     * shows.
     */
    public boolean isActive() { return type == Type.ACTIVE; }
    public String getDisplayName() { return displayName; }
    public Material getIcon() { return icon; }
    public int getPrice() { return price; }
    public int getCooldownSeconds() { return cooldownSeconds; }
    public List<String> getDescription() { return description; }

    // ---- локализация ----
    public String getDisplayName(Player player) {
        if (Lang.isEnglish(player)) {
            // Translations are looked up by the enum constant name. A constant missing from the
            // map, or a non-English player, falls through to the built-in text.
            var entry = ItemTranslations.ITEMS.get(this.name());
            if (entry != null) return entry.name();
        }
        return displayName;
    }

    public List<String> getDescription(Player player) {
        if (Lang.isEnglish(player)) {
            var entry = ItemTranslations.ITEMS.get(this.name());
            if (entry != null) return entry.description();
        }
        return description;
    }

    /**
     * True only for counts above 1, so the default of 1 means the item does not stack.
     */
    public boolean isStackable() { return maxCopies > 1; }
    public int getMaxCopies() { return maxCopies; }
    public Hero getRequiredHero() { return requiredHero; }
    /** Число зарядов (1 - обычный предмет). */
    public int getCharges() { return charges; }

    public static void init(Plugin plugin) {
        // Namespaced by the plugin, so it should be called once on startup before any stack is
        // built or read.
        KEY = new NamespacedKey(plugin, "moba_item");
    }

    public ItemStack buildItemStack() {
        // Passes a null player, so the name, lore and labels come out in whatever language Lang
        // and the fallbacks produce for null.
        return buildItemStack(null);
    }

    /** Предмет с описанием на языке игрока. */
    @SuppressWarnings("deprecation")
    public ItemStack buildItemStack(Player player) {
        // Always one item of the icon material. The icon is visual only, and identity comes from
        // the persistent tag written below, so two constants sharing a material, such as DIAMOND,
        // stay distinct.
        ItemStack stack = new ItemStack(icon, 1);
        ItemMeta meta = stack.getItemMeta();
        meta.setDisplayName(getDisplayName(player));

        List<String> lore = new ArrayList<>();
        // The first lore line is the bold type header, gold for active and green for passive,
        // ahead of the description lines.
        lore.add(type == Type.ACTIVE
                ? ChatColor.GOLD + "" + ChatColor.BOLD + Lang.text(player, "АКТИВНЫЙ", "ACTIVE")
                : ChatColor.GREEN + "" + ChatColor.BOLD + Lang.text(player, "ПАССИВНЫЙ", "PASSIVE"));
        lore.addAll(getDescription(player));
        // The stacking line appears only for items that can be held more than once. For example,
        // WHETSTONE shows "Can hold up to 3 - effect stacks." in English.
        if (maxCopies > 1) {
            lore.add(ChatColor.AQUA + Lang.text(player,
                    "Можно держать до " + maxCopies + " шт. - эффект складывается.",
                    "Can hold up to " + maxCopies + " - effect stacks."));
        }
        if (requiredHero != null) {
            lore.add(ChatColor.LIGHT_PURPLE + Lang.text(player, "Только для: ", "Only for: ")
                    + requiredHero.getDisplayName());
        }

        if (type == Type.ACTIVE) {
            lore.add("");
            lore.add(ChatColor.YELLOW + Lang.text(player,
                    "ПКМ в рабочем слоте - активировать",
                    "Right-click in a working slot to activate"));
            // The cooldown line takes the raw cooldownSeconds. For HEALING_FLASK in English it
            // reads "Cooldown: 50 sec. (per charge, 2 total)", and a single-charge item drops the
            // parenthesis.
            lore.add(ChatColor.DARK_GRAY + Lang.text(player, "Кулдаун: ", "Cooldown: ")
                    + cooldownSeconds + Lang.text(player, " сек.", " sec.")
                    + (charges > 1
                        ? Lang.text(player, " (на каждый из " + charges + " зарядов)",
                            " (per charge, " + charges + " total)")
                        : ""));
            lore.add(ChatColor.DARK_GRAY + Lang.text(player,
                    "Работает только в активном слоте (оранжевый).",
                    "Only works in an active slot (orange)."));
        } else {
            lore.add("");
            lore.add(ChatColor.DARK_GRAY + Lang.text(player,
                    "Работает в любом рабочем слоте.",
                    "Works in any working slot."));
        }

        meta.setLore(lore);
        // Stores the constant name, not the display text, so renaming a constant leaves existing
        // stacks unreadable to fromStack, while changes to the translations or the lore do not.
        meta.getPersistentDataContainer().set(KEY, PersistentDataType.STRING, name());
        stack.setItemMeta(meta);
        return stack;
    }

    public static MobaItem fromStack(ItemStack stack) {
        // Returns null for a missing stack, a stack with no meta, or a stack without the tag, so
        // callers must handle null for any ordinary item.
        if (stack == null || !stack.hasItemMeta()) return null;
        String name = stack.getItemMeta().getPersistentDataContainer()
                .get(KEY, PersistentDataType.STRING);
        if (name == null) return null;
        try {
            // valueOf throws on a stored name that matches no current constant. That exception
            // becomes null rather than an error.
            return MobaItem.valueOf(name);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
