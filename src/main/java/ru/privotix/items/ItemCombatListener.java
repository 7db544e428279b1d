package ru.privotix.items;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.ChatColor;
import org.bukkit.Sound;
import org.bukkit.attribute.Attribute;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.projectiles.ProjectileSource;

import ru.privotix.combat.PlagueDotManager;
import ru.privotix.combat.PseudoRandom;
import ru.privotix.creeps.CreepKeys;
import ru.privotix.heroes.Ability;
import ru.privotix.heroes.Hero;
import ru.privotix.heroes.HeroManager;
import ru.privotix.inventory.ItemChestManager;
import ru.privotix.lang.Lang;
import ru.privotix.levels.LevelManager;
import ru.privotix.levels.Talent;
import ru.privotix.match.MatchManager;

/**
 * Implements combat-related items:
 *  - Whetstone (+0.75 melee damage per stack)
 *  - Flame Blade / Frost Shard (burn / slow per stack)
 *  - Vampire Blade (lifesteal 8%)
 *  - War Edge talent (+6 damage)
 *  - Swift Cloak (+10% damage while airborne)
 *  - Feather Sole + Swift Cloak (no fall damage)
 *  - Guardian Plate (-8% incoming damage per stack)
 *  - Anvil (half damage once every 5s)
 *  - Whetstone x3 (+10% damage taken)
 */
public class ItemCombatListener implements Listener {

    private final ItemChestManager chestManager;
    private final MatchManager matchManager;
    private final LevelManager levelManager;
    private final HeroManager heroManager;
    private final CreepKeys creepKeys;
    private final ActiveItemManager activeItemManager;
    private PlagueDotManager plagueDotManager;
    public void setPlagueDotManager(PlagueDotManager m){ this.plagueDotManager = m; }
    /**
     * Without the manager, a plain potion effect is applied, which carries no link to the
     * attacker.
     */
    private void applyPoison(LivingEntity t, Player attacker, int dur, int amp){
        if (plagueDotManager != null) plagueDotManager.applyPoison(t, attacker, dur, amp);
        else t.addPotionEffect(new PotionEffect(PotionEffectType.POISON, dur, amp, true, true, true));
    }
    private void applyWither(LivingEntity t, Player attacker, int dur, int amp){
        if (plagueDotManager != null) plagueDotManager.applyWither(t, attacker, dur, amp);
        else t.addPotionEffect(new PotionEffect(PotionEffectType.WITHER, dur, amp, true, true, true));
    }

    private RegenDebuffManager regenDebuffManager;
    public void setRegenDebuffManager(RegenDebuffManager m) { this.regenDebuffManager = m; }
    /**
     * The vanilla and custom Strength values are per effect level, where level = amplifier + 1.
     */
    private static final double MELEE_DAMAGE_SCALE = 0.75;
    private static final double VANILLA_STRENGTH_DAMAGE_PER_LEVEL = 3.0;
    private static final double STRENGTH_DAMAGE_PER_LEVEL = 1.5;

    // Per-player trigger-cooldown maps
    private final Map<UUID, Long> blindCloakLastTrigger = new HashMap<>();
    /**
     * All cooldowns are in milliseconds of wall-clock time, compared against
     * System.currentTimeMillis.
     */
    private static final long BLIND_CLOAK_COOLDOWN_MILLIS = 5_000L;

    private final Map<UUID, Long> anvilLastTrigger = new HashMap<>();
    private static final long ANVIL_COOLDOWN_MILLIS = 5_000L;
    private static final double ANVIL_DAMAGE_MULTIPLIER = 0.5;
    private final Map<UUID, Long> venomLastProc = new HashMap<>();
    private static final long VENOM_COOLDOWN_MILLIS = 5_000L;
    private final Map<UUID, Long> overheatReadyAtMillis = new HashMap<>();
    private static final long OVERHEAT_INTERVAL_MILLIS = 8_000L;
    private final Map<UUID, Long> fireWillLastRoll = new HashMap<>();
    private final Map<UUID, Long> iceWillLastRoll = new HashMap<>();
    private static final String FIRE_WILL_KEY = "fire_will";
    private static final String ICE_WILL_KEY = "ice_will";
    private static final double WILL_BASE_CHANCE = 0.15;
    private static final long WILL_ROLL_COOLDOWN_MILLIS = 5_000L;
    private final FreezeManager freezeManager;
    private final Map<UUID, Long> drumLastProc = new HashMap<>();
    private static final long DRUM_COOLDOWN_MILLIS = 15_000L;
    private static final int DRUM_EFFECT_TICKS = 80;
    /**
     * A UUID is present only while its counterstrike damage call is running.
     */
    private final Set<UUID> reflectedDamage = new HashSet<>();
    private static final int FROST_ROD_SECONDS = 4;
    private final PseudoRandom pseudoRandom;

