package ru.privotix.creeps;

import org.bukkit.Bukkit;
import org.bukkit.attribute.Attribute;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Mob;
import org.bukkit.entity.PigZombie;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityCombustEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.projectiles.ProjectileSource;
import org.bukkit.util.Vector;

import ru.privotix.heroes.HeroManager;
import ru.privotix.team.MobaTeam;
import ru.privotix.team.TeamManager;

/**
 * Binds creep AI to the outside world:
 *
 * <ul>
 *   <li>When a player hits a creep: enable its AI, target the hitter, store the hitter's
 *       UUID as its aggro target, and give every pack mate from the same camp the same
 *       target.</li>
 *   <li>Record the hitter and the damage dealt into {@link CreepDamageTracker}.</li>
 *   <li>Cancel creep hits on players of the creep's own team, and creep-vs-creep damage
 *       unless the two creeps are on different teams.</li>
 *   <li>Cancel combustion on creeps so daylight doesn't burn our mobs.</li>
 *   <li>When a creep dies: strip its drops and XP and hand the death to {@link CampManager}.</li>
 * </ul>
 */
public class CreepAggroListener implements Listener {

    /**
     * If a creep is at or above this fraction of its max HP when damaged by its own team, the hit
     * is fully cancelled — no friendly fire. Below the threshold, a self-team hit is permitted so
     * players can "deny" a creep that's about to die.
     */
    private static final double DENY_HEALTH_THRESHOLD = 0.30;

    private final CreepKeys keys;
    private final CampManager campManager;
    private final TeamManager teamManager;
    private final CreepDamageTracker damageTracker;
    /**
     * Optional and set after construction. While null, creep deaths are still handed to
     * CampManager but no rot kill is recorded.
     */
    private HeroManager heroManager;

    /** For one-tick delayed velocity resets. */
    private Plugin plugin;

    public CreepAggroListener(CreepKeys keys,
                              CampManager campManager,
                              TeamManager teamManager,
                              CreepDamageTracker damageTracker) {
        this.keys = keys;
        this.campManager = campManager;
        this.teamManager = teamManager;
        this.damageTracker = damageTracker;
    }

    /**
     * Until this is called, zeroVelocityNextTick does nothing, so creeps keep their knockback
     * slide.
     */
    public void setPlugin(Plugin plugin) { this.plugin = plugin; }

    /** Clears a creep's velocity and fall distance on the next tick. Does nothing without a plugin. */
    private void zeroVelocityNextTick(Mob creep) {
        if (plugin == null) return;
        // Deferred to the next tick because the hit's knockback is applied after the damage event
        // returns. The isDead check skips a creep killed in between.
        Bukkit.getScheduler().runTask(plugin, () -> {
            if (!creep.isDead()) {
                creep.setVelocity(new Vector(0, 0, 0));
                creep.setFallDistance(0f);
            }
        });
    }

    /**
     * A creep hits a player on its own team. We cancel the damage, silence the angry flag
     * (for zombified piglins), and drop the mob's target if it locked onto that player.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onCreepHitsAlly(EntityDamageByEntityEvent event) {
        // Only player victims are handled here; creep victims are handled by onCreepVsCreepDamage.
        // HIGHEST priority lets this cancel run after other handlers have acted on the hit.
        if (!(event.getEntity() instanceof Player victim)) return;

        // Resolve attacker — direct melee or projectile shooter.
        LivingEntity attacker = resolveAttackingCreep(event.getDamager());
        if (attacker == null) return;

        CreepType type = readType(attacker);
        MobaTeam owningTeam = type != null ? type.getOwningTeam() : null;
        // Creeps with a missing or unknown type, or no owning team, give no friendly-fire
        // protection.
        if (owningTeam == null) return;
        // A player with no team never equals a non-null owning team, so that player takes the hit.
        if (teamManager.getTeam(victim.getUniqueId()) != owningTeam) return;

        // Cancel the damage to the teammate.
        event.setCancelled(true);

        // Strip the angry flag so zombified piglins don't keep swinging at the teammate.
        if (attacker instanceof PigZombie pz) {
            pz.setAngry(false);
        }

        // If the mob has locked onto this specific player as its target, drop them. Otherwise
        // their AI would keep trying to path to them and re-attempt hits.
        if (attacker instanceof Mob mob) {
            LivingEntity target = mob.getTarget();
            // The target is dropped only if it is this exact player; a creep chasing someone else
            // keeps its target.
            if (target instanceof Player tgt && tgt.getUniqueId().equals(victim.getUniqueId())) {
                mob.setTarget(null);
            }
        }
    }

    /** Finds the creep attacker in a melee or projectile hit, or {@code null} if the damager isn't a creep. */
    private LivingEntity resolveAttackingCreep(Entity damager) {
        // A direct hit is checked first. A projectile counts only if its shooter is a living
        // creep; a shooter that is not an entity yields null.
        if (damager instanceof LivingEntity le && isCreep(le)) return le;
        if (damager instanceof Projectile proj) {
            ProjectileSource shooter = proj.getShooter();
            if (shooter instanceof LivingEntity shooterLe && isCreep(shooterLe)) return shooterLe;
        }
        return null;
    }

