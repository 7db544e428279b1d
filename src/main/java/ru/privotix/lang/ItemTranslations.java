/*
 * Holds fixed display text for items and item categories as two static, unmodifiable lookup tables
 * keyed by uppercase identifier strings. Each item key maps to an Entry made of a name plus
 * description lines, built through the small factory e, while each category key maps straight to
 * one header string. Every string carries § formatting codes inline, so callers can show it as is.
 * Both maps are filled once when the class initializes and nothing here changes them afterwards;
 * the text is English only, with no per-language variant.
 */
package ru.privotix.lang;

import java.util.List;
import java.util.Map;

/** Названия и описания предметов по ключу предмета. */
public final class ItemTranslations {

    /**
     * Private and empty so the class cannot be instantiated; every member is static.
     */
    private ItemTranslations() {}

    /**
     * A display name plus its description, one list element per rendered line; for example the
     * WHETSTONE key yields name §fWhetstone and two description lines. Being a record, two entries
     * with equal name and equal lines compare equal.
     */
    public record Entry(String name, List<String> description) {}

    /**
     * Builds an Entry from a name and any number of description lines, wrapping them with List.of
     * so callers cannot modify the description. Passing no lines gives an empty description; a
     * null line makes List.of throw NullPointerException, which here surfaces as a failure to
     * initialize the class.
     */
    private static Entry e(String name, String... lines) {
        return new Entry(name, List.of(lines));
    }

