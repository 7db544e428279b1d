/*
 * Runs as a repeating task that, while the match is running, advances one shared run counter and
 * then, for every online player, syncs hotbar mirrors, ticks hero passives and refreshes talent
 * slots before applying item effects. Ghosts stop after the talent refresh, so item effects reach
 * only living players. Item effects are rebuilt from the equipped item counts on each run:
 * max-health and knockback-resistance modifiers are removed and re-added, short potion effects are
 * renewed, and absorption and health are topped up. Several effects fire only on runs where the
 * counter is a multiple of 2, 3 or 4, so their real rate depends on how often the task is
 * scheduled.
 */
package ru.privotix.items;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.attribute.AttributeModifier;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitRunnable;

import ru.privotix.economy.Economy;
import ru.privotix.heroes.HeroManager;
import ru.privotix.inventory.ItemChestManager;
import ru.privotix.levels.LevelManager;
import ru.privotix.levels.Talent;
import ru.privotix.match.MatchManager;
import ru.privotix.respawn.GhostManager;

/** Пока идёт матч, периодически обновляет пассивы героев и эффекты предметов игроков. */
public class ItemEffectTask extends BukkitRunnable {

    public static final long PERIOD_TICKS = 20L;
    private static final int EFFECT_DURATION_TICKS = 50; // чуть больше периода, чтобы эффекты не мигали

    /**
     * Upper bound of the tracked Life Bloom shield in absorption points; reached after ten
     * additions, which means ten runs whose counter is divisible by three.
     */
    private static final double LIFE_BLOOM_ABSORPTION_CAP = 10.0;
    // Поглощение, накопленное «Цветением жизни», по игрокам
    private final Map<UUID, Double> lifeBloomShield = new HashMap<>();
    /**
     * Health added on each run by tickNaturalRegen before debuff scaling; the next constant is the
     * value used with the Fortitude talent.
     */
    private static final double BASE_REGEN_PER_SECOND = 0.5;
    private static final double FORTITUDE_REGEN_PER_SECOND = 1.5;

    private final ItemChestManager chestManager;
    private final MatchManager matchManager;
    private final GhostManager ghostManager;
    private final Economy economy;
    private final LevelManager levelManager;
    private final ActiveItemManager activeItemManager;
    private final HeroManager heroManager;
    /**
     * Set after construction; while it is null, natural regeneration is applied without any block
     * or reduction.
     */
    private RegenDebuffManager regenDebuffManager;

    public void setRegenDebuffManager(RegenDebuffManager regenDebuffManager) {
        this.regenDebuffManager = regenDebuffManager;
    }

    /**
     * Counts runs made during a match and is shared by all players, so every player hits the
     * every-2nd, 3rd and 4th run effects on the same runs.
     */
    private int tickCounter = 0;

    /**
     * Name-based UUIDs come out the same on every run and restart, which lets each run find and
     * remove the modifier an earlier run added.
     */
    private static final UUID ITEM_HEALTH_ID =
            UUID.nameUUIDFromBytes("moba-item-health".getBytes());
    private static final UUID KNOCKBACK_RESISTANCE_ID =
            UUID.nameUUIDFromBytes("moba-knockback-resistance".getBytes());

    public ItemEffectTask(ItemChestManager chestManager, MatchManager matchManager,
                          GhostManager ghostManager, Economy economy, LevelManager levelManager,
                          ActiveItemManager activeItemManager, HeroManager heroManager) {
        this.chestManager = chestManager;
        this.matchManager = matchManager;
        this.ghostManager = ghostManager;
        this.economy = economy;
        this.levelManager = levelManager;
        this.activeItemManager = activeItemManager;
        this.heroManager = heroManager;
    }

    /** OBSIDIAN_SHIELD: +0.3 к сопротивлению отбрасыванию. Прежний модификатор снимается каждый тик. */
    private void applyKnockbackResistance(Player p, Set<MobaItem> items) {
        AttributeInstance attr = p.getAttribute(Attribute.KNOCKBACK_RESISTANCE);
        if (attr == null) return;
        // The modifier list is copied so that removal does not alter the collection being looped
        // over. Clearing first keeps a single shield modifier instead of adding one more per run,
        // and it drops the bonus once the shield is unequipped.
        for (AttributeModifier mod : new java.util.ArrayList<>(attr.getModifiers())) {
            if (KNOCKBACK_RESISTANCE_ID.equals(mod.getUniqueId())) {
                attr.removeModifier(mod);
            }
        }
        if (items.contains(MobaItem.OBSIDIAN_SHIELD)) {
            attr.addModifier(new AttributeModifier(
                    KNOCKBACK_RESISTANCE_ID, "moba_knockback_resistance", 0.3,
                    AttributeModifier.Operation.ADD_NUMBER));
        }
    }

