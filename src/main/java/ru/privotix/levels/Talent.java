/*
 * Defines the fixed catalogue of talents a player can pick while levelling, each carrying a tier,
 * an owning hero (or null when any hero may take it), a Russian display name with § colour codes,
 * a menu icon and lore lines. The unlock level is derived from the tier, five levels per tier. The
 * locale-aware getters look up an English entry in HeroTranslations.TALENTS by the constant's
 * name() and fall back to the Russian text. ofTier builds the choice list for one tier: universal
 * talents for tiers 1-3, and only the given hero's own talents for tiers 4 and 5.
 */
package ru.privotix.levels;

import java.util.Arrays;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.entity.Player;

import ru.privotix.heroes.Hero;
import ru.privotix.lang.HeroTranslations;
import ru.privotix.lang.Lang;

/**
 * Talent catalogue. Talents of tiers 1-3 are universal (hero == null);
 * tiers {@link #HERO_TIER} and {@link #HERO_CAPSTONE_TIER} are
 * hero-exclusive and only selectable by the owning hero. There are
 * {@link #MAX_TIER} tiers.
 */
public enum Talent {

    // ===== Tier 1 - universal (LV5) =====
    SHARPNESS(1, null, "§fОстрота", Material.IRON_SWORD,
            List.of("§7+2 урона ко всем атакам.")),
    /**
     * Universal tier-1 entry: with a null hero, ofTier(1, anyHero) returns it whatever hero is
     * passed.
     */
    VITALITY(1, null, "§dЗакалка", Material.APPLE,
            List.of("§7+2 сердца макс. здоровья.")),
    /**
     * Each lore line is its own list element and opens with its own colour code, so the second
     * line does not rely on the first line's formatting.
     */
    KEEN_EYE(1, null, "§bЗоркость", Material.SPYGLASS,
            List.of("§7+8 блоков к дальности прорисовки",
                    "§7видимости (сквозь стены не видит).")),

    // ===== Tier 2 - universal (LV10) =====
    SPELL_POWER(2, null, "§dМагический резонанс", Material.REDSTONE,
            List.of("§7+10% урона от способностей (заклинаний).")),
    /**
     * Tier 2 gives an unlock level of 2 * 5 = 10, which matches the LV10 banner above.
     */
    TITAN(2, null, "§dТитан", Material.GOLDEN_APPLE,
            List.of("§7+3 сердца макс. здоровья.")),
    SWIFT_FEET(2, null, "§bБыстрые ноги", Material.RABBIT_FOOT,
            List.of("§7+10% скорости передвижения.")),

    // ===== Tier 3 - universal (LV15) =====
    FURY(3, null, "§4Ярость", Material.NETHERITE_SCRAP,
            List.of("§7+3 урона ко всем атакам.")),
    /**
     * Tier 3 gives an unlock level of 3 * 5 = 15.
     */
    FORTITUDE(3, null, "§7Стойкость", Material.IRON_CHESTPLATE,
            List.of("§7Восстановление здоровья",
                    "§7растёт до §a1.5 хп в секунду§7.")),
    BATTLE_TRANCE(3, null, "§6Боевой транс", Material.BLAZE_POWDER,
            List.of("§7Каждый 4-й удар подряд наносит",
                    "§7§c+50%§7 урона.")),

    // ============================================================
    // TIER 4 - 3 HERO-EXCLUSIVE options per hero.
    // ============================================================

    // -- Warlord --
    WAR_T_DASH(4, Hero.WARLORD, "§cДвойной рывок", Material.FEATHER,
            List.of("§7Кулдаун §cРывка§7 снижен на §b40%§7.")),
    /**
     * For a hero tier, ofTier(4, Hero.WARLORD) returns WAR_T_DASH, WAR_T_CRY and WAR_T_ONSLAUGHT,
     * in the order they are declared here.
     */
    WAR_T_CRY(4, Hero.WARLORD, "§cОглушающий клич", Material.GOAT_HORN,
            List.of("§7§cБоевой клич§7 бьёт на 10 блоков",
                    "§7и добавляет Замедление II.")),
    /**
     * The constant name is also the HeroTranslations lookup key, so renaming a constant without
     * renaming its translation entry makes English players see the Russian text.
     */
    WAR_T_ONSLAUGHT(4, Hero.WARLORD, "§4Безостановочный натиск", Material.RED_DYE,
            List.of("§7Потолок §4Неудержимого натиска§7",
                    "§7растёт с +2 до §c+4§7.")),

