/*
 * Tracks which hero each player picked and runs all four abilities of that hero: the draft menu,
 * the hotbar ability items, casting with per-ability cooldowns, and the timed passives that other
 * code polls or ticks. Match state lives in maps keyed by player UUID. Event-side callers fill
 * them through the record, try and consume methods, and the tick methods and damage code read or
 * drain them; clearAll, clearPlagueState, clearWitherState, clearHunterWebs and resetOnDeath wipe
 * them. A cast flows from tryCast through the cooldown check, the cast switch, the cooldown stamp
 * and updateCooldownDisplay. Spell damage goes through dealAbilityDamage so listeners can tell it
 * from attacks, and friend-or-foe checks resolve tower guardians and creeps to a team from their
 * tags. Collaborators given by setters after construction are checked for null before each use.
 */
package ru.privotix.heroes;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.block.Block;
import org.bukkit.entity.AbstractArrow;
import org.bukkit.entity.Arrow;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.PotionMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.potion.PotionType;
import org.bukkit.projectiles.ProjectileSource;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

import ru.privotix.combat.Knockup;
import ru.privotix.combat.KnockupManager;
import ru.privotix.combat.PlagueDotManager;
import ru.privotix.combat.PseudoRandom;
import ru.privotix.creeps.CreepKeys;
import ru.privotix.creeps.CreepType;
import ru.privotix.inventory.ItemChestManager;
import ru.privotix.items.MobaItem;
import ru.privotix.items.RegenDebuffManager;
import ru.privotix.lang.Lang;
import ru.privotix.levels.LevelManager;
import ru.privotix.levels.Talent;
import ru.privotix.match.MatchReportWriter;
import ru.privotix.respawn.GhostManager;
import ru.privotix.team.MobaTeam;
import ru.privotix.team.TeamManager;
import ru.privotix.towers.Tower;
import ru.privotix.towers.TowerManager;

public class HeroManager {

    /**
     * Speed multiplier for hunter shot velocity; launchAbilityArrow divides its damage by this
     * value because vanilla arrow damage grows with the arrow's speed.
     */
    private static final double ARROW_LAUNCH_SPEED = 2.4;
    /**
     * Hotbar slots that hold the ability items, index-aligned with hero.getAbilities(); index 3 is
     * drawn as the ultimate, with a gold bold name.
     */
    public static final int[] ABILITY_SLOTS = {0, 1, 2, 3};
    /**
     * Base reach of both guardian aura checks; the GUARD_T_AURA talent widens it to 12 blocks in
     * guardianBannerBonus and guardianAuraMultiplier.
     */
    private static final double GUARDIAN_AURA_RADIUS = 8.0;
    /**
     * Hunter patience gains one stack per this many idle milliseconds without taking damage;
     * getPatienceStacks turns it into whole seconds before dividing.
     */
    private static final long PATIENCE_STACK_INTERVAL_MILLIS = 3000L;
    private static final long PATIENCE_STACK_INTERVAL_FAST_MILLIS = 2000L;
    /**
     * Base stack cap for patience; HUNT_C_PATIENCE_PLUS adds 2, but isPatienceFull compares
     * against this base value.
     */
    private static final int PATIENCE_MAX_STACKS = 5;
    private final Plugin plugin;
    private final TeamManager teamManager;
    private final GhostManager ghostManager;
    private final CreepKeys creepKeys;
    private final TowerManager towerManager;
    /**
     * Set after construction by setChestManager; while it is null, hasItem reports no items, so
     * every item bonus is off.
     */
    private ItemChestManager chestManager;
    /**
     * Set by setLevelManager; while it is null, hasTalent returns false and every talent branch
     * takes its base value.
     */
    private LevelManager levelManager;
    private RegenDebuffManager regenDebuffManager;

    public void setRegenDebuffManager(RegenDebuffManager regenDebuffManager) {
        this.regenDebuffManager = regenDebuffManager;
    }
    /**
     * Persistent-data key on hotbar items that stores the Ability enum name, read back by
     * abilityFromStack.
     */
    private final NamespacedKey abilityKey;
    /**
     * Persistent-data key on draft menu icons that stores the Hero enum name, read back by
     * matchHeroIcon.
     */
    private final NamespacedKey heroIconKey;
    private final NamespacedKey abilityArrowDamageKey;
    /**
     * One hero per player for the match; a key being present means the player has picked, and
     * chooseHero refuses a second pick until clearAll.
     */
    private final Map<UUID, Hero> chosenHeroes = new HashMap<>();
    /**
     * Per player, the absolute wall-clock millisecond at which each ability is ready again; a
     * missing entry or a past time means ready.
     */
    private final Map<UUID, EnumMap<Ability, Long>> cooldowns = new HashMap<>();
    /**
     * Time of the last damage each player took, stamped by recordDamageTaken and used as the idle
     * start for patience stacks.
     */
    private final Map<UUID, Long> lastDamageTakenMillis = new HashMap<>();
    /**
     * Holds a caster's UUID only for the duration of one dealAbilityDamage call, so a damage
     * listener running inside that call can see it.
     */
    private final Set<UUID> castingAbilityDamage = new HashSet<>();

    /**
     * Onslaught stacks build only while hits land within this window of the previous hit;
     * WAR_C_RELENTLESS stretches it to 9 seconds.
     */
    private static final long ONSLAUGHT_WINDOW_MILLIS = 3000L;
    private static final long ONSLAUGHT_WINDOW_RELENTLESS_MILLIS = 9000L;
    private static final int ONSLAUGHT_MAX_BONUS = 2;
    private static final int ONSLAUGHT_MAX_BONUS_WITH_TALENT = 4;
    /**
     * Per attacker: the last target hit, the current bonus stacks and the time of that hit, all
     * rewritten on every consumeOnslaughtBonus call.
     */
    private final Map<UUID, UUID> onslaughtTarget = new HashMap<>();
    private final Map<UUID, Integer> onslaughtStacks = new HashMap<>();
    private final Map<UUID, Long> onslaughtLastHit = new HashMap<>();

    /**
     * Digger walls last 5 seconds, block a slab 0.6 blocks either side of their plane, and are
     * placed 2.5 blocks in front of the caster.
     */
    private static final long DIGGER_WALL_DURATION_MILLIS = 5000L;
    private static final double DIGGER_WALL_HALF_THICKNESS = 0.6;
    private static final double DIGGER_WALL_DISTANCE_AHEAD = 2.5;
    /**
     * Live walls, each with its own expiry; tickDiggerWalls removes the expired ones and enforces
     * the rest.
     */
    private final List<DiggerWall> diggerWalls = new ArrayList<>();

    /**
     * Per attacker hit count for countAndCheckTrance, reset to 0 each time it reaches 4.
     */
    private final Map<UUID, Integer> tranceHitCounter = new HashMap<>();

    /**
     * Builds the persistent-data keys in the plugin's namespace, including the wither dart and
     * shot origin keys whose fields are declared further down; the other managers are attached
     * later through setters.
     */
    public HeroManager(Plugin plugin, TeamManager teamManager, GhostManager ghostManager, CreepKeys creepKeys, TowerManager towerManager) {
        this.plugin = plugin;
        this.teamManager = teamManager;
        this.ghostManager = ghostManager;
        this.creepKeys = creepKeys;
        this.towerManager = towerManager;
        this.abilityKey = new NamespacedKey(plugin, "hero_ability");
        this.heroIconKey = new NamespacedKey(plugin, "hero_icon");
        this.abilityArrowDamageKey = new NamespacedKey(plugin, "ability_arrow_damage");
        this.witherDartKey = new NamespacedKey(plugin, "wither_dart");
        this.shotOriginKey = new NamespacedKey(plugin, "hunter_shot_origin");
    }

    /**
     * Optional; when set, it is told to refresh menus when a draft menu opens and is told of each
     * pick.
     */
    private DraftManager draftManager;

    public void setDraftManager(DraftManager draftManager) {
        this.draftManager = draftManager;
    }

    /**
     * Optional callback run after every successful pick, once the pick has been stored and
     * broadcast.
     */
    private Runnable heroPickListener;

    public void setHeroPickListener(Runnable heroPickListener) {
        this.heroPickListener = heroPickListener;
    }

    public void setChestManager(ItemChestManager chestManager) {
        this.chestManager = chestManager;
    }

    public void setLevelManager(ru.privotix.levels.LevelManager levelManager) {
        this.levelManager = levelManager;
    }

    /**
     * Single talent gate used throughout; it returns false while no LevelManager is attached.
     */
    private boolean hasTalent(Player p, ru.privotix.levels.Talent t) {
        return levelManager != null && levelManager.hasTalent(p.getUniqueId(), t);
    }

    /**
     * True only when a chest manager is attached and lists the item among the player's equipped
     * items.
     */
    private boolean hasItem(Player p, MobaItem item) {
        return chestManager != null && chestManager.getEquipped(p).contains(item);
    }

    /**
     * MAGIC_SENSOR adds 2 blocks to the radius; enemiesWithin and alliesWithin pass every radius
     * through here, so a base 6 becomes 8 with the item.
     */
    private double spellRadius(Player caster, double base) {
        return base + (hasItem(caster, MobaItem.MAGIC_SENSOR) ? 2.0 : 0.0);
    }

    /**
     * SPELL_BOTTLE adds 40 ticks, which is 2 seconds at 20 ticks per second, to any effect
     * duration routed through here.
     */
    private int spellDurationTicks(Player caster, int base) {
        return base + (hasItem(caster, MobaItem.SPELL_BOTTLE) ? 40 : 0);
    }

    /**
     * Multiplies the base by the shard (1.1), SPELL_POWER (1.1) and the plague multiplier, then
     * applies Diamond Eye. Example: base 10 with both items and 2 decay stacks gives 10 × 1.1 ×
     * 1.1 × 1.04 = 12.58, or 14.47 if Diamond Eye is armed. Because Diamond Eye is consumed on
     * use, in a loop over targets only the first target gets that bonus.
     */
    private double aoeSpellDamage(Player caster, double base) {
        double d = base * (hasItem(caster, MobaItem.AMETHYST_SHARD_ITEM) ? 1.1 : 1.0);
        d *= hasTalent(caster, ru.privotix.levels.Talent.SPELL_POWER) ? 1.1 : 1.0;
        d *= plagueSpellMultiplier(caster);
        d = applyDiamondEye(caster, d, false);
        return d;
    }

    /**
     * Public wrapper so other classes can ask about talents with the same null handling as
     * hasTalent.
     */
    public boolean hasTalentPublic(Player p, ru.privotix.levels.Talent t) {
        return hasTalent(p, t);
    }

    /**
     * MAGIC_MECHANISM gives 0.8 and some abilities have their own talent factor; the product is
     * floored at 0.6. Example: WAR_DASH with both gives 0.8 × 0.6 = 0.48, which is raised to 0.6,
     * so the two do not stack fully.
     */
    private double cooldownMultiplier(Player caster, Ability ability) {
        double mult = 1.0;
        if (hasItem(caster, MobaItem.MAGIC_MECHANISM)) mult *= 0.8;
        switch (ability) {
            case WAR_DASH -> mult *= hasTalent(caster, ru.privotix.levels.Talent.WAR_T_DASH) ? 0.6 : 1.0;
            case STORM_BOLT -> mult *= hasTalent(caster, ru.privotix.levels.Talent.STORM_T_BOLT) ? 0.7 : 1.0;
            case HUNTER_NET -> mult *= hasTalent(caster, ru.privotix.levels.Talent.HUNT_T_NET) ? 0.7 : 1.0;
            case PRIEST_MEND -> mult *= hasTalent(caster, ru.privotix.levels.Talent.PRIEST_T_MEND) ? 0.6 : 1.0;
            case WITHER_DASH -> mult *= hasTalent(caster, ru.privotix.levels.Talent.WITHER_T_DASH) ? 0.6 : 1.0;
            default -> {}
        }
        return Math.max(0.6, mult);
    }

    public org.bukkit.NamespacedKey getAbilityArrowDamageKey() {
        return this.abilityArrowDamageKey;
    }

    /**
     * Returns null for players who have not picked.
     */
    public Hero getHero(UUID playerId) {
        return chosenHeroes.get(playerId);
    }

    /**
     * Scans every pick and compares each picker's current team from TeamManager, so a claim
     * follows its player if they change teams.
     */
    public boolean isTakenInTeam(Hero hero, MobaTeam team) {
        return chosenHeroes.entrySet().stream()
                .anyMatch(e -> e.getValue() == hero && teamManager.getTeam(e.getKey()) == team);
    }

    /**
     * Only players without a hero may open the draft; beginDraftForced skips this check and
     * reopens the menu for anyone with a team.
     */
    public boolean beginDraft(Player player) {
        if (chosenHeroes.containsKey(player.getUniqueId())) {
            return false;
        }
        return beginDraftForced(player);
    }

    /**
     * Fails for teamless players, because the menu marks heroes as taken per team.
     */
    public boolean beginDraftForced(Player player) {
        MobaTeam team = teamManager.getTeam(player.getUniqueId());
        if (team == null) {
            return false;
        }
        player.openInventory(buildDraftMenu(team, player));
        if (draftManager != null) {
            draftManager.refreshMenus();
        }
        return true;
    }

    /**
     * Rejects a second pick, a teamless player, or a hero already taken in the same team. It
     * stores the pick before giveAbilityItems, which reads chosenHeroes, and then notifies the
     * report writer, the draft manager, all online players and the pick listener, in that order.
     */
    public boolean chooseHero(Player player, Hero hero) {
        UUID id = player.getUniqueId();
        if (chosenHeroes.containsKey(id)) {
            return false;
        }
        MobaTeam team = teamManager.getTeam(id);
        if (team == null) {
            return false;
        }
        if (isTakenInTeam(hero, team)) {
            // The rejection message is shown only to the picker; nothing is stored, so they can
            // click another icon.
            player.sendMessage(ChatColor.RED + Lang.text(player, "Герой ", "Hero ") + hero.getDisplayName(player) + ChatColor.RED + Lang.text(player, " уже занят - выбери другого.", " is already taken - pick another."));
            return false;
        }
        chosenHeroes.put(id, hero);
        if (reportWriter != null) {
            reportWriter.recordHero(player, hero);
            reportWriter.recordTeam(player, team);
        }
        giveAbilityItems(player);
        if (draftManager != null) {
            draftManager.onPicked(player);
        }
        // Reads the team again after the draft manager callback; if it is now null, each viewer
        // sees a localized no-team label instead.
        MobaTeam announceTeam = teamManager.getTeam(id);
        for (Player online : Bukkit.getOnlinePlayers()) {
            online.sendMessage(ChatColor.GRAY + "► " + player.getName() + ChatColor.GRAY + " (" + (announceTeam != null ? announceTeam.getColoredName() : (ChatColor.GRAY + Lang.text(online, "без команды", "no team"))) + ChatColor.GRAY + Lang.text(online, ") выбрал героя: ", ") picked a hero: ") + hero.getDisplayName(online));
        }

        if (heroPickListener != null) {
            heroPickListener.run();
        }

        player.sendMessage(ChatColor.GREEN + Lang.text(player, "Твой герой: ", "Your hero: ") + hero.getDisplayName(player) + ChatColor.GRAY + Lang.text(player, " - способности на слотах 1-4, ПКМ в руке - каст.", " - abilities in slots 1-4, right-click in hand to cast."));
        player.playSound(player.getLocation(), Sound.UI_TOAST_CHALLENGE_COMPLETE, 0.8f, 1.2f);
        return true;
    }

    /**
     * Overwrites slots 0 to 3 with fresh items. Active abilities show their remaining cooldown as
     * the stack size, so giving the items again mid-match keeps the countdown, and passives start
     * at 0, which buildAbilityItem shows as one item.
     */
    public void giveAbilityItems(Player player) {
        Hero hero = chosenHeroes.get(player.getUniqueId());
        if (hero == null) {
            return;
        }
        for (int i = 0; i < ABILITY_SLOTS.length; i++) {
            Ability ability = hero.getAbilities()[i];
            int seconds = ability.isPassive() ? 0 : getRemainingCooldownSeconds(player, ability);
            player.getInventory().setItem(ABILITY_SLOTS[i], buildAbilityItem(ability, i == 3, seconds, player));
        }
    }

    /**
     * Returns null for empty or untagged stacks, and also for a tag that names no current Ability
     * constant instead of throwing.
     */
    public Ability abilityFromStack(ItemStack stack) {
        if (stack == null || !stack.hasItemMeta()) {
            return null;
        }
        String name = stack.getItemMeta().getPersistentDataContainer().get(abilityKey, PersistentDataType.STRING);
        if (name == null) {
            return null;
        }
        try {
            return Ability.valueOf(name);
        } catch (IllegalArgumentException ex) {
            return null;
        }
    }

    public boolean isAbilityItem(ItemStack stack) {
        return abilityFromStack(stack) != null;
    }

    /**
     * Linear check over the hero's ability array; false for players without a hero.
     */
    public boolean hasAbility(UUID playerId, Ability ability) {
        Hero hero = chosenHeroes.get(playerId);
        if (hero == null) {
            return false;
        }
        for (Ability a : hero.getAbilities()) {
            if (a == ability) {
                return true;
            }
        }
        return false;
    }

    /**
     * True only when the ability is passive and also belongs to the player's hero.
     */
    public boolean hasPassive(UUID playerId, Ability ability) {
        return ability.isPassive() && hasAbility(playerId, ability);
    }

    /**
     * The storm charge pulse reaches 6 blocks before spellRadius and repeats its area hit no more
     * often than every 5 seconds per player.
     */
    private static final double STORM_CHARGE_RADIUS = 6.0;
    private final Map<UUID, Long> stormAoeLastMillis = new HashMap<>();
    private static final long STORM_AOE_COOLDOWN_MILLIS = 5000;

