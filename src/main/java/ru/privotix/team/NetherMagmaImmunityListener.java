/*
 * Cancels all HOT_FLOOR (magma block) damage to players of either team while a match is running.
 */
package ru.privotix.team;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageEvent;

import ru.privotix.match.MatchManager;

/**
 * Во время матча игроки не получают урон от магма-блоков (HOT_FLOOR).
 */
public class NetherMagmaImmunityListener implements Listener {
    private final TeamManager teams;
    private final MatchManager match;

    public NetherMagmaImmunityListener(TeamManager teams, MatchManager match) {
        this.teams = teams;
        this.match = match;
    }

    /**
     * HIGHEST priority runs this after most other handlers, and ignoreCancelled skips events that
     * are already cancelled.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onDamage(EntityDamageEvent e) {
        // The cause check comes first, so any damage not caused by magma returns at once.
        if (e.getCause() != EntityDamageEvent.DamageCause.HOT_FLOOR) return;
        if (!(e.getEntity() instanceof Player player)) return;
        if (!match.isRunning()) return;
        e.setCancelled(true);
    }
}