    // -- Stormcaller --
    STORM_T_BOLT(4, Hero.STORMCALLER, "§bЦепная молния", Material.LIGHTNING_ROD,
            List.of("§7§bМолния§7 бьёт §c+4 урона§7",
                    "§7и её кулдаун ниже на §b30%§7.")),
    /**
     * This icon repeats the one on STORM_T_BOLT, so an icon does not identify a single talent;
     * code must map clicks back through the constant itself.
     */
    STORM_T_LIGHTNING_ROD(4, Hero.STORMCALLER, "§9Громоотвод", Material.LIGHTNING_ROD,
            List.of("§7§4Гнев небес§7 больше не замедляет",
                    "§7тебя самого.")),
    /**
     * Third Stormcaller tier-4 option; each hero has exactly three tier-4 constants, which keeps
     * the tier-4 choice list at three entries.
     */
    STORM_T_CHARGE(4, Hero.STORMCALLER, "§dПерегрузка", Material.AMETHYST_SHARD,
            List.of("§7§dЗаряд бури§7 срабатывает вдвое чаще",
                    "§7(раз в 2 сек вместо 4).")),

    // -- Guardian --
    GUARD_T_BARRIER(4, Hero.GUARDIAN, "§bТяжёлый щит", Material.DIAMOND,
            List.of("§7§bУдар щитом§7 наносит §c+4 урона§7",
                    "§7и бьёт на 6 блоков.")),
    GUARD_T_HEAL(4, Hero.GUARDIAN, "§aЩедрое исцеление", Material.GLOW_BERRIES,
            List.of("§7§aВолна исцеления§7 лечит §a+3 сердца§7",
                    "§7и бьёт на 12 блоков.")),
    GUARD_T_AURA(4, Hero.GUARDIAN, "§bШирокая аура", Material.BEACON,
            List.of("§7Аура §bНесокрушимого стража§7 растёт",
                    "§7до 12 блоков и даёт §c-25%§7 урона.")),

    // -- Hunter --
    HUNT_T_NET(4, Hero.HUNTER, "§eКрепкая сеть", Material.STRING,
            List.of("§7§eЛовчая паутина§7 держится",
                    "§7на §b2 секунды§7 дольше.")),
    HUNT_T_SHOT(4, Hero.HUNTER, "§eДвойной выстрел", Material.ARROW,
            List.of("§7§eМеткий выстрел§7 пускает вторую",
                    "§7стрелу следом по той же траектории.")),
    HUNT_T_PATIENCE(4, Hero.HUNTER, "§6Хладнокровие", Material.GLASS_BOTTLE,
            List.of("§7§6Терпение охотника§7 копится",
                    "§7каждые §b2 секунды§7 вместо 3.")),

    // -- Berserk --
    BERS_T_LEAP(4, Hero.BERSERK, "§cСокрушительный удар", Material.RABBIT_FOOT,
            List.of("§7§cРасплата§7 бьёт на §c9 блоков§7",
                    "§7вместо 5.")),
    BERS_T_ROAR(4, Hero.BERSERK, "§4Пердёж", Material.GOAT_HORN,
            List.of("§7§4Устрашающий рёв§7 подбрасывает",
                    "§7на §612 блоков§7 (подброс §6III§7).")),
    BERS_T_RAGE(4, Hero.BERSERK, "§4Кровавый угар", Material.REDSTONE,
            List.of("§7Шанс §4Контрудара§7 вырастает",
                    "§7с 30% до §c40%§7.")),