    @EventHandler(ignoreCancelled = true)
    public void onCreepDamaged(EntityDamageByEntityEvent event) {
        if (!(event.getEntity() instanceof LivingEntity victim)) return;
        // Non-Mob creeps are ignored because the aggro steps below need setAI and setTarget.
        if (!isCreep(victim) || !(victim instanceof Mob mob)) return;

        // Only player hits, direct or by projectile, trigger aggro; creep-on-creep hits never
        // reach the tracker.
        Player attacker = resolveAttackingPlayer(event.getDamager());
        if (attacker == null) return;

        CreepType type = readType(victim);
        MobaTeam owningTeam = type != null ? type.getOwningTeam() : null;

        // A creep with no owning team has no deny rule, so any player's hit counts.
        boolean deny = owningTeam != null && teamManager.getTeam(attacker.getUniqueId()) == owningTeam;
        if (deny) {
            // Deny rule: once an own-team creep is below DENY_HEALTH_THRESHOLD of its
            // max health, a same-team hit is allowed through.
            org.bukkit.attribute.AttributeInstance maxAttr = victim.getAttribute(Attribute.MAX_HEALTH);
            double maxHp = maxAttr.getValue();
            double currentHp = victim.getHealth();
            // Uses health before this hit lands. With max 20 and 6 left, 6/20 = 0.30 is not below
            // the threshold, so the hit is cancelled; at 5.9 (0.295) it goes through.
            double healthFraction = currentHp / maxHp;

            if (healthFraction >= DENY_HEALTH_THRESHOLD) {
                // Healthy enough — still treat our own creep as a friendly target.
                event.setCancelled(true);
                return;
            }
            // Below threshold: fall through and let the hit count.
        }

        // Record the hitter and the damage dealt.
        damageTracker.recordHit(victim.getUniqueId(), attacker.getUniqueId());
        damageTracker.recordDamageAmount(victim.getUniqueId(), event.getFinalDamage());
        // A deny counts the hit, but own-team creeps never aggro the denier.
        if (deny) return;

        // Flip to aggressive on the hit creep.
        mob.setAI(true);
        mob.setTarget(attacker);
        // Kill residual knockback momentum on the next tick so the creep turns to the
        // attacker instead of sliding away.
        zeroVelocityNextTick(mob);
        // Wall-clock millis, stored as LONG under aggroLastHitMillis.
        victim.getPersistentDataContainer().set(
            keys.aggroLastHitMillis,
            CreepKeys.LONG,
            System.currentTimeMillis()
        );
        // Stored as UUID.toString() because CreepFriendlyTargetListener compares it against that
        // exact string form.
        victim.getPersistentDataContainer().set(
            keys.aggroTarget,
            CreepKeys.STRING,
            attacker.getUniqueId().toString()
        );

        // Camp propagation: every pack mate of the hit creep takes the same target.
        for (Mob mate : campManager.getPackMates(victim.getUniqueId())) {
            // Pack mates get the same target and timestamps but no tracker entry; only the creep
            // actually hit is logged.
            mate.setAI(true);
            mate.setTarget(attacker);
            zeroVelocityNextTick(mate);
            mate.getPersistentDataContainer().set(
                keys.aggroTarget,
                CreepKeys.STRING,
                attacker.getUniqueId().toString()
            );
            mate.getPersistentDataContainer().set(
                keys.aggroLastHitMillis,
                CreepKeys.LONG,
                System.currentTimeMillis()
            );
        }
    }