    /** Пересчитывает бонус к максимуму здоровья от предметов и заново вешает один модификатор. */
    private void applyItemHealth(Player p, Map<MobaItem, Integer> items) {
        // Hearts are added per copy of each item, so two Giant Hearts give 5 hearts. Fire Will and
        // Ice Will also get a flat HP bonus below, so one copy adds 1.5 × 2 + 1 = 4 HP.
        double bonusHearts = 0;
        bonusHearts += 2.5 * items.getOrDefault(MobaItem.GIANT_HEART, 0);
        bonusHearts += 1.5 * items.getOrDefault(MobaItem.IRON_WILL, 0);
        bonusHearts += 3 * items.getOrDefault(MobaItem.DIAMOND_SKIN, 0);
        bonusHearts += 1.5 * items.getOrDefault(MobaItem.FIRE_WILL, 0);
        bonusHearts += 1.5 * items.getOrDefault(MobaItem.ICE_WILL, 0);

        AttributeInstance attr = p.getAttribute(Attribute.MAX_HEALTH);
        if (attr != null) {
            // Any modifier left from the previous run is removed before the new total is added, so
            // bonuses never pile up.
            for (AttributeModifier mod : new java.util.ArrayList<>(attr.getModifiers())) {
                if (ITEM_HEALTH_ID.equals(mod.getUniqueId())) {
                    attr.removeModifier(mod);
                }
            }
            // Сердца переводятся в ХП, плюс плоский бонус FIRE_WILL / ICE_WILL
            double bonus = bonusHearts * 2 + 1.0 * items.getOrDefault(MobaItem.FIRE_WILL, 0)
                    + 1.0 * items.getOrDefault(MobaItem.ICE_WILL, 0);
            // Example with base 20, one Giant Heart and Blood Pact: a bonus of 5 becomes 5 − 25 ×
            // 0.15 = 1.25, giving a max of 21.25. With no items, the pact alone gives −3 and a max
            // of 17.
            if (activeItemManager != null && activeItemManager.hasBloodPact(p.getUniqueId())) {
                // Кровавый договор: −15% от итогового максимума здоровья
                double base = attr.getBaseValue();
                bonus -= (base + bonus) * 0.15;
            }
            // A total of exactly 0 leaves the player with no modifier at all.
            if (bonus != 0.0) {
                // Максимум здоровья не опускается ниже 2 ХП
                double effective = Math.max(bonus, -(attr.getBaseValue() - 2.0));
                // With a base of 20 the floor is −18, so even a larger penalty leaves 2 HP.
                attr.addModifier(new AttributeModifier(ITEM_HEALTH_ID, "moba_item_health",
                        effective, AttributeModifier.Operation.ADD_NUMBER));
            }
            // Clamps current health when the max shrinks, for example after an item is removed. It
            // comes after the add so that getValue already includes the new modifier.
            if (p.getHealth() > attr.getValue()) p.setHealth(attr.getValue());
        }
    }

    /** «Цветение жизни»: каждые 3 тика задачи добавляет 1 ед. поглощения, не выше
     *  {@link #LIFE_BLOOM_ABSORPTION_CAP}. Потраченное поглощение уменьшает накопленный щит. */
    private void tickLifeBloom(Player p, Set<MobaItem> items) {
        UUID id = p.getUniqueId();
        if (!items.contains(MobaItem.LIFE_BLOOM)) {
            // Unequipping only drops the tracked value; absorption already on the player is not
            // removed.
            lifeBloomShield.remove(id);
            return;
        }
        double tracked = lifeBloomShield.getOrDefault(id, 0.0);
        double actual = p.getAbsorptionAmount();
        // Absorption spent on damage since the last run lowers the tracked shield. For example,
        // tracked 4 with actual 2.5 continues from 2.5.
        if (actual < tracked) tracked = actual;
        if (tickCounter % 3 == 0 && tracked < LIFE_BLOOM_ABSORPTION_CAP) {
            // On a run divisible by three, 2.5 becomes 3.5, and 9.5 is capped at 10.
            tracked = Math.min(LIFE_BLOOM_ABSORPTION_CAP, tracked + 1.0);
        }
        lifeBloomShield.put(id, tracked);
        // This only ever raises absorption, so a larger amount from another source is not cut down
        // to the tracked value.
        if (tracked > 0 && p.getAbsorptionAmount() < tracked) {
            p.setAbsorptionAmount(tracked);
        }
    }

