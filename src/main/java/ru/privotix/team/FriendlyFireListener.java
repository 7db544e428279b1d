/*
 * Cancels damage between players of the same team while a match is running, covering both direct
 * hits and projectiles fired by a player. The handler finds the attacking player, looks up both
 * players' teams, and cancels only when both have a team and the teams match. A projectile that
 * hit a teammate is also removed from the world.
 */
package ru.privotix.team;

import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;

import ru.privotix.match.MatchManager;

/**
 * FriendlyFire-immunity: во время матча атака teammate'а отменяется.
 * Также блокирует урон от teammate-снаряда и убирает сам снаряд.
 */
public class FriendlyFireListener implements Listener {
    private final TeamManager teams;
    private final MatchManager match;

    public FriendlyFireListener(TeamManager teams, MatchManager match) {
        this.teams = teams;
        this.match = match;
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onDamage(EntityDamageByEntityEvent e) {
        if (!match.isRunning()) return;
        if (!(e.getEntity() instanceof Player victim)) return;
        Player attacker = resolveAttacker(e);
        if (attacker == null) return;
        // A player hitting themselves, for example with their own arrow, is left alone.
        if (attacker.getUniqueId().equals(victim.getUniqueId())) return;
        MobaTeam attackerTeam = teams.getTeam(attacker.getUniqueId());
        MobaTeam victimTeam = teams.getTeam(victim.getUniqueId());
        // If either player has no team, the damage goes through unchanged.
        if (attackerTeam == null || victimTeam == null) return;
        if (attackerTeam == victimTeam) {
            e.setCancelled(true);
            // убираем снаряд, если прилетел своему
            if (e.getDamager() instanceof Projectile p) p.remove();
        }
    }

    private Player resolveAttacker(EntityDamageByEntityEvent e) {
        if (e.getDamager() instanceof Player p) return p;
        if (e.getDamager() instanceof Projectile pr && pr.getShooter() instanceof Player sh) return sh;
        return null;
    }
}