    /**
     * Two creeps damage each other (directly or by projectile). A creep may only hit creeps
     * from a DIFFERENT team; same-team damage is cancelled outright. If either creep has no
     * team, the damage is cancelled too.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onCreepVsCreepDamage(EntityDamageByEntityEvent event) {
        Entity rawDamager = event.getDamager();
        Entity resolved = rawDamager;
        if (rawDamager instanceof Projectile proj) {
            Object shooter = proj.getShooter();
            // If the shooter is not an entity, the projectile itself stays the damager. It is not
            // a LivingEntity, so the method returns below.
            if (shooter instanceof Entity shooterEntity) resolved = shooterEntity;
        }
        if (!(resolved instanceof LivingEntity attacker)) return;
        if (!(event.getEntity() instanceof LivingEntity victim)) return;

        // Any hit involving a player or a non-creep mob is left to the other handlers.
        if (!isCreep(attacker) || !isCreep(victim)) return;

        MobaTeam attackerTeam = creepTeam(attacker);
        MobaTeam victimTeam   = creepTeam(victim);
        // A creep with no known team can neither hit nor be hit by another creep. Same-team creeps
        // never damage each other.
        if (attackerTeam == null || victimTeam == null || attackerTeam == victimTeam) {
            event.setCancelled(true);
        }
    }

    private MobaTeam creepTeam(LivingEntity creep) {
        // Does not check the is_creep tag; callers check isCreep first.
        String typeName = creep.getPersistentDataContainer().get(keys.creepType, CreepKeys.STRING);
        if (typeName == null) return null;
        try {
            return CreepType.valueOf(typeName).getOwningTeam();
        } catch (IllegalArgumentException ex) {
            return null;
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onCreepCombust(EntityCombustEvent event) {
        Entity e = event.getEntity();
        // Every combustion of a creep is cancelled, whatever its source, not only sunlight.
        if (e instanceof LivingEntity le && isCreep(le)) {
            event.setCancelled(true);
        }
    }

    /**
     * No ignoreCancelled, since death events are not cancelled here. getKiller() is null for
     * non-player deaths and is passed on as-is.
     */
    @EventHandler
    public void onCreepDeath(EntityDeathEvent event) {
        LivingEntity dead = event.getEntity();
        if (!isCreep(dead)) return;

        // No vanilla drops or XP orbs from creeps.
        event.getDrops().clear();
        event.setDroppedExp(0);

        campManager.handleCreepDeath(dead, dead.getKiller());
        if (heroManager != null) heroManager.recordRotKill(dead.getKiller(), false);
    }

    public void setHeroManager(HeroManager heroManager) { this.heroManager = heroManager; }

    // ── helpers ──────────────────────────────────────────────────────────────

    private CreepType readType(LivingEntity creep) {
        String typeName = creep.getPersistentDataContainer().get(keys.creepType, CreepKeys.STRING);
        if (typeName == null) return null;
        // An unknown name yields null instead of throwing. A creep whose stored name no longer
        // matches a CreepType counts as typeless.
        try { return CreepType.valueOf(typeName); }
        catch (IllegalArgumentException ex) { return null; }
    }

    private boolean isCreep(LivingEntity e) {
        Byte tag = e.getPersistentDataContainer().get(keys.isCreep, CreepKeys.BYTE);
        // Only the exact value (byte) 1 marks a creep; a missing key or any other byte does not.
        return tag != null && tag == (byte) 1;
    }

    private Player resolveAttackingPlayer(Entity damager) {
        if (damager instanceof Player p) return p;
        if (damager instanceof Projectile proj) {
            Object src = proj.getShooter();
            if (src instanceof Player shooter) return shooter;
        }
        return null;
    }

}
