/*
 * Builds three lookup tables when the class loads. Each table maps a string id for a hero, an
 * ability or a talent to a display name and an ordered list of description lines. The private
 * helpers hero, ability and talent each wrap their varargs into an immutable list and put a new
 * Entry into the matching public HashMap. The static initializer calls them once per id, and the
 * JVM runs it before the class is first used, so readers find the maps already filled. The three
 * maps are independent, and no code checks that a hero's or talent's text matches the ability
 * entries it mentions.
 */
package ru.privotix.lang;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Static English translation table for hero, ability and talent
 * names and description lines, keyed by id.
 */
public final class HeroTranslations {

    /**
     * The private constructor has an empty body, so no instance can be created from outside. All
     * access goes through the static maps.
     */
    private HeroTranslations() { }

    /** (name, description) per hero key */
    public static final Map<String, Entry> HEROES = new HashMap<>();

    /** (name, description) per ability key */
    public static final Map<String, Entry> ABILITIES = new HashMap<>();

    /** (name, description) per talent key */
    public static final Map<String, Entry> TALENTS = new HashMap<>();

    /**
     * Holds a display name and its lines in order; a renderer would show one element per line. The
     * list size varies by id, from one line (WAR_DASH) to five (BERSERK_LEAP), so callers must not
     * assume a fixed count. As a record, two entries with the same name and lines are equal.
     */
    public record Entry(String name, List<String> description) { }

    /**
     * A repeated key replaces the earlier Entry, because HashMap.put overwrites, so each id must
     * be registered once to keep its text. List.of rejects null elements, so a null line would
     * throw during class initialization and make the whole class unusable.
     */
    private static void hero(String key, String name, String... desc) {
        // List.of builds an unmodifiable list that is not backed by the varargs array, so the
        // stored lines cannot change afterwards. A call with no desc arguments stores an empty
        // list rather than null.
        HEROES.put(key, new Entry(name, List.of(desc)));
    }
    /**
     * Works like hero but writes to ABILITIES. Ability keys carry their own prefixes (WAR_,
     * STORM_, GUARD_, HUNTER_, BERSERK_, PRIEST_, DIGGER_, PLAGUE_, WITHER_), and a lookup must
     * use the exact string.
     */
    private static void ability(String key, String name, String... desc) {
        ABILITIES.put(key, new Entry(name, List.of(desc)));
    }
    /**
     * Shared talents and every hero's talents go into this one TALENTS map. Keys must therefore be
     * unique across all heroes, not just within one, or a later call silently overwrites an
     * earlier one.
     */
    private static void talent(String key, String name, String... desc) {
        TALENTS.put(key, new Entry(name, List.of(desc)));
    }