    // -- Priest --
    PRIEST_T_MEND(4, Hero.PRIEST, "§aБыстрое слово", Material.GLOW_BERRIES,
            List.of("§7Кулдаун §aИсцеляющего слова§7",
                    "§7снижен на §b40%§7.")),
    PRIEST_T_SANCTUARY(4, Hero.PRIEST, "§eБожественная кара", Material.LANTERN,
            List.of("§7§eКара§7 бьёт §cвдвое§7 сильнее по игрокам",
                    "§7и §cвдвое§7 сильнее по крипам.",
                    "§7Лечит вдвое больше за каждого задетого.")),
    PRIEST_T_GRACE(4, Hero.PRIEST, "§dУдобный пластырь", Material.PAPER,
            List.of("§7§dПластырь§7 лечит на §a25%§7 от",
                    "§7нанесённого урона вместо 15%.")),

    // -- Digger --
    DIG_T_QUAKE(4, Hero.DIGGER, "§6Мощный толчок", Material.DIRT,
            List.of("§7§6Толчок§7 наносит §c+4 урона§7",
                    "§7и бьёт на 7 блоков.")),
    /**
     * The lore here runs to four lines, so menu code must not assume a fixed number of description
     * lines per talent.
     */
    DIG_T_ANCHOR(4, Hero.DIGGER, "§8Якорь породы", Material.ENDER_PEARL,
            List.of("§7§8Породу§7 можно активировать: выбери",
                    "§7живую §fбашню§7 или §fтиммейта§7 - через §e5 сек§7",
                    "§7тебя перенесёт туда.",
                    "§7Ударили в момент каста - срыв и §e50 сек§7 кд.")),
    /**
     * Like every tier-4 and tier-5 constant, this one has a non-null hero, which is why ofTier on
     * those tiers never returns a talent to a different hero.
     */
    DIG_T_BEDROCK(4, Hero.DIGGER, "§8Хоумлендер", Material.DEEPSLATE,
            List.of("§7§8Порода§7 копится вдвое быстрее",
                    "§7(каждую 1 сек вместо 2).")),

    // -- Plague --
    PLAGUE_T_SCYTHE(4, Hero.PLAGUE_DOCTOR, "§2Острая коса", Material.WITHER_ROSE,
            List.of("§7Кулдаун §4РАЗЛОЖЕНИЯ§7 короче",
                    "§7на §b20 секунд§7.")),
    PLAGUE_T_TOWERS(4, Hero.PLAGUE_DOCTOR, "§2Гниль крепостей", Material.SCULK_SHRIEKER,
            List.of("§7За КАЖДУЮ живую башню своей команды:",
                    "§7§d+10% урона заклинаний§7.")),
    PLAGUE_T_STACKS(4, Hero.PLAGUE_DOCTOR, "§2Обильная гниль", Material.SPIDER_EYE,
            List.of("§7Убийство §cигрока§7 даёт §c5 стаков",
                    "§7§2Гнилостной силы§7 вместо 3.")),

    // -- Wither --
    WITHER_T_DASH(4, Hero.WITHER, "§8Скорая скверна", Material.PHANTOM_MEMBRANE,
            List.of("§7Кулдаун §8Гнилого рывка§7 снижен",
                    "§7на §b40%§7.")),
    WITHER_T_POWER(4, Hero.WITHER, "§8Едкая гниль", Material.SCULK,
            List.of("§7Твоё иссушение бьёт на",
                    "§c+0.5/сек§7 сильнее за стак.")),
    WITHER_T_SPEED(4, Hero.WITHER, "§8Пир падали", Material.SUGAR,
            List.of("§7Пока на ТЕБЕ висит иссушение -",
                    "§7ты получаешь §bСкорость II§7.")),

    // ============================================================
    // TIER 5 - capstone, 3 hero-exclusive options per hero.
    // ============================================================

    // -- Warlord --
    WAR_C_EDGE(5, Hero.WARLORD, "§4Раскалённый клинок", Material.NETHERITE_INGOT,
            List.of("§7+6 урона ко всем атакам.")),
    /**
     * Capstone tier 5 unlocks at 5 * 5 = 25, and isHeroTier(5) is true, so ofTier filters it by
     * hero exactly as it does tier 4.
     */
    WAR_C_RAGE_PROC(5, Hero.WARLORD, "§4Ярость бури", Material.REDSTONE,
            List.of("§7Любая другая способность с шансом",
                    "§7§c10%§7 бесплатно применяет §4Яростный рёв§7.")),
    WAR_C_RELENTLESS(5, Hero.WARLORD, "§4Неутомимый", Material.RED_DYE,
            List.of("§7§4Неудержимый натиск§7 больше не",
                    "§7сбрасывается при смене цели.",
                    "§7Серия начинает остывать через §b9 сек§7.")),