    /**
     * Returns true if the owner carries a Battle Drum and its 15s cooldown is up;
     * the cooldown restarts on success.
     */
    private boolean tryProcDrum(Player owner) {
        if (!chestManager.getEquipped(owner).contains(MobaItem.BATTLE_DRUM)) {
            return false;
        }
        long now = System.currentTimeMillis();
        Long last = drumLastProc.get(owner.getUniqueId());
        // Cooldown restarts only on a successful proc; a blocked attempt leaves the timestamp
        // unchanged.
        if (last != null && now - last < DRUM_COOLDOWN_MILLIS) {
            return false;
        }
        drumLastProc.put(owner.getUniqueId(), now);
        return true;
    }

    public ItemCombatListener(ItemChestManager chestManager,
                              MatchManager matchManager,
                              LevelManager levelManager,
                              HeroManager heroManager,
                              CreepKeys creepKeys,
                              ActiveItemManager activeItemManager, FreezeManager freezeManager, PseudoRandom pseudoRandom) {
        this.pseudoRandom = pseudoRandom;
        this.creepKeys = creepKeys;
        this.chestManager = chestManager;
        this.matchManager = matchManager;
        this.levelManager = levelManager;
        this.heroManager = heroManager;
        this.activeItemManager = activeItemManager;
        this.freezeManager = freezeManager;
    }

    // ------------------------------------------------------------------
    // Fall damage suppression (Feather Sole + Swift Cloak)
    // ------------------------------------------------------------------
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onFallDamage(EntityDamageEvent event) {
        // Runs at HIGHEST priority and skips events already cancelled. Either item alone cancels
        // all fall damage.
        if (event.getCause() != EntityDamageEvent.DamageCause.FALL) return;
        if (!(event.getEntity() instanceof Player player)) return;
        Set<MobaItem> items = chestManager.getEquipped(player);
        if (items.contains(MobaItem.FEATHER_SOLE) || items.contains(MobaItem.SWIFT_CLOAK)) {
            event.setCancelled(true);
        }
    }