    /**
     * Each call makes one strike. If 5 seconds have passed since the last area pulse and enemies
     * are in range, every enemy takes spell-scaled damage and the timer restarts; otherwise only
     * the nearest enemy takes the flat charge damage. Example with STORM_C_ORB and the amethyst
     * shard: the area pulse deals 6 × 1.1 = 6.6 to each enemy, the single strike deals 6.
     */
    public void tickStormCharge(Player player) {
        if (!hasPassive(player.getUniqueId(), Ability.STORM_CHARGE) || ghostManager.isGhost(player.getUniqueId())) {
            return;
        }
        double chargeDmg = hasTalent(player, ru.privotix.levels.Talent.STORM_C_ORB) ? 6.0 : 2.0;
        double chargeRadius = STORM_CHARGE_RADIUS;
        long now = System.currentTimeMillis();
        Long lastAoe = stormAoeLastMillis.get(player.getUniqueId());
        // The timer is stamped only when the pulse finds targets, so the first call that sees an
        // enemy after the 5 seconds runs the pulse.
        if (lastAoe == null || now - lastAoe >= STORM_AOE_COOLDOWN_MILLIS) {
            List<LivingEntity> in = enemiesWithin(player, chargeRadius);
            if (!in.isEmpty()) {
                stormAoeLastMillis.put(player.getUniqueId(), now);
                for (LivingEntity target : in) {
                    dealAbilityDamage(target, aoeSpellDamage(player, chargeDmg), player);
                    target.getWorld().spawnParticle(
                            Particle.CRIT, target.getLocation().add(0, 1, 0), 10, 0.3, 0.5, 0.3);
                }
                player.playSound(player.getLocation(), Sound.ENTITY_LIGHTNING_BOLT_THUNDER, 0.4f, 1.6f);
                // Returning here keeps a pulse call from also making the single-target strike.
                return;
            }
        }
        LivingEntity target = nearestEnemy(player, chargeRadius);
        if (target == null) {
            return;
        }
        dealAbilityDamage(target, chargeDmg, player);
        target.getWorld().spawnParticle(
                Particle.CRIT, target.getLocation().add(0, 1, 0), 10, 0.3, 0.5, 0.3);
        player.playSound(player.getLocation(), Sound.ENTITY_LIGHTNING_BOLT_THUNDER, 0.4f, 1.6f);
    }

    public boolean hasChargeTalent(Player player) {
        return hasTalent(player, ru.privotix.levels.Talent.STORM_T_CHARGE);
    }

    private KnockupManager knockupManager;

    public void setKnockupManager(KnockupManager km) {
        this.knockupManager = km;
    }

    private PseudoRandom pseudoRandom;

    public void setPseudoRandom(PseudoRandom pr) {
        this.pseudoRandom = pr;
    }

    /**
     * Berserk retribution charge: stored value and time of the last gain, capped at 20, or 40 with
     * BERS_C_TOTEM, and fading to nothing 3 seconds after the last gain.
     */
    private final Map<UUID, Double> retributionCharge = new HashMap<>();
    private final Map<UUID, Long> retributionLastGain = new HashMap<>();
    private static final double RETRIBUTION_CAP = 20.0;
    private static final double RETRIBUTION_CAP_MULTIPLIER_TOTEM = 2.0;

    private static final long RETRIBUTION_DECAY_MILLIS = 3000;

    /**
     * Only BERSERK_LEAP owners gain charge, and only from positive amounts. The current value is
     * read after decay, so fading charge is locked in and the decay clock restarts. Example: 10
     * gained 1.5 seconds ago reads 5; adding 8 stores 13 with a fresh timestamp.
     */
    public void addRetributionCharge(Player player, double amount) {
        if (!hasAbility(player.getUniqueId(), Ability.BERSERK_LEAP) || amount <= 0) {
            return;
        }
        double current = getRetributionCharge(player.getUniqueId());
        retributionCharge.put(player.getUniqueId(), Math.min(retributionCap(player), current + amount));
        retributionLastGain.put(player.getUniqueId(), System.currentTimeMillis());
    }

    private double retributionCap(Player player) {
        return hasTalent(player, ru.privotix.levels.Talent.BERS_C_TOTEM)
                ? RETRIBUTION_CAP * RETRIBUTION_CAP_MULTIPLIER_TOTEM
                : RETRIBUTION_CAP;
    }

    /**
     * Reading does not change the stored value. Example: a base of 12 with 750 ms idle returns 12
     * × (1 − 0.25) = 9, and with 3000 ms or more idle it returns 0.
     */
    public double getRetributionCharge(UUID playerId) {
        double base = retributionCharge.getOrDefault(playerId, 0.0);
        if (base <= 0) {
            return 0.0;
        }
        Long last = retributionLastGain.get(playerId);
        if (last == null) {
            return base;
        }
        long idle = System.currentTimeMillis() - last;
        if (idle >= RETRIBUTION_DECAY_MILLIS) {
            return 0.0;
        }
        // Charge fades linearly since the last gain.
        return base * (1.0 - (double) idle / RETRIBUTION_DECAY_MILLIS);
    }

    /**
     * Clears the per-life state: retribution charge, bandages and medkit timers, any pending
     * anchor teleport with its scheduled task, rampage lifesteal, and the pseudo-random roll
     * counters for rampage and counterstrike. Cooldowns and the counterstrike timestamp are kept.
     */
    public void resetOnDeath(java.util.UUID uuid) {
        retributionCharge.remove(uuid);
        retributionLastGain.remove(uuid);

        clearBandages(uuid);
        AnchorCast cast = anchorCasts.remove(uuid);
        if (cast != null) {
            plugin.getServer().getScheduler().cancelTask(cast.taskId);
        }

        rampageLifestealUntil.remove(uuid);
        if (pseudoRandom != null) {
            pseudoRandom.reset(uuid, RAMPAGE_ROLL_KEY);
            pseudoRandom.reset(uuid, COUNTERSTRIKE_ROLL_KEY);
        }
    }

    /**
     * Rampage adds a flat 5 damage on a proc at a 10% base chance, and a cast grants 20% lifesteal
     * for 8 seconds.
     */
    public static final String RAMPAGE_ROLL_KEY = "berserk_rampage";
    private static final double RAMPAGE_BASE_CHANCE = 0.10;
    private static final double RAMPAGE_BONUS_DAMAGE = 5.0;
    private static final double RAMPAGE_LIFESTEAL_FRACTION = 0.20;
    private static final long RAMPAGE_LIFESTEAL_MILLIS = 8000;

    private final Map<UUID, Long> rampageLifestealUntil = new HashMap<>();

    /**
     * Returns the bonus damage to add to a hit, or 0. Roll state is kept by PseudoRandom per
     * player under RAMPAGE_ROLL_KEY, and both the ability and an attached PseudoRandom are
     * required.
     */
    public double tryRampageStrike(Player attacker) {
        if (!hasAbility(attacker.getUniqueId(), Ability.BERSERK_RAMPAGE)) {
            return 0.0;
        }
        if (pseudoRandom == null) {
            return 0.0;
        }
        if (!pseudoRandom.roll(attacker.getUniqueId(), RAMPAGE_ROLL_KEY, RAMPAGE_BASE_CHANCE)) {
            return 0.0;
        }
        return RAMPAGE_BONUS_DAMAGE;
    }

    /**
     * Non-zero only inside the window set by casting BERSERK_RAMPAGE; expired entries stay in the
     * map until death or clearAll and simply read as 0.
     */
    public double getRampageLifestealFraction(UUID playerId) {
        Long until = rampageLifestealUntil.get(playerId);
        if (until == null || System.currentTimeMillis() > until) {
            return 0.0;
        }
        return RAMPAGE_LIFESTEAL_FRACTION;
    }

    public static final String COUNTERSTRIKE_ROLL_KEY = "berserk_counterstrike";
    private static final long COUNTERSTRIKE_COOLDOWN_MILLIS = 7000;
    private static final double COUNTERSTRIKE_CHANCE = 0.30;

    private final Map<UUID, Long> counterstrikeLastMillis = new HashMap<>();

    /**
     * Returns the full incoming damage for the caller to use, or 0. The 7-second internal cooldown
     * starts only on a successful roll, so failed rolls can be retried on the next hit. The chance
     * is 30%, or 40% with BERS_T_RAGE.
     */
    public double tryCounterstrike(Player defender, double incomingDamage) {
        if (!hasPassive(defender.getUniqueId(), Ability.BERSERK_RAGE)) {
            return 0.0;
        }
        if (pseudoRandom == null) {
            return 0.0;
        }
        long now = System.currentTimeMillis();
        Long last = counterstrikeLastMillis.get(defender.getUniqueId());
        if (last != null && now - last < COUNTERSTRIKE_COOLDOWN_MILLIS) {
            return 0.0;
        }
        double ch = hasTalent(defender, ru.privotix.levels.Talent.BERS_T_RAGE) ? 0.40 : COUNTERSTRIKE_CHANCE;
        if (!pseudoRandom.roll(defender.getUniqueId(), COUNTERSTRIKE_ROLL_KEY, ch)) {
            return 0.0;
        }
        counterstrikeLastMillis.put(defender.getUniqueId(), now);
        return incomingDamage;
    }

    public int getRageBonus(Player player) {
        return 0;
    }

    /**
     * Start time of the current bedrock stack build-up; it is written only when
     * recordDamageForBedrock passes its threshold.
     */
    private final Map<UUID, Long> bedrockStackStartMillis = new HashMap<>();

    /**
     * Each stack cuts the multiplier by 2%, so the 10-stack cap gives 0.8.
     */
    public double getBedrockMultiplier(Player player) {
        return 1.0 - 0.02 * getBedrockStacks(player);
    }

    /**
     * Stacks are whole intervals elapsed since the recorded start, capped at 10; with no recorded
     * start the default is now, so the result is 0. Example: 9 seconds after the start gives 4
     * stacks with 2-second intervals, or 9 with DIG_T_BEDROCK's 1-second interval.
     */
    public int getBedrockStacks(Player player) {
        if (!hasPassive(player.getUniqueId(), Ability.DIGGER_BEDROCK)) {
            return 0;
        }
        long start = bedrockStackStartMillis.getOrDefault(player.getUniqueId(), System.currentTimeMillis());
        long max = 10L;
        long interval = hasTalent(player, ru.privotix.levels.Talent.DIG_T_BEDROCK) ? 1000L : 2000L;
        long stacks = Math.min(max, (System.currentTimeMillis() - start) / interval);
        return (int) stacks;
    }

    /**
     * Damage taken since the last reset is summed; reaching 15, or 50 with DIG_C_STONESKIN,
     * restarts the bedrock build-up.
     */
    private static final double BEDROCK_RESET_DAMAGE_THRESHOLD = 15.0;
    private static final double BEDROCK_STONESKIN_BONUS_THRESHOLD = 35.0;
    private final Map<UUID, Double> bedrockDamageSinceReset = new HashMap<>();

    /**
     * Adds the hit to the running total. Once the total reaches the threshold, it resets to 0 and
     * the stack clock restarts at now, which drops the stacks to 0. Example: hits of 6, 6 and 4
     * reach 16 on the third and reset. An offline player is checked against the base 15.
     */
    public void recordDamageForBedrock(UUID playerId, double amount) {
        Player p = Bukkit.getPlayer(playerId);
        double threshold = BEDROCK_RESET_DAMAGE_THRESHOLD
                + (p != null && hasTalent(p, ru.privotix.levels.Talent.DIG_C_STONESKIN) ? BEDROCK_STONESKIN_BONUS_THRESHOLD : 0.0);
        double acc = bedrockDamageSinceReset.getOrDefault(playerId, 0.0) + amount;
        if (acc >= threshold) {
            bedrockDamageSinceReset.put(playerId, 0.0);
            bedrockStackStartMillis.put(playerId, System.currentTimeMillis());
        } else {
            bedrockDamageSinceReset.put(playerId, acc);
        }
    }

    /**
     * The hunter web lasts 4 seconds, plus 2 with HUNT_T_NET, and can be thrown at most 14 blocks
     * along the player's look direction.
     */
    private static final int HUNTER_WEB_SECONDS = 4;
    private static final int HUNTER_WEB_BONUS_SECONDS = 2;
    private static final double HUNTER_WEB_THROW_RANGE = 14.0;

    /**
     * Ray-traces blocks from the eye; with no hit it takes the point 14 blocks out in the air. It
     * then steps down while the block is empty, at most 6 times, and returns the position one
     * block above where it stopped. Example: a hit on the top face of ground at y=64 reads air at
     * 64, steps to the solid 63, and returns 64, the air block on the ground.
     */
    private Location webTargetLocation(Player player) {
        RayTraceResult hit = player.getWorld().rayTraceBlocks(
                player.getEyeLocation(), player.getEyeLocation().getDirection(), HUNTER_WEB_THROW_RANGE);
        Location loc = hit != null && hit.getHitPosition() != null
                ? hit.getHitPosition().toLocation(player.getWorld())
                : player.getEyeLocation().add(player.getEyeLocation().getDirection().multiply(HUNTER_WEB_THROW_RANGE));

        Location l = loc.clone();
        for (int i = 0; i < 6 && l.getBlock().isEmpty(); i++) {
            l.subtract(0, 1, 0);
        }
        return l.add(0, 1, 0);
    }

    /**
     * A half size of 1 makes a 3 × 3 web square centred on the target block.
     */
    private static final int HUNTER_WEB_HALF_SIZE = 1;

    /**
     * Web block location mapped to its expiry time in milliseconds; tickHunterWebs and
     * clearHunterWebs use it to remove only webs this class placed.
     */
    private final Map<org.bukkit.Location, Long> hunterWebs = new HashMap<>();

    /**
     * Ticks become milliseconds at 50 ms per tick, e.g. 120 ticks is 6000 ms. Only empty blocks
     * are filled, so terrain is kept, and placement skips physics updates. A new web on an
     * existing entry overwrites its expiry.
     */
    private void placeHunterWeb(Location center, int durationTicks) {
        long until = System.currentTimeMillis() + durationTicks * 50L;
        for (int dx = -HUNTER_WEB_HALF_SIZE; dx <= HUNTER_WEB_HALF_SIZE; dx++) {
            for (int dz = -HUNTER_WEB_HALF_SIZE; dz <= HUNTER_WEB_HALF_SIZE; dz++) {
                Location l = center.clone().add(dx, 0, dz);
                Block block = l.getBlock();
                if (block.isEmpty()) {
                    block.setType(Material.COBWEB, false);
                    hunterWebs.put(block.getLocation(), until);
                }
            }
        }
    }