    // -- Stormcaller --
    STORM_C_ORB(5, Hero.STORMCALLER, "§bЯдро молний", Material.HEART_OF_THE_SEA,
            List.of("§7Урон пассивки §dЗаряд бури§7",
                    "§7вырастает с 2 до §c6§7.")),
    STORM_C_TRIFORK(5, Hero.STORMCALLER, "§bРастроение", Material.LIGHTNING_ROD,
            List.of("§7§bМолния§7 бьёт по §b3 целям§7 сразу.")),
    STORM_C_TEMPEST(5, Hero.STORMCALLER, "§9Буря", Material.TRIDENT,
            List.of("§7Каждый использованный §bактивный предмет§7",
                    "§7с шансом §b25%§7 бесплатно применяет",
                    "§7§4Гнев небес§7 - без кулдауна.")),

    // -- Guardian --
    GUARD_C_DIAMOND_SHIELD(5, Hero.GUARDIAN, "§bАлмазный щит", Material.DIAMOND_CHESTPLATE,
            List.of("§7§bУдар щитом§7 отбрасывает врагов",
                    "§7подбросом §62 уровня §7(8 блоков).")),
    GUARD_C_BULWARK(5, Hero.GUARDIAN, "§bЖивой заслон", Material.SHIELD,
            List.of("§7§bУдар щитом§7 лечит тебя на §a3 хп",
                    "§7за каждого задетого врага.")),
    GUARD_C_BANNER(5, Hero.GUARDIAN, "§6Знамя стража", Material.BEACON,
            List.of("§7Твоя аура даёт союзникам",
                    "§7ещё и §c+3 урона§7.")),

    // -- Hunter --
    HUNT_C_PATIENCE_PLUS(5, Hero.HUNTER, "§6Глубокий вдох", Material.GLASS_BOTTLE,
            List.of("§7Потолок §6Терпения охотника§7",
                    "§7вырастает на §c+2 стака§7.")),
    HUNT_C_VOLLEY(5, Hero.HUNTER, "§eЗалп", Material.ARROW,
            List.of("§7§eМеткий выстрел§7 пускает",
                    "§7§b3 стрелы§7 веером.")),
    HUNT_C_STILLNESS(5, Hero.HUNTER, "§6Абсолютный покой", Material.POTION,
            List.of("§7Первый входящий удар поглощает",
                    "§7столько урона, сколько стаков",
                    "§7§6Терпения§7 накоплено. Терпение сбрасывается.")),

    // -- Berserk --
    BERS_C_TOTEM(5, Hero.BERSERK, "§4Сердце бешенства", Material.CRIMSON_FUNGUS,
            List.of("§7Потолок урона §cРасплаты§7",
                    "§7удваивается: с §c20§7 до §c40§7.")),
    BERS_C_FEAST(5, Hero.BERSERK, "§cКровавый пир", Material.BEEF,
            List.of("§7§cРасплата§7 лечит тебя на §a2 хп",
                    "§7за каждого задетого врага.")),
    BERS_C_BURP(5, Hero.BERSERK, "§4Отрыжка", Material.TOTEM_OF_UNDYING,
            List.of("§7§4Устрашающий рёв§7 дополнительно",
                    "§7накладывает §2Отравление I§7",
                    "§7на ту же длительность.")),