    static {
        // ── HERO names + description lines ──
        hero("WARLORD",       "§cWarlord",       "§7Melee pressure and trades.",
                "§8Dash / War Cry / Relentless Onslaught (passive) / Furious Roar");
        // The second description line lists ability display names as literal text, not read from
        // ABILITIES. Renaming an ability's name there leaves this line showing the old wording
        // until it is edited too.
        hero("STORMCALLER",   "§bStormcaller",   "§7Direct lightning damage, single target and area.",
                "§8Bolt / Cloud / Storm Charge (passive) / Wrath of the Skies");
        hero("GUARDIAN",      "§bGuardian",      "§7Team protection and melee.",
                "§8Shield Bash / Heal / Shackles / Unbreakable Guardian (pass.)");
        hero("HUNTER",        "§eHunter",        "§7Ranged combat, slows and traps.",
                "§8Net / Shot / Patience (passive) / Deadly Trap");
        hero("BERSERK",       "§4Berserk",       "§7The lower the health - the scarier he gets.",
                "§8Retribution / Roar / Counterstrike (passive) / RAMPAGE");
        hero("PRIEST",        "§aPriest",        "§7Ally healing and area damage.",
                "§8Word / Smite / Grace (pass.) / Reincarnation (pass.)");
        hero("DIGGER",        "§8Digger",        "§7Tank: blocks the path with a wall, holds the line.",
                "§8Quake / Wall / Bedrock (passive) / COLLAPSE");
        hero("PLAGUE_DOCTOR", "§2Plague Doctor", "§7An aura, executes and growing spell power.",
                "§8Bolt / Aura (pass.) / Rot (pass.) / DECAY");
        // This is the only hero entry with three description lines, so it yields a list of size
        // three where the others yield two.
        hero("WITHER",        "§8Wither",        "§7Stacking wither that grows all match long.",
                "§8Dart / Dash / Blight (passive) / CLOUD",
                "§8Damage is not boosted by spell power.");

        // ── ABILITIES ──
        ability("WAR_DASH", "§cDash",
                "§7Dash forward in your facing direction.");
        // Each string becomes its own element, so this entry has two lines: the effect on enemies
        // first, the effect on yourself second.
        ability("WAR_CRY", "§cWar Cry",
                "§7Enemies within 6: §c3 damage§7 + Weakness for 5 sec.",
                "§7Yourself: Strength I for 5 sec.");
        // One sentence is split across several strings. Each list element is a separate string, so
        // each fragment starts with its own § sequence, and edits to the wording must keep the
        // fragments in order.
        ability("WAR_ONSLAUGHT", "§4Relentless Onslaught",
                "§7PASSIVE: +1 damage for each",
                "§7CONSECUTIVE hit on the SAME target (max +2).",
                "§7Switching target / 3 sec pause resets the streak.");
        ability("WAR_BERSERK", "§4Furious Roar",
                "§7Enemies within §c8§7 are launched",
                "§7§612 blocks §7up (knockup §6level 3§7).",
                "§7On landing - Slowness II for 4 sec.");

        // The Stormcaller ability keys start with STORM_, while the hero key is STORMCALLER.
        // Nothing here maps one to the other, so any grouping of abilities by hero relies on the
        // caller knowing the prefix.
        ability("STORM_BOLT", "§bBolt",
                "§7Nearest enemy within 10: §c7 damage§7.");
        ability("STORM_CLOUD", "§9Storm Cloud",
                "§7Enemies within 5: §c4 damage§7",
                "§7+ Slowness II for 3 sec.");
        ability("STORM_CHARGE", "§dStorm Charge",
                "§7PASSIVE: every 5 sec strikes §call§7 enemies",
                "§7within 6 for §c2 damage§7.",
                "§7In between - only the nearest one.");
        ability("STORM_WRATH", "§4Wrath of the Skies",
                "§7A §blightning bolt§7 strikes every enemy",
                "§7within 6: §c9 damage§7.",
                "§7Slowness III for 3 sec hits enemies",
                "§7and §cyourself§7. Allies are not affected.");

        // Guardian abilities use GUARD_ and its talents use GUARD_T_ and GUARD_C_, while the hero
        // key itself is GUARDIAN.
        ability("GUARD_SHIELD_BASH", "§bShield Bash",
                "§7Enemies within 4: §c6 damage§7",
                "§7and knockback. Yourself: Absorption II for 8 sec.");
        ability("GUARD_HEAL_WAVE", "§aHealing Wave",
                "§7Allies within 8 (and yourself):",
                "§7+§a3 hearts§7.");
        ability("GUARD_SHACKLES", "§9Shackles",
                "§7Enemies within 6:",
                "§7Slowness III for 4 sec.");
        // The name string starts with two § sequences back to back. Both are kept in the stored
        // name exactly as passed, since nothing here interprets them.
        ability("GUARD_AURA", "§b§lUnbreakable Guardian",
                "§7PASSIVE: allies (and the Guardian)",
                "§7within 8 take §c-15%§7 damage.");

        ability("HUNTER_NET", "§eSnare Web",
                "§7Throws a §b3x3§7 web where you are looking.",
                "§7Lasts §b4 sec§7 and cannot be broken.",
                "§8Deals no damage - it only holds.");
        ability("HUNTER_SHOT", "§ePrecise Shot",
                "§7An arrow in your facing direction:",
                "§c3 damage §7+ §c1 per block§7 travelled.",
                "§8Not boosted by items.");
        ability("HUNTER_PATIENCE", "§6Hunter's Patience",
                "§7PASSIVE: +1 damage per 3 sec",
                "§7without taking damage FROM PLAYERS.",
                "§7Creep damage doesn't break the stacks.",
                "§8The bottle fills up at max stacks.");
        ability("HUNTER_TRAP", "§bDiamond Eye",
                "§7Your next §bability§7 or §bitem§7: §c+15% damage§7.",
                "§7Your next §bhit§7: §c+8§7.",
                "§7The charge waits until you spend it.");

        // With five lines, this entry and PLAGUE_SUFFERING_AURA are the longest descriptions in
        // ABILITIES.
        ability("BERSERK_LEAP", "§cRetribution",
                "§7PASSIVE: builds §ccharge§7 from damage taken.",
                "§7ACTIVE: hits everyone within §c5§7 for",
                "§7the charge amount, then empties it.",
                "§8Damage cap: 20. Spell amplifiers don't apply.",
                "§8The charge drains in 3 sec if you're not hit.");
        ability("BERSERK_ROAR", "§4Terrifying Roar",
                "§7Enemies within 6: Weakness II",
                "§7and Slowness II for 5 sec.",
                "§7Knockup §6level 1 §7(4 blocks).");
        ability("BERSERK_RAGE", "§4Counterstrike",
                "§7PASSIVE: when you're hit, a §c30%§7 chance",
                "§7to strike back for your normal damage.",
                "§7Cooldown §e7 sec§7.");
        ability("BERSERK_RAMPAGE", "§4RAMPAGE",
                "§7PASSIVE: §c10%§7 chance to add §c5 damage",
                "§7to a hit. Chance grows until it procs.",
                "§7ACTIVE: §c20%§7 lifesteal for 8 sec.");

        // The keys PRIEST_MEND, PRIEST_SMITE, PRIEST_GRACE and PRIEST_REINCARNATION give the
        // Priest four ability entries. The hero line names them as Word, Smite, Grace and
        // Reincarnation, which is only loose text.
        ability("PRIEST_MEND", "§aHealing Word",
                "§7Most wounded ally within 10",
                "§7(or yourself): §a+4 hearts§7.");
        ability("PRIEST_SMITE", "§eSmite",
                "§7Enemies within 6: §c7 damage§7.",
                "§7Heals you §a1 heart§7 per enemy hit.");
        ability("PRIEST_GRACE", "§dBandage",
                "§7PASSIVE: every hit you land heals you",
                "§7for §a15%§7 of the damage dealt -",
                "§7gradually, over §e5 sec§7.");
        ability("PRIEST_REINCARNATION", "§6Reincarnation",
                "§7PASSIVE: on death you revive",
                "§7§aat the place you died after 3 sec§7.",
                "§7Once every 210 sec. Doesn't work in the void.");

        ability("DIGGER_QUAKE", "§6Quake",
                "§7Enemies within 5: §c5 damage§7",
                "§7and knockup §6level 2 §7(8 blocks).");
        ability("DIGGER_WALL", "§7Stone Wall",
                "§7Puts up a §b2x2§7 block wall in front of you",
                "§7for 5 sec: enemies and their projectiles",
                "§7cannot pass through it.");
        ability("DIGGER_BEDROCK", "§8Bedrock",
                "§7PASSIVE: -2% incoming damage",
                "§7every 2 sec (max -20%).",
                "§7Resets after taking 15 damage.");
        ability("DIGGER_COLLAPSE", "§4COLLAPSE",
                "§7Enemies within 7: §c10 damage§7",
                "§7and Slowness IV for 5 sec.");

        ability("PLAGUE_BOLT", "§2Rotten Bolt",
                "§7Nearest enemy within 9:",
                "§c4 damage§7 + Poison II for 5 sec.");
        // The three trailing lines start with §8, as trailing notes do in several other entries.
        // They are still ordinary elements of the same description list.
        ability("PLAGUE_SUFFERING_AURA", "§2Aura of Suffering",
                "§7For §e10 sec§7, enemies within 6 take",
                "§7§c10% of their max health§7 per second.",
                "§8Damage is not boosted by spell power.",
                "§8Towers and the midboss are not affected.",
                "§8Cooldown is not reduced by anything.");
        ability("PLAGUE_ROT", "§2Rot Power",
                "§7PASSIVE: §c+1 stack§7 per kill,",
                "§7§c+3§7 for a player. No cap.",
                "§7Each stack: §a+1 HP§7 and §a+0.5 HP/sec§7.",
                "§7Stacks last §e10 sec§7 from your last kill.");
        ability("PLAGUE_DECAY", "§4DECAY",
                "§7The nearest enemy within 8 below §c20% HP",
                "§7§4dies instantly§7.",
                "§7Each such execute: §d+2% spell damage§7",
                "§7for the rest of the match, no cap.");

        ability("WITHER_DART", "§8Cursed Dart",
                "§7A dart in your facing direction.",
                "§7Every hit: §8+1 wither stack§7.",
                "§7Stack cap: §84§7.");
        ability("WITHER_DASH", "§8Rotten Dash",
                "§7Dash forward. Everyone you pass through:",
                "§c5 damage§7 and §8+1 wither stack§7.",
                "§7Shared stack cap: §84§7.");
        ability("WITHER_GROWTH", "§8Blight",
                "§7PASSIVE: every §8player§7 kill makes",
                "§7your wither deal §c+0.25/sec§7 more.",
                "§7No cap, lasts the whole match.");
        // This is the last ability registration. With all keys distinct, ABILITIES ends up with 36
        // entries, four for each of the nine heroes.
        ability("WITHER_CLOUD", "§4WITHERING CLOUD",
                "§7A cloud of radius §86§7 for §86 sec§7.",
                "§7Once per second: §8+1 wither stack§7",
                "§7to every enemy inside (cap §84§7).");

        // ── TALENTS: SHARED ──
        talent("SHARPNESS", "§fSharpness",
                "§7+2 damage to all attacks.");
        // Shared talents have keys with no hero prefix. They sit in the same TALENTS map as hero
        // talents, so only the key tells a shared talent apart.
        talent("VITALITY", "§dVitality",
                "§7+2 hearts max health.");
        // The name and the first description line are on the call's first line, and the second
        // description line is on the next. The split is only layout; the Entry still has two
        // lines.
        talent("KEEN_EYE", "§bKeen Eye", "§7+8 blocks to visibility render",
                "§7distance (doesn't see through walls).");
        talent("SPELL_POWER", "§dMagic Resonance",
                "§7+10% damage from abilities (spells).");
        // A one-line entry like this gives a description list of size one.
        talent("TITAN", "§dTitan", "§7+3 hearts max health.");
        talent("SWIFT_FEET", "§bSwift Feet", "§7+10% movement speed.");
        talent("FURY", "§4Fury", "§7+3 damage to all attacks.");
        talent("FORTITUDE", "§7Fortitude",
                "§7Health regeneration grows",
                "§7to §a1.5 HP per second§7.");
        talent("BATTLE_TRANCE", "§6Battle Trance",
                "§7Every 4th consecutive hit deals",
                "§7§c+50%§7 damage.");

        // ── TALENTS: WARLORD ──
        talent("WAR_T_DASH", "§cDouble Dash",
                "§7§cDash§7 cooldown reduced by §b40%§7.");
        // The talent text names War Cry by its display name, copied from the WAR_CRY ability
        // rather than looked up. A rename there must be repeated here.
        talent("WAR_T_CRY", "§cStunning Cry",
                "§7§cWar Cry§7 hits within 10 blocks",
                "§7and adds Slowness II.");
        talent("WAR_T_ONSLAUGHT", "§4Unstoppable Onslaught",
                "§7§4Relentless Onslaught§7 cap grows",
                "§7from +2 to §c+4§7.");

        // ── TALENTS: STORMCALLER ──
        talent("STORM_T_BOLT", "§bChain Lightning",
                "§7§bBolt§7 deals §c+4 damage§7",
                "§7and its cooldown is §b30%§7 lower.");
        talent("STORM_T_LIGHTNING_ROD", "§9Lightning Rod",
                "§7§4Wrath of the Skies§7 no longer",
                "§7slows you down.");
        talent("STORM_T_CHARGE", "§dOverload",
                "§7§dStorm Charge§7 triggers twice as often",
                "§7(every 2 sec instead of 4).");

        // ── TALENTS: GUARDIAN ──
        talent("GUARD_T_BARRIER", "§bHeavy Shield",
                "§7§bShield Bash§7 deals §c+4 damage§7",
                "§7and hits within 6 blocks.");
        // Hero talent keys pair by wording with ability keys, for example GUARD_T_HEAL with
        // GUARD_HEAL_WAVE. This pairing is only a naming pattern; no field or check links them.
        talent("GUARD_T_HEAL", "§aGenerous Healing",
                "§7§aHealing Wave§7 heals §a+3 hearts§7",
                "§7and reaches 12 blocks.");
        talent("GUARD_T_AURA", "§bWide Aura",
                "§7§bUnbreakable Guardian§7 aura grows",
                "§7to 12 blocks and gives §c-25%§7 damage.");

        // ── TALENTS: HUNTER ──
        talent("HUNT_T_NET", "§eSturdy Net",
                "§7§eSnare Web§7 lasts",
                "§7§b2 seconds§7 longer.");
        // Hunter talents use HUNT_ while Hunter abilities use HUNTER_, so a prefix match on
        // HUNTER_ finds only the abilities, and the talents need a separate HUNT_ match.
        talent("HUNT_T_SHOT", "§eDouble Shot",
                "§7§ePrecise Shot§7 fires a second arrow",
                "§7right behind the first, same trajectory.");
        talent("HUNT_T_PATIENCE", "§6Cold Blood",
                "§7§6Hunter's Patience§7 builds",
                "§7every §b2 seconds§7 instead of 3.");

        // ── TALENTS: BERSERK ──
        talent("BERS_T_LEAP", "§cCrushing Blow",
                "§7§cRetribution§7 hits within §c9 blocks§7",
                "§7instead of 5.");
        // Berserk talents use BERS_, shorter than the BERSERK_ ability prefix, so string lookups
        // must use these exact keys.
        talent("BERS_T_ROAR", "§4Fart",
                "§7§4Terrifying Roar§7 launches enemies",
                "§7§612 blocks§7 up (knockup §6III§7).");
        talent("BERS_T_RAGE", "§4Blood Frenzy",
                "§7§4Counterstrike§7 chance grows",
                "§7from 30% to §c40%§7.");

        // ── TALENTS: PRIEST ──
        talent("PRIEST_T_MEND", "§aQuick Word",
                "§7§aHealing Word§7 cooldown",
                "§7reduced by §b40%§7.");
        talent("PRIEST_T_SANCTUARY", "§eDivine Punishment",
                "§7§eSmite§7 deals §cdouble§7 damage to players",
                "§7and §cdouble§7 damage to creeps.",
                "§7Heals twice as much per enemy hit.");
        talent("PRIEST_T_GRACE", "§dHandy Bandage",
                "§7§dBandage§7 heals for §a25%§7 of the",
                "§7damage dealt instead of 15%.");

        // ── TALENTS: DIGGER ──
        talent("DIG_T_QUAKE", "§6Powerful Quake",
                "§7§6Quake§7 deals §c+4 damage§7",
                "§7and hits within 7 blocks.");
        // This talent has a four-line description. Its DIG_ prefix differs from the DIGGER_
        // ability keys in the same way the Hunter and Berserk prefixes differ.
        talent("DIG_T_ANCHOR", "§8Bedrock Anchor",
                "§7§8Bedrock§7 can be activated: pick a living",
                "§7§ftower§7 or §fteammate§7 - after §e5 sec§7 you are",
                "§7teleported there. Taking a hit cancels it (§e50 sec§7 CD).");
        talent("DIG_T_BEDROCK", "§8Homelander",
                "§7§8Bedrock§7 builds twice as fast",
                "§7(every 1 sec instead of 2).");

        // ── TALENTS: PLAGUE ──
        talent("PLAGUE_T_SCYTHE", "§2Sharp Scythe",
                "§7§4DECAY§7 cooldown is",
                "§7§b20 seconds§7 shorter.");
        talent("PLAGUE_T_TOWERS", "§2Rot of Fortresses",
                "§7For EVERY living tower of your team:",
                "§7§d+10% spell damage§7.");
        talent("PLAGUE_T_STACKS", "§2Abundant Rot",
                "§7A §cplayer§7 kill grants §c5 stacks",
                "§7of §2Rot Power§7 instead of 3.");

        // ── TALENTS: WARLORD ──
        talent("WAR_C_EDGE", "§4Searing Blade", "§7+6 damage to all attacks.");
        // Keys from here on use _C_ instead of _T_. TALENTS stores both kinds together, and Entry
        // has no field for the kind, so any distinction must come from parsing the key string.
        talent("WAR_C_RAGE_PROC", "§4Stormborn Rage",
                "§7Any other ability has a §c10%§7 chance",
                "§7to cast §4Furious Roar§7 for free.");
        talent("WAR_C_RELENTLESS", "§4Tireless",
                "§7§4Relentless Onslaught§7 no longer",
                "§7resets when you switch targets.",
                "§7The streak starts cooling after §b9 sec§7.");

        // ── TALENTS: STORMCALLER ──
        talent("STORM_C_ORB", "§bLightning Core",
                "§7§dStorm Charge§7 passive damage",
                "§7grows from 2 to §c6§7.");
        talent("STORM_C_TRIFORK", "§bTrifurcation",
                "§7§bBolt§7 strikes §b3 targets§7 at once.");
        talent("STORM_C_TEMPEST", "§9Tempest",
                "§7Every §bactive item§7 you use has a §b25%§7",
                "§7chance to cast §4Wrath of the Skies§7 for free -",
                "§7no cooldown.");

        // ── TALENTS: GUARDIAN ──
        talent("GUARD_C_DIAMOND_SHIELD", "§bDiamond Shield",
                "§7§bShield Bash§7 knocks enemies back",
                "§7with knockup §6level 2§7 (8 blocks).");
        talent("GUARD_C_BULWARK", "§bLiving Bulwark",
                "§7§bShield Bash§7 heals you §a3 HP§7",
                "§7per enemy hit.");
        talent("GUARD_C_BANNER", "§6Guardian's Banner",
                "§7Your aura also gives allies",
                "§7§c+3 damage§7.");

        // ── TALENTS: HUNTER ──
        talent("HUNT_C_PATIENCE_PLUS", "§6Deep Breath",
                "§7§6Hunter's Patience§7 stack cap",
                "§7grows by §c+2 stacks§7.");
        talent("HUNT_C_VOLLEY", "§eVolley",
                "§7§ePrecise Shot§7 fires",
                "§7§b3 arrows§7 in a spread.");
        talent("HUNT_C_STILLNESS", "§6Absolute Stillness",
                "§7The first incoming hit absorbs as much",
                "§7damage as you have §6Patience§7 stacks.",
                "§7Patience then resets.");

        // ── TALENTS: BERSERK ──
        talent("BERS_C_TOTEM", "§4Heart of Frenzy",
                "§7§cRetribution§7 damage cap doubles:",
                "§7from §c20§7 to §c40§7.");
        // BERS_C_ entries describe changes to Retribution, whose ability key is BERSERK_LEAP. The
        // link exists only in the displayed text.
        talent("BERS_C_FEAST", "§cBlood Feast",
                "§7§cRetribution§7 heals you §a2 HP§7",
                "§7per enemy hit.");
        talent("BERS_C_BURP", "§4Burp",
                "§7§4Terrifying Roar§7 also applies",
                "§7§2Poison I§7 for the same duration.");

        // ── TALENTS: PRIEST ──
        talent("PRIEST_C_MEDKIT", "§aMedkit",
                "§7Right-click §fan ally§7: for §e7 sec§7 they also",
                "§7heal from their own damage (like §dBandage§7).",
                "§7Cooldown §e20 sec§7. Heroes only.");
        // This entry spans three lines, while PRIEST_C_MEDKIT just above has four. Each call
        // simply stores whatever number of lines it is given.
        talent("PRIEST_C_GRAVE_SILENCE", "§6Grave Silence",
                "§7On §6Reincarnation§7, enemies within",
                "§7§b15 blocks§7 of the death spot get",
                "§7Slowness §6II§7 for the respawn duration.");
        talent("PRIEST_C_AEGIS", "§eHalo of Protection",
                "§7§aHealing Word§7 also gives the target",
                "§7§e4 HP of absorption§7.");

        // ── TALENTS: DIGGER ──
        talent("DIG_C_STONESKIN", "§8Stone Skin",
                "§7§8Bedrock§7 reset threshold grows",
                "§7by §b+35§7 damage.");
        // The display name Quake appears in the ability DIGGER_QUAKE and in the talents
        // DIG_T_QUAKE and DIG_C_AFTERSHOCK. Changing how that name is shown means editing all
        // three strings.
        talent("DIG_C_AFTERSHOCK", "§6Aftershock",
                "§7§6Quake§7 hits within §b10 blocks§7",
                "§7and adds Slowness II for 4 sec.");
        talent("DIG_C_WIDE_WALL", "§8Wide Wall",
                "§7§7Stone Wall§7 grows",
                "§7to §b4x4§7 blocks.");

        // ── TALENTS: WITHER BRANCH ──
        talent("WITHER_T_DASH", "§8Swift Blight",
                "§7§8Rotten Dash§7 cooldown is",
                "§7reduced by §b40%§7.");
        // Wither talents mix _T_ and _C_ keys under one heading, all with the WITHER_ prefix that
        // the Wither abilities also use. A WITHER_ prefix match therefore pulls this hero's
        // entries from both ABILITIES and TALENTS.
        talent("WITHER_T_POWER", "§8Caustic Rot",
                "§7Your wither deals",
                "§7§c+0.5/sec§7 more per stack.");
        talent("WITHER_T_SPEED", "§8Carrion Feast",
                "§7While YOU are withered -",
                "§7you gain §bSpeed II§7.");
        talent("WITHER_C_CAP", "§8Limit of Blight",
                "§7Wither stack cap grows from §84§7",
                "§7to §85§7 - on all your abilities.");
        talent("WITHER_C_ABSORB", "§8Feeding on Death",
                "§7§4WITHERING CLOUD§7 grants you",
                "§7§e6 absorption hearts§7 for 5 sec.");
        talent("WITHER_C_RANGE", "§8Long Throw",
                "§7§8Rotten Dash§7 became noticeably",
                "§7§blonger§7.");

        // ── TALENTS: PLAGUE ──
        talent("PLAGUE_C_AURA", "§2Sacrificial Aura",
                "§7§2Aura of Suffering§7 deals extra damage",
                "§7equal to §c5% of your HP regen§7.",
                "§8You keep your regen either way.");
        // Plague talents are split across two sections, PLAGUE_T_ above and PLAGUE_C_ here. Both
        // land in the same map, so their relative position in this block does not matter.
        talent("PLAGUE_C_ROT_TIME", "§2Lingering Rot",
                "§7§2Rot Power§7 stacks last",
                "§7§b10 seconds§7 longer.");
        // This is the last registration. Every talent key is distinct, so TALENTS holds 63
        // entries: 9 shared plus 6 for each of the nine heroes, which gives 27 with _T_ and 27
        // with _C_.
        talent("PLAGUE_C_BOLT", "§2Spore Burst",
                "§7§2Rotten Bolt§7 deals",
                "§7§c+5 damage§7.");
    }
}
