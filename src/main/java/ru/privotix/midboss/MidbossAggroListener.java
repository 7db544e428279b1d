/*
 * Watches midboss entities, as identified by MidbossManager from their UUID. It reports hits from
 * players, directly or by projectile, to MidbossManager.onHit. It also cancels targeting of
 * non-players and damage to non-players, and clears the block list of the boss's explosions. Two
 * handlers react to the same damage event: the hit report runs at normal priority and the damage
 * filter runs later at HIGHEST.
 */
package ru.privotix.midboss;

import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityChangeBlockEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.entity.EntityTargetLivingEntityEvent;
import org.bukkit.projectiles.ProjectileSource;

/**
 * Reports player hits on a midboss and keeps the midboss from targeting,
 * damaging or breaking anything other than players.
 */
public class MidbossAggroListener implements Listener {

    private final MidbossManager midbossManager;

    public MidbossAggroListener(MidbossManager midbossManager) {
        this.midbossManager = midbossManager;
    }

    @EventHandler(ignoreCancelled = true)
    public void onDamage(EntityDamageByEntityEvent event) {
        Entity victim = event.getEntity();
        // Only living entities are checked, because onHit takes a LivingEntity.
        if (!(victim instanceof LivingEntity boss)) return;
        if (!midbossManager.isMidboss(boss.getUniqueId())) return;
        // Damage from anything other than a player or a player's projectile is not reported to the
        // manager.
        Player attacker = resolveAttacker(event.getDamager());
        if (attacker != null) {
            midbossManager.onHit(boss, attacker);
        }
    }

    /** A midboss may only target players. */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onTarget(EntityTargetLivingEntityEvent event) {
        // This runs at HIGHEST priority, so it acts after listeners at lower priorities have set
        // the target.
        if (!midbossManager.isMidboss(event.getEntity().getUniqueId())) return;
        if (event.getTarget() instanceof Player) return;
        event.setCancelled(true);
    }

    // A midboss (directly or through its projectiles) may only damage players.
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onMidbossDamage(EntityDamageByEntityEvent event) {
        Entity damager = event.getDamager();
        // Projectiles are traced back to their shooter, so a boss's arrows are judged like its
        // melee hits. If the shooter is not an entity, such as a block, the projectile itself is
        // checked.
        if (damager instanceof Projectile proj) {
            ProjectileSource shooter = proj.getShooter();
            if (shooter instanceof Entity e) damager = e;
        }
        if (!midbossManager.isMidboss(damager.getUniqueId())) return;
        // Damage from a midboss regardless of source to any non-player, including other mobs, is
        // cancelled.
        if (!(event.getEntity() instanceof Player)) {
            event.setCancelled(true);
        }
    }

    /** Midboss shouldn't grief the arena — no block ops. */
    @EventHandler(ignoreCancelled = true)
    public void onChangeBlock(EntityChangeBlockEvent event) {
        // Any block change caused by the boss is cancelled.
        if (midbossManager.isMidboss(event.getEntity().getUniqueId())) {
            event.setCancelled(true);
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onExplode(EntityExplodeEvent event) {
        if (midbossManager.isMidboss(event.getEntity().getUniqueId())) {
            // Clearing the list keeps the explosion and its damage to entities, but no blocks are
            // destroyed.
            event.blockList().clear();
        }
    }

    /**
     * Returns null when no player is behind the damage. onDamage relies on that to skip the
     * report.
     */
    private Player resolveAttacker(Entity damager) {
        if (damager instanceof Player p) return p;
        if (damager instanceof Projectile proj) {
            ProjectileSource shooter = proj.getShooter();
            if (shooter instanceof Player p) return p;
        }
        return null;
    }
}
