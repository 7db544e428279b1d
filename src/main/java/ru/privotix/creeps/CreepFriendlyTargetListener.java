package ru.privotix.creeps;

import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityTargetLivingEntityEvent;
import org.bukkit.persistence.PersistentDataContainer;

import ru.privotix.team.MobaTeam;
import ru.privotix.team.TeamManager;
import ru.privotix.towers.Tower;
import ru.privotix.towers.TowerManager;

/**
 * Filters which entities a creep may target.
 *
 * <p>Creeps should only aggro on:
 * <ul>
 *   <li>Creeps or tower guardians of a different team.</li>
 *   <li>Players not on the creep's team; once {@link CreepAggroListener} has recorded an
 *       aggro target, only that player.</li>
 * </ul>
 */
public class CreepFriendlyTargetListener implements Listener {

    private final CreepKeys keys;
    private final TeamManager teamManager;
    /**
     * Optional. Without it, tower guardians resolve to no team and creeps never target them.
     */
    private TowerManager towerManager;

    public CreepFriendlyTargetListener(CreepKeys keys, TeamManager teamManager) {
        this.keys = keys;
        this.teamManager = teamManager;
    }

    public void setTowerManager(TowerManager mgr) {
        this.towerManager = mgr;
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onTarget(EntityTargetLivingEntityEvent event) {
        if (!(event.getEntity() instanceof LivingEntity attacker)) return;

        CreepType type = readType(attacker);
        // Entities without the is_creep byte 1 or with an unknown type are not filtered.
        if (type == null) return;
        MobaTeam myTeam = type.getOwningTeam();

        LivingEntity victim = event.getTarget();
        if (victim instanceof Player targetPlayer) {
            // Only honor a player target if (a) no aggro target is recorded or it is this exact
            // player, and (b) the player isn't on the creep's own team. Otherwise cancel.
            String expectedAggro = attacker.getPersistentDataContainer()
                .get(keys.aggroTarget, CreepKeys.STRING);
            // Once an aggro target is recorded, every other player is refused, enemies included.
            // The string must match the UUID.toString() form written by CreepAggroListener.
            if (expectedAggro != null && !expectedAggro.equals(targetPlayer.getUniqueId().toString())) {
                event.setCancelled(true);
                return;
            }
            // A creep with no owning team may target any player that passes the aggro check.
            if (myTeam != null && teamManager.getTeam(targetPlayer.getUniqueId()) == myTeam) {
                event.setCancelled(true);
                return;
            }
        } else {
            // Non-player target (a creep, a tower, …). Allowed ONLY if the creep has a team and
            // the target is a living entity on a DIFFERENT, known team.
            if (myTeam == null) {
                event.setCancelled(true);
                return;
            }
            // A null target, such as a creep dropping its target, also lands here and is
            // cancelled.
            if (victim == null) {
                event.setCancelled(true);
                return;
            }
            MobaTeam targetTeam = resolveTargetTeam(victim);
            // Targets of unknown team, such as neutral creeps or ordinary mobs, are never
            // attacked.
            if (targetTeam == null || targetTeam == myTeam) {
                event.setCancelled(true);
            }
        }
    }

    /** Resolves a non-player entity's team via its creep marker OR the TowerManager's guardian map. */
    private MobaTeam resolveTargetTeam(LivingEntity victim) {
        // Is it a creep? Read the creep_type key.
        CreepType otherType = readType(victim);
        // The creep marker wins. A guardian that also carries creep tags takes its team from its
        // creep type.
        if (otherType != null) return otherType.getOwningTeam();

        // Is it a tower guardian? Ask TowerManager for the guardian → tower mapping.
        if (towerManager != null && towerManager.isTowerGuardian(victim.getUniqueId())) {
            Tower tower = towerManager.getTowerFor(victim.getUniqueId());
            return tower != null ? tower.getOwningTeam() : null;
        }
        return null;
    }

    private CreepType readType(LivingEntity creep) {
        PersistentDataContainer pdc = creep.getPersistentDataContainer();
        Byte tag = pdc.get(keys.isCreep, CreepKeys.BYTE);
        // Unlike the readType in CreepAggroListener, this also requires the is_creep tag.
        if (tag == null || tag != (byte) 1) return null;
        String typeName = pdc.get(keys.creepType, CreepKeys.STRING);
        if (typeName == null) return null;
        try { return CreepType.valueOf(typeName); }
        catch (IllegalArgumentException ex) { return null; }
    }
}