    // -- Priest --
    PRIEST_C_MEDKIT(5, Hero.PRIEST, "§aАптечка", Material.ENCHANTED_GOLDEN_APPLE,
            List.of("§7ПКМ §fпо союзнику§7: на §e7 сек§7 он тоже",
                    "§7лечится от своего урона (как §dПластырь§7).",
                    "§7Перезарядка §e20 сек§7. Только по героям.")),
    PRIEST_C_GRAVE_SILENCE(5, Hero.PRIEST, "§6Гробовая тишина", Material.SUNFLOWER,
            List.of("§7При §6Реинкарнации§7 враги в радиусе",
                    "§7§b15 блоков§7 от места смерти получают",
                    "§7Замедление §6II§7 на время возрождения.")),
    PRIEST_C_AEGIS(5, Hero.PRIEST, "§eОреол защиты", Material.SHIELD,
            List.of("§7§aИсцеляющее слово§7 даёт цели",
                    "§7ещё и §e4 хп поглощения§7.")),

    // -- Digger --
    DIG_C_STONESKIN(5, Hero.DIGGER, "§8Каменная кожа", Material.REINFORCED_DEEPSLATE,
            List.of("§7Порог сброса §8Породы§7 растёт",
                    "§7на §b+35§7 урона.")),
    DIG_C_AFTERSHOCK(5, Hero.DIGGER, "§6Афтершок", Material.DIRT,
            List.of("§7§6Толчок§7 бьёт на §b10 блоков§7",
                    "§7и добавляет Замедление II на 4 сек.")),
    DIG_C_WIDE_WALL(5, Hero.DIGGER, "§8Широкая стена", Material.COBBLESTONE,
            List.of("§7§7Каменная стена§7 растёт",
                    "§7до §b4×4§7 блоков.")),

    // -- Plague --
    PLAGUE_C_AURA(5, Hero.PLAGUE_DOCTOR, "§2Жертвенная аура", Material.DRAGON_BREATH,
            List.of("§7§2Аура страданий§7 бьёт дополнительно",
                    "§7на §c5% от твоего хп-регена§7.",
                    "§8Реген при этом остаётся при тебе.")),
    PLAGUE_C_ROT_TIME(5, Hero.PLAGUE_DOCTOR, "§2Долгая гниль", Material.SCULK,
            List.of("§7Стаки §2Гнилостной силы§7 держатся",
                    "§7на §b10 секунд§7 дольше.")),
    PLAGUE_C_BOLT(5, Hero.PLAGUE_DOCTOR, "§2Разлёт спор", Material.FERMENTED_SPIDER_EYE,
            List.of("§7§2Гнилой снаряд§7 наносит",
                    "§7§c+5 урона§7.")),

    // -- Wither --
    WITHER_C_CAP(5, Hero.WITHER, "§8Предел скверны", Material.WITHER_SKELETON_SKULL,
            List.of("§7Потолок стаков иссушения растёт",
                    "§7с §84§7 до §85§7 - у всех твоих способностей.")),
    WITHER_C_ABSORB(5, Hero.WITHER, "§8Питание смертью", Material.WITHER_ROSE,
            List.of("§7§4Иссушающее облако§7 даёт тебе",
                    "§7§e6 сердец поглощения§7 на 5 сек.")),
    WITHER_C_RANGE(5, Hero.WITHER, "§8Долгий бросок", Material.PHANTOM_MEMBRANE,
            List.of("§7§8Гнилой рывок§7 стал заметно",
                    "§7§bдлиннее§7.")),
    /**
     * The lone semicolon closes the constant list so the fields and methods can follow; the
     * trailing comma before it is legal in an enum.
     */
    ;

    /** Levels needed per talent tier. */
    public static final int LEVEL_PER_TIER = 5;
    /**
     * Highest tier used by the constants; with LEVEL_PER_TIER it places the last unlock at level
     * 25.
     */
    public static final int MAX_TIER = 5;
    /** Tiers whose talents are HERO-EXCLUSIVE (only the matching hero may pick). */
    public static final int HERO_TIER = 4;
    /** Capstone tier (also hero-exclusive). */
    public static final int HERO_CAPSTONE_TIER = 5;

    /**
     * Returns true only for 4 and 5; for example, 3 and 6 both give false, so an out-of-range tier
     * is treated as a universal tier.
     */
    public static boolean isHeroTier(int tier) {
        return tier == HERO_TIER || tier == HERO_CAPSTONE_TIER;
    }

