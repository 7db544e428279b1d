/*
 * Defines the fixed catalogue of hero abilities as an enum of constants. Each constant carries a
 * colour-coded Russian display name, an item icon, a cooldown in seconds and lore lines. The
 * player-aware getters check Lang.isEnglish and then look up HeroTranslations.ABILITIES by the
 * constant's name(), falling back to the Russian fields when no entry exists. isPassive marks
 * passive abilities with a hand-written list of constants rather than deriving it from any field.
 * The numbers in the names and lore are display text only; this enum never reads or applies them.
 */
package ru.privotix.heroes;

import java.util.List;

import org.bukkit.Material;
import org.bukkit.entity.Player;

import ru.privotix.lang.HeroTranslations;
import ru.privotix.lang.Lang;

/**
 * Constants are grouped by a shared prefix per hero, such as WAR_, STORM_ or GUARD_. Their name()
 * strings double as translation keys, so renaming a constant silently drops its English entry and
 * the Russian text is shown instead.
 */
public enum Ability {

    /**
     * Each argument list is display name, icon, cooldown in seconds and lore lines. The § prefixes
     * are Minecraft legacy colour and format codes embedded directly in the text.
     */
    WAR_DASH("§cРывок", Material.FEATHER, 10, List.of(
            "§7Рывок вперёд по взгляду.")),
    WAR_CRY("§cБоевой клич", Material.GOAT_HORN, 25, List.of(
            "§7Врагам в радиусе 6: §c3 урона§7 + Слабость на 5 сек.",
            "§7Себе: Сила I на 5 сек.")),
    /**
     * A cooldown of 0 appears only on constants that isPassive lists. The reverse does not hold:
     * isPassive also includes PRIEST_REINCARNATION, whose cooldown is 210.
     */
    WAR_ONSLAUGHT("§4Неудержимый натиск", Material.RED_DYE, 0, List.of(
            "§7ПАССИВНО: +1 урон за каждый",
            "§7ПОДРЯД удар по ОДНОЙ цели (макс. +2).",
            "§7Смена цели/пауза 3 сек - серия сбрасывается.")),
    WAR_BERSERK("§4Яростный рёв", Material.REDSTONE, 100, List.of(
            "§7Врагов в радиусе §c8§7 подбрасывает",
            "§7на §612 блоков§7 (подброс §63 уровня§7).",
            "§7После падения - Замедление II на 4 сек.")),

    STORM_BOLT("§bМолния", Material.LIGHTNING_ROD, 9, List.of(
            "§7Ближайшему врагу в радиусе 10: §c7 урона§7.")),
    STORM_CLOUD("§9Грозовое облако", Material.PRISMARINE_SHARD, 20, List.of(
            "§7Врагам в радиусе 5: §c4 урона§7",
            "§7+ Замедление II на 3 сек.")),
    STORM_CHARGE("§dЗаряд бури", Material.AMETHYST_SHARD, 0, List.of(
            "§7ПАССИВНО: раз в 5 сек бьёт §cвсех§7 врагов",
            "§7в радиусе 6 на §c2 урона§7.",
            "§7В промежутках - только ближайшего.")),
    STORM_WRATH("§4Гнев небес", Material.END_ROD, 90, List.of(
            "§7В каждого врага в радиусе 6 бьёт",
            "§7§bмолния§7: §c9 урона§7.",
            "§7Замедление III на 3 сек - врагам",
            "§7и §cтебе самому§7. Союзников не задевает.")),

    GUARD_SHIELD_BASH("§bУдар щитом", Material.DIAMOND, 14, List.of(
            "§7Врагам в радиусе 4: §c6 урона§7",
            "§7и отброс. Себе: Поглощение II на 8 сек.")),
    GUARD_HEAL_WAVE("§aВолна исцеления", Material.GLOW_BERRIES, 22, List.of(
            "§7Союзникам в радиусе 8 (и себе):",
            "§7+§a3 сердца§7.")),
    GUARD_SHACKLES("§9Оковы", Material.LEAD, 20, List.of(
            "§7Врагам в радиусе 6:",
            "§7Замедление III на 4 сек.")),
    GUARD_AURA("§b§lНесокрушимый страж", Material.BEACON, 0, List.of(
            "§7ПАССИВНО: союзники (и сам Страж)",
            "§7в радиусе 8 получают §c-15%§7 урона.")),

    HUNTER_NET("§eЛовчая паутина", Material.STRING, 10, List.of(
            "§7Бросает паутину §b3x3§7 туда, куда смотришь.",
            "§7Держится §b4 сек§7, сломать нельзя.",
            "§8Урона не наносит - только держит.")),
    HUNTER_SHOT("§eМеткий выстрел", Material.ARROW, 6, List.of(
            "§7Стрела по направлению взгляда:",
            "§c3 урона §7+ §c1 за каждый блок§7 полёта.",
            "§8Предметами не усиливается.")),
    HUNTER_PATIENCE("§6Терпение охотника", Material.GLASS_BOTTLE, 0, List.of(
            "§7ПАССИВНО: +1 урон за каждые 3 сек",
            "§7без урона ОТ ИГРОКОВ (макс. +5).",
            "§7Урон от крипов стаки не сбивает.",
            "§8Бутылочка наполняется на максимуме.")),
    HUNTER_TRAP("§bГлаз-алмаз", Material.TRIPWIRE_HOOK, 50, List.of(
            "§7Следующая §bспособность§7 или §bпредмет§7:",
            "§c+15% урона§7. Следующий §bудар§7: §c+8§7.",
            "§7Заряд ждёт, пока ты его не потратишь.")),