    /** Замена ванильной естественной регенерации (её отменяет {@link NaturalRegenListener#onRegain}):
     *  0.5 ХП за тик задачи, с талантом «Стойкость» — 1.5. */
    private void tickNaturalRegen(Player p, Set<Talent> talents) {
        double perSecond = talents.contains(Talent.FORTITUDE)
                ? FORTITUDE_REGEN_PER_SECOND : BASE_REGEN_PER_SECOND;
        if (regenDebuffManager != null) {
            // A block makes this 0 and ends the method; a debuff keeps 60%, so 1.5 becomes 0.9.
            perSecond = regenDebuffManager.scale(p.getUniqueId(), perSecond);
        }
        if (perSecond <= 0) return;
        AttributeInstance maxAttr = p.getAttribute(Attribute.MAX_HEALTH);
        if (maxAttr == null) return;
        double max = maxAttr.getValue();
        // Nothing happens at or above max; otherwise the step stops at max, so 19.8 of 20 with 1.5
        // ends at 20.
        if (p.getHealth() >= max) return;
        p.setHealth(Math.min(max, p.getHealth() + perSecond));
    }

    @Override
    public void run() {
        // Outside a match the counter does not advance, so the 2/3/4-run cadence resumes where it
        // stopped.
        if (!matchManager.isRunning()) return;
        tickCounter++;
        boolean stormChargeTick = tickCounter % 4 == 0;
        // Called once per run, not once per player.
        if (heroManager != null) heroManager.tickHunterWebs();
        for (Player p : Bukkit.getOnlinePlayers()) {
            chestManager.syncHotbarMirrors(p, activeItemManager);

            if (heroManager != null) {
                heroManager.updateCooldownDisplay(p);
                // С талантом заряда накопление идёт вдвое чаще
                boolean tickStormCharge = heroManager.hasChargeTalent(p)
                        ? tickCounter % 2 == 0 : stormChargeTick;
                if (tickStormCharge) heroManager.tickStormCharge(p);
                heroManager.tickBandages(p);
                heroManager.tickWitherSpeed(p);
                heroManager.tickSufferingAura(p);
                heroManager.tickRotStacks(p);
            }

            levelManager.refreshTalentSlots(p);

            // Эффекты предметов призракам не применяются
            if (ghostManager.isGhost(p.getUniqueId())) continue;

            // An item counts as equipped when it is a key in the map; its count feeds the stacking
            // health bonus.
            Map<MobaItem, Integer> itemEquipped = chestManager.getEquippedCounts(p);
            Set<MobaItem> equipped = itemEquipped.keySet();
            Set<Talent> talents = levelManager.getTalents(p.getUniqueId());

            // Health is recalculated before the Diamond Skin check and the regen step, so both
            // compare against the updated max.
            applyItemHealth(p, itemEquipped);
            applyKnockbackResistance(p, equipped);

            if (equipped.contains(MobaItem.SPRING_BOOTS) || equipped.contains(MobaItem.SWIFT_CLOAK)) {
                // Amplifier 0 is the first level of the effect; particles and the icon are hidden.
                p.addPotionEffect(new PotionEffect(PotionEffectType.JUMP_BOOST,
                        EFFECT_DURATION_TICKS, 0, true, false, false));
            }
            if (equipped.contains(MobaItem.FEATHER_SOLE) || equipped.contains(MobaItem.SWIFT_CLOAK)) {
                // This clears the fall distance gathered so far on each run, so a fall that spans
                // runs starts again from zero.
                p.setFallDistance(0f);
            }
            // OBSIDIAN_SHIELD тушит горение раз в 4 тика задачи
            if (tickCounter % 4 == 0 && equipped.contains(MobaItem.OBSIDIAN_SHIELD)
                    && p.getFireTicks() > 0) {
                p.setFireTicks(0);
            }
            // DIAMOND_SKIN: скорость, пока здоровья меньше половины
            if (equipped.contains(MobaItem.DIAMOND_SKIN)) {
                AttributeInstance maxAttr = p.getAttribute(Attribute.MAX_HEALTH);
                // With a max of 20, speed is given only below 10 health.
                if (maxAttr != null && p.getHealth() < maxAttr.getValue() * 0.5) {
                    p.addPotionEffect(new PotionEffect(PotionEffectType.SPEED,
                            EFFECT_DURATION_TICKS, 0, true, false, false));
                }
            }
            tickLifeBloom(p, equipped);
            // Runs last, so it heals against the max health set earlier in this same run.
            tickNaturalRegen(p, talents);
        }
    }
}