    // ------------------------------------------------------------------
    // Outgoing damage modifiers (Whetstone / Edges / Blades / Cloak)
    // ------------------------------------------------------------------
    @EventHandler(ignoreCancelled = true)
    public void onDamage(EntityDamageByEntityEvent event) {
        // Outside a running match, none of the item, talent or hero effects apply, including
        // defender reductions.
        if (!matchManager.isRunning()) return;
        Player attacker = resolveAttacker(event);
        boolean meleeAttack = event.getDamager() instanceof Player;
        boolean abilityDamage = activeItemManager != null && attacker != null
                && activeItemManager.isCastingItemDamage(attacker.getUniqueId());
        // Bulwark blocks hits both to and from its holder, unless the damage comes from an item
        // ability cast.
        if (!abilityDamage && activeItemManager != null) {
            if (event.getEntity() instanceof Player defender
                    && activeItemManager.isBulwarkActive(defender.getUniqueId())) {
                event.setCancelled(true);
                return;
            }
            if (attacker != null && activeItemManager.isBulwarkActive(attacker.getUniqueId())) {
                event.setCancelled(true);
                attacker.sendActionBar(LegacyComponentSerializer.legacySection()
                        .deserialize(Lang.text(attacker, "§8Бастион: твой физический урон не проходит.", "§8Bulwark: your physical damage is blocked.")));
                return;
            }
        }

        // Hunter Patience shield — absorbs incoming damage.
        if (event.getEntity() instanceof Player defender && heroManager != null && attacker != null) {
            double absorb = heroManager.consumePatienceShield(defender);
            if (absorb > 0) {
                double reduced = Math.max(0, event.getDamage() - absorb);
                event.setDamage(reduced);
                // When the shield absorbs the whole hit, the handler returns early. Damage-taken
                // recording and every later step are skipped for that hit.
                if (reduced <= 0) { event.setCancelled(true); return; }
            }
            heroManager.recordDamageTaken(defender.getUniqueId());
        }

        // Bedrock builds up on the defender; taking damage interrupts an anchor cast.
        if (event.getEntity() instanceof Player defender && heroManager != null) {
            // Read before this handler's own setDamage calls, so Bedrock counts the damage before
            // item modifiers.
            heroManager.recordDamageForBedrock(defender.getUniqueId(), event.getFinalDamage());
            if (heroManager.isAnchorCasting(defender.getUniqueId())) heroManager.interruptAnchorCast(defender);
        }

        // Damage-over-time ticks attributed to a player skip both the outgoing modifiers and
        // lifesteal, so a DoT tick is not boosted again by items.
        boolean dotSkip = attacker != null && plagueDotManager != null
                && plagueDotManager.isDotTick(attacker.getUniqueId());
        // Hunter's fixed-damage arrows bypass the outgoing modifiers.
        boolean fixedArrow = heroManager != null && heroManager.isFixedDamageArrow(event.getDamager());
        // Fixed-damage arrows keep their damage as is, with no item or talent bonus. So does a
        // reflected counterstrike hit.
        if (attacker != null && !dotSkip && !fixedArrow && !reflectedDamage.contains(attacker.getUniqueId())) {
            Map<MobaItem, Integer> perItemCounts = chestManager.getEquippedCounts(attacker);
            Set<MobaItem> items = perItemCounts.keySet();
            Set<Talent> talents = levelManager.getTalents(attacker.getUniqueId());
            double damage = event.getDamage();

            // Whetstone: +0.75 melee damage per stack (for all melee, including PvE)
            if (meleeAttack) {
                int whetstoneStacks = perItemCounts.getOrDefault(MobaItem.WHETSTONE, 0);
                // Applies to any direct player hit, creeps included. For example, 2 stacks add 1.5
                // before scaling.
                damage += 0.75 * whetstoneStacks;
            }
            // Flat talent bonuses
            if (talents.contains(Talent.SHARPNESS)) {
                damage += 1.0;
            }
            if (talents.contains(Talent.FURY)) {
                damage += 1.0;
            }

            if (heroManager != null) damage += heroManager.guardianBannerBonus(attacker); // Support Guardian Banner aura

            if (heroManager != null && heroManager.hasPassive(attacker.getUniqueId(), Ability.HUNTER_PATIENCE)) { // +1 damage per Patience stack
                damage += heroManager.getPatienceStacks(attacker.getUniqueId());
            }
            if (talents.contains(Talent.WAR_C_EDGE)) {
                damage += 6.0; // War Edge talent bonus
            }
            // ========== Advanced item effects ==========
            // Blood Pact: +15% outgoing damage.
            if (activeItemManager != null && activeItemManager.hasBloodPact(attacker.getUniqueId())) {
                // Multiplies the flat bonuses added above. Flat bonuses added further down
                // (Onslaught, Rampage, Overheat, Meteor Shard) are not multiplied by it.
                damage *= 1.15;
            }
            // Hunter's Mark: +20% damage vs creeps (PvE).
            if (perItemCounts.containsKey(MobaItem.HUNTERS_MARK) && creepKeys != null) {
                // A target counts as a creep only if its data container holds the creep byte key.
                if (event.getEntity().getPersistentDataContainer()
                        .has(creepKeys.isCreep, CreepKeys.BYTE)) {
                    damage *= 1.20;
                }
            }
            // Swift Cloak: +10% damage while airborne.
            if (items.contains(MobaItem.SWIFT_CLOAK) && !attacker.isOnGround()) {
                damage *= 1.10;
            }

            // Lifesteal is handled below.

            // Edge effects on hit -- only for living entities
            if (event.getEntity() instanceof LivingEntity living) {
                // Battle Trance: +50% damage when the trance triggers.
                if (talents.contains(Talent.BATTLE_TRANCE) && heroManager != null) {
                    // Called on every hit against a living target while the talent is held, so the
                    // trance counter advances even when it does not trigger.
                    if (heroManager.countAndCheckTrance(attacker.getUniqueId())) {
                        damage *= 1.50;
                    }
                }

                // Onslaught: consumed stacks on this target add flat damage.
                if (heroManager != null && heroManager.hasPassive(attacker.getUniqueId(), Ability.WAR_ONSLAUGHT)) {
                    damage += heroManager.consumeOnslaughtBonus(attacker.getUniqueId(), living.getUniqueId());
                }
                // Rampage: bonus damage on a rampage strike.
                if (meleeAttack && heroManager != null) {
                    double rampageBonus = heroManager.tryRampageStrike(attacker);
                    if (rampageBonus > 0) {
                        damage += rampageBonus;
                        attacker.sendActionBar(LegacyComponentSerializer.legacySection()
                            .deserialize(Lang.text(attacker, "§4Буйство! §7+5 урона.", "§4Rampage! §7+5 damage.")));
                    }
                }
            }
            // Overheat (Dual Blade): +6 damage at most once every 8s
            if (items.contains(MobaItem.DUAL_BLADE)) {
                long nowMillis = System.currentTimeMillis();
                Long readyAt = overheatReadyAtMillis.get(attacker.getUniqueId());
                if (readyAt == null || nowMillis >= readyAt) {
                    damage += 6.0;
                    // Stores the next ready time rather than the last trigger time, unlike the
                    // other cooldown maps.
                    overheatReadyAtMillis.put(attacker.getUniqueId(), nowMillis + OVERHEAT_INTERVAL_MILLIS);
                    attacker.sendMessage("§d" + Lang.text(attacker,
                            "Перегрев! §7+6 урона.", "Overheat! §7+6 damage."));
                }
            }
            // Battle Drum on attack: speed, 15s cooldown
            if (tryProcDrum(attacker)) {
                // 80 ticks is 4s of Speed I.
                attacker.addPotionEffect(new PotionEffect(PotionEffectType.SPEED, DRUM_EFFECT_TICKS, 0, true, true, true));
                attacker.playSound(attacker.getLocation(), Sound.EVENT_RAID_HORN, 0.5f, 1.5f);
            }

            // Level progression: per-level damage multiplier.
            damage *= levelManager.getLevelDamageMultiplier(attacker.getUniqueId());
                // Meteor Shard: stored charges are consumed as bonus damage on this hit.
                if (items.contains(MobaItem.METEOR_SHARD) && activeItemManager != null) {
                    double bonusFromCharges = activeItemManager.consumeMeteorShardCharge(attacker);
                    if (bonusFromCharges > 0) {
                        damage += bonusFromCharges;
                    }
                }
            

            // The melee scale is applied after every flat and percentage bonus and after the level
            // multiplier. It therefore shrinks all of them, e.g. a final 10 becomes 7.5.
            if (meleeAttack) damage *= MELEE_DAMAGE_SCALE;
            if (meleeAttack && heroManager != null) damage = heroManager.applyDiamondEye(attacker, damage, true); // Support Diamond Eye boost
            // Replace the vanilla Strength bonus with the custom one (none for Hunter).
            if (meleeAttack) {
                PotionEffect strength = attacker.getPotionEffect(PotionEffectType.STRENGTH);
                if (strength != null) {
                    int bukkitLevel = strength.getAmplifier() + 1;
                    boolean isHunter = heroManager != null && heroManager.getHero(attacker.getUniqueId()) == Hero.HUNTER;
                    double custom = isHunter ? 0.0 : STRENGTH_DAMAGE_PER_LEVEL * bukkitLevel;
                    // Strips the vanilla Strength bonus and adds the custom one, floored at 1.0.
                    // For example, Strength II gives level 2: damage of 10 becomes 10 - 6 + 3 =
                    // 7, or 10 - 6 = 4 for the Hunter.
                    damage = Math.max(1.0, damage - VANILLA_STRENGTH_DAMAGE_PER_LEVEL * bukkitLevel + custom);
                }
            }
            event.setDamage(damage);

            if (event.getEntity() instanceof LivingEntity victim) {
                // Flame Blade: 1.5s burn per stack; Dual Blade: min 2s burn.
                double burnDuration = 1.5 * perItemCounts.getOrDefault(MobaItem.FLAME_BLADE, 0);
                if (items.contains(MobaItem.DUAL_BLADE)) burnDuration = Math.max(burnDuration, 2.0);
                if (items.contains(MobaItem.FIRE_WILL)) burnDuration = Math.max(burnDuration, 5.0); // Fire Will: min 5s burn
                if (burnDuration > 0) {
                    // Keeps the longer of the current and new burn, so a short burn never cuts an
                    // existing one. For example, 3 Flame Blades give 4.5s = 90 ticks.
                    victim.setFireTicks(Math.max(victim.getFireTicks(), (int) (burnDuration * 20)));
                }
                // Frost Shard: 1s slow per stack; Dual Blade: min 1.5s slow.
                double slowDuration = 1.0 * perItemCounts.getOrDefault(MobaItem.FROST_SHARD, 0);
                if (items.contains(MobaItem.DUAL_BLADE)) slowDuration = Math.max(slowDuration, 1.5);
                if (items.contains(MobaItem.ICE_WILL)) slowDuration = Math.max(slowDuration, 2.5); // Ice Will: min 2.5s
                if (items.contains(MobaItem.FROST_ROD)) slowDuration = Math.max(slowDuration, FROST_ROD_SECONDS);
                if (slowDuration > 0) {
                    // Amplifier 1 is Slowness II. Durations are in ticks (20 per second), e.g.
                    // 2.5s is 50 ticks.
                    victim.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS,
                            (int) (slowDuration * 20), 1, true, true, true));
                }
                // Frost Rod: 4s regen block on hit (dedicated debuff in RegenDebuffManager).
                if (items.contains(MobaItem.FROST_ROD) && regenDebuffManager != null && victim instanceof Player victimPlayer) {
                    regenDebuffManager.blockRegen(victimPlayer.getUniqueId(), FROST_ROD_SECONDS);
                }
                // Venom Tip / Venom Bite: 2s poison, 5s cooldown.
                if (items.contains(MobaItem.VENOM_TIP) || items.contains(MobaItem.VENOM_BITE)) {
                    long now = System.currentTimeMillis();
                    Long lastProc = venomLastProc.get(attacker.getUniqueId());
                    if (lastProc == null || now - lastProc >= VENOM_COOLDOWN_MILLIS) {
                        venomLastProc.put(attacker.getUniqueId(), now);
                        // 40 ticks is 2s on a 5s cooldown. Venom Tip holders also get the 80-tick
                        // poison below on every hit.
                        applyPoison(victim, attacker, 40, 0);
                    }
                }
                // Fire Will: chance to set the target burning for 10s.
                if (items.contains(MobaItem.FIRE_WILL) && rollWill(attacker, FIRE_WILL_KEY, fireWillLastRoll)) {
                    // 200 ticks is 10s.
                    victim.setFireTicks(Math.max(victim.getFireTicks(), 200));
                    attacker.sendMessage("§6" + Lang.text(attacker, "Огненная воля! §7Цель горит 10 сек.", "Will of Fire! §7Target burns for 10 sec."));
                }
                // Venom Tip: 4s poison on every hit.
                if (items.contains(MobaItem.VENOM_TIP)) {
                    applyPoison(victim, attacker, 80, 0);
                }
            }
        }

        // Defender-side modifiers
        if (event.getEntity() instanceof Player defender) {
            Set<MobaItem> items = chestManager.getEquipped(defender);

            // Hero retribution + counterstrike
            if (heroManager != null) {
                // Read after the outgoing modifiers but before the defender-side multiplier below
                // is applied.
                double dmgTaken = event.getFinalDamage();
                heroManager.addRetributionCharge(defender, dmgTaken);
                if (attacker != null && !attacker.equals(defender)) {
                    double counterDamage = heroManager.tryCounterstrike(defender, dmgTaken);
                    if (counterDamage > 0) {
                        // Keyed by the defender, who is the attacker in the nested event fired by
                        // attacker.damage. This lets the outgoing modifiers and the lifesteal check
                        // skip that nested hit. The finally block clears the mark even if the
                        // damage call throws.
                        reflectedDamage.add(defender.getUniqueId());
                        try {
                            // Marked as reflected so the nested event grants no lifesteal.
                            attacker.damage(counterDamage, defender);
                        } finally { reflectedDamage.remove(defender.getUniqueId()); }
                        defender.playSound(defender.getLocation(), Sound.ENTITY_PLAYER_ATTACK_CRIT, 1f, 0.8f);
                        defender.sendMessage(ChatColor.RED + Lang.text(defender, "Контрудар! ", "Counterstrike! ")
                                           + ChatColor.GRAY + String.format("%.0f", counterDamage));
                    }
                }
            }

            // Battle Drum on hit: strength, shared 15s cooldown
            if (tryProcDrum(defender)) {
                defender.addPotionEffect(new PotionEffect(PotionEffectType.STRENGTH, DRUM_EFFECT_TICKS, 0, true, true, true));
                defender.playSound(defender.getLocation(), Sound.EVENT_RAID_HORN, 0.5f, 0.9f);
            }

            // Stacking damage reductions (multiplicative layers)
            double multiplier = 1.0;
            // Guardian Plate: -8% per stack
            int plateStacks = chestManager.getEquippedCounts(defender).getOrDefault(MobaItem.GUARDIAN_PLATE, 0);
            // Plates stack multiplicatively: 3 stacks give 0.92^3 ≈ 0.779, about 22% less damage
            // rather than 24%.
            for (int i = 0; i < plateStacks; i++) {
                multiplier *= 0.92;
            }
            // Guardian aura damage reduction.
            if (heroManager != null) {
                multiplier *= heroManager.guardianAuraMultiplier(defender);
            }
            // Bedrock damage reduction.
            if (heroManager != null) multiplier *= heroManager.getBedrockMultiplier(defender);
            // Anvil / Obsidian Shield: half damage once every 5s
            if (items.contains(MobaItem.ANVIL) || items.contains(MobaItem.OBSIDIAN_SHIELD)) {
                long now = System.currentTimeMillis();
                Long last = anvilLastTrigger.get(defender.getUniqueId());
                if (last == null || now - last >= ANVIL_COOLDOWN_MILLIS) {
                    anvilLastTrigger.put(defender.getUniqueId(), now);
                    // Once ready, the halving triggers on the next hit regardless of its size and
                    // restarts the 5s cooldown.
                    multiplier *= ANVIL_DAMAGE_MULTIPLIER;
                    defender.getWorld().playSound(defender.getLocation(),
                            Sound.BLOCK_ANVIL_LAND, 0.6f, 1.6f);
                }
            }
            // Whetstone x3: +10% damage taken
            int whetstoneStacks = chestManager.getEquippedCounts(defender).getOrDefault(MobaItem.WHETSTONE, 0);
            // A drawback of stacking Whetstones: at 3 or more stacks the holder takes 10% more
            // damage.
            if (whetstoneStacks >= 3) {
                multiplier *= 1.10;
            }
            // Damage is only rewritten when some layer changed the multiplier.
            if (multiplier != 1.0) {
                event.setDamage(event.getDamage() * multiplier);
            }

            // Blind Cloak: 2s darkness on the damager, 5s cooldown
            if (items.contains(MobaItem.BLIND_CLOAK) && event.getDamager() instanceof LivingEntity damager) {
                long now = System.currentTimeMillis();
                Long last = blindCloakLastTrigger.get(defender.getUniqueId());
                if (last == null || now - last >= BLIND_CLOAK_COOLDOWN_MILLIS) {
                    blindCloakLastTrigger.put(defender.getUniqueId(), now);
                    damager.addPotionEffect(new PotionEffect(PotionEffectType.DARKNESS, 40, 0, true, true, true));
                }
            }
            // Ice Will: 15% chance to freeze the melee attacker for 1.5 s.
            if (items.contains(MobaItem.ICE_WILL) && meleeAttack && event.getDamager() instanceof Player mAtt) {
                if (rollWill(defender, ICE_WILL_KEY, iceWillLastRoll) && freezeManager != null) {
                    freezeManager.freezeMillis(mAtt, 1500L);
                    mAtt.sendMessage("§b" + Lang.text(mAtt, "Ледяная воля! §7Тебя заморозили на 1.5 сек.", "Will of Ice! §7You're frozen for 1.5 sec."));
                }
            }
            // Thorn Shell: reflect 20% (+30% while the thorn boost is active) of melee damage; ranged hits don't trigger.
            if (items.contains(MobaItem.THORN_SHELL)) {
                // Projectiles are excluded. Any living direct damager, including creeps, takes the
                // reflected damage.
                if (!(event.getDamager() instanceof Projectile)) {
                    if (event.getDamager() instanceof LivingEntity meleeAttacker) {
                        double reflectFrac = 0.20;
                        if (activeItemManager != null && activeItemManager.isThornBoostActive(defender.getUniqueId())) {
                            reflectFrac += 0.30;
                        }
                        // Uses final damage after the defender's reductions. For example, 10 final
                        // with the thorn boost active reflects 5. The reflected hit is not marked
                        // in reflectedDamage.
                        double reflected = event.getFinalDamage() * reflectFrac;
                        if (reflected > 0) meleeAttacker.damage(reflected);
                    }
                }
            }
        }

        // Lifesteal
        if (attacker != null
                && !reflectedDamage.contains(attacker.getUniqueId())
                && (plagueDotManager == null || !plagueDotManager.isDotTick(attacker.getUniqueId()))) {
            double lifestealFrac = 0.0;
            if (chestManager.getEquipped(attacker).contains(MobaItem.VAMPIRE_BLADE)) {
                lifestealFrac += 0.08;
            }
            // Venom Bite passive: +8% lifesteal
            if (chestManager.getEquipped(attacker).contains(MobaItem.VENOM_BITE)) {
                lifestealFrac += 0.08;
            }
            // Rampage lifesteal (additive with Vampire Blade and Venom Bite).
            if (heroManager != null) lifestealFrac += heroManager.getRampageLifestealFraction(attacker.getUniqueId());
            if (lifestealFrac > 0) {
                // Based on final damage after the defender's reductions and capped at max health.
                // For example, 10 final with Vampire Blade and Venom Bite heals 1.6.
                double heal = event.getFinalDamage() * lifestealFrac;
                if (heal > 0) {
                    double maxHp = attacker.getAttribute(Attribute.MAX_HEALTH).getValue();
                    attacker.setHealth(Math.min(maxHp, attacker.getHealth() + heal));
                }
            }
            // Bandage passive: records the dealt damage.
            if (heroManager != null) heroManager.recordBandageHit(attacker, event.getFinalDamage());
        }
    }

    /**
     * Only a direct player hit or a projectile shot by a player counts. For mobs and other sources
     * this returns null and all attacker-side logic is skipped.
     */
    private Player resolveAttacker(EntityDamageByEntityEvent event) {
        if (event.getDamager() instanceof Player p) {
            return p;
        }
        if (event.getDamager() instanceof Projectile proj) {
            ProjectileSource source = proj.getShooter();
            if (source instanceof Player p) {
                return p;
            }
        }
        return null;
    }

    // ---------------------------------------------------------------
    // Random "will" procs (Fire Will / Ice Will) — symmetric, with per-holder cooldown.
    // ---------------------------------------------------------------

    /** Rolls a will proc for {@code holder} if the cooldown is up. Returns true on success (cooldown reset). */
    private boolean rollWill(Player holder, String roll, Map<UUID, Long> lastMap) {
        long now = System.currentTimeMillis();
        Long last = lastMap.get(holder.getUniqueId());
        if (last != null && now - last < WILL_ROLL_COOLDOWN_MILLIS) return false;
        lastMap.put(holder.getUniqueId(), now);
        // The cooldown is stamped before the roll, so a failed roll also uses up the 5s window. A
        // holder gets at most one 15% chance per window.
        return pseudoRandom.roll(holder.getUniqueId(), roll, WILL_BASE_CHANCE);
    }
}
