/*
 * Deals poison and wither damage over time, as vanilla potion effects or, for entity types in the
 * immune sets, as in-memory DOT records that tick() turns into damage. Plain DOTs are kept per
 * target as a list with one entry per damage rate. Wither stacks are one record per target whose
 * damage scales with the stack count. Both kinds expire by wall-clock time and are pruned inside
 * tick(). While a DOT hit lands, the source id sits in tickingSources so isDotTick() can tell it
 * apart from a direct hit.
 */
package ru.privotix.combat;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Particle;
import org.bukkit.Server;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.Vector;

/**
 * Урон во времени ядом и увяданием. Целям, на которых ванильный эффект не действует,
 * урон наносится собственным DOT; отдельно ведутся стопки увядания.
 */
public class PlagueDotManager {

    /**
     * Damage per second at amplifier 0; each amplifier level adds one more base, so amplifier 2
     * gives 0.8 × 3 = 2.4 per second.
     */
    private static final double POISON_DPS_BASE = 0.8;
    private static final double WITHER_DPS_BASE = 0.5;

    /**
     * Цели, которым яд наносится через DOT вместо ванильного эффекта.
     */
    private static final Set<EntityType> POISON_IMMUNE = EnumSet.of(
            EntityType.ZOMBIE, EntityType.ZOMBIE_VILLAGER, EntityType.HUSK, EntityType.DROWNED,
            EntityType.SKELETON, EntityType.STRAY, EntityType.WITHER_SKELETON,
            EntityType.ZOMBIFIED_PIGLIN, EntityType.ZOGLIN,
            EntityType.PHANTOM, EntityType.SKELETON_HORSE, EntityType.ZOMBIE_HORSE,
            EntityType.WITHER, EntityType.IRON_GOLEM, EntityType.WITCH);

    /**
     * Цели, которым увядание наносится через DOT вместо ванильного эффекта.
     */
    private static final Set<EntityType> WITHER_IMMUNE = EnumSet.of(
            EntityType.WITHER_SKELETON, EntityType.WITHER);

    /** Источники, от имени которых прямо сейчас наносится урон DOT. */
    private final Set<UUID> tickingSources = new HashSet<>();
    /**
     * Target id to its plain DOTs; addDot merges equal rates, so each rate appears at most once
     * per target.
     */
    private final Map<UUID, List<Dot>> active = new HashMap<>();
    /**
     * Target id to its single wither-stack record, ticked and expired separately from the plain
     * DOTs.
     */
    private final Map<UUID, StackDot> witherStacks = new HashMap<>();

    /**
     * Дать яд: иммунным целям — DOT ({@link #POISON_DPS_BASE} × (amplifier + 1) в секунду),
     * остальным — ванильный эффект отравления.
     */
    public void applyPoison(LivingEntity target, Player source, int durationTicks, int amplifier) {
        // Immune types take the custom DOT so the damage still lands; its rate is per second,
        // while the duration stays in ticks until addDot converts it.
        if (POISON_IMMUNE.contains(target.getType())) {
            addDot(target, source, POISON_DPS_BASE * (amplifier + 1), durationTicks);
        } else {
            target.addPotionEffect(new PotionEffect(PotionEffectType.POISON,
                    durationTicks, amplifier, true, true, true));
        }
    }

    /**
     * Same split as applyPoison, using WITHER_IMMUNE; amplifier 1 on a wither skeleton gives 0.5 ×
     * 2 = 1.0 damage per second.
     */
    public void applyWither(LivingEntity target, Player source, int durationTicks, int amplifier) {
        if (WITHER_IMMUNE.contains(target.getType())) {
            addDot(target, source, WITHER_DPS_BASE * (amplifier + 1), durationTicks);
        } else {
            target.addPotionEffect(new PotionEffect(PotionEffectType.WITHER,
                    durationTicks, amplifier, true, true, true));
        }
    }

    /**
     * Добавить стопки увядания (не больше cap). Одна запись на цель; длительность
     * продлевается до наибольшей, после неё стопки сгорают.
     */
    public void applyWitherStacks(LivingEntity target, Player source, int add, int cap,
                                  double dpsPerStack, int durationTicks) {
        if (target == null || add <= 0 || dpsPerStack <= 0 || durationTicks <= 0) return;
        // Ticks become milliseconds at 50 ms each, so 40 ticks expire 2000 ms from now; the long
        // literal keeps the product a long.
        long until = System.currentTimeMillis() + durationTicks * 50L;
        UUID sourceId = source == null ? null : source.getUniqueId();
        StackDot current = witherStacks.get(target.getUniqueId());
        // An expired record not yet removed by the tick counts as none, so stacks start fresh.
        if (current == null || current.expiresAt <= System.currentTimeMillis()) {
            // A new record starts at add clamped to cap, for example add 3 with cap 2 gives 2
            // stacks.
            witherStacks.put(target.getUniqueId(),
                    new StackDot(sourceId, Math.min(add, cap), dpsPerStack, until));
            return;
        }
        // Сверх потолка стопки не растут.
        if (current.stacks < cap) current.stacks = Math.min(cap, current.stacks + add);
        // Rate and source follow the latest application, so the most recent caster is credited for
        // every stack.
        current.dpsPerStack = dpsPerStack;
        current.sourceId = sourceId;
        // Expiry only moves later; a shorter new duration never cuts an existing longer one.
        if (until > current.expiresAt) current.expiresAt = until;
    }

    public int getWitherStacks(UUID targetId) {
        StackDot current = witherStacks.get(targetId);
        // An expired record still in the map reads as 0, matching applyWitherStacks before tick()
        // removes it.
        return (current == null || current.expiresAt <= System.currentTimeMillis()) ? 0 : current.stacks;
    }