    /**
     * The lore describes a passive and an active part, but isPassive does not list this constant.
     * Anything using that method therefore treats it as an active ability with an 11-second
     * cooldown. BERSERK_RAMPAGE below is handled the same way.
     */
    BERSERK_LEAP("§cРасплата", Material.RABBIT_FOOT, 11, List.of(
            "§7ПАССИВНО: копит §cзаряд§7 от полученного урона.",
            "§7АКТИВНО: бьёт всех в радиусе §c5§7 на",
            "§7величину заряда и обнуляет его.",
            "§8Потолок урона: 20. Усиления заклинаний не действуют.",
            "§8Без урона по тебе заряд стекает за 3 сек.")),
    BERSERK_ROAR("§4Устрашающий рёв", Material.GOAT_HORN, 24, List.of(
            "§7Врагам в радиусе 6: Слабость II",
            "§7и Замедление II на 5 сек.",
            "§7Подброс §61 уровня §7(4 блока).")),
    BERSERK_RAGE("§4Контрудар", Material.REDSTONE, 0, List.of(
            "§7ПАССИВНО: когда тебя бьют, есть",
            "§7§c30%§7 шанс ударить в ответ - твоим",
            "§7обычным уроном. Перезарядка §e7 сек§7.")),
    BERSERK_RAMPAGE("§4БУЙСТВО", Material.NETHERITE_SCRAP, 70, List.of(
            "§7ПАССИВНО: §c10%§7 шанс добавить §c5 урона",
            "§7к удару. Шанс растёт до срабатывания.",
            "§7АКТИВНО: §c20%§7 вампиризма на 8 сек.")),

    PRIEST_MEND("§aИсцеляющее слово", Material.GLOW_BERRIES, 12, List.of(
            "§7Самому раненому союзнику в радиусе 10",
            "§7(или себе): §a+4 сердца§7.")),
    PRIEST_SMITE("§eКара", Material.LANTERN, 14, List.of(
            "§7Врагам в радиусе 6: §c7 урона§7.",
            "§7Лечит тебя на §a1 сердце§7 за каждого задетого.")),
    PRIEST_GRACE("§dПластырь", Material.PAPER, 0, List.of(
            "§7ПАССИВНО: каждый твой удар лечит тебя",
            "§7на §a15%§7 от нанесённого урона -",
            "§7постепенно, в течение §e5 сек§7.")),
    /**
     * The only passive here with a non-zero cooldown. The 210 matches the "once per 210 sec" line
     * in its lore, so changing one means editing the other by hand.
     */
    PRIEST_REINCARNATION("§6Реинкарнация", Material.SUNFLOWER, 210, List.of(
            "§7ПАССИВНО: при смерти воскресаешь",
            "§7§aна месте гибели через 3 сек§7.",
            "§7Раз в 210 сек. Не работает в пустоте.")),

    DIGGER_QUAKE("§6Толчок", Material.DIRT, 10, List.of(
            "§7Врагам в радиусе 5: §c5 урона§7",
            "§7и подброс §62 уровня §7(8 блоков).")),
    DIGGER_WALL("§7Каменная стена", Material.COBBLESTONE, 20, List.of(
            "§7Ставит перед собой стену §b2×2§7 блока",
            "§7на 5 сек: враги и их снаряды",
            "§7не могут пройти сквозь неё.")),
    DIGGER_BEDROCK("§8Порода", Material.DEEPSLATE, 0, List.of(
            "§7ПАССИВНО: -2% входящего урона за",
            "§7каждые 2 сек (макс. -20%).",
            "§7Сброс - после получения 15 урона.")),
    DIGGER_COLLAPSE("§4ОБВАЛ", Material.MAGMA_BLOCK, 90, List.of(
            "§7Врагам в радиусе 7: §c10 урона§7",
            "§7и Замедление IV на 5 сек.")),

    PLAGUE_BOLT("§2Гнилой снаряд", Material.FERMENTED_SPIDER_EYE, 9, List.of(
            "§7Ближайшему врагу в радиусе 9:",
            "§c4 урона§7 + Отравление II на 5 сек.")),
    PLAGUE_SUFFERING_AURA("§2Аура страданий", Material.DRAGON_BREATH, 20, List.of(
            "§7На §e10 сек§7 врагам в радиусе 6 раз",
            "§7в секунду: §c10% от их макс. здоровья§7.",
            "§8Урон не растёт от усилений заклинаний.",
            "§8Башни и мидбосс не задеваются.",
            "§8Кулдаун ничем не сокращается.")),
    PLAGUE_ROT("§2Гнилостная сила", Material.SPIDER_EYE, 0, List.of(
            "§7ПАССИВНО: за убийство §c+1 стак§7,",
            "§7за игрока - §c+3§7. Предела нет.",
            "§7Каждый стак: §a+1 хп§7 и §a+0.5 хп/сек§7.",
            "§7Стаки держатся §e10 сек§7 с последнего убийства.")),

