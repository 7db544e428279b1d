/*
 * Lists every kind of point that can be placed on the map. For each it holds a display name with a
 * color code, a GUI icon, and the optional roles the binders read: jungle camp tier, owning team,
 * tower tier and a midboss flag. A null field means the type has no such role, and the is*
 * predicates are derived from those fields, except isFountain, which compares against the two
 * fountain constants. MapPointManager writes the constant name to points.yml and reads it back
 * through valueOf, so renaming a constant stops stored points of that type from loading.
 */
package ru.privotix.mappoints;

import org.bukkit.Material;

import ru.privotix.creeps.JungleCampTier;
import ru.privotix.team.MobaTeam;
import ru.privotix.towers.TowerTier;

/**
 * Тип размещаемой на карте точки: отображаемое имя, иконка GUI,
 * уровень лесного кемпа, команда-владелец, уровень башни и признак точки мидбосса.
 */
public enum MapPointType {

    // ----- Фонтаны ---------------------------------------------------------
    FOUNTAIN_OTHERWORLD("§5Фонтан (Otherworld)", Material.NETHER_STAR, null, MobaTeam.OTHERWORLD, null, false),
    /**
     * Fountains set only a team. Both fountain tasks compare it with a player's team to choose
     * between healing and damage.
     */
    FOUNTAIN_NETHER    ("§cФонтан (Nether)",    Material.NETHER_STAR, null, MobaTeam.NETHER,     null, false),

    // ----- Башни -----------------------------------------------------------
    TOWER_1_OTHERWORLD("§5Башня I Otherworld (снеговик)",
            Material.IRON_BARS,     null, MobaTeam.OTHERWORLD, TowerTier.TIER_1, false),
    /**
     * Tower types set both a team and a tier, and MapPointTowerBinder passes both on to
     * TowerManager.
     */
    TOWER_2_OTHERWORLD("§5Башня II Otherworld (бриз)",
            Material.IRON_BARS,     null, MobaTeam.OTHERWORLD, TowerTier.TIER_2, false),
    TOWER_3_OTHERWORLD("§5Башня III Otherworld (варден)",
            Material.IRON_BARS,     null, MobaTeam.OTHERWORLD, TowerTier.TIER_3, false),
    TOWER_1_NETHER("§cБашня I Nether (блэйз)",
            Material.BLACKSTONE,    null, MobaTeam.NETHER,     TowerTier.TIER_1, false),
    TOWER_2_NETHER("§cБашня II Nether (магмовый куб)",
            Material.BLACKSTONE,    null, MobaTeam.NETHER,     TowerTier.TIER_2, false),
    TOWER_3_NETHER("§cБашня III Nether (пиглин-брут)",
            Material.BLACKSTONE,    null, MobaTeam.NETHER,     TowerTier.TIER_3, false),

    // ----- Лесные кемпы ----------------------------------------------------
    CREEP_SMALL_OTHERWORLD("§5Лесной кемп Otherworld (мал.)",
            Material.ROTTEN_FLESH,    JungleCampTier.SMALL_OTHERWORLD,  null, null, false),
    /**
     * Camp types set only a jungle tier, so getTeam returns null for them even though the names
     * mention a side.
     */
    CREEP_MEDIUM_OTHERWORLD("§5Лесной кемп Otherworld (сред.)",
            Material.ENDER_PEARL,     JungleCampTier.MEDIUM_OTHERWORLD, null, null, false),
    CREEP_LARGE_OTHERWORLD("§5Лесной кемп Otherworld (больш.)",
            Material.ZOMBIE_HEAD,     JungleCampTier.LARGE_OTHERWORLD,  null, null, false),
    CREEP_SMALL_NETHER("§cЛесной кемп Nether (мал.)",
            Material.MAGMA_CREAM,     JungleCampTier.SMALL_NETHER,      null, null, false),
    CREEP_MEDIUM_NETHER("§cЛесной кемп Nether (сред.)",
            Material.WITHER_SKELETON_SKULL, JungleCampTier.MEDIUM_NETHER, null, null, false),
    CREEP_LARGE_NETHER("§cЛесной кемп Nether (больш.)",
            Material.GOLDEN_AXE,      JungleCampTier.LARGE_NETHER,      null, null, false),

    // ----- Midboss ---------------------------------------------------------
    MIDBOSS("§4Мидбосс",
            Material.WITHER_SKELETON_SKULL, null, null, null, true),

    // ----- Порталы к midboss -----------------------------------------------
    MIDBOSS_PORTAL_A("§bПортал к мидбоссу (запад)",
            Material.OCHRE_FROGLIGHT, null, null, null, false),
    /**
     * Portal and exit types set no tier, no team and no flag, so every binder and both fountain
     * tasks ignore them.
     */
    MIDBOSS_PORTAL_B("§bПортал к мидбоссу (восток)",
            Material.VERDANT_FROGLIGHT, null, null, null, false),

    // ----- Точки выхода из порталов к midboss ------------------------------
    MIDBOSS_EXIT_WEST("§bВыход из портала (западный)",
            Material.OCHRE_FROGLIGHT, null, null, null, false),
    MIDBOSS_EXIT_EAST("§bВыход из портала (восточный)",
            Material.VERDANT_FROGLIGHT, null, null, null, false);

    /**
     * Includes a § color code. MapPointManager appends a short id to it when it names a marker.
     */
    private final String displayName;
    private final Material icon;
    private final JungleCampTier jungleTier;
    /**
     * Set only on fountain and tower types.
     */
    private final MobaTeam team;
    private final TowerTier towerTier;
    private final boolean midbossPoint;

    MapPointType(String displayName,
                 Material icon,
                 JungleCampTier jungleTier,
                 MobaTeam team,
                 TowerTier towerTier,
                 boolean midbossPoint) {
        this.displayName = displayName;
        this.icon = icon;
        this.jungleTier = jungleTier;
        this.team = team;
        this.towerTier = towerTier;
        this.midbossPoint = midbossPoint;
    }

    public String getDisplayName() {
        return displayName;
    }

    public Material getIcon() {
        return icon;
    }

    /** Уровень кемпа или {@code null} для не-крипных типов. */
    public JungleCampTier getJungleTier() {
        return jungleTier;
    }

    /** {@code true} для любого типа крипов. */
    public boolean isJungleCampPoint() {
        // True only for the six CREEP_* constants, the only ones that set a jungle tier.
        return jungleTier != null;
    }

    /** Команда-владелец либо {@code null} (не fountain / не tower). */
    public MobaTeam getTeam() {
        return team;
    }

    /** {@code true}, если это фонтан. */
    public boolean isFountain() {
        // Does not look at the team field, so a new fountain type must also be added to this
        // check.
        return this == FOUNTAIN_OTHERWORLD || this == FOUNTAIN_NETHER;
    }

    public TowerTier getTowerTier() {
        return towerTier;
    }

    public boolean isTowerPoint() {
        // True only for the six TOWER_* constants.
        return towerTier != null;
    }

    public boolean isMidbossPoint() {
        // True only for MIDBOSS; the portal and exit types pass false.
        return midbossPoint;
    }
}