    /**
     * Expired entries are removed from the map, but a block is cleared only if it is still a
     * cobweb, so a block changed in the meantime is left as it is.
     */
    public void tickHunterWebs() {
        if (hunterWebs.isEmpty()) {
            return;
        }
        long now = System.currentTimeMillis();
        Iterator<Map.Entry<Location, Long>> it = hunterWebs.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Location, Long> e = it.next();
            if (e.getValue() <= now) {
                Block b = e.getKey().getBlock();
                if (b.getType() == Material.COBWEB) {
                    b.setType(Material.AIR, false);
                }
                it.remove();
            }
        }
    }

    /**
     * Lets block listeners tell ability webs from ordinary cobwebs.
     */
    public boolean isHunterWeb(Block block) {
        return block != null && hunterWebs.containsKey(block.getLocation());
    }

    /**
     * Iterates over a copy of the key set, then clears the map in one step, whatever each block
     * now holds.
     */
    public void clearHunterWebs() {
        for (Location l : new java.util.ArrayList<>(hunterWebs.keySet())) {
            Block b = l.getBlock();
            if (b.getType() == Material.COBWEB) {
                b.setType(Material.AIR, false);
            }
        }
        hunterWebs.clear();
    }

    /**
     * Arrows carrying this key hold their launch point as "x;y;z", from which
     * resolveRangedShotDamage later gets the distance.
     */
    private final org.bukkit.NamespacedKey shotOriginKey;

    /**
     * Spawns a zero-damage, non-pickup arrow so the hit damage comes from the stored origin and
     * not from vanilla arrow damage. A task removes it after 160 ticks, 8 seconds, if it is still
     * in the world.
     */
    private void launchRangedShot(Player shooter, Location origin, Vector velocity) {
        if (origin.getWorld() == null) {
            return;
        }
        org.bukkit.entity.Arrow arrow = origin.getWorld().spawn(origin,
                org.bukkit.entity.Arrow.class, a -> {
                    a.setShooter(shooter);
                    a.setVelocity(velocity);
                    a.setDamage(0.0);
                    a.setCritical(false);
                    a.setPickupStatus(org.bukkit.entity.AbstractArrow.PickupStatus.DISALLOWED);
                    a.getPersistentDataContainer().set(shotOriginKey, PersistentDataType.STRING,
                            origin.getX() + ";" + origin.getY() + ";" + origin.getZ());
                });

        plugin.getServer().getScheduler().runTaskLater(plugin,
                () -> {
                    if (!arrow.isDead()) {
                        arrow.remove();
                    }
                }, 160L);
    }

    public org.bukkit.NamespacedKey getShotOriginKey() {
        return shotOriginKey;
    }

    /**
     * Any entity carrying the shot origin tag counts, whatever its type.
     */
    public boolean isFixedDamageArrow(org.bukkit.entity.Entity entity) {
        return entity != null && entity.getPersistentDataContainer().has(shotOriginKey, PersistentDataType.STRING);
    }

    private static final double HUNTER_SHOT_BASE_DAMAGE = 3.0;
    private static final double HUNTER_SHOT_DAMAGE_PER_BLOCK = 1.0;

    /**
     * Deals 10 plus 1 per block between the launch point and the hit point, then applies Diamond
     * Eye. Example: a 12-block shot deals 22, or 25.3 with Diamond Eye armed. If the worlds differ
     * or are missing, the distance counts as 0.
     */
    public double resolveRangedShotDamage(Player shooter, Location origin, Location hitLoc) {
        double distance = (origin.getWorld() == null || !origin.getWorld().equals(hitLoc.getWorld()))
                ? 0.0 : origin.distance(hitLoc);
        double damage = 10.0 + HUNTER_SHOT_DAMAGE_PER_BLOCK * distance;
        return applyDiamondEye(shooter, damage, false);
    }

    /**
     * Diamond Eye is a one-shot bonus: ×1.15 on ability or item damage, or +8 on a melee hit;
     * armed players are kept in this set until the bonus is used.
     */
    private static final double DIAMOND_EYE_MULTIPLIER = 1.15;
    private static final double DIAMOND_EYE_MELEE_BONUS = 8.0;
    private final java.util.Set<UUID> diamondEyeArmed = new HashSet<>();

    /**
     * Set.remove returns true only if the player was armed, so checking and consuming happen in
     * one step and the bonus applies once. Example: 20 becomes 23 for non-melee damage or 28 for
     * melee.
     */
    public double applyDiamondEye(Player shooter, double damage, boolean melee) {
        if (shooter == null) {
            return damage;
        }
        if (!diamondEyeArmed.remove(shooter.getUniqueId())) {
            return damage;
        }
        double result = melee
                ? damage + DIAMOND_EYE_MELEE_BONUS
                : damage * DIAMOND_EYE_MULTIPLIER;
        shooter.sendActionBar(net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer
                .legacySection().deserialize(ChatColor.AQUA + Lang.text(shooter, "Глаз-алмаз сработал!", "Diamond Eye triggered!")));
        return result;
    }

    public boolean isDiamondEyeArmed(UUID playerId) {
        return diamondEyeArmed.contains(playerId);
    }

    /**
     * Needs both the patience passive and HUNT_C_STILLNESS. It returns the current stack count as
     * damage to absorb, e.g. 4 stacks absorb 4, and stamps the damage time, which restarts the
     * stacks from 0.
     */
    public double consumePatienceShield(Player victim) {
        if (!hasPassive(victim.getUniqueId(), Ability.HUNTER_PATIENCE)
                || !hasTalent(victim, ru.privotix.levels.Talent.HUNT_C_STILLNESS)) {
            return 0.0;
        }
        int stacks = getPatienceStacks(victim.getUniqueId());
        if (stacks <= 0) {
            return 0.0;
        }
        recordDamageTaken(victim.getUniqueId());
        victim.sendActionBar(net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer
                .legacySection().deserialize(ChatColor.GOLD + Lang.text(victim, "Терпение поглотило ", "Patience absorbed ") + stacks + Lang.text(victim, " урона.", " damage.")));
        return stacks;
    }

    /**
     * The suffering aura deals 10% of the target's max health per tick within 6 blocks;
     * PLAGUE_C_AURA adds 5% of the caster's regen per second.
     */
    private static final double SUFFERING_AURA_FRACTION = 0.1;
    private static final double SUFFERING_AURA_REGEN_SHARE = 0.05;
    private static final double SUFFERING_AURA_RADIUS = 6.0;
    /**
     * Decay executes enemies below 20% health within 8 blocks; each execute adds 2% spell power,
     * and PLAGUE_T_SCYTHE takes 20 seconds off its cooldown.
     */
    private static final double PLAGUE_DECAY_RADIUS = 8.0;
    private static final double PLAGUE_DECAY_HEALTH_THRESHOLD = 0.20;
    private static final double PLAGUE_DECAY_SPELL_BONUS = 0.02;
    private static final int PLAGUE_SCYTHE_COOLDOWN_CUT_SECONDS = 20;
    /**
     * Rot gives 1 stack per creep kill and 3 per player kill, or 5 with PLAGUE_T_STACKS; stacks
     * last 200 ticks (+200 with PLAGUE_C_ROT_TIME) and each gives +1 max health and 0.5 healing
     * per tick.
     */
    private static final int ROT_STACKS_PER_CREEP = 1;
    private static final int ROT_STACKS_PER_PLAYER = 3;
    private static final int ROT_STACKS_PER_PLAYER_TALENT = 5;
    private static final int ROT_DURATION_TICKS = 200;
    private static final int ROT_DURATION_BONUS_TICKS = 200;
    private static final double ROT_HEALTH_PER_STACK = 1.0;
    private static final double ROT_REGEN_PER_STACK = 0.5;
    /**
     * A name-based UUID is the same on every run, so applyRotHealthModifier can find and replace
     * its own modifier among any others.
     */
    private static final UUID ROT_HEALTH_MODIFIER_ID =
            UUID.nameUUIDFromBytes("moba-plague-rot-health".getBytes());

    /**
     * Decay executes per player, never reduced except by clearPlagueState; they feed
     * plagueSpellMultiplier.
     */
    private final Map<UUID, Integer> plagueDecayStacks = new HashMap<>();
    /**
     * Rot stack count and a single shared expiry; each new kill pushes the expiry for all stacks.
     */
    private final Map<UUID, Integer> rotStacks = new HashMap<>();
    private final Map<UUID, Long> rotExpiresAt = new HashMap<>();
    private PlagueDotManager plagueDotManager;

    /**
     * Returns 1 plus 0.02 per decay stack plus, with PLAGUE_T_TOWERS, 0.10 per living tower of the
     * caster's team. Example: 3 stacks and 5 towers give 1 + 0.06 + 0.5 = 1.56.
     */
    private double plagueSpellMultiplier(Player caster) {
        double b = PLAGUE_DECAY_SPELL_BONUS * plagueDecayStacks.getOrDefault(caster.getUniqueId(), 0);
        if (towerManager != null && hasTalent(caster, ru.privotix.levels.Talent.PLAGUE_T_TOWERS)) {
            ru.privotix.team.MobaTeam team = teamManager.getTeam(caster.getUniqueId());
            if (team != null) {
                int alive = 0;
                for (ru.privotix.towers.TowerTier tier : ru.privotix.towers.TowerTier.values()) {
                    alive += towerManager.countAliveTowers(team, tier);
                }
                // Counts living towers of every tier owned by the caster's team.
                b += 0.10 * alive;
            }
        }
        return 1.0 + b;
    }

    public int getPlagueDecayStacks(UUID id) {
        return plagueDecayStacks.getOrDefault(id, 0);
    }

    /**
     * Base regen is 0.5 per second, or 1.5 with FORTITUDE, then scaled by the regen debuff manager
     * when one is attached.
     */
    private double currentRegenPerSecond(Player player) {
        double base = (levelManager != null && levelManager.hasTalent(
                player.getUniqueId(), ru.privotix.levels.Talent.FORTITUDE)) ? 1.5 : 0.5;
        return regenDebuffManager != null ? regenDebuffManager.scale(player.getUniqueId(), base) : base;
    }

    /**
     * Time until which each player's suffering aura is active; it is set by casting
     * PLAGUE_SUFFERING_AURA for 200 ticks (10 seconds) plus the bottle bonus.
     */
    private final java.util.Map<UUID, Long> sufferingAuraUntil = new java.util.HashMap<>();
    private static final int SUFFERING_AURA_DURATION_TICKS = 200;

    public boolean isSufferingAuraActive(UUID id) {
        Long until = sufferingAuraUntil.get(id);
        return until != null && System.currentTimeMillis() <= until;
    }

    /**
     * Does nothing outside the aura window or while the caster is a ghost. Each call hits every
     * enemy in range except tower guardians, and enemies without a max-health attribute are
     * skipped. Example: an enemy with 40 max health takes 4; with PLAGUE_C_AURA and FORTITUDE
     * regen of 1.5 it takes 4.075.
     */
    public void tickSufferingAura(Player player) {
        if (!hasAbility(player.getUniqueId(), Ability.PLAGUE_SUFFERING_AURA)
                || !isSufferingAuraActive(player.getUniqueId())) {
            return;
        }
        if (ghostManager.isGhost(player.getUniqueId())) {
            return;
        }
        double regenExtra = hasTalent(player, ru.privotix.levels.Talent.PLAGUE_C_AURA)
                ? currentRegenPerSecond(player) * SUFFERING_AURA_REGEN_SHARE : 0.0;
        for (LivingEntity target : enemiesWithin(player, SUFFERING_AURA_RADIUS)) {
            if (towerManager != null && towerManager.isTowerGuardian(target.getUniqueId())) {
                continue;
            }
            org.bukkit.attribute.AttributeInstance max = target.getAttribute(org.bukkit.attribute.Attribute.MAX_HEALTH);
            if (max == null) {
                continue;
            }
            double dmg = max.getValue() * SUFFERING_AURA_FRACTION + regenExtra;
            if (dmg <= 0) {
                continue;
            }

            // Keep the target's movement; the aura should not knock back.
            org.bukkit.util.Vector vel = target.getVelocity().clone();
            // Goes through dealAbilityDamage directly, not aoeSpellDamage, so item, talent and
            // Diamond Eye multipliers do not apply to the aura.
            dealAbilityDamage(target, dmg, player);
            target.setVelocity(vel);
            target.getWorld().spawnParticle(Particle.LARGE_SMOKE,
                    target.getLocation().add(0, 1, 0), 6, 0.3, 0.4, 0.3, 0.01);
        }
    }

    /**
     * Needs the PLAGUE_ROT passive. The duration is the base 200 ticks, plus 200 with the talent,
     * plus the bottle's 40, and it is reset for the whole pool on every kill. Example: two creeps
     * and then a player give 5 stacks, all expiring 10 or more seconds after the last kill.
     */
    public void recordRotKill(Player killer, boolean killedPlayer) {
        if (killer == null || !hasPassive(killer.getUniqueId(), Ability.PLAGUE_ROT)) {
            return;
        }
        int add = killedPlayer
                ? (hasTalent(killer, ru.privotix.levels.Talent.PLAGUE_T_STACKS)
                ? ROT_STACKS_PER_PLAYER_TALENT : ROT_STACKS_PER_PLAYER)
                : ROT_STACKS_PER_CREEP;
        int duration = ROT_DURATION_TICKS
                + (hasTalent(killer, ru.privotix.levels.Talent.PLAGUE_C_ROT_TIME) ? ROT_DURATION_BONUS_TICKS : 0);
        duration = spellDurationTicks(killer, duration);
        int total = rotStacks.merge(killer.getUniqueId(), add, Integer::sum);
        rotExpiresAt.put(killer.getUniqueId(), System.currentTimeMillis() + duration * 50L);
        killer.sendActionBar(net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer
                .legacySection().deserialize(ChatColor.DARK_GREEN
                        + Lang.text(killer, "Гнилостная сила: ", "Rot Power: ") + total));
    }

    /**
     * Returns 0 once the expiry has passed even though the count stays in the map until
     * tickRotStacks clears it.
     */
    public int getRotStacks(UUID id) {
        Long until = rotExpiresAt.get(id);
        return (until == null || System.currentTimeMillis() > until)
                ? 0 : rotStacks.getOrDefault(id, 0);
    }

    /**
     * When the stacks have lapsed it clears both maps and removes the health bonus; otherwise it
     * sets the bonus to +1 max health per stack and, unless the player is a ghost, heals 0.5 per
     * stack, scaled by any regen debuff and capped at max health. Example: 4 stacks give +4 max
     * health and heal 2 per call.
     */
    public void tickRotStacks(Player player) {
        if (!hasPassive(player.getUniqueId(), Ability.PLAGUE_ROT)) {
            return;
        }
        int stacks = getRotStacks(player.getUniqueId());
        if (stacks <= 0) {
            rotStacks.remove(player.getUniqueId());
            rotExpiresAt.remove(player.getUniqueId());
            applyRotHealthModifier(player, 0);
            return;
        }
        applyRotHealthModifier(player, stacks);
        if (!ghostManager.isGhost(player.getUniqueId())) {
            double heal = ROT_REGEN_PER_STACK * stacks;
            if (regenDebuffManager != null) heal = regenDebuffManager.scale(player.getUniqueId(), heal);
            if (heal <= 0) return;
            org.bukkit.attribute.AttributeInstance max = player.getAttribute(org.bukkit.attribute.Attribute.MAX_HEALTH);
            if (max != null && player.getHealth() < max.getValue()) {
                player.setHealth(Math.min(max.getValue(), player.getHealth() + heal));
            }
        }
    }

    /**
     * Removes every earlier modifier with the rot UUID before adding one, so repeated ticks
     * replace the bonus instead of stacking it; it iterates over a copy because it removes from
     * the live collection. A count of 0 only removes.
     */
    private void applyRotHealthModifier(Player player, int stacks) {
        org.bukkit.attribute.AttributeInstance max = player.getAttribute(org.bukkit.attribute.Attribute.MAX_HEALTH);
        if (max == null) {
            return;
        }
        for (org.bukkit.attribute.AttributeModifier mod : new java.util.ArrayList<>(max.getModifiers())) {
            if (ROT_HEALTH_MODIFIER_ID.equals(mod.getUniqueId())) {
                max.removeModifier(mod);
            }
        }
        if (stacks > 0) {
            max.addModifier(new org.bukkit.attribute.AttributeModifier(ROT_HEALTH_MODIFIER_ID,
                    "moba_plague_rot_health", ROT_HEALTH_PER_STACK * stacks,
                    org.bukkit.attribute.AttributeModifier.Operation.ADD_NUMBER));
        }
    }

    /**
     * Strips the health modifier from online players before clearing the maps, since the map keys
     * are the only record of who has it.
     */
    public void clearPlagueState() {
        for (UUID id : new java.util.ArrayList<>(rotStacks.keySet())) {
            Player p = org.bukkit.Bukkit.getPlayer(id);
            if (p != null) {
                applyRotHealthModifier(p, 0);
            }
        }
        sufferingAuraUntil.clear();
        plagueDecayStacks.clear();
        rotStacks.clear();
        rotExpiresAt.clear();
    }

    /**
     * Wither damage per stack starts at 1 per second, +0.5 with WITHER_T_POWER and +0.25 per
     * recorded kill; up to 4 stacks (5 with WITHER_C_CAP), each lasting 100 ticks before bottle
     * bonuses.
     */
    private static final double WITHER_DPS_PER_STACK_BASE = 1.0;
    private static final double WITHER_DPS_TALENT_BONUS = 0.5;
    private static final double WITHER_DPS_PER_KILL = 0.25;
    private static final int WITHER_STACK_CAP = 4;
    private static final int WITHER_STACK_CAP_TALENT = 5;
    private static final int WITHER_STACK_DURATION_TICKS = 100;

    private final Map<UUID, Integer> witherKills = new HashMap<>();

    /**
     * Routes through the DoT manager when one is attached; otherwise it falls back to a vanilla
     * poison effect with the ambient, particle and icon flags set.
     */
    private void applyPoison(LivingEntity target, Player source, int durationTicks, int amplifier) {
        if (plagueDotManager != null) {
            plagueDotManager.applyPoison(target, source, durationTicks, amplifier);
        } else {
            target.addPotionEffect(new PotionEffect(PotionEffectType.POISON,
                    durationTicks, amplifier, true, true, true));
        }
    }

    private void applyWither(LivingEntity target, Player source, int durationTicks, int amplifier) {
        if (plagueDotManager != null) {
            plagueDotManager.applyWither(target, source, durationTicks, amplifier);
        } else {
            target.addPotionEffect(new PotionEffect(PotionEffectType.WITHER,
                    durationTicks, amplifier, true, true, true));
        }
    }

    public void setReportWriter(MatchReportWriter reportWriter) {
        this.reportWriter = reportWriter;
    }

    /**
     * Resets only the kill counts; the stacks themselves are owned by the DoT manager.
     */
    public void clearWitherState() {
        witherKills.clear();
    }

    public void setPlagueDotManager(PlagueDotManager m) {
        this.plagueDotManager = m;
    }

    /**
     * Each kill by a WITHER_GROWTH owner raises their per-stack damage by 0.25 for the rest of the
     * match, and the message shows the new value to two decimals.
     */
    public void recordWitherKill(Player killer) {
        if (killer == null || !hasPassive(killer.getUniqueId(), Ability.WITHER_GROWTH)) {
            return;
        }
        witherKills.merge(killer.getUniqueId(), 1, Integer::sum);
        killer.sendMessage(ChatColor.DARK_GRAY + "" + ChatColor.BOLD + "Скверна растёт! "
                + ChatColor.GRAY + Lang.text(killer, "Иссушение: ", "Wither: ") + String.format("%.2f", witherDpsPerStack(killer)) + Lang.text(killer, "/сек за стак.", "/sec per stack."));
    }

    public int getWitherKills(UUID id) {
        return witherKills.getOrDefault(id, 0);
    }

    /**
     * With WITHER_T_SPEED, grants Speed II (amplifier 1) for 50 ticks while the DoT manager
     * reports wither stacks under this player's id; refreshed each call, it lapses 2.5 seconds
     * after the condition stops.
     */
    public void tickWitherSpeed(Player player) {
        if (!hasPassive(player.getUniqueId(), Ability.WITHER_GROWTH)
                || !hasTalent(player, ru.privotix.levels.Talent.WITHER_T_SPEED)
                || plagueDotManager == null) {
            return;
        }
        if (ghostManager.isGhost(player.getUniqueId())) {
            return;
        }
        if (!plagueDotManager.hasWitherStacks(player.getUniqueId())) {
            return;
        }
        player.addPotionEffect(new PotionEffect(PotionEffectType.SPEED, 50, 1, true, false, false));
    }

    /**
     * Example: 6 kills with WITHER_T_POWER give 1 + 0.5 + 6 × 0.25 = 3.0 per stack.
     */
    private double witherDpsPerStack(Player caster) {
        double w = WITHER_DPS_PER_STACK_BASE;
        if (hasTalent(caster, ru.privotix.levels.Talent.WITHER_T_POWER)) {
            w += WITHER_DPS_TALENT_BONUS;
        }
        w += WITHER_DPS_PER_KILL * getWitherKills(caster.getUniqueId());
        return w;
    }

    private int witherStackCap(Player caster) {
        return hasTalent(caster, ru.privotix.levels.Talent.WITHER_C_CAP)
                ? WITHER_STACK_CAP_TALENT : WITHER_STACK_CAP;
    }

    /**
     * Does nothing without a DoT manager; the per-stack damage and duration are worked out from
     * the source at the time of application.
     */
    private void applyWitherStacks(LivingEntity target, Player source, int add, int cap) {
        if (plagueDotManager != null) {
            plagueDotManager.applyWitherStacks(target, source, add, cap,
                    witherDpsPerStack(source), spellDurationTicks(source, WITHER_STACK_DURATION_TICKS));
        }
    }

    private static final double WITHER_DART_SPEED = 2.2;
    private static final long WITHER_DART_LIFETIME_TICKS = 100L;

    private final org.bukkit.NamespacedKey witherDartKey;

    /**
     * The dart is a zero-damage, non-pickup arrow tagged with a byte flag; its effect comes from
     * onWitherDartHit, and it is removed after 100 ticks if still alive.
     */
    private void launchWitherDart(Player shooter, Location origin, Vector velocity) {
        if (origin.getWorld() == null) {
            return;
        }
        org.bukkit.entity.Arrow arrow = origin.getWorld().spawn(origin,
                org.bukkit.entity.Arrow.class, a -> {
                    a.setShooter(shooter);
                    a.setVelocity(velocity);
                    a.setDamage(0.0);
                    a.setCritical(false);
                    a.setPickupStatus(org.bukkit.entity.AbstractArrow.PickupStatus.DISALLOWED);
                    a.getPersistentDataContainer().set(witherDartKey, PersistentDataType.BYTE, (byte) 1);
                });
        plugin.getServer().getScheduler().runTaskLater(plugin,
                () -> {
                    if (!arrow.isDead()) {
                        arrow.remove();
                    }
                }, WITHER_DART_LIFETIME_TICKS);
    }

    public boolean isWitherDart(org.bukkit.entity.Entity entity) {
        return entity != null
                && entity.getPersistentDataContainer().has(witherDartKey, PersistentDataType.BYTE);
    }

    /**
     * Hits on allies, or with a missing shooter or target, do nothing; an enemy gets one wither
     * stack under the shooter's current cap.
     */
    public void onWitherDartHit(Player shooter, LivingEntity target) {
        if (shooter == null || target == null || !isEnemyOf(shooter, target)) {
            return;
        }
        applyWitherStacks(target, shooter, 1, witherStackCap(shooter));
        target.getWorld().spawnParticle(Particle.SMOKE,
                target.getLocation().add(0, 1.2, 0), 20, 0.3, 0.5, 0.3, 0.02);
        target.getWorld().playSound(target.getLocation(), Sound.ENTITY_WITHER_HURT, 0.6f, 1.8f);
    }

    /**
     * The wither dash launches at 1.9, or 2.8 with WITHER_C_RANGE, and checks a 2.5-block radius
     * for 12 ticks, dealing 5 once to each enemy.
     */
    private static final double WITHER_DASH_POWER = 1.9;
    private static final double WITHER_DASH_POWER_LONG = 2.8;
    private static final int WITHER_DASH_TRACK_TICKS = 12;
    private static final double WITHER_DASH_HIT_RADIUS = 2.5;
    private static final double WITHER_DASH_DAMAGE = 5.0;
    /**
     * The wither cloud is 6 blocks before spellRadius and pulses 6 times; WITHER_C_ABSORB gives 12
     * absorption that is taken back after 100 ticks.
     */
    private static final double WITHER_CLOUD_RADIUS = 6.0;
    private static final int WITHER_CLOUD_DURATION_SECONDS = 6;
    private static final double WITHER_CLOUD_ABSORPTION = 12.0;
    private static final long WITHER_CLOUD_ABSORPTION_TICKS = 100L;

    private MatchReportWriter reportWriter;

    /**
     * Unlike enemiesWithin it does not apply spellRadius, so callers scale the radius first.
     * getNearbyEntities searches a box of this half-size, so enemies in the box corners are
     * included.
     */
    private List<LivingEntity> enemiesWithinLocation(Player owner, Location center, double radius) {
        List<LivingEntity> result = new ArrayList<>();
        if (center.getWorld() == null) {
            return result;
        }
        for (Entity e : center.getWorld().getNearbyEntities(center, radius, radius, radius)) {
            if (e instanceof LivingEntity living && isEnemyOf(owner, living)) {
                result.add(living);
            }
        }
        return result;
    }

    /**
     * Bandage heals are paid out over 5 seconds. The priest passive uses 15%, or 25% with
     * PRIEST_T_GRACE; a medkit lasts 7 seconds and the priest then waits 20 seconds before the
     * cooldown multiplier.
     */
    private static final long BANDAGE_WINDOW_MILLIS = 5000L;
    private static final double BANDAGE_FRACTION = 0.15;
    private static final double BANDAGE_FRACTION_UPGRADED = 0.25;
    private static final int MEDKIT_BASE_SECONDS = 7;
    private static final long MEDKIT_COOLDOWN_MILLIS = 20000L;

    /**
     * Queued heals per player, plus the medkit window, its granted fraction, and the priest's next
     * ready time.
     */
    private final Map<UUID, List<PendingHeal>> pendingHeals = new HashMap<>();
    private final Map<UUID, Long> medkitUntil = new HashMap<>();
    private final Map<UUID, Long> medkitReadyAt = new HashMap<>();
    private final Map<UUID, Double> medkitFraction = new HashMap<>();

    /**
     * PRIEST_GRACE owners always have the effect; anyone else has it only while a medkit window is
     * open.
     */
    private boolean hasBandageEffect(UUID playerId) {
        if (hasPassive(playerId, Ability.PRIEST_GRACE)) {
            return true;
        }
        Long until = medkitUntil.get(playerId);
        return until != null && System.currentTimeMillis() <= until;
    }

    /**
     * The attacker's own PRIEST_T_GRACE talent wins, then the fraction stored by a medkit, then
     * the 15% default.
     */
    private double bandageFraction(UUID playerId) {
        Player p = Bukkit.getPlayer(playerId);
        if (p != null && hasTalent(p, ru.privotix.levels.Talent.PRIEST_T_GRACE)) {
            return BANDAGE_FRACTION_UPGRADED;
        }
        Double granted = medkitFraction.get(playerId);
        return granted != null ? granted : BANDAGE_FRACTION;
    }

    /**
     * Queues damage × fraction as a heal to be paid over 5 seconds. Example: 20 damage at 15%
     * queues 3 health. Ghosts and non-positive damage queue nothing.
     */
    public void recordBandageHit(Player attacker, double damageDealt) {
        if (damageDealt <= 0 || !hasBandageEffect(attacker.getUniqueId())
                || ghostManager.isGhost(attacker.getUniqueId())) {
            return;
        }
        double total = damageDealt * bandageFraction(attacker.getUniqueId());
        if (total <= 0) {
            return;
        }
        pendingHeals.computeIfAbsent(attacker.getUniqueId(), k -> new ArrayList<>())
                .add(new PendingHeal(total, System.currentTimeMillis() + BANDAGE_WINDOW_MILLIS));
    }

    /**
     * A ghost loses the whole queue.
     */
    public void tickBandages(Player player) {
        UUID id = player.getUniqueId();
        List<PendingHeal> heals = pendingHeals.get(id);
        if (heals == null || heals.isEmpty()) {
            return;
        }
        if (ghostManager.isGhost(id)) {
            heals.clear();
            return;
        }
        // Each call pays every heal its remainder divided by the seconds left, at least 1.
        // Example: 3 health with 5 seconds left pays 0.6, leaving 2.4; if the next call comes with
        // 4 seconds left it pays 0.6 again. Heals past their expiry pay whatever is left at once.
        long now = System.currentTimeMillis();
        double healNow = 0;
        Iterator<PendingHeal> it = heals.iterator();
        while (it.hasNext()) {
            PendingHeal h = it.next();
            long msLeft = h.expiresAt - now;
            if (msLeft <= 0) {
                healNow += h.remaining;
                it.remove();
                continue;
            }
            // Spread the remaining heal evenly over the seconds left.
            double secondsLeft = Math.max(1.0, msLeft / 1000.0);
            double piece = h.remaining / secondsLeft;
            h.remaining -= piece;
            healNow += piece;
            // Tiny leftovers below 0.01 are dropped instead of being carried.
            if (h.remaining <= 0.01) {
                it.remove();
            }
        }
        if (healNow <= 0) {
            return;
        }
        // The debuff scales the combined payout of all heals for this call, not each heal.
        if (regenDebuffManager != null) healNow = regenDebuffManager.scale(id, healNow);
        org.bukkit.attribute.AttributeInstance max = player.getAttribute(org.bukkit.attribute.Attribute.MAX_HEALTH);
        if (max == null || healNow <= 0 || player.getHealth() >= max.getValue()) {
            return;
        }
        player.setHealth(Math.min(max.getValue(), player.getHealth() + healNow));
        player.getWorld().spawnParticle(Particle.HEART,
                player.getLocation().add(0, 1.9, 0), 1, 0.2, 0.2, 0.2);
    }

    /**
     * A priest with the grace passive and PRIEST_C_MEDKIT gives a target a bandage window. The
     * length is 7 seconds plus the bottle bonus, e.g. (140 + 40) / 20 = 9 seconds, and the
     * fraction is 25% if the priest has PRIEST_T_GRACE, else 15%. The 20-second cooldown is scaled
     * by cooldownMultiplier, where only MAGIC_MECHANISM applies to PRIEST_GRACE, giving 16
     * seconds.
     */
    public boolean applyMedkit(Player priest, Player target) {
        UUID pid = priest.getUniqueId();
        if (!hasPassive(pid, Ability.PRIEST_GRACE)
                || !hasTalent(priest, ru.privotix.levels.Talent.PRIEST_C_MEDKIT)) {
            return false;
        }
        if (ghostManager.isGhost(pid) || ghostManager.isGhost(target.getUniqueId())) {
            return false;
        }
        long now = System.currentTimeMillis();
        long readyAt = medkitReadyAt.getOrDefault(pid, 0L);
        if (now < readyAt) {
            // Rounds the wait up to whole seconds, e.g. 1200 ms shows as 2.
            priest.sendActionBar(net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer
                    .legacySection().deserialize(ChatColor.RED
                            + Lang.text(priest, "Аптечка не готова: ещё ", "Medkit not ready: ") + ((readyAt - now + 999) / 1000) + Lang.text(priest, " сек.", " sec.")));
            return false;
        }
        int seconds = spellDurationTicks(priest,
                MEDKIT_BASE_SECONDS * 20) / 20;
        double fraction = hasTalent(priest, ru.privotix.levels.Talent.PRIEST_T_GRACE)
                ? BANDAGE_FRACTION_UPGRADED : BANDAGE_FRACTION;
        medkitUntil.put(target.getUniqueId(), now + seconds * 1000L);
        medkitFraction.put(target.getUniqueId(), fraction);
        medkitReadyAt.put(pid, now + Math.round(MEDKIT_COOLDOWN_MILLIS * cooldownMultiplier(priest, Ability.PRIEST_GRACE)));
        int pct = (int) Math.round(fraction * 100);
        priest.sendMessage(ChatColor.GREEN + Lang.text(priest, "Аптечка: ", "Medkit: ") + ChatColor.WHITE + target.getName()
                + ChatColor.GRAY + Lang.text(priest, " лечится на " + pct + "% от нанесённого урона " + seconds + " сек.", " heals for " + pct + "% of damage dealt for " + seconds + " sec."));
        target.sendMessage(ChatColor.GREEN + Lang.text(target, "На тебе аптечка ", "Medkit from ") + ChatColor.WHITE + priest.getName()
                + ChatColor.GRAY + Lang.text(target, ": " + pct + "% от нанесённого урона в лечение, " + seconds + " сек.", ": " + pct + "% of damage dealt as healing, " + seconds + " sec."));
        target.getWorld().spawnParticle(Particle.HEART,
                target.getLocation().add(0, 2.0, 0), 12, 0.4, 0.4, 0.4);
        priest.playSound(priest.getLocation(), Sound.BLOCK_AMETHYST_BLOCK_CHIME, 1.0f, 1.5f);
        return true;
    }

    /**
     * The anchor teleport happens 5 seconds after a destination is chosen; afterwards, or after an
     * interruption, the cooldown is 50 seconds before the multiplier.
     */
    private static final long ANCHOR_CAST_MILLIS = 5000;
    private static final long ANCHOR_COOLDOWN_MILLIS = 50000;

    /**
     * Pending anchor teleports with their scheduler task ids, and the time each player can start
     * another.
     */
    private final Map<UUID, AnchorCast> anchorCasts = new HashMap<>();
    private final Map<UUID, Long> anchorReadyAt = new HashMap<>();

    public boolean hasAnchorTalent(Player player) {
        return hasPassive(player.getUniqueId(), Ability.DIGGER_BEDROCK)
                && hasTalent(player, ru.privotix.levels.Talent.DIG_T_ANCHOR);
    }

    /**
     * Rounds up, so 0.2 seconds left still reports 1.
     */
    public int getAnchorCooldownSeconds(UUID id) {
        long left = anchorReadyAt.getOrDefault(id, 0L) - System.currentTimeMillis();
        return left <= 0 ? 0 : (int) Math.ceil(left / 1000.0);
    }

    /**
     * Lists the caster's own living towers that have a location first, then every other non-ghost
     * teammate online, keeping icons, destinations and names in parallel lists so slot i leads to
     * entry i. Ally positions are copied when the menu opens. Fails during a cast, while on
     * cooldown, for ghosts and teamless players, or when there is nothing to list.
     */
    public boolean openAnchorMenu(Player player) {
        if (!hasAnchorTalent(player) || ghostManager.isGhost(player.getUniqueId())
                || anchorCasts.containsKey(player.getUniqueId())) {
            return false;
        }
        int onCd = getAnchorCooldownSeconds(player.getUniqueId());
        if (onCd > 0) {
            player.sendActionBar(net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer
                    .legacySection().deserialize(ChatColor.RED
                            + Lang.text(player, "Якорь породы не готов: ещё ", "Bedrock Anchor not ready: ") + onCd + Lang.text(player, " сек.", " sec.")));
            return false;
        }
        MobaTeam team = teamManager.getTeam(player.getUniqueId());
        if (team == null) {
            return false;
        }
        List<ItemStack> items = new ArrayList<>();
        List<Location> targets = new ArrayList<>();
        List<String> names = new ArrayList<>();
        if (towerManager != null) {
            for (Map.Entry<String, Tower> e : towerManager.getTowers().entrySet()) {
                Tower t = e.getValue();
                if (t.getOwningTeam() != team || !t.isAlive() || t.getLocation() == null) {
                    continue;
                }
                ItemStack it = new ItemStack(Material.COBBLESTONE);
                ItemMeta im = it.getItemMeta();
                im.setDisplayName(ChatColor.AQUA + Lang.text(player, "Башня: ", "Tower: ") + e.getKey());
                im.setLore(java.util.List.of(ChatColor.DARK_GRAY + t.getTier().name()));
                it.setItemMeta(im);
                items.add(it);
                targets.add(t.getLocation().clone());
                names.add(Lang.text(player, "башне ", "tower ") + e.getKey());
            }
        }
        for (Player ally : Bukkit.getOnlinePlayers()) {
            if (ally.getUniqueId().equals(player.getUniqueId())
                    || teamManager.getTeam(ally.getUniqueId()) != team
                    || ghostManager.isGhost(ally.getUniqueId())) {
                continue;
            }
            ItemStack it = new ItemStack(Material.PLAYER_HEAD);
            ItemMeta im = it.getItemMeta();
            if (im instanceof org.bukkit.inventory.meta.SkullMeta sm) {
                sm.setOwningPlayer(ally);
                sm.setDisplayName(ChatColor.GREEN + ally.getName());
                it.setItemMeta(sm);
            }
            items.add(it);
            targets.add(ally.getLocation().clone());
            names.add(ally.getName());
        }
        if (items.isEmpty()) {
            player.sendMessage(ChatColor.RED + Lang.text(player, "Некуда телепортироваться - нет живых башен и союзников.", "Nowhere to teleport - no living towers or allies."));
            return false;
        }
        // One to six rows of nine. Example: 11 destinations need ceil(11 / 9) = 2 rows, an 18-slot
        // menu; entries past 54 are not placed.
        int rows = Math.max(1, Math.min(6, (int) Math.ceil(items.size() / 9.0)));
        AnchorGuiHolder holder = new AnchorGuiHolder(targets, names);
        Inventory inv = Bukkit.createInventory(holder, rows * 9,
                ChatColor.DARK_GRAY + ""  + ChatColor.BOLD + Lang.text(player, "Якорь породы: куда?", "Bedrock Anchor: where?"));
        holder.setInventory(inv);
        for (int i = 0; i < items.size() && i < inv.getSize(); i++) {
            inv.setItem(i, items.get(i));
        }
        player.openInventory(inv);
        return true;
    }

    /**
     * Repeats the talent, pending-cast and cooldown checks because the menu click arrives some
     * time after the menu opened. The teleport is scheduled 100 ticks out (5000 / 50) and the task
     * id is stored so an interruption, a death or clearAll can cancel it. The cooldown starts when
     * the cast ends, not now.
     */
    public void beginAnchorCast(Player player, Location target, String targetName) {
        if (!hasAnchorTalent(player) || anchorCasts.containsKey(player.getUniqueId())
                || getAnchorCooldownSeconds(player.getUniqueId()) > 0) {
            return;
        }
        player.closeInventory();
        UUID id = player.getUniqueId();
        int taskId = plugin.getServer().getScheduler().runTaskLater(plugin,
                () -> {
                    // Taking the entry out first means a cast already cleared elsewhere does
                    // nothing even if its task still fires.
                    AnchorCast cast = anchorCasts.remove(id);
                    if (cast == null) {
                        return;
                    }

                    Player p = Bukkit.getPlayer(id);
                    if (p == null || !p.isOnline() || ghostManager.isGhost(id)) {
                        return;
                    }
                    p.teleport(cast.target);
                    p.sendMessage(ChatColor.GREEN + Lang.text(p, "Якорь породы: перенос к ", "Bedrock Anchor: teleported to ") + cast.targetName + ".");
                    p.getWorld().spawnParticle(Particle.LARGE_SMOKE,
                            p.getLocation().add(0, 1.0, 0), 40, 0.6, 1.0, 0.6, 0.02);
                    p.playSound(p.getLocation(), Sound.BLOCK_AMETHYST_BLOCK_CHIME, 1.0f, 0.7f);
                    startAnchorCooldown(p);
                }, ANCHOR_CAST_MILLIS / 50).getTaskId();
        anchorCasts.put(id, new AnchorCast(target, targetName, taskId));
        player.sendMessage(ChatColor.GRAY + Lang.text(player, "Якорь породы: перенос к ", "Bedrock Anchor: teleporting to ") + targetName + Lang.text(player, " через 5 сек. Не дай себя ударить.", " in 5 sec. Don't get hit."));
        player.getWorld().spawnParticle(Particle.LARGE_SMOKE,
                player.getLocation().add(0, 1.0, 0), 25, 0.5, 0.8, 0.5);
    }

    /**
     * Cancels the scheduled teleport and still starts the full cooldown; a player with no pending
     * cast is left untouched.
     */
    public void interruptAnchorCast(Player player) {
        AnchorCast cast = anchorCasts.remove(player.getUniqueId());
        if (cast == null) {
            return;
        }
        plugin.getServer().getScheduler().cancelTask(cast.taskId);
        startAnchorCooldown(player);
        player.sendMessage(ChatColor.RED + Lang.text(player, "Якорь породы сбит уроном - перезарядка ", "Bedrock Anchor interrupted - cooldown ") + getAnchorCooldownSeconds(player.getUniqueId()) + Lang.text(player, " сек.", " sec."));
        player.playSound(player.getLocation(), Sound.BLOCK_NOTE_BLOCK_BASS, 0.8f, 0.6f);
    }

    /**
     * Only MAGIC_MECHANISM changes the DIGGER_BEDROCK multiplier, so the 50-second cooldown is 40
     * seconds with it.
     */
    private void startAnchorCooldown(Player player) {
        anchorReadyAt.put(player.getUniqueId(), System.currentTimeMillis()
                + Math.round(ANCHOR_COOLDOWN_MILLIS * cooldownMultiplier(player, Ability.DIGGER_BEDROCK)));
    }

    public boolean isAnchorCasting(UUID id) {
        return anchorCasts.containsKey(id);
    }

    /**
     * False whenever the first player has no team, even if neither has one.
     */
    public boolean isAllyOf(Player a, Player b) {
        MobaTeam ta = teamManager.getTeam(a.getUniqueId());
        return ta != null && ta == teamManager.getTeam(b.getUniqueId());
    }

    /**
     * A pending anchor teleport: destination, display name for messages, and the scheduler task
     * that carries it out.
     */
    private static final class AnchorCast {

        final Location target;
        final String targetName;
        final int taskId;

        AnchorCast(Location target, String targetName, int taskId) {
            this.target = target;
            this.targetName = targetName;
            this.taskId = taskId;
        }
    }

    /**
     * Marks the anchor menu by its holder type and maps clicked slots back to destinations; the
     * lists are filled in the same order the items were placed from slot 0.
     */
    public static class AnchorGuiHolder implements org.bukkit.inventory.InventoryHolder {

        private final List<Location> targets;
        private final List<String> names;
        private org.bukkit.inventory.Inventory inventory;

        public AnchorGuiHolder(List<Location> targets, List<String> names) {
            this.targets = targets;
            this.names = names;
        }

        /**
         * Slots outside the list, such as empty cells in the last row, return null.
         */
        public Location destinationAt(int slot) {
            return (slot >= 0 && slot < targets.size()) ? targets.get(slot) : null;
        }

        public String nameAt(int slot) {
            return (slot >= 0 && slot < names.size()) ? names.get(slot) : "?";
        }

        @Override
        public org.bukkit.inventory.Inventory getInventory() {
            return inventory;
        }

        public void setInventory(org.bukkit.inventory.Inventory inventory) {
            this.inventory = inventory;
        }
    }

    public boolean hasMedkitTalent(Player player) {
        return hasPassive(player.getUniqueId(), Ability.PRIEST_GRACE)
                && hasTalent(player, ru.privotix.levels.Talent.PRIEST_C_MEDKIT);
    }

    /**
     * Also clears the medkit ready time, so death resets the priest's medkit cooldown.
     */
    public void clearBandages(UUID playerId) {
        pendingHeals.remove(playerId);
        medkitUntil.remove(playerId);
        medkitFraction.remove(playerId);
        medkitReadyAt.remove(playerId);
    }

    /**
     * Counts calls per attacker; every fourth returns true and resets. Example: calls 1 to 3
     * return false, call 4 returns true, and call 5 starts again at 1.
     */
    public boolean countAndCheckTrance(UUID attackerId) {
        int hits = tranceHitCounter.merge(attackerId, 1, Integer::sum);
        if (hits >= 4) {
            tranceHitCounter.put(attackerId, 0);
            return true;
        }
        return false;
    }

    /**
     * Shares the cast cooldown map, so the passive shows up in the same ready-time data; when it
     * is ready it stamps the full listed cooldown with no multiplier and returns true, otherwise
     * false without changing anything.
     */
    public boolean tryConsumeReincarnation(UUID playerId) {
        if (!hasPassive(playerId, Ability.PRIEST_REINCARNATION)) {
            return false;
        }
        long now = System.currentTimeMillis();
        EnumMap<Ability, Long> mine = cooldowns.computeIfAbsent(playerId, k -> new EnumMap<>(Ability.class));
        long readyAt = mine.getOrDefault(Ability.PRIEST_REINCARNATION, 0L);
        if (now < readyAt) {
            return false;
        }
        mine.put(Ability.PRIEST_REINCARNATION,
                now + Ability.PRIEST_REINCARNATION.getCooldownSeconds() * 1000L);
        return true;
    }

    /**
     * With PRIEST_C_GRAVE_SILENCE, a dying player's team's enemies within 15 blocks of the death
     * spot get Slowness II for as long as the revive delay, at least 1 second.
     */
    public void applyGraveSilence(Player deadPlayer, Location where, int reviveDelaySeconds) {
        if (!hasTalent(deadPlayer, ru.privotix.levels.Talent.PRIEST_C_GRAVE_SILENCE)) {
            return;
        }
        MobaTeam team = teamManager.getTeam(deadPlayer.getUniqueId());
        if (team == null || where.getWorld() == null) {
            return;
        }
        int dur = Math.max(1, reviveDelaySeconds) * 20;
        for (LivingEntity e : where.getWorld().getNearbyLivingEntities(where, 15)) {
            if (isEnemyOfTeam(team, e)) {
                e.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, dur, 1, true, true, true));
            }
        }
        where.getWorld().spawnParticle(Particle.LARGE_SMOKE,
                where.clone().add(0, 0.2, 0), 40, 3.0, 0.3, 3.0, 0.02);
    }

    /**
     * A flat +3 to the attacker's damage if any living, online teammate playing Guardian with
     * GUARD_C_BANNER is in the same world and within 8 blocks, or 12 with GUARD_T_AURA. A Guardian
     * attacker counts for itself at distance 0. Several banners do not add up.
     */
    public double guardianBannerBonus(Player attacker) {
        MobaTeam myTeam = teamManager.getTeam(attacker.getUniqueId());
        if (myTeam == null) {
            return 0.0;
        }
        for (Map.Entry<UUID, Hero> e : chosenHeroes.entrySet()) {
            if (e.getValue() != Hero.GUARDIAN || teamManager.getTeam(e.getKey()) != myTeam) {
                continue;
            }
            Player g = Bukkit.getPlayer(e.getKey());
            if (g == null || !g.isOnline() || ghostManager.isGhost(g.getUniqueId())
                    || !g.getWorld().equals(attacker.getWorld())
                    || !hasTalent(g, ru.privotix.levels.Talent.GUARD_C_BANNER)) {
                continue;
            }
            double radius = hasTalent(g, ru.privotix.levels.Talent.GUARD_T_AURA) ? 12 : GUARDIAN_AURA_RADIUS;
            if (g.getLocation().distanceSquared(attacker.getLocation()) <= radius * radius) {
                return 3.0;
            }
        }
        return 0.0;
    }

    public void recordDamageTaken(UUID playerId) {
        lastDamageTakenMillis.put(playerId, System.currentTimeMillis());
    }

    /**
     * Whole idle seconds since the last damage are divided by the interval in seconds, capped.
     * Example: 10.5 seconds idle gives 10 / 3 = 3 stacks, or 10 / 2 = 5 with HUNT_T_PATIENCE; the
     * cap is 5, or 7 with HUNT_C_PATIENCE_PLUS. A player never damaged reads as idle since now, so
     * 0.
     */
    public int getPatienceStacks(UUID playerId) {
        long last = lastDamageTakenMillis.getOrDefault(playerId, System.currentTimeMillis());
        long idleSeconds = (System.currentTimeMillis() - last) / 1000;
        boolean accelerated = levelManager != null && levelManager.hasTalent(playerId, ru.privotix.levels.Talent.HUNT_T_PATIENCE);
        long interval = accelerated ? PATIENCE_STACK_INTERVAL_FAST_MILLIS / 1000
                : PATIENCE_STACK_INTERVAL_MILLIS / 1000;
        long ticks = idleSeconds / interval;
        int cap = PATIENCE_MAX_STACKS + (levelManager != null && levelManager.hasTalent(playerId, ru.privotix.levels.Talent.HUNT_C_PATIENCE_PLUS) ? 2 : 0);
        return (int) Math.min(cap, ticks);
    }

    public boolean isPatienceFull(UUID playerId) {
        return getPatienceStacks(playerId) >= PATIENCE_MAX_STACKS;
    }

    /**
     * Returns the lowest multiplier among qualifying Guardians in range, so auras do not stack:
     * 0.85 within 8 blocks, or 0.75 within 12 with GUARD_T_AURA. A Guardian victim is covered by
     * its own aura.
     */
    public double guardianAuraMultiplier(Player victim) {
        MobaTeam myTeam = teamManager.getTeam(victim.getUniqueId());
        if (myTeam == null) {
            return 1.0;
        }
        double best = 1.0;
        for (Map.Entry<UUID, Hero> entry : chosenHeroes.entrySet()) {
            if (entry.getValue() != Hero.GUARDIAN || teamManager.getTeam(entry.getKey()) != myTeam) {
                continue;
            }
            Player guardian = Bukkit.getPlayer(entry.getKey());
            if (guardian == null || !guardian.isOnline()
                    || ghostManager.isGhost(guardian.getUniqueId())
                    || !guardian.getWorld().equals(victim.getWorld())) {
                continue;
            }
            boolean wide = hasTalent(guardian, ru.privotix.levels.Talent.GUARD_T_AURA);
            double radius = wide ? 12.0 : GUARDIAN_AURA_RADIUS;
            double multiplier = wide ? 0.75 : 0.85;
            if (guardian.getLocation().distanceSquared(victim.getLocation()) <= radius * radius) {
                best = Math.min(best, multiplier);
            }
        }
        return best;
    }

    /**
     * Passives are never cast: PRIEST_GRACE with the medkit talent shows a hint, DIGGER_BEDROCK
     * with the anchor talent opens the anchor menu, and others print an info line. Ghosts and
     * abilities on cooldown are refused with a message. The cooldown starts only if cast returns
     * true.
     */
    public void tryCast(Player player, Ability ability) {
        UUID playerId = player.getUniqueId();
        Hero hero = chosenHeroes.get(playerId);
        if (hero == null) {
            return;
        }
        if (ability.isPassive()) {
            if (ability == Ability.PRIEST_GRACE && hasMedkitTalent(player)) {
                player.sendActionBar(net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer.legacySection()
                        .deserialize(ChatColor.GRAY + Lang.text(player, "Аптечка: ПКМ §fпо союзнику§7.", "Medkit: right-click §fan ally§7.")));
            } else if (ability == Ability.DIGGER_BEDROCK && hasAnchorTalent(player)) {
                openAnchorMenu(player);
            } else {
                player.sendMessage(ChatColor.GRAY + ability.getDisplayName(player) + ChatColor.GRAY + Lang.text(player, " - пассивная способность, каст не нужен, работает всегда.", " - passive ability, no casting needed, always active."));
            }
            return;
        }
        if (ghostManager.isGhost(playerId)) {
            player.sendMessage(ChatColor.RED + Lang.text(player, "Призраки не кастуют способности.", "Ghosts can't cast abilities."));
            return;
        }
        long now = System.currentTimeMillis();
        EnumMap<Ability, Long> mine = cooldowns.computeIfAbsent(playerId, k -> new EnumMap<>(Ability.class));
        long readyAt = mine.getOrDefault(ability, 0L);
        if (now < readyAt) {
            // Rounds the remaining time up to whole seconds, so 100 ms left shows 1.
            player.sendActionBar(net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer.legacySection()
                    .deserialize(ChatColor.RED + ability.getDisplayName(player) + ChatColor.RED + Lang.text(player, " на кулдауне: ещё ", " on cooldown: ") + (((readyAt - now) + 999) / 1000) + Lang.text(player, " сек.", " sec.")));
            return;
        }
        if (!cast(player, ability)) {
            return;
        }
        // The rage proc roll comes only after a successful cast, so a cast that fails for lack of
        // a target cannot trigger it.
        tryWarRageProc(player, ability);
        int base = ability.getCooldownSeconds();
        // PLAGUE_T_SCYTHE cuts 20 seconds but never below 10: a 45-second base becomes 25, a
        // 25-second base becomes 10.
        if (ability == Ability.PLAGUE_DECAY && hasTalent(player, ru.privotix.levels.Talent.PLAGUE_T_SCYTHE)) {
            base = Math.max(10, base - PLAGUE_SCYTHE_COOLDOWN_CUT_SECONDS);
        }
        // The suffering aura cooldown ignores items and talents. Example for other abilities: a
        // 12-second base with MAGIC_MECHANISM gives round(12000 × 0.8) = 9600 ms.
        double cdMult = (ability == Ability.PLAGUE_SUFFERING_AURA) ? 1.0 : cooldownMultiplier(player, ability);
        long cooldown = Math.round(base * 1000L * cdMult);
        mine.put(ability, now + cooldown);
        updateCooldownDisplay(player);
    }

    public static final String WAR_RAGE_PROC_ROLL_KEY = "war_rage_proc";
    private static final double WAR_RAGE_PROC_CHANCE = 0.10;

    private static final double STORM_TEMPEST_PROC_CHANCE = 0.25;

    /**
     * Knocks every enemy within 8 blocks, after spellRadius, up at level 3 and then slows them;
     * without a knockup manager only the particles and sound play.
     */
    private void performWarBerserk(Player player) {
        Location loc = player.getLocation();
        if (knockupManager != null) {
            for (LivingEntity target : enemiesWithin(player, 8.0)) {
                knockupManager.launchThenSlow(target, Knockup.LEVEL_3, 4, 1);
            }
        }
        player.getWorld().spawnParticle(Particle.ANGRY_VILLAGER,
                loc.clone().add(0, 2, 0), 30, 2.0, 0.5, 2.0);
        player.playSound(loc, Sound.ENTITY_RAVAGER_ROAR, 1.0f, 0.7f);
    }

    /**
     * Never procs off WAR_BERSERK itself, so one roar cannot chain into another. It needs the
     * ability, WAR_C_RAGE_PROC and a 10% pseudo-random roll, and it does not touch WAR_BERSERK's
     * own cooldown.
     */
    private void tryWarRageProc(Player player, Ability castAbility) {
        if (castAbility == Ability.WAR_BERSERK) {
            return;
        }
        if (!hasAbility(player.getUniqueId(), Ability.WAR_BERSERK)
                || !hasTalent(player, ru.privotix.levels.Talent.WAR_C_RAGE_PROC)
                || pseudoRandom == null
                || !pseudoRandom.roll(player.getUniqueId(), WAR_RAGE_PROC_ROLL_KEY, WAR_RAGE_PROC_CHANCE)) {
            return;
        }
        performWarBerserk(player);
        player.sendMessage(ChatColor.DARK_RED + "" + ChatColor.BOLD + Lang.text(player, "ЯРОСТЬ БУРИ! ", "STORMBORN RAGE! ")
                + ChatColor.GRAY + Lang.text(player, "Яростный рёв сработал сам.", "Furious Roar triggered on its own."));
    }

    /**
     * Rolls with plain Math.random at 25%, not the pseudo-random roller; it needs STORM_WRATH,
     * STORM_C_TEMPEST and a non-ghost caster.
     */
    public void tryTempestProc(Player player) {
        if (!hasAbility(player.getUniqueId(), Ability.STORM_WRATH)
                || !hasTalent(player, ru.privotix.levels.Talent.STORM_C_TEMPEST)
                || ghostManager.isGhost(player.getUniqueId())) {
            return;
        }
        if (Math.random() >= STORM_TEMPEST_PROC_CHANCE) {
            return;
        }
        performStormWrath(player);
        player.sendMessage(ChatColor.AQUA + "" + ChatColor.BOLD + Lang.text(player, "БУРЯ! ", "TEMPEST! ")
                + ChatColor.GRAY + Lang.text(player, "Гнев небес сработал от предмета.", "Wrath of the Skies triggered from an item."));
    }

    /**
     * strikeLightningEffect is only visual, so the damage comes from the 9 spell-scaled damage
     * dealt right after. Enemies within 6 blocks get Slowness III for 60 ticks plus the bottle
     * bonus, and the caster gets the same slow unless they have STORM_T_LIGHTNING_ROD.
     */
    private void performStormWrath(Player player) {
        Location loc = player.getLocation();
        double wrathRadius = 6.0;
        int wrathSlowTicks = spellDurationTicks(player, 60);
        for (LivingEntity target : enemiesWithin(player, wrathRadius)) {
            target.getWorld().strikeLightningEffect(target.getLocation());
            dealAbilityDamage(target, aoeSpellDamage(player, 9.0), player);
            target.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS,
                    wrathSlowTicks, 2, true, true, true));
        }
        if (!hasTalent(player, ru.privotix.levels.Talent.STORM_T_LIGHTNING_ROD)) {
            player.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS,
                    wrathSlowTicks, 2, true, true, true));
        }
        player.getWorld().spawnParticle(Particle.CRIT, loc, 60, 3.0, 0.3, 3.0);
        player.playSound(loc, Sound.ENTITY_LIGHTNING_BOLT_THUNDER, 1.0f, 0.6f);
    }

    /**
     * Returns true when the ability went off and tryCast should start its cooldown; the false
     * branches, such as no target, leave the ability ready.
     */
    private boolean cast(Player player, Ability ability) {
        Location loc = player.getLocation();
        switch (ability) {
            case WAR_DASH -> {
                // The Y part is tilted up by at least 0.3. Example: looking level gives y = 0.3;
                // looking 45 degrees up gives 1.9 × 0.707 ≈ 1.34, so y = 1.34 × 0.4 + 0.3 ≈ 0.84.
                Vector v = loc.getDirection().normalize().multiply(1.9);
                v.setY(Math.max(0.3, v.getY() * 0.4 + 0.3));
                player.setVelocity(v);
                player.playSound(loc, Sound.ENTITY_RABBIT_JUMP, 1.0f, 0.6f);
            }
            case STORM_BOLT -> {
                // Needs at least one enemy in range; the bolt then strikes the first one or three,
                // with STORM_C_TRIFORK, in the order enemiesWithin returns them, not by distance.
                LivingEntity target = nearestEnemy(player, 10);
                if (target == null) {
                    return castFailedNoTarget(player, 10);
                }
                double boltDmg = 7.0 + (hasTalent(player, ru.privotix.levels.Talent.STORM_T_BOLT) ? 4.0 : 0.0);
                int maxTargets = hasTalent(player, ru.privotix.levels.Talent.STORM_C_TRIFORK) ? 3 : 1;
                int struck = 0;
                for (LivingEntity candidate : enemiesWithin(player, 10)) {
                    if (struck >= maxTargets) {
                        break;
                    }
                    dealAbilityDamage(candidate, aoeSpellDamage(player, boltDmg), player);
                    candidate.getWorld().spawnParticle(
                            Particle.CRIT, candidate.getLocation().add(0, 1, 0), 20, 0.3, 0.5, 0.3);
                    struck++;
                }
                if (struck == 0) {
                    dealAbilityDamage(target, boltDmg, player);
                }
                player.playSound(loc, Sound.ENTITY_LIGHTNING_BOLT_THUNDER, 0.8f, 1.4f);
            }
            case WAR_CRY -> {
                boolean upgraded = hasTalent(player, ru.privotix.levels.Talent.WAR_T_CRY);
                double cryRadius = upgraded ? 10.0 : 6.0;
                for (LivingEntity target : enemiesWithin(player, cryRadius)) {
                    dealAbilityDamage(target, aoeSpellDamage(player, 3.0), player);
                    target.addPotionEffect(new PotionEffect(PotionEffectType.WEAKNESS,
                            spellDurationTicks(player, 100), 0, true, true, true));
                    if (upgraded) {
                        target.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS,
                                spellDurationTicks(player, 100), 1, true, true, true));
                    }
                }
                player.addPotionEffect(new PotionEffect(PotionEffectType.STRENGTH,
                        spellDurationTicks(player, 100), 0, true, true, true));
                player.playSound(loc, Sound.ENTITY_RAVAGER_ROAR, 0.8f, 1.4f);
            }
            case WAR_BERSERK -> performWarBerserk(player);
            case STORM_CLOUD -> {
                // Hits every enemy within 5 blocks after spellRadius for 4 spell-scaled damage
                // plus Slowness II for 60 ticks.
                double cloudRad = 5.0;
                for (LivingEntity target : enemiesWithin(player, cloudRad)) {
                    dealAbilityDamage(target, aoeSpellDamage(player, 4.0), player);
                    target.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS,
                            spellDurationTicks(player, 60), 1, true, true, true));
                }
                player.getWorld().spawnParticle(Particle.CRIT, loc.clone().add(0, 2, 0),
                        40, 2.5, 0.5, 2.5);
                player.playSound(loc, Sound.ENTITY_LIGHTNING_BOLT_THUNDER, 1.0f, 0.8f);
            }
            case STORM_WRATH -> performStormWrath(player);
            case GUARD_SHIELD_BASH -> {
                // GUARD_T_BARRIER raises the bash from 6 damage in 4 blocks to 10 in 6.
                // GUARD_C_DIAMOND_SHIELD replaces the shove with a level 2 knockup when a knockup
                // manager is attached, and GUARD_C_BULWARK heals the caster 3 per enemy hit.
                boolean barrier = hasTalent(player, ru.privotix.levels.Talent.GUARD_T_BARRIER);
                double bashDmg = barrier ? 10.0 : 6.0;
                double bashPush = barrier ? 6.0 : 4.0;
                boolean diamondShield = hasTalent(player,
                        ru.privotix.levels.Talent.GUARD_C_DIAMOND_SHIELD);
                int bashHits = 0;
                for (LivingEntity affected : enemiesWithin(player, bashPush)) {
                    dealAbilityDamage(affected, aoeSpellDamage(player, bashDmg), player);
                    bashHits++;
                    if (diamondShield && knockupManager != null) {
                        knockupManager.launch(affected, Knockup.LEVEL_2);
                    } else {
                        // Shoves directly away from the caster at 0.9 with at least 0.35 upward,
                        // e.g. an enemy level with the caster is thrown 0.35 up.
                        Vector push = affected.getLocation().toVector()
                                .subtract(loc.toVector()).normalize().multiply(0.9);
                        push.setY(Math.max(0.35, push.getY()));
                        affected.setVelocity(push);
                    }
                }
                player.addPotionEffect(new PotionEffect(PotionEffectType.ABSORPTION,
                        spellDurationTicks(player, 160), 1, true, true, true));
                if (bashHits > 0
                        && hasTalent(player, ru.privotix.levels.Talent.GUARD_C_BULWARK)) {
                    org.bukkit.attribute.AttributeInstance maxHp = player.getAttribute(
                            org.bukkit.attribute.Attribute.MAX_HEALTH);
                    if (maxHp != null) {
                        player.setHealth(Math.min(maxHp.getValue(),
                                player.getHealth() + 3.0 * bashHits));
                    }
                }
                player.getWorld().spawnParticle(Particle.CRIT,
                        loc.clone().add(0, 1, 0), 30, 1.5, 0.5, 1.5);
                player.playSound(loc, Sound.ITEM_SHIELD_BLOCK, 1.0f, 0.8f);
            }
            case GUARD_HEAL_WAVE -> {
                // GUARD_T_HEAL doubles the wave from 6 health within 8 blocks to 12 within 12;
                // alliesWithin includes the caster, so the Guardian heals too.
                boolean generous = hasTalent(player, ru.privotix.levels.Talent.GUARD_T_HEAL);
                double heal = generous ? 12.0 : 6.0;
                double healRad = generous ? 12.0 : 8.0;
                for (Player ally : alliesWithin(player, healRad)) {
                    double max = ally.getAttribute(
                            org.bukkit.attribute.Attribute.MAX_HEALTH).getValue();
                    ally.setHealth(Math.min(max, ally.getHealth() + heal));
                    ally.getWorld().spawnParticle(Particle.HEART,
                            ally.getLocation().add(0, 1.8, 0), 5, 0.3, 0.3, 0.3);
                }
                player.playSound(loc, Sound.BLOCK_BEACON_ACTIVATE, 0.7f, 1.6f);
            }
            case GUARD_SHACKLES -> {
                // Slowness III (amplifier 2) for 80 ticks plus the bottle bonus on every enemy
                // within 6 blocks; no damage.
                for (LivingEntity target : enemiesWithin(player, 6.0)) {
                    target.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS,
                            spellDurationTicks(player, 80), 2, true, true, true));
                }
                player.playSound(loc, Sound.BLOCK_CHAIN_PLACE, 1.0f, 0.6f);
            }
            case HUNTER_SHOT -> {
                // HUNT_C_VOLLEY fans three shots at −12, 0 and +12 degrees of yaw; HUNT_T_SHOT
                // fires each again 2 ticks later from the same saved eye location and velocity, so
                // the echo leaves from where the cast began.
                boolean twice = hasTalent(player, ru.privotix.levels.Talent.HUNT_T_SHOT);
                boolean triple = hasTalent(player, ru.privotix.levels.Talent.HUNT_C_VOLLEY);
                double[] shots = triple ? new double[]{-12, 0, 12} : new double[]{0};
                for (double yaw : shots) {
                    Location snapLoc = player.getEyeLocation().clone();
                    snapLoc.setYaw(snapLoc.getYaw() + (float) yaw);
                    Vector snapVel = snapLoc.getDirection().normalize().multiply(ARROW_LAUNCH_SPEED);
                    launchRangedShot(player, snapLoc, snapVel);
                    if (twice) {
                        plugin.getServer().getScheduler().runTaskLater(plugin,
                                () -> launchRangedShot(player, snapLoc, snapVel), 2L);
                    }
                }
                player.playSound(loc, Sound.ENTITY_ARROW_SHOOT, 1.0f, 1.0f);
            }
            case HUNTER_NET -> {
                // The web drops to the ground near the aimed point. Example with HUNT_T_NET and
                // the bottle: 6 seconds become 120 ticks, plus 40, so 160 ticks, 8 seconds.
                Location center = webTargetLocation(player);
                if (center == null) {
                    player.sendActionBar(net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer
                            .legacySection().deserialize(ChatColor.RED
                                    + Lang.text(player, "Некуда бросить паутину.", "Nowhere to throw the web.")));
                    return false;
                }
                boolean talented = hasTalent(player, ru.privotix.levels.Talent.HUNT_T_NET);
                int netSeconds = HUNTER_WEB_SECONDS + (talented ? HUNTER_WEB_BONUS_SECONDS : 0);
                placeHunterWeb(center, spellDurationTicks(player, netSeconds * 20));
                player.getWorld().spawnParticle(Particle.CLOUD,
                        center.clone().add(0, 1, 0), 25, 1.0, 0.5, 1.0, 0.01);
                player.playSound(loc, Sound.ENTITY_SPIDER_AMBIENT, 1.0f, 1.2f);
            }
            case HUNTER_TRAP -> {
                // Arms Diamond Eye; it stays armed until the next applyDiamondEye call uses it,
                // and casting again while armed changes nothing.
                diamondEyeArmed.add(player.getUniqueId());
                player.sendMessage(ChatColor.AQUA + "" + ChatColor.BOLD
                        + Lang.text(player, "Глаз-алмаз! ", "Diamond Eye! ")
                        + ChatColor.GRAY
                        + Lang.text(player, "Следующая способность или предмет: +" + Math.round((DIAMOND_EYE_MULTIPLIER - 1) * 100) + "%, удар: +" + (int) DIAMOND_EYE_MELEE_BONUS + " урона.", "Next ability or item: +" + Math.round((DIAMOND_EYE_MULTIPLIER - 1) * 100) + "%, next hit: +" + (int) DIAMOND_EYE_MELEE_BONUS + " damage."));
                player.getWorld().spawnParticle(Particle.END_ROD,
                        loc.clone().add(0, 1.8, 0), 30, 0.4, 0.4, 0.4, 0.02);
                player.playSound(loc, Sound.BLOCK_BEACON_POWER_SELECT, 1.0f, 1.6f);
            }
            case PRIEST_MEND -> {
                // Starts from the caster and picks whoever in range has the lowest health
                // fraction; a strict comparison keeps the caster on ties. The chosen target gets 8
                // health, and with PRIEST_C_AEGIS also Absorption II for 240 ticks plus the bottle
                // bonus.
                Player target = player;
                double worst = healthFraction(player);
                for (Player ally : alliesWithin(player, 10.0)) {
                    double frac = healthFraction(ally);
                    if (frac < worst) {
                        worst = frac;
                        target = ally;
                    }
                }
                org.bukkit.attribute.AttributeInstance max = target.getAttribute(
                        org.bukkit.attribute.Attribute.MAX_HEALTH);
                if (max != null) {
                    target.setHealth(Math.min(max.getValue(), target.getHealth() + 8.0));
                }
                if (hasTalent(player, ru.privotix.levels.Talent.PRIEST_C_AEGIS)) {
                    target.addPotionEffect(new PotionEffect(PotionEffectType.ABSORPTION,
                            spellDurationTicks(player, 240), 1, true, true, true));
                }
                target.getWorld().spawnParticle(Particle.HEART,
                        target.getLocation().add(0, 1.8, 0), 6, 0.3, 0.3, 0.3);
                player.playSound(loc, Sound.BLOCK_AMETHYST_BLOCK_CHIME, 1.0f, 1.8f);
            }
            case PRIEST_SMITE -> {
                // Base 7 to every enemy within 6 blocks. With PRIEST_T_SANCTUARY, players and
                // creeps take 14 while other mobs stay at 7, and the caster heals 4 per enemy hit
                // instead of 2. Example: 3 hits with the talent heal 12.
                boolean smiteTalent = hasTalent(player, ru.privotix.levels.Talent.PRIEST_T_SANCTUARY);
                double smiteBase = 7.0;
                double perHit = smiteTalent ? 4.0 : 2.0;
                int hits = 0;
                for (LivingEntity target : enemiesWithin(player, 6.0)) {
                    double dmg = smiteBase;
                    if (smiteTalent) {
                        if (target instanceof Player) {
                            dmg = smiteBase * 2.0;
                        }
                        if (isCreep(target)) {
                            dmg *= 2.0;
                        }
                    }
                    dealAbilityDamage(target, aoeSpellDamage(player, dmg), player);
                    target.getWorld().spawnParticle(Particle.END_ROD,
                            target.getLocation().add(0, 1.5, 0), 12, 0.3, 0.5, 0.3, 0.02);
                    hits++;
                }
                if (hits > 0) {
                    org.bukkit.attribute.AttributeInstance max = player.getAttribute(
                            org.bukkit.attribute.Attribute.MAX_HEALTH);
                    if (max != null) {
                        player.setHealth(Math.min(max.getValue(), player.getHealth() + perHit * hits));
                    }
                }
                player.playSound(loc, Sound.BLOCK_BEACON_ACTIVATE, 1.0f, 1.8f);
            }
            case DIGGER_QUAKE -> {
                // Radius is 5, or 7 with DIG_T_QUAKE, and 10 with DIG_C_AFTERSHOCK whatever the
                // other talent; damage is 5, or 9 with DIG_T_QUAKE. Aftershock also adds Slowness
                // II.
                boolean bigQuake = hasTalent(player, ru.privotix.levels.Talent.DIG_T_QUAKE);
                boolean seismic = hasTalent(player, ru.privotix.levels.Talent.DIG_C_AFTERSHOCK);
                double quakeDmg = bigQuake ? 9.0 : 5.0;
                double quakeRad = seismic ? 10.0 : (bigQuake ? 7.0 : 5.0);
                for (LivingEntity target : enemiesWithin(player, quakeRad)) {
                    dealAbilityDamage(target, aoeSpellDamage(player, quakeDmg), player);
                    if (knockupManager != null) {
                        knockupManager.launch(target, Knockup.LEVEL_2);
                    }
                    if (seismic) {
                        target.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS,
                                spellDurationTicks(player, 80), 1, true, true, true));
                    }
                }
                player.getWorld().spawnParticle(Particle.LAVA, loc, 40, 2.5, 0.3, 2.5);
                player.playSound(loc, Sound.ENTITY_GENERIC_EXPLODE, 0.7f, 1.2f);
            }
            case DIGGER_WALL -> {
                // Teamless casters cannot place a wall, because the wall is friend-or-foe by team.
                MobaTeam team = teamManager.getTeam(player.getUniqueId());
                if (team == null) {
                    return false;
                }
                boolean wideTalent = hasTalent(player, ru.privotix.levels.Talent.DIG_C_WIDE_WALL);
                // The wall is 2 blocks wide and tall, or 4 with DIG_C_WIDE_WALL; the half width
                // goes through spellRadius, so a 2-block wall has half width 1, or 3 with the
                // sensor, while the height stays 2.
                double sizeBlocks = wideTalent ? 4.0 : 2.0;
                double halfWidth = spellRadius(player, sizeBlocks / 2.0);
                // Looking straight up or down leaves no horizontal direction, so the wall falls
                // back to facing +Z.
                Vector look = loc.getDirection().clone().setY(0);
                if (look.lengthSquared() < 1.0e-4) {
                    look = new Vector(0, 0, 1);
                }
                look.normalize();
                // A horizontal vector at right angles to the facing, used to spread the wall
                // sideways; the centre sits 2.5 blocks ahead at foot height.
                Vector right = new Vector(-look.getZ(), 0, look.getX()).normalize();
                Location center = loc.clone().add(look.clone().multiply(DIGGER_WALL_DISTANCE_AHEAD));
                diggerWalls.add(new DiggerWall(center, look, right, team, halfWidth, sizeBlocks,
                        System.currentTimeMillis() + DIGGER_WALL_DURATION_MILLIS));
                spawnWallParticles(center, look, right, halfWidth, sizeBlocks);
                player.playSound(loc, Sound.ITEM_SHIELD_BLOCK, 1.0f, 0.6f);
            }
            case DIGGER_COLLAPSE -> {
                // Every enemy within 7 blocks after spellRadius takes 10 spell-scaled damage and
                // Slowness IV (amplifier 3) for 100 ticks plus the bottle bonus.
                for (LivingEntity target : enemiesWithin(player, 7.0)) {
                    dealAbilityDamage(target, aoeSpellDamage(player, 10.0), player);
                    target.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS,
                            spellDurationTicks(player, 100), 3, true, true, true));
                }
                player.getWorld().spawnParticle(Particle.LAVA, loc, 70, 3.5, 0.4, 3.5);
                player.playSound(loc, Sound.ENTITY_GENERIC_EXPLODE, 1.0f, 0.5f);
            }
            case PLAGUE_BOLT -> {
                // Needs an enemy within 9 blocks; deals 4, or 9 with PLAGUE_C_BOLT, scaled as a
                // spell, then Poison II for 100 ticks plus the bottle bonus.
                LivingEntity target = nearestEnemy(player, 9.0);
                if (target == null) {
                    return castFailedNoTarget(player, 9);
                }
                double dmg = 4.0 + (hasTalent(player, ru.privotix.levels.Talent.PLAGUE_C_BOLT) ? 5.0 : 0.0);
                dmg = aoeSpellDamage(player, dmg);
                dealAbilityDamage(target, dmg, player);
                applyPoison(target, player, spellDurationTicks(player, 100), 1);
                player.playSound(loc, Sound.ENTITY_SPIDER_HURT, 1.0f, 0.8f);
            }
            case PLAGUE_SUFFERING_AURA -> {
                // The cast only opens the aura window; the damage comes from later
                // tickSufferingAura calls.
                int auraTicks = spellDurationTicks(player, SUFFERING_AURA_DURATION_TICKS);
                sufferingAuraUntil.put(player.getUniqueId(), System.currentTimeMillis() + auraTicks * 50L);
                player.sendMessage(ChatColor.DARK_GREEN + "" + ChatColor.BOLD
                        + Lang.text(player, "Аура страданий! ", "Aura of Suffering! ")
                        + ChatColor.GRAY + Lang.text(player, "Действует ", "Active for ") + auraTicks / 20
                        + Lang.text(player, " сек.", " sec."));
                player.getWorld().spawnParticle(Particle.LARGE_SMOKE,
                        loc.clone().add(0, 1, 0), 60, 3.0, 1.0, 3.0, 0.03);
                player.playSound(loc, Sound.ENTITY_WITHER_AMBIENT, 0.8f, 1.4f);
            }
            case PLAGUE_DECAY -> {
                LivingEntity prey = null;
                double bestDistance = Double.MAX_VALUE;
                // Picks the nearest enemy below 20% health that is not a tower guardian. Example:
                // targets at 15% and 25% health leave only the first as prey.
                for (LivingEntity target : enemiesWithin(player, PLAGUE_DECAY_RADIUS)) {
                    if (healthFraction(target) >= PLAGUE_DECAY_HEALTH_THRESHOLD) {
                        continue;
                    }
                    if (towerManager != null && towerManager.isTowerGuardian(target.getUniqueId())) {
                        continue;
                    }
                    double distance = target.getLocation().distanceSquared(loc);
                    if (distance < bestDistance) {
                        bestDistance = distance;
                        prey = target;
                    }
                }
                // With no valid prey the cast fails, so the long cooldown is not spent.
                if (prey == null) {
                    player.sendActionBar(net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer
                            .legacySection().deserialize(ChatColor.RED
                                    + Lang.text(player, "Нет цели ниже 20% здоровья рядом.", "No target below 20% health nearby.")));
                    return false;
                }
                prey.getWorld().spawnParticle(Particle.LARGE_SMOKE,
                        prey.getLocation().add(0, 1, 0), 60, 0.5, 1.0, 0.5, 0.05);
                prey.getWorld().playSound(prey.getLocation(), Sound.ENTITY_WITHER_BREAK_BLOCK, 1.0f, 0.6f);
                // Overkill damage guarantees the execute.
                dealAbilityDamage(prey, prey.getHealth() + 1000.0, player);
                // Each execute adds a permanent decay stack for the match, shown as total × 2
                // percent spell power.
                int total = plagueDecayStacks.merge(player.getUniqueId(), 1, Integer::sum);
                player.sendMessage(ChatColor.DARK_GREEN + "" + ChatColor.BOLD
                        + Lang.text(player, "РАЗЛОЖЕНИЕ! ", "DECAY! ")
                        + ChatColor.GRAY + Lang.text(player, "Сила заклинаний: +", "Spell power: +") + total * 2 + "%");
                player.playSound(loc, Sound.ENTITY_WITHER_SPAWN, 0.5f, 1.4f);
            }
            case WITHER_DASH -> {
                // Same launch shape as WAR_DASH but with the wither dash power; damage comes from
                // the tracking task below, not from the launch.
                double dashPower = hasTalent(player, ru.privotix.levels.Talent.WITHER_C_RANGE)
                        ? WITHER_DASH_POWER_LONG : WITHER_DASH_POWER;
                Vector v = loc.getDirection().normalize().multiply(dashPower);
                v.setY(Math.max(0.3, v.getY() * 0.4 + 0.3));
                player.setVelocity(v);
                player.playSound(loc, Sound.ENTITY_PHANTOM_FLAP, 1.0f, 0.7f);

                // Each enemy is hit at most once per dash.
                java.util.Set<UUID> alreadyHit = new java.util.HashSet<>();
                // Runs every tick starting one tick after the cast. Each enemy that comes within
                // 2.5 blocks, after spellRadius, takes 5 flat damage and one wither stack the
                // first time only.
                new BukkitRunnable() {

                    int ticksLeft = WITHER_DASH_TRACK_TICKS;

                    @Override
                    public void run() {
                        // The post-decrement lets 12 ticks run and cancels on the 13th; going
                        // offline or becoming a ghost ends it early.
                        if (ticksLeft-- <= 0 || !player.isOnline()
                                || ghostManager.isGhost(player.getUniqueId())) {
                            cancel();
                            return;
                        }
                        for (LivingEntity target : enemiesWithin(player, WITHER_DASH_HIT_RADIUS)) {
                            if (alreadyHit.add(target.getUniqueId())) {
                                dealAbilityDamage(target, WITHER_DASH_DAMAGE, player);
                                applyWitherStacks(target, player, 1, witherStackCap(player));
                            }
                        }
                        player.getWorld().spawnParticle(Particle.SMOKE,
                                player.getLocation().add(0, 1, 0), 6, 0.3, 0.4, 0.3, 0.01);
                    }
                }.runTaskTimer(plugin, 1L, 1L);
            }
            case WITHER_DART -> {
                // Fires from the eye at 2.2 blocks per tick; the stacks come from onWitherDartHit
                // when the dart lands.
                Location eye = player.getEyeLocation();
                Vector velocity = eye.getDirection().normalize().multiply(WITHER_DART_SPEED);
                launchWitherDart(player, eye, velocity);
                player.playSound(loc, Sound.ENTITY_WITHER_SHOOT, 0.7f, 1.6f);
            }
            case WITHER_CLOUD -> {
                if (hasTalent(player, ru.privotix.levels.Talent.WITHER_C_ABSORB)) {
                    // Raises absorption to at least 12 without lowering a larger value; after 100
                    // ticks it subtracts 12 from whatever is left, never going below 0.
                    player.setAbsorptionAmount(Math.max(player.getAbsorptionAmount(), WITHER_CLOUD_ABSORPTION));
                    plugin.getServer().getScheduler().runTaskLater(plugin,
                            () -> {
                                if (player.isOnline() && player.getAbsorptionAmount() > 0) {
                                    player.setAbsorptionAmount(Math.max(0.0,
                                            player.getAbsorptionAmount() - WITHER_CLOUD_ABSORPTION));
                                }
                            }, WITHER_CLOUD_ABSORPTION_TICKS);
                }
                // The cloud stays where it was cast; its stack cap and scaled radius are captured
                // now, so talents gained later do not change it.
                Location cloudCenter = loc.clone();
                int cap = witherStackCap(player);
                double cloudRadius = spellRadius(player, WITHER_CLOUD_RADIUS);
                // Pulses immediately and then every 20 ticks, giving one wither stack to each
                // enemy in the cloud per pulse.
                new BukkitRunnable() {

                    int pulsesLeft = WITHER_CLOUD_DURATION_SECONDS;

                    @Override
                    public void run() {
                        // pulsesLeft starts at 6, so six pulses run, at 0 to 5 seconds, and the
                        // seventh run cancels; the cloud also ends if the caster goes offline.
                        if (pulsesLeft-- <= 0 || !player.isOnline()) {
                            cancel();
                            return;
                        }
                        for (LivingEntity target : enemiesWithinLocation(player, cloudCenter, cloudRadius)) {
                            applyWitherStacks(target, player, 1, cap);
                        }
                        cloudCenter.getWorld().spawnParticle(Particle.SMOKE,
                                cloudCenter.clone().add(0, 1, 0), 60,
                                cloudRadius / 2, 0.8, cloudRadius / 2, 0.01);
                    }
                }.runTaskTimer(plugin, 0L, 20L);
                player.playSound(loc, Sound.ENTITY_WITHER_AMBIENT, 1.0f, 0.6f);
            }
            case BERSERK_RAMPAGE -> {
                // Opens the lifesteal window read by getRampageLifestealFraction.
                rampageLifestealUntil.put(player.getUniqueId(),
                        System.currentTimeMillis() + RAMPAGE_LIFESTEAL_MILLIS);
                player.sendMessage(ChatColor.DARK_RED + "" + ChatColor.BOLD
                        + Lang.text(player, "БУЙСТВО! ", "RAMPAGE! ")
                        + ChatColor.GRAY + Lang.text(player, "Вампиризм 20% на 8 сек.", "20% lifesteal for 8 sec."));
                player.getWorld().spawnParticle(Particle.ANGRY_VILLAGER,
                        loc.clone().add(0, 2, 0), 15, 0.5, 0.5, 0.5);
                player.playSound(loc, Sound.ENTITY_RAVAGER_ROAR, 1.0f, 0.5f);
            }
            case BERSERK_ROAR -> {
                int roarSeconds = hasTalent(player, ru.privotix.levels.Talent.BERS_T_ROAR) ? 8 : 5;
                boolean burp = hasTalent(player, ru.privotix.levels.Talent.BERS_C_BURP);
                for (LivingEntity target : enemiesWithin(player, 6.0)) {
                    target.addPotionEffect(new PotionEffect(PotionEffectType.WEAKNESS,
                            spellDurationTicks(player, roarSeconds * 20), 1, true, true, true));
                    target.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS,
                            spellDurationTicks(player, roarSeconds * 20), 1, true, true, true));
                    if (burp) {
                        applyPoison(target, player, spellDurationTicks(player, roarSeconds * 20), 0);
                    }
                }
                if (knockupManager != null) {
                    for (LivingEntity target : enemiesWithin(player, 6.0)) {
                        knockupManager.launch(target, Knockup.LEVEL_1);
                    }
                }
                player.playSound(loc, Sound.ENTITY_RAVAGER_ROAR, 1.0f, 0.6f);
            }
            case BERSERK_LEAP -> {
                // Uses the charge after decay; an empty charge fails the cast so no cooldown is
                // spent.
                double power = getRetributionCharge(player.getUniqueId());
                if (power <= 0) {
                    player.sendMessage(ChatColor.GRAY + Lang.text(player, "Заряд пуст - сначала прими урон.", "No charge yet - take some damage first."));
                    return false;
                }
                // Zeroes the charge and drops its timestamp before dealing damage, so damage taken
                // during the leap starts a new charge.
                retributionCharge.put(player.getUniqueId(), 0.0);
                retributionLastGain.remove(player.getUniqueId());
                boolean bigLeap = hasTalent(player, ru.privotix.levels.Talent.BERS_T_LEAP);
                double leapRadius = bigLeap ? 9.0 : 5.0;
                // The charge is dealt as flat damage to every enemy in 5 blocks, or 9 with
                // BERS_T_LEAP, with no spell multipliers. Example: 14.6 charge deals 14.6 and the
                // message shows 15.
                double leapDamage = power;
                int leapHits = 0;
                for (LivingEntity target : enemiesWithin(player, leapRadius)) {
                    dealAbilityDamage(target, leapDamage, player);
                    leapHits++;
                }
                // BERS_C_FEAST heals 2 per enemy hit, capped at max health.
                if (leapHits > 0
                        && hasTalent(player, ru.privotix.levels.Talent.BERS_C_FEAST)) {
                    org.bukkit.attribute.AttributeInstance maxHp = player.getAttribute(
                            org.bukkit.attribute.Attribute.MAX_HEALTH);
                    if (maxHp != null) {
                        player.setHealth(Math.min(maxHp.getValue(),
                                player.getHealth() + 2.0 * leapHits));
                    }
                }
                player.sendMessage(ChatColor.RED + "" + ChatColor.BOLD
                        + Lang.text(player, "РАСПЛАТА! ", "RETRIBUTION! ")
                        + ChatColor.GRAY + Lang.text(player, "Урон: ", "Damage: ") + String.format("%.0f", leapDamage));
                player.getWorld().spawnParticle(Particle.CRIT, loc, 60, 2.5, 0.5, 2.5);
                player.playSound(loc, Sound.ENTITY_RAVAGER_ROAR, 0.9f, 0.8f);
            }
            default -> {
            }
        }
        return true;
    }

    /**
     * Called per hit; it returns the bonus stacks for this hit and records it as the new last hit.
     * Stacks grow by 1 when the same target is hit within 3 seconds, capped at 2, or 4 with
     * WAR_T_ONSLAUGHT; any other hit resets to 0. WAR_C_RELENTLESS treats every target as the same
     * and widens the window to 9 seconds. Example: hits on one target at 0, 1, 2 and 3 seconds
     * return 0, 1, 2, 2.
     */
    public int consumeOnslaughtBonus(UUID attackerId, UUID targetId) {
        long now = System.currentTimeMillis();
        UUID currentTarget = onslaughtTarget.get(attackerId);
        Long lastHit = onslaughtLastHit.get(attackerId);
        Player attacker = Bukkit.getPlayer(attackerId);
        int cap = attacker != null && levelManager != null && levelManager.hasTalent(attackerId, Talent.WAR_T_ONSLAUGHT)
                ? ONSLAUGHT_MAX_BONUS_WITH_TALENT : ONSLAUGHT_MAX_BONUS;
        boolean relentless = levelManager != null && levelManager.hasTalent(attackerId, Talent.WAR_C_RELENTLESS);
        boolean sameTarget = relentless || targetId.equals(currentTarget);
        long window = relentless ? ONSLAUGHT_WINDOW_RELENTLESS_MILLIS : ONSLAUGHT_WINDOW_MILLIS;
        int stacks;
        if (sameTarget && lastHit != null && now - lastHit <= window) {
            stacks = Math.min(cap, onslaughtStacks.getOrDefault(attackerId, 0) + 1);
        } else {
            stacks = 0;
        }
        onslaughtTarget.put(attackerId, targetId);
        onslaughtStacks.put(attackerId, stacks);
        onslaughtLastHit.put(attackerId, now);
        return stacks;
    }

    /**
     * Read-only view for the display: the stored stacks, or 0 once the window since the last hit
     * has passed.
     */
    public int getOnslaughtStacks(UUID attackerId) {
        Long lastHit = onslaughtLastHit.get(attackerId);
        if (lastHit == null) {
            return 0;
        }
        boolean relentless = levelManager != null && levelManager.hasTalent(attackerId, Talent.WAR_C_RELENTLESS);
        long window = relentless ? ONSLAUGHT_WINDOW_RELENTLESS_MILLIS : ONSLAUGHT_WINDOW_MILLIS;
        return System.currentTimeMillis() - lastHit > window ? 0 : onslaughtStacks.getOrDefault(attackerId, 0);
    }

    /**
     * Drops expired walls first, then for each wall shoves enemy living entities back out of it,
     * deletes enemy projectiles inside its slab, and redraws its particles. Entities of the
     * caster's team pass through.
     */
    public void tickDiggerWalls() {
        if (diggerWalls.isEmpty()) {
            return;
        }
        long now = System.currentTimeMillis();
        diggerWalls.removeIf(expired -> now >= expired.expiresAt);
        if (diggerWalls.isEmpty()) {
            return;
        }
        for (DiggerWall wall : diggerWalls) {
            World world = wall.center.getWorld();
            if (world == null) {
                continue;
            }
            // The search reaches past the wall's size by 2 blocks so entities about to step into
            // it are found. Example: half width 1 and height 2 search 5 blocks around the centre.
            double searchRadius = wall.halfWidth + wall.height + 2.0;
            for (LivingEntity entity : wall.center.getNearbyLivingEntities(searchRadius)) {
                if (isEnemyOfTeam(wall.team, entity)) {
                    pushOutOfWall(wall, entity);
                }
            }
            // Enemy projectiles are stopped by the wall.
            for (Entity nearby : wall.center.getNearbyEntities(searchRadius, searchRadius, searchRadius)) {
                if (nearby instanceof Projectile projectile) {
                    ProjectileSource source = projectile.getShooter();
                    // Only projectiles whose shooter is a living enemy of the wall's team are
                    // removed; those with no living shooter fly on.
                    if (source instanceof LivingEntity shooter && isEnemyOfTeam(wall.team, shooter)
                            && isInsideWall(wall, projectile.getLocation())) {
                        projectile.remove();
                    }
                }
            }
            spawnWallParticles(wall.center, wall.forward, wall.right, wall.halfWidth, wall.height);
        }
    }

    /**
     * Works in the wall's own coordinates: depth along the facing, sideways along the right
     * vector, height above the centre. Example: 0.3 deep, 0.5 sideways and 1.5 up is inside a wall
     * of half width 1 and height 2; 0.7 deep is outside.
     */
    private boolean isInsideWall(DiggerWall wall, Location point) {
        Vector relative = point.toVector().subtract(wall.center.toVector());
        double depth = relative.dot(wall.forward);
        double lateral = relative.dot(wall.right);
        double height = point.getY() - wall.center.getY();
        return Math.abs(depth) <= DIGGER_WALL_HALF_THICKNESS && Math.abs(lateral) <= wall.halfWidth
                && height >= -0.2 && height <= wall.height;
    }

    // Moves an entity near the wall to the side it is on and cancels its motion through the wall.
    private void pushOutOfWall(DiggerWall wall, LivingEntity entity) {
        Location loc = entity.getLocation();
        Vector relative = loc.toVector().subtract(wall.center.toVector());
        double depth = relative.dot(wall.forward);
        double lateral = relative.dot(wall.right);
        double height = loc.getY() - wall.center.getY();
        // The check band is ±1.6 blocks deep, wider than the wall itself, so entities close to the
        // plane are caught before they cross.
        if (Math.abs(depth) > 1.6 || Math.abs(lateral) > wall.halfWidth || height < -0.2 || height > wall.height) {
            return;
        }
        // Moves the entity to 0.65 blocks on the side it already stands; exactly on the plane
        // counts as the forward side. Example: depth −0.3 becomes −0.65 by moving −0.35 along the
        // facing, and depths of 0.65 or more are left alone.
        double targetDepth = Math.copySign(0.65, depth == 0.0 ? 1.0 : depth);
        if (Math.abs(depth) >= Math.abs(targetDepth)) {
            return;
        }
        Vector correction = wall.forward.clone().multiply(targetDepth - depth);
        entity.teleport(loc.clone().add(correction));
        Vector velocity = entity.getVelocity();
        // Removes only the velocity part along the wall's facing, in both directions, so sideways
        // and vertical motion carry on.
        double alongForward = velocity.dot(wall.forward);
        entity.setVelocity(velocity.subtract(wall.forward.clone().multiply(alongForward)));
    }

    /**
     * Draws a grid of lava particles at 0.5-block steps across the width and up the height, with a
     * small tolerance so the far edge is drawn despite float rounding. Example: half width 1 and
     * height 2 give 5 × 5 = 25 particles.
     */
    private void spawnWallParticles(Location center, Vector forward, Vector right, double halfWidth, double height) {
        World world = center.getWorld();
        if (world == null) {
            return;
        }
        for (double h = 0.0; h <= height + 0.01; h += 0.5) {
            for (double w = -halfWidth; w <= halfWidth + 0.01; w += 0.5) {
                Location point = center.clone().add(right.clone().multiply(w)).add(0, h, 0);
                world.spawnParticle(Particle.LAVA, point, 1, 0.0, 0.0, 0.0, 0.0);
            }
        }
    }

    /**
     * Returns −1 for "no counter". Otherwise it returns the number an ability item should show:
     * Diamond Eye armed as 1, retribution charge rounded down, decay stacks, patience, onslaught,
     * bedrock and rot stacks, or wither kills.
     */
    public int getAbilityCounter(Player player, Ability ability) {
        UUID id = player.getUniqueId();
        if (!hasAbility(id, ability)) {
            return -1;
        }
        return switch (ability) {
            case HUNTER_TRAP -> isDiamondEyeArmed(id) ? 1 : -1;
            case BERSERK_LEAP -> (int) Math.floor(getRetributionCharge(id));
            case PLAGUE_DECAY -> getPlagueDecayStacks(id);
            case HUNTER_PATIENCE -> getPatienceStacks(id);
            case WAR_ONSLAUGHT -> getOnslaughtStacks(id);
            case DIGGER_BEDROCK -> getBedrockStacks(player);
            case WITHER_GROWTH -> getWitherKills(id);
            case PLAGUE_ROT -> getRotStacks(id);
            default -> -1;
        };
    }

    // Marks the caster while the damage is applied so listeners can tell ability damage from attacks.
    private void dealAbilityDamage(LivingEntity target, double amount, Player caster) {
        castingAbilityDamage.add(caster.getUniqueId());
        // The finally block removes the flag even if applying the damage throws, so later hits by
        // the caster are not counted as ability damage.
        try {
            target.damage(amount, caster);
        } finally {
            castingAbilityDamage.remove(caster.getUniqueId());
        }
    }

    public boolean isCastingAbilityDamage(UUID playerId) {
        // DoT ticks of abilities (wither stacks, poison) count as ability damage too.
        return castingAbilityDamage.contains(playerId)
                || (plagueDotManager != null && plagueDotManager.isDotTick(playerId));
    }

    /**
     * Vanilla arrow damage grows with speed, so the base damage is divided by the launch speed,
     * e.g. 12 becomes 5.0. The exact value is also stored under abilityArrowDamageKey for hit
     * handling.
     */
    private void launchAbilityArrow(Player shooter, Location origin, Vector velocity, double damage) {
        if (origin.getWorld() == null) {
            return;
        }
        Arrow arrow = origin.getWorld().spawn(origin, Arrow.class, a -> {
            a.setShooter(shooter);
            a.setVelocity(velocity);
            a.setDamage(damage / ARROW_LAUNCH_SPEED);
            a.setCritical(false);
            a.getPersistentDataContainer().set(abilityArrowDamageKey, PersistentDataType.DOUBLE, damage);
            a.setPickupStatus(AbstractArrow.PickupStatus.DISALLOWED);
        });
        plugin.getServer().getScheduler().runTaskLater(plugin,
                () -> {
                    if (!arrow.isDead()) {
                        arrow.remove();
                    }
                }, 160L);
    }

    /**
     * With no max-health attribute, health is divided by itself; a non-positive max reads as 1.0,
     * so such targets never count as low on health.
     */
    private double healthFraction(LivingEntity entity) {
        AttributeInstance max = entity.getAttribute(Attribute.MAX_HEALTH);
        double maxValue = max != null ? max.getValue() : entity.getHealth();
        return maxValue <= 0 ? 1.0 : entity.getHealth() / maxValue;
    }

    /**
     * A timed wall: the facing and right vectors are unit horizontal, and the height also equals
     * the wall's size in blocks.
     */
    private static final class DiggerWall {

        final Location center;
        final Vector forward;
        final Vector right;
        final MobaTeam team;
        final double halfWidth;
        final double height;
        final long expiresAt;

        DiggerWall(Location center, Vector forward, Vector right, MobaTeam team, double halfWidth, double height,
                long expiresAt) {
            this.center = center;
            this.forward = forward;
            this.right = right;
            this.team = team;
            this.halfWidth = halfWidth;
            this.height = height;
            this.expiresAt = expiresAt;
        }
    }

    /**
     * A queued bandage heal; tickBandages lowers remaining in place until the heal is paid out or
     * expires.
     */
    private static final class PendingHeal {

        double remaining;
        final long expiresAt;

        PendingHeal(double remaining, long expiresAt) {
            this.remaining = remaining;
            this.expiresAt = expiresAt;
        }
    }

    /**
     * Returns false so the caller's cast fails and no cooldown starts.
     */
    private boolean castFailedNoTarget(Player player, int range) {
        player.sendActionBar(net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer
                .legacySection().deserialize(ChatColor.RED
                        + Lang.text(player, "Нет цели в радиусе ", "No target within ") + range + Lang.text(player, " блоков.", " blocks.")));
        return false;
    }

    /**
     * Every caller's radius passes through spellRadius here, so callers give base values only.
     */
    private List<LivingEntity> enemiesWithin(Player player, double radius) {
        radius = spellRadius(player, radius);
        List<LivingEntity> result = new ArrayList<>();
        for (org.bukkit.entity.Entity e : player.getLocation().getNearbyLivingEntities(radius)) {
            if (e instanceof LivingEntity living && isEnemyOf(player, living)) {
                result.add(living);
            }
        }
        return result;
    }

    /**
     * Self and armor stands are never enemies, and neither are ghosts. A teamless caster treats
     * all players and mobs as enemies, and mobs with no resolvable team are enemies to everyone.
     */
    private boolean isEnemyOf(Player player, LivingEntity target) {
        if (target.equals(player) || target instanceof org.bukkit.entity.ArmorStand) {
            return false;
        }
        MobaTeam myTeam = teamManager.getTeam(player.getUniqueId());
        if (target instanceof Player other) {
            if (ghostManager.isGhost(other.getUniqueId())) {
                return false;
            }
            MobaTeam otherTeam = teamManager.getTeam(other.getUniqueId());
            return myTeam == null || myTeam != otherTeam;
        }
        MobaTeam mobTeam = resolveMobTeam(target);
        return myTeam == null || mobTeam == null || mobTeam != myTeam;
    }

    /**
     * Stricter than isEnemyOf: with no team on either side nothing counts as an enemy, so walls
     * leave neutral mobs and teamless players alone.
     */
    private boolean isEnemyOfTeam(MobaTeam team, LivingEntity target) {
        if (team == null || target instanceof org.bukkit.entity.ArmorStand) {
            return false;
        }
        if (target instanceof Player other) {
            if (ghostManager.isGhost(other.getUniqueId())) {
                return false;
            }
            MobaTeam otherTeam = teamManager.getTeam(other.getUniqueId());
            return otherTeam != null && otherTeam != team;
        }
        MobaTeam mobTeam = resolveMobTeam(target);
        return mobTeam != null && mobTeam != team;
    }

    /**
     * A creep is an entity whose creep flag byte equals 1; without CreepKeys nothing counts.
     */
    private boolean isCreep(LivingEntity entity) {
        if (creepKeys == null) {
            return false;
        }
        Byte flag = entity.getPersistentDataContainer().get(creepKeys.isCreep, CreepKeys.BYTE);
        return flag != null && flag == (byte) 1;
    }

    /**
     * Tower guardians belong to their tower's owning team; creeps belong to the team of their
     * stored CreepType. Untagged entities, or a type name that matches no constant, give null.
     */
    private MobaTeam resolveMobTeam(LivingEntity entity) {
        if (towerManager != null && towerManager.isTowerGuardian(entity.getUniqueId())) {
            Tower tower = towerManager.getTowerFor(entity.getUniqueId());
            return tower != null ? tower.getOwningTeam() : null;
        }
        if (creepKeys == null) {
            return null;
        }
        Byte flag = entity.getPersistentDataContainer().get(creepKeys.isCreep, CreepKeys.BYTE);
        if (flag == null || flag != (byte) 1) {
            return null;
        }
        String typeName = entity.getPersistentDataContainer().get(creepKeys.creepType, CreepKeys.STRING);
        if (typeName == null) {
            return null;
        }
        try {
            return CreepType.valueOf(typeName).getOwningTeam();
        } catch (IllegalArgumentException ex) {
            return null;
        }
    }

    /**
     * Compares squared distances to avoid square roots; on a tie the first enemy found is kept.
     */
    private LivingEntity nearestEnemy(Player player, double radius) {
        LivingEntity best = null;
        double bestDist = Double.MAX_VALUE;
        for (LivingEntity target : enemiesWithin(player, radius)) {
            double dist = target.getLocation().distanceSquared(player.getLocation());
            if (dist < bestDist) {
                bestDist = dist;
                best = target;
            }
        }
        return best;
    }

    /**
     * The caster is first in the list even without a team. Others must be online, not ghosts, on
     * the caster's team and in the same world before the distance check, because Bukkit refuses
     * distances between worlds.
     */
    private List<Player> alliesWithin(Player player, double radius) {
        radius = spellRadius(player, radius);
        MobaTeam myTeam = teamManager.getTeam(player.getUniqueId());
        List<Player> result = new ArrayList<>();
        result.add(player);
        if (myTeam == null) {
            return result;
        }
        for (Player other : Bukkit.getOnlinePlayers()) {
            if (other.equals(player) || ghostManager.isGhost(other.getUniqueId())) {
                continue;
            }
            if (teamManager.getTeam(other.getUniqueId()) == myTeam
                    && other.getWorld().equals(player.getWorld())
                    && other.getLocation().distanceSquared(player.getLocation()) <= radius * radius) {
                result.add(other);
            }
        }
        return result;
    }

    /**
     * Rounds up to whole seconds, e.g. 4001 ms shows as 5; abilities never cast read as 0.
     */
    public int getRemainingCooldownSeconds(Player player, Ability ability) {
        EnumMap<Ability, Long> mine = cooldowns.get(player.getUniqueId());
        if (mine == null) {
            return 0;
        }
        long readyAt = mine.getOrDefault(ability, 0L);
        long left = readyAt - System.currentTimeMillis();
        return left <= 0 ? 0 : (int) ((left + 999) / 1000);
    }

    /**
     * Skips slots whose item no longer carries the expected ability. It rebuilds an item when its
     * icon should change, such as patience swapping to a potion when full. Actives show remaining
     * cooldown seconds, or their counter when ready; passives show their counter or are left
     * alone. Amounts are clamped to 1 to 64 because a stack cannot be 0.
     */
    public void updateCooldownDisplay(Player player) {
        Hero hero = chosenHeroes.get(player.getUniqueId());
        if (hero == null) {
            return;
        }
        for (int i = 0; i < ABILITY_SLOTS.length; i++) {
            Ability ability = hero.getAbilities()[i];
            ItemStack stack = player.getInventory().getItem(ABILITY_SLOTS[i]);
            if (abilityFromStack(stack) != ability) {
                continue;
            }
            if (stack.getType() != abilityIcon(player, ability)) {
                player.getInventory().setItem(ABILITY_SLOTS[i],
                        buildAbilityItem(ability, i == 3, getRemainingCooldownSeconds(player, ability), player));
                stack = player.getInventory().getItem(ABILITY_SLOTS[i]);
                if (stack == null) {
                    continue;
                }
            }
            int counter = getAbilityCounter(player, ability);
            int amount;
            if (ability.isPassive()) {
                if (counter < 0) {
                    continue;
                }
                amount = counter;
            } else {
                int remaining = getRemainingCooldownSeconds(player, ability);
                amount = remaining > 0 ? remaining : Math.max(counter, 0);
            }
            amount = Math.max(1, Math.min(64, amount));
            if (stack.getAmount() != amount) {
                stack.setAmount(amount);
            }
        }
    }

    /**
     * Patience shows as a potion once its stacks reach the base cap of 5; every other ability uses
     * its own icon.
     */
    private Material abilityIcon(Player player, Ability ability) {
        return ability == Ability.HUNTER_PATIENCE && isPatienceFull(player.getUniqueId())
                ? Material.POTION : ability.getIcon();
    }

    /**
     * Potion icons are set to a plain water potion type. The item is tagged with the ability name
     * so abilityFromStack can read it back, and actives use their remaining seconds as the stack
     * size, at least 1.
     */
    private ItemStack buildAbilityItem(Ability ability, boolean ultimate, int remainingSeconds, Player player) {
        ItemStack stack = new ItemStack(abilityIcon(player, ability));
        if (stack.getType() == Material.POTION) {
            ItemMeta bm = stack.getItemMeta();
            if (bm instanceof PotionMeta pm) {
                pm.setBasePotionType(PotionType.WATER);
                stack.setItemMeta(pm);
            }
        }
        ItemMeta meta = stack.getItemMeta();
        meta.setDisplayName((ultimate ? ChatColor.GOLD + "" + ChatColor.BOLD : "") + ability.getDisplayName(player));
        List<String> lore = new ArrayList<>(ability.getDescription(player));
        lore.add("");
        if (ability.isPassive()) {
            lore.add(ChatColor.DARK_GRAY + Lang.text(player, "Пассивно - каст не требуется.", "Passive - no casting needed."));
        } else {
            lore.add(ChatColor.DARK_GRAY + Lang.text(player, "Кулдаун: ", "Cooldown: ") + ability.getCooldownSeconds() + Lang.text(player, " сек.", " sec."));
            lore.add(ChatColor.YELLOW + Lang.text(player, "ПКМ в руке - использовать.", "Right-click in hand to use."));
        }
        meta.setLore(lore);
        meta.getPersistentDataContainer().set(abilityKey, PersistentDataType.STRING, ability.name());
        stack.setItemMeta(meta);
        stack.setAmount(ability.isPassive() ? 1
                : Math.max(1, Math.min(64, remainingSeconds)));
        return stack;
    }

    /**
     * A 54-slot menu. Heroes go in enum order into columns 1 to 4 of rows 1, 3 and 5 (slots 10–13,
     * 28–31, 46–49), so at most 12 are shown. Empty cells in columns 0 to 5 get black panes,
     * column 5 a gray divider, and columns 6 to 8 stay empty.
     */
    private Inventory buildDraftMenu(MobaTeam team, Player player) {
        HeroDraftHolder holder = new HeroDraftHolder();
        Inventory inv = Bukkit.createInventory(holder, 54,
                ChatColor.DARK_RED + "" + ChatColor.BOLD + Lang.text(player, "Драфт: выбери героя", "Draft: pick your hero"));
        holder.setInventory(inv);
        int[] slots = {10, 11, 12, 13, 28, 29, 30, 31, 46, 47, 48, 49};
        Hero[] heroes = Hero.values();
        for (int i = 0; i < heroes.length && i < slots.length; i++) {
            inv.setItem(slots[i], buildHeroIcon(heroes[i], isTakenInTeam(heroes[i], team), player));
        }
        for (int i = 0; i < inv.getSize(); i++) {
            // Fill the left six columns; column 5 gets a lighter divider pane.
            if (i % 9 < 6 && inv.getItem(i) == null) {
                ItemStack pane = new ItemStack(i % 9 == 5
                        ? Material.GRAY_STAINED_GLASS_PANE : Material.BLACK_STAINED_GLASS_PANE);
                ItemMeta m = pane.getItemMeta();
                m.setDisplayName(ChatColor.DARK_GRAY + " ");
                pane.setItemMeta(m);
                inv.setItem(i, pane);
            }
        }
        return inv;
    }

    /**
     * A hero taken in the viewer's team shows as a gray pane but keeps its hero tag, so a click
     * still resolves and chooseHero turns it down.
     */
    private ItemStack buildHeroIcon(Hero hero, boolean taken, Player player) {
        ItemStack stack = new ItemStack(taken ? Material.GRAY_STAINED_GLASS_PANE : hero.getIcon());
        ItemMeta meta = stack.getItemMeta();
        meta.setDisplayName(hero.getDisplayName(player) + (taken ? ChatColor.DARK_GRAY + Lang.text(player, " (занят)", " (taken)") : ""));
        List<String> lore = new ArrayList<>(hero.getDescription(player));
        lore.add("");
        for (int i = 0; i < hero.getAbilities().length; i++) {
            Ability a = hero.getAbilities()[i];
            String tag = a.isPassive() ? ChatColor.DARK_AQUA + Lang.text(player, " (пассивно)", " (passive)") : "";
            lore.add(ChatColor.GRAY + "" + (i + 1) + ". " + a.getDisplayName(player) + tag
                    + (a.isPassive() ? "" : ChatColor.DARK_GRAY + " (" + a.getCooldownSeconds() + Lang.text(player, "с)", "s)")));
        }
        lore.add("");
        lore.add(taken ? ChatColor.RED + Lang.text(player, "Уже занят.", "Already taken.")
                : ChatColor.YELLOW + Lang.text(player, "Клик - выбрать (до конца матча).", "Click to pick (locked for the match)."));
        meta.setLore(lore);
        meta.getPersistentDataContainer().set(heroIconKey, PersistentDataType.STRING, hero.name());
        stack.setItemMeta(meta);
        return stack;
    }

    /**
     * Reads back the hero tag; untagged items, such as the filler panes, and unknown names return
     * null.
     */
    public Hero matchHeroIcon(ItemStack stack) {
        if (stack == null || !stack.hasItemMeta()) {
            return null;
        }
        String name = stack.getItemMeta().getPersistentDataContainer().get(heroIconKey, PersistentDataType.STRING);
        if (name == null) {
            return null;
        }
        try {
            return Hero.valueOf(name);
        } catch (IllegalArgumentException ex) {
            return null;
        }
    }

    /**
     * Marks the draft menu by its holder type so click handlers can recognize it.
     */
    public static class HeroDraftHolder implements InventoryHolder {

        private Inventory inventory;

        @Override
        public Inventory getInventory() {
            return inventory;
        }

        public void setInventory(Inventory inventory) {
            this.inventory = inventory;
        }
    }

    /**
     * Resets picks, cooldowns and most per-player combat state for a new match. Webs, plague and
     * wither state are cleared by their own methods.
     */
    public void clearAll() {
        chosenHeroes.clear();
        cooldowns.clear();
        lastDamageTakenMillis.clear();
        bedrockStackStartMillis.clear();
        bedrockDamageSinceReset.clear();
        onslaughtTarget.clear();
        onslaughtStacks.clear();
        onslaughtLastHit.clear();
        tranceHitCounter.clear();
        retributionCharge.clear();
        retributionLastGain.clear();
        counterstrikeLastMillis.clear();
        rampageLifestealUntil.clear();
        diggerWalls.clear();
        pendingHeals.clear();
        medkitUntil.clear();
        medkitFraction.clear();
        medkitReadyAt.clear();
        stormAoeLastMillis.clear();
        // Cancels every pending anchor teleport task before dropping the map, so none fire after
        // the reset.
        for (AnchorCast cast : anchorCasts.values()) {
            plugin.getServer().getScheduler().cancelTask(cast.taskId);
        }
        anchorCasts.clear();
        anchorReadyAt.clear();
    }
}