    WITHER_DART("§8Проклятый дротик", Material.WITHER_SKELETON_SKULL, 7, List.of(
            "§7Дротик по направлению взгляда.",
            "§7Каждое попадание - §8+1 стак иссушения§7.",
            "§7Потолок стаков: §84§7.")),
    WITHER_DASH("§8Гнилой рывок", Material.PHANTOM_MEMBRANE, 14, List.of(
            "§7Рывок вперёд. Всем, через кого прошёл:",
            "§c5 урона§7 и §8+1 стак иссушения§7.",
            "§7Потолок стаков общий: §84§7.")),
    WITHER_GROWTH("§8Скверна", Material.SCULK, 0, List.of(
            "§7ПАССИВНО: за каждое убийство §8игрока§7",
            "§7твоё иссушение бьёт на §c+0.25/сек§7 сильнее.",
            "§7Растёт без предела, до конца матча.")),
    WITHER_CLOUD("§4ИССУШАЮЩЕЕ ОБЛАКО", Material.WITHER_ROSE, 90, List.of(
            "§7Облако в радиусе §86§7 на §86 сек§7.",
            "§7Раз в секунду: §8+1 стак иссушения§7",
            "§7всем врагам внутри (потолок §84§7).")),

    /**
     * Declared after the WITHER_ group although it carries the PLAGUE_ prefix. Its icon,
     * WITHER_ROSE, is also used by WITHER_CLOUD. Several icons repeat, such as GOAT_HORN, REDSTONE
     * and GLOW_BERRIES, so an icon alone cannot identify an ability.
     */
    PLAGUE_DECAY("§4РАЗЛОЖЕНИЕ", Material.WITHER_ROSE, 120, List.of(
            "§7Ближайший враг в радиусе 8 с §c< 20% хп",
            "§7§4умирает мгновенно§7.",
            "§7За каждое такое добивание: §d+2% урона",
            "§dзаклинаний§7 до конца матча, без предела."));

    /**
     * Russian name including its colour codes. Both getDisplayName overloads return it when no
     * translation applies.
     */
    private final String displayName;
    private final Material icon;
    /**
     * Whole seconds, with 0 on nine of the passive constants. This enum does not check or enforce
     * the value.
     */
    private final int cooldownSeconds;
    /**
     * Built with List.of, so the list is unmodifiable and every caller shares the same instance.
     */
    private final List<String> description;

    /**
     * Enum constructors run once per constant when the class loads. The values are stored as
     * passed, with no null or range checks.
     */
    Ability(String displayName, Material icon, int cooldownSeconds, List<String> description) {
        this.displayName = displayName;
        this.icon = icon;
        this.cooldownSeconds = cooldownSeconds;
        this.description = description;
    }

    public String getDisplayName() {
        return displayName;
    }

    /**
     * Имя/описание в языке игрока. Для английского — перевод из
     * {@link HeroTranslations}, если он есть; иначе русский оригинал.
     */
    public String getDisplayName(Player player) {
        // A translation is attempted only for English-language players. Every other language gets
        // the Russian name directly.
        if (Lang.isEnglish(player)) {
            HeroTranslations.Entry entry = HeroTranslations.ABILITIES.get(name());
            // A missing entry is not an error. Control falls through and the Russian name is
            // returned, so partial translation tables still work.
            if (entry != null) {
                return entry.name();
            }
        }
        return displayName;
    }

    /**
     * Follows the same lookup as getDisplayName(Player) but returns the entry's lore list. For
     * example, an English player viewing WAR_DASH gets the ABILITIES entry keyed "WAR_DASH" if
     * there is one, and otherwise the single Russian line.
     */
    public List<String> getDescription(Player player) {
        if (Lang.isEnglish(player)) {
            HeroTranslations.Entry entry = HeroTranslations.ABILITIES.get(name());
            if (entry != null) {
                return entry.description();
            }
        }
        return description;
    }

    public Material getIcon() {
        return icon;
    }

    public int getCooldownSeconds() {
        return cooldownSeconds;
    }

    /**
     * Always returns the Russian lore, whatever the player's language. Use getDescription(Player)
     * for player-facing text.
     */
    public List<String> getDescription() {
        return description;
    }

    /**
     * Compares by identity against ten listed constants, so any new passive ability must be added
     * here by hand. Neither a zero cooldown nor "ПАССИВНО" in the lore makes a constant passive on
     * its own. BERSERK_LEAP mentions a passive part yet returns false.
     */
    public boolean isPassive() {
        return this == WAR_ONSLAUGHT || this == STORM_CHARGE || this == GUARD_AURA || this == HUNTER_PATIENCE
                || this == WITHER_GROWTH || this == BERSERK_RAGE || this == PRIEST_GRACE
                || this == PRIEST_REINCARNATION || this == DIGGER_BEDROCK || this == PLAGUE_ROT;
    }
}