    public boolean hasWitherStacks(UUID targetId) {
        return getWitherStacks(targetId) > 0;
    }

    private void addDot(LivingEntity target, Player source, double dps, int durationTicks) {
        if (dps <= 0 || durationTicks <= 0) return;

        long until = System.currentTimeMillis() + durationTicks * 50L;
        List<Dot> dots = active.computeIfAbsent(target.getUniqueId(), id -> new ArrayList<>());
        for (Dot dot : dots) {
            // Rates within 0.001 count as one DOT, so reapplying it only extends its expiry
            // instead of doubling damage. A different amplifier gives a different rate and a
            // separate entry, and tick() sums them.
            if (Math.abs(dot.damagePerSecond - dps) < 0.001) {
                if (until > dot.expiresAt) dot.expiresAt = until;
                return;
            }
        }
        // The source is kept as an id and looked up again on every tick.
        dots.add(new Dot(source == null ? null : source.getUniqueId(), dps, until));
    }

    /** Звать раз в секунду: за каждый вызов наносится урон в секунду. */
    public void tick(Server server) {
        // Wither stacks are ticked first, even when no plain DOT is active.
        tickWitherStacks(server);
        if (active.isEmpty()) return;

        long now = System.currentTimeMillis();
        Iterator<Map.Entry<UUID, List<Dot>>> targets = active.entrySet().iterator();
        while (targets.hasNext()) {
            Map.Entry<UUID, List<Dot>> entry = targets.next();
            Entity entity = server.getEntity(entry.getKey());
            // Targets that no longer resolve, are not living or are dead lose all their DOTs.
            if (!(entity instanceof LivingEntity target) || target.isDead()) {
                targets.remove();
                continue;
            }

            List<Dot> dots = entry.getValue();
            dots.removeIf(dot -> dot.expiresAt <= now);
            if (dots.isEmpty()) {
                targets.remove();
                continue;
            }

            double total = 0;
            UUID sourceId = null;
            // Remaining rates add up to one hit per tick, credited to the first DOT in list order
            // that has a source; 0.8 without a source plus 1.6 from a player deals 2.4 credited to
            // that player.
            for (Dot dot : dots) {
                total += dot.damagePerSecond;
                if (sourceId == null) sourceId = dot.sourceId;
            }
            if (total <= 0) continue;

            // An offline source yields null, and the damage is then dealt without a source.
            Player source = sourceId == null ? null : server.getPlayer(sourceId);
            damageAsDot(target, source, total);
        }
    }

    private void tickWitherStacks(Server server) {
        if (witherStacks.isEmpty()) return;

        long now = System.currentTimeMillis();
        Iterator<Map.Entry<UUID, StackDot>> iterator = witherStacks.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<UUID, StackDot> entry = iterator.next();
            StackDot dot = entry.getValue();
            if (dot.expiresAt <= now) {
                iterator.remove();
                continue;
            }

            Entity entity = server.getEntity(entry.getKey());
            if (!(entity instanceof LivingEntity target) || target.isDead()) {
                iterator.remove();
                continue;
            }

            Player source = dot.sourceId == null ? null : server.getPlayer(dot.sourceId);
            // Three stacks at 0.5 per stack deal 1.5 per tick.
            damageAsDot(target, source, dot.stacks * dot.dpsPerStack);
            // Particle count grows with stacks: three stacks spawn 4 + 6 = 10 smoke particles.
            target.getWorld().spawnParticle(Particle.SMOKE,
                    target.getLocation().add(0, 1.2, 0), 4 + dot.stacks * 2, 0.3, 0.5, 0.3, 0.01);
        }
    }

    /**
     * Наносит урон, сохраняя скорость и время неуязвимости цели, чтобы DOT не отбрасывал
     * её и не мешал обычным ударам. На время удара источник помечается как DOT-тик.
     */
    private void damageAsDot(LivingEntity target, Player source, double amount) {
        Vector velocityBefore = target.getVelocity().clone();
        int noDamageTicksBefore = target.getNoDamageTicks();
        // The source is marked only for the span of the damage call, so damage events fired inside
        // it see isDotTick as true.
        if (source != null) tickingSources.add(source.getUniqueId());
        try {
            if (source != null) target.damage(amount, source);
            else target.damage(amount);
        } finally {
            // Clearing in finally removes the mark even if damage throws, so later direct hits are
            // not taken for DOT ticks.
            if (source != null) tickingSources.remove(source.getUniqueId());
        }
        target.setVelocity(velocityBefore);
        target.setNoDamageTicks(noDamageTicksBefore);
    }

    /** Наносится ли сейчас урон DOT от имени этого источника. */
    public boolean isDotTick(UUID sourceId) {
        return sourceId != null && tickingSources.contains(sourceId);
    }

    /**
     * Drops every DOT, stack record and ticking mark; no further damage is dealt for them.
     */
    public void clearAll() {
        active.clear();
        witherStacks.clear();
        tickingSources.clear();
    }

    private static final class Dot {
        final UUID sourceId;
        final double damagePerSecond;
        long expiresAt;

        Dot(UUID sourceId, double damagePerSecond, long expiresAt) {
            this.sourceId = sourceId;
            this.damagePerSecond = damagePerSecond;
            this.expiresAt = expiresAt;
        }
    }

    private static final class StackDot {
        UUID sourceId;
        int stacks;
        double dpsPerStack;
        long expiresAt;

        StackDot(UUID sourceId, int stacks, double dpsPerStack, long expiresAt) {
            this.sourceId = sourceId;
            this.stacks = stacks;
            this.dpsPerStack = dpsPerStack;
            this.expiresAt = expiresAt;
        }
    }
}