    /**
     * Map.ofEntries is needed because the table is far beyond the ten pairs Map.of accepts. It
     * rejects duplicate keys with IllegalArgumentException and null keys or values with
     * NullPointerException, both during class initialization, so every new key must be unique.
     * Iteration order is unspecified, so anything listing items in a fixed order cannot rely on
     * this map. Lookups are exact string matches: get("whetstone") returns null, and an unknown
     * key also returns null rather than a default entry. The key need not match the display name,
     * as VENOM_TIP mapping to Speedy Strike shows.
     */
    public static final Map<String, Entry> ITEMS = Map.ofEntries(
        Map.entry("WHETSTONE", e("§fWhetstone", "§7+0.75 melee damage.", "§cAt 3 copies: §7incoming damage §c+10%§7 (armour worn down).")),
        Map.entry("VAMPIRE_BLADE", e("§cVampire Blade", "§7Restores §c8%§7 of damage dealt", "§7as health.")),
        Map.entry("ANVIL", e("§7Anvil", "§7Reduces the first incoming hit", "§7by §b50%§7. Cooldown §e5 sec§7.")),
        Map.entry("GIANT_HEART", e("§dGiant's Heart", "§7+2.5 hearts max health.")),
        Map.entry("LIFE_BLOOM", e("§dLife Bloom", "§7Builds §e1 HP of absorption§7 every 3 sec.", "§7Caps at §e5 hearts§7.")),
        Map.entry("THORN_SHELL", e("§2Thorn Shell", "§7Passive: returns §220%§7 of damage", "§7to the melee attacker.", "§7Active: §2+30%§7 on top for 6 sec.")),
        Map.entry("FROST_SHARD", e("§9Frost Blade", "§7Hits slow the target for §b1 sec§7.", "§7Two copies - §b2 sec§7 of slowness.")),
        Map.entry("FLAME_BLADE", e("§6Flame Blade", "§7Hits set the target on fire for §61.5 sec§7.", "§7Two copies - §63 sec§7 of burning.")),
        Map.entry("HEALING_FLASK", e("§dHealing Flask", "§7Restores §d4.75 hearts§7.", "§b2 charges§7 - each with its own 50 sec cooldown.")),
        Map.entry("SPEED_SCROLL", e("§bSpeed Scroll", "§7Speed II for 5 seconds.")),
        Map.entry("BARRIER_CRYSTAL", e("§3Barrier Crystal", "§7+6 hearts of absorption for 8 sec.")),
        Map.entry("SMOKE_BOMB", e("§8Smoke Bomb", "§7Invisibility for 5 seconds.")),
        Map.entry("LEAP_TOTEM", e("§aLeap Totem", "§7Sharp dash forward", "§7in your facing direction.")),
        Map.entry("PURIFY_CHARM", e("§fPurify Charm", "§7Removes all NEGATIVE effects", "§7(poison, slowness, weakness...) and douses fire.")),
        Map.entry("IRON_WILL", e("§7Iron Will", "§7+1.5 hearts max health.")),
        Map.entry("SPRING_BOOTS", e("§aSpring Boots", "§7Permanent Jump Boost I.")),
        Map.entry("FEATHER_SOLE", e("§fFeather Sole", "§7No fall damage.")),
        Map.entry("BLOOD_PACT", e("§4Blood Pact", "§7Permanently: §c+15% damage§7, but §c-15%§7 max health.", "§c§lONE-TIME USE§7 - vanishes and won't return to the shop.")),
        Map.entry("GUARDIAN_PLATE", e("§9Guardian Plate", "§7-8% to all incoming damage.", "§8Up to 2 copies - the effect stacks.")),
        Map.entry("VENOM_TIP", e("§2Speedy Strike", "§7Hits apply Poison I", "§7for 2 sec, no more than once every 5 sec.")),
        Map.entry("BULWARK", e("§8Bulwark", "§7For 5 sec: physical damage §cis blocked§7 -", "§7both to you and from you.", "§7Abilities still land, both ways.")),
        Map.entry("HUNTERS_MARK", e("§6Forester's Glove", "§7+20% damage to creeps.", "§8No bonus against heroes or towers.")),
        Map.entry("BLIND_CLOAK", e("§8Blind Cloak", "§7When you're hit - the attacker gets", "§7§8Darkness for 2 sec§7.", "§8No more than once every 5 sec.")),
        Map.entry("BLINK_STONE", e("§dBlink Stone", "§7You pass §dthrough creatures§7 for 6 sec", "§7(players, creeps, guardians).")),
        Map.entry("BATTLE_DRUM", e("§cBattle Drum", "§7When you're hit - §cStrength I§7 for 4 sec.", "§7When you hit - §bSpeed I§7 for 4 sec.", "§8Shared 15 sec cooldown for both.")),
        Map.entry("FROST_DOME", e("§bFrost Dome", "§7Resistance IV and Regeneration V", "§7for 5 sec - but you §ccan't move§7.", "§7Thaws after 5 sec.", "§c§lONE-TIME USE§7 - disappears after use.")),
        Map.entry("VOID_ANCHOR", e("§5Void Anchor", "§7Marks this spot, after 12 sec", "§7pulls you back here.")),
        Map.entry("EARTHSHAKER", e("§6Earthshaker", "§7Launches enemies within 6 blocks", "§7straight up - knockup §6level 2 §7(8 blocks).", "§7On landing - Slowness II for 4 sec.")),
        Map.entry("WARD", e("§bWard", "§7Grants vision §bthrough blocks§7 within 12 blocks", "§7for 45 seconds - for your team.", "§7Your team has §b2 charges§7, one back every 35 sec.", "§c§lONE-TIME USE§7 - disappears after placing.")),
        Map.entry("DUAL_BLADE", e("§dBlade of Two Elements", "§7Hits ignite for §62 sec§7", "§7and slow for §b1.5 sec§7.", "§7Overheat: every 8 sec the next", "§7hit deals an extra §c+6 damage§7.")),
        Map.entry("VENOM_BITE", e("§2Venomous Bite", "§7Hits apply Poison I", "§7and restore health (lifesteal).")),
        Map.entry("OBSIDIAN_SHIELD", e("§8Obsidian Shield", "§7+§b30%§7 knockback resistance.", "§7Every §e4 sec§7 it puts out fire on you.", "§8Fire only - it clears nothing else.")),
        Map.entry("CLEANSING_RAIN", e("§bCleansing Rain", "§7Within 5 blocks: §c+3 damage§7 to enemies,", "§7§a+3 HP§7 to allies (not creeps/towers).", "§7Everyone hit: §c-40% healing§7 for 7 sec.")),
        Map.entry("MAGIC_SENSOR", e("§dMagic Sensor", "§7+2 blocks to the radius of ALL abilities.")),
        Map.entry("AMETHYST_SHARD_ITEM", e("§dAmethyst Shard", "§7+10% damage on ALL abilities", "§7(except Hunter's arrow and non-aura ones).")),
        Map.entry("MAGIC_MECHANISM", e("§dMechanism", "§7-20% cooldown on ALL abilities", "§7and ultimates (not aura ones).", "§8Overall cooldown reduction cap: -40%.")),
        Map.entry("SPELL_BOTTLE", e("§dBottle", "§7+2 sec to the duration of effects", "§7applied by abilities.")),
        Map.entry("PHANTOM_VEIL", e("§8Phantom Veil", "§7Invisibility for 5 sec §7+ Speed II.")),
        Map.entry("SUPER_LEAP_TOTEM", e("§aTotem of the Great Leap", "§7Extended dash forward", "§7§athrough all creatures§7.")),
        Map.entry("SWIFT_CLOAK", e("§bSwift Cloak", "§7Jump Boost I, no fall damage", "§7and §c+10% damage§7,", "§7while you're §bin the air§7.")),
        Map.entry("METEOR_SHARD", e("§cMeteor Shard", "§7Activates: your next §c3 hits§7", "§7deal §c+8 damage§7 (ignores all modifiers).", "§7Didn't hit within 5 sec - the buff fades.")),
        Map.entry("THERMOS", e("§6Thermos", "§7Clears all NEGATIVE effects", "§7(poison, slowness, weakness, freeze...) and puts out fire.", "§b2 charges§7 - each with its own 35 sec cooldown.", "§8Cooldown isn't reduced by items.")),
        Map.entry("DIAMOND_SKIN", e("§bDiamond Skin", "§7Passive: §a+3 hearts§7 max health", "§7+ Speed I while below 50% HP.", "§7Active: §b+6 hearts of absorption§7 for 8 sec.")),
        Map.entry("FIRE_WILL", e("§6Will of Fire", "§7Hits ignite the target for 5 sec.", "§7+1.5 hearts max health §7(§a+1 HP on top§7).", "§7Growing chance to ignite the target for a long time", "§7(pseudo-random, resets on success).")),
        Map.entry("ICE_WILL", e("§bWill of Ice", "§7Hits slow the target for 2.5 sec.", "§7+1.5 hearts max health §7(§a+1 HP on top§7).", "§7Growing chance to freeze the attacker", "§7(pseudo-random, resets on success).")),
        Map.entry("FROST_ROD", e("§bFrost Rod", "§7Hits apply §bSlowness II§7 for §b4 sec",
            "§7and §ccompletely shut off the target's healing§7",
            "§7for the same §b4 sec§7 - all of it, including", "§7ally heals and regeneration."))
    );

    /**
     * Maps each category identifier to its colored header. Map.of takes at most ten pairs, so with
     * seven here only three more fit before switching to Map.ofEntries. Like ITEMS it is
     * unmodifiable, rejects duplicate keys at initialization, returns null for an unknown key and
     * iterates in no fixed order, so RECOMMENDED is not guaranteed to come first.
     */
    public static final Map<String, String> CATEGORIES = Map.of(
        "RECOMMENDED", "§eRecommended",
        "OFFENSE", "§cOffense",
        "DEFENSE", "§9Defense",
        "UTILITY", "§aUtility",
        "MOBILITY", "§bMobility",
        "SPELLS", "§dSpells",
        "COMBINED", "§dCombos"
    );
}