    /**
     * Between 1 and 5 across all declared constants; getUnlockLevel and ofTier both read it.
     */
    private final int tier;
    /**
     * Null marks a universal talent; ofTier compares this field to the hero argument by reference,
     * which is exact for enum values.
     */
    private final Hero hero;
    /**
     * Russian text with embedded § colour codes, returned unchanged to anyone not on the English
     * locale.
     */
    private final String displayName;
    private final Material icon;
    /**
     * Built with List.of, so the list is unmodifiable; both description getters hand out this same
     * instance, and callers adding lines get UnsupportedOperationException.
     */
    private final List<String> description;

    /**
     * Runs once per constant when the enum class initialises; enum constructors are implicitly
     * private, so no other talents can be created.
     */
    Talent(int tier, Hero hero, String displayName, Material icon, List<String> description) {
        this.tier = tier;
        this.hero = hero;
        this.displayName = displayName;
        this.icon = icon;
        this.description = description;
    }

    /**
     * Raw tier number, from 1 to 5 for the declared constants.
     */
    public int getTier() {
        return tier;
    }

    /** Hero who exclusively owns this talent, or {@code null} for universal. */
    public Hero getHero() {
        // Callers must handle null here, since universal tiers 1-3 have no owner.
        return hero;
    }

    /**
     * Worked examples: BATTLE_TRANCE (tier 3) gives 15, and WAR_C_EDGE (tier 5) gives 25.
     */
    public int getUnlockLevel() {
        return tier * LEVEL_PER_TIER;
    }

    /**
     * Russian display name. Prefer {@link #getDisplayName(Player)} for UI
     * leaf strings so that English-locale players see their translation.
     */
    public String getDisplayName() {
        // Ignores locale entirely; it is the fallback value that the Player overload returns.
        return displayName;
    }

    /** Locale-aware talent name (falls back to Russian when no translation). */
    public String getDisplayName(Player player) {
        // The translation map is consulted only for English-locale players; everyone else goes
        // straight to the Russian name.
        if (Lang.isEnglish(player)) {
            // The lookup key is the constant name, for example "SHARPNESS", not the display text.
            HeroTranslations.Entry e = HeroTranslations.TALENTS.get(name());
            // A missing entry (null) drops through to the Russian name instead of returning null,
            // so the result is never null from this branch.
            if (e != null) return e.name();
        }
        // Reached for non-English players and for English players whose talent has no translation
        // entry.
        return displayName;
    }

    /** Locale-aware description lines. Falls back to Russian when no translation. */
    public List<String> getDescription(Player player) {
        // Same locale test as the name lookup, so a talent is either fully translated or falls
        // back as a whole pair per entry.
        if (Lang.isEnglish(player)) {
            HeroTranslations.Entry e = HeroTranslations.TALENTS.get(name());
            // Returns whatever list the translation entry holds, which may differ in line count
            // from the Russian lore.
            if (e != null) return e.description();
        }
        // Falls back to the shared, unmodifiable Russian list.
        return description;
    }

    /**
     * Icons are not unique across talents, as the repeated lightning rods and goat horns show.
     */
    public Material getIcon() {
        return icon;
    }

    /**
     * Always the Russian lore; UI that shows text to players should use the Player overload.
     */
    public List<String> getDescription() {
        return description;
    }

    /**
     * Talents available at a given tier for a given hero: the universal ones
     * (hero == null) for ordinary tiers, but only the player's own hero's
     * talents at the hero-exclusive tiers.
     *
     * @param tier tier to filter by
     * @param hero the hero the player is currently playing (for hero-exclusive tiers)
     */
    public static List<Talent> ofTier(int tier, Hero hero) {
        // values() yields a fresh array in declaration order, so results follow the order
        // constants are listed above, and toList returns an unmodifiable list. For tiers 1-3 the
        // hero argument is ignored and null is fine; for example, ofTier(2, Hero.HUNTER) gives
        // SPELL_POWER, TITAN and SWIFT_FEET. For tiers 4-5, passing null returns an empty list
        // because every constant there has an owner. Any tier outside 1-5 also returns an empty
        // list.
        return Arrays.stream(values())
                .filter(t -> t.tier == tier)
                .filter(t -> isHeroTier(tier) ? t.hero == hero : t.hero == null)
                .toList();
    }
}
