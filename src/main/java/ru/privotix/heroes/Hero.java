/*
 * Defines the playable heroes as enum constants, each holding a coloured display name, a Material
 * icon, lore lines and exactly four Ability values. The constructor packs the four abilities into
 * an array in argument order. The per-player getters first ask Lang whether the player uses
 * English. If so, they look up HeroTranslations.HEROES by the constant's name() and return that
 * entry. When the player is not English or no entry exists, they fall back to the built-in text,
 * which the no-argument getters always return.
 */
package ru.privotix.heroes;

import java.util.List;

import org.bukkit.Material;
import org.bukkit.entity.Player;

import ru.privotix.lang.HeroTranslations;
import ru.privotix.lang.Lang;

/** Герои: имя, иконка, описание и четыре способности (последняя - ульта). */
public enum Hero {
    /**
     * WARLORD passes WAR_DASH, WAR_CRY, WAR_ONSLAUGHT and WAR_BERSERK, which end up as
     * abilities[0] through abilities[3] in that order.
     */
    WARLORD("§cВоин", Material.IRON_AXE,
            List.of("§7Ближний бой, давление и размены.",
                    "§8Рывок / Боевой клич / Неудержимый натиск (пассивно) / Яростный рёв"),
            Ability.WAR_DASH, Ability.WAR_CRY, Ability.WAR_ONSLAUGHT, Ability.WAR_BERSERK),
    STORMCALLER("§bШтормовик", Material.TRIDENT,
            List.of("§7Прямой урон молнией по области и точке.",
                    "§8Молния / Облако / Заряд бури (пассивно) / Гнев небес"),
            Ability.STORM_BOLT, Ability.STORM_CLOUD, Ability.STORM_CHARGE, Ability.STORM_WRATH),
    GUARDIAN("§bСтраж", Material.SHIELD,
            List.of("§7Защита команды и ближний бой.",
                    "§8Удар щитом / Исцеление / Оковы / Несокрушимый страж (пасс.)"),
            Ability.GUARD_SHIELD_BASH, Ability.GUARD_HEAL_WAVE, Ability.GUARD_SHACKLES, Ability.GUARD_AURA),
    HUNTER("§eОхотник", Material.CROSSBOW,
            List.of("§7Дальний бой, замедление и ловушки.",
                    "§8Сеть / Выстрел / Терпение (пассивно) / Смертельная ловушка"),
            Ability.HUNTER_NET, Ability.HUNTER_SHOT, Ability.HUNTER_PATIENCE, Ability.HUNTER_TRAP),
    BERSERK("§4Берсерк", Material.NETHERITE_SCRAP,
            List.of("§7Чем ниже здоровье - тем страшнее.",
                    "§8Расплата / Рёв / Контрудар (пассивно) / БУЙСТВО"),
            Ability.BERSERK_LEAP, Ability.BERSERK_ROAR, Ability.BERSERK_RAGE, Ability.BERSERK_RAMPAGE),
    PRIEST("§aЖрец", Material.LANTERN,
            List.of("§7Лечение союзников и урон по площади.",
                    "§8Слово / Кара / Благодать (пасс.) / Реинкарнация (пасс.)"),
            Ability.PRIEST_MEND, Ability.PRIEST_SMITE, Ability.PRIEST_GRACE, Ability.PRIEST_REINCARNATION),
    DIGGER("§8Землекоп", Material.DEEPSLATE,
            List.of("§7Танк: перекрывает проход стеной и держит линию.",
                    "§8Толчок / Стена / Порода (пассивно) / ОБВАЛ"),
            Ability.DIGGER_QUAKE, Ability.DIGGER_WALL, Ability.DIGGER_BEDROCK, Ability.DIGGER_COLLAPSE),
    PLAGUE_DOCTOR("§2Чумной доктор", Material.FERMENTED_SPIDER_EYE,
            List.of("§7Аура, добивание и рост силы заклинаний.",
                    "§8Снаряд / Аура (пасс.) / Гниль (пасс.) / РАЗЛОЖЕНИЕ"),
            Ability.PLAGUE_BOLT, Ability.PLAGUE_SUFFERING_AURA, Ability.PLAGUE_ROT, Ability.PLAGUE_DECAY),
    /**
     * The description lists are not a fixed length: this constant has three lines where the others
     * have two, so callers must iterate rather than index.
     */
    WITHER("§8Визер", Material.WITHER_SKELETON_SKULL,
            List.of("§7Стакающееся иссушение, растущее всю игру.",
                    "§8Дротик / Рывок / Скверна (пассивно) / ОБЛАКО",
                    "§8Урон не растёт от усилений заклинаний."),
            Ability.WITHER_DART, Ability.WITHER_DASH, Ability.WITHER_GROWTH, Ability.WITHER_CLOUD);

    private final String displayName;
    private final Material icon;
    /**
     * Built with List.of, so the list is unmodifiable, and both description getters hand out this
     * same instance.
     */
    private final List<String> description;
    /**
     * Always four entries, in constructor order; getAbilities returns this array itself, not a
     * copy.
     */
    private final Ability[] abilities;

    /**
     * Every constant must supply exactly four abilities; there is no overload for fewer.
     */
    Hero(String displayName, Material icon, List<String> description, Ability a1, Ability a2, Ability a3, Ability a4) {
        this.displayName = displayName;
        this.icon = icon;
        this.description = description;
        this.abilities = new Ability[]{a1, a2, a3, a4};
    }

    public String getDisplayName() {
        return displayName;
    }

    /**
     * The translation key is the constant identifier, e.g. "WARLORD", so map keys must match
     * constant names exactly. A missing key silently yields the built-in name.
     */
    public String getDisplayName(Player p) {
        if (Lang.isEnglish(p)) {
            HeroTranslations.Entry entry = HeroTranslations.HEROES.get(name());
            if (entry != null) return entry.name();
        }
        return displayName;
    }

    /**
     * Mirrors getDisplayName(Player): English players with a matching HeroTranslations entry get
     * that entry's list, everyone else gets the built-in lines.
     */
    public List<String> getDescription(Player p) {
        if (Lang.isEnglish(p)) {
            HeroTranslations.Entry entry = HeroTranslations.HEROES.get(name());
            if (entry != null) return entry.description();
        }
        return description;
    }

    public Material getIcon() {
        return icon;
    }

    /**
     * Ignores language entirely; use the Player overload for text shown to a specific player.
     */
    public List<String> getDescription() {
        return description;
    }

    public Ability[] getAbilities() {
        return abilities;
    }
}
