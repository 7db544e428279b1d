package ru.privotix.towers;

import org.bukkit.NamespacedKey;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.entity.EntityRegainHealthEvent;
import org.bukkit.event.entity.ProjectileLaunchEvent;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;

import ru.privotix.lang.Lang;
import ru.privotix.team.TeamManager;

/**
 * Все гардианские фильтры урона:
 *  - тимейт бьёт своего гардиана → отмена (friendly-immune).
 *  - backdoor активен (без крипов рядом 15+ сек) → урон игроков по гардиану отменяется.
 *  - гардиан не бьёт игроков своей команды.
 *  - нативный урон гардиана обнуляется, кроме урона при сплите.
 *  - взрывы снарядов гардиана не ломают блоки.
 *  - гардиан не регенит здоровье, дроп и опыт при смерти убираются.
 */
public class TowerCombatListener implements Listener {
    private final TowerManager towerManager;
    private final TeamManager teams;
    /**
     * A plugin-namespaced key that marks projectiles launched by guardians.
     */
    private final NamespacedKey guardianProjectileKey;

    public TowerCombatListener(TowerManager towerManager, TeamManager teams, Plugin plugin) {
        this.towerManager = towerManager;
        this.teams = teams;
        this.guardianProjectileKey = new NamespacedKey(plugin, "guardian_projectile");
    }

    // Помечаем все снаряды гардиана PDC-флагом, чтобы их взрывы не разрушали блоки.
    @EventHandler(ignoreCancelled = true)
    public void onProjectileLaunch(ProjectileLaunchEvent e) {
        // Marking at launch lets the explode handler recognise the projectile without resolving
        // its shooter.
        if (e.getEntity().getShooter() instanceof LivingEntity shooter
                && towerManager.isTowerGuardian(shooter.getUniqueId())) {
            e.getEntity().getPersistentDataContainer()
                    .set(guardianProjectileKey, PersistentDataType.BYTE, (byte) 1);
        }
    }

    /**
     * LOWEST, so a cancel here happens before onGuardianDamageDealt. That handler ignores
     * cancelled events and never runs for these hits.
     */
    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onTeammateOrBackdoorProtect(EntityDamageByEntityEvent e) {
        // Урон по гардиану от игрока.
        if (e.getEntity() instanceof LivingEntity ent && towerManager.isTowerGuardian(ent.getUniqueId())) {
            Tower tower = towerManager.getTowerFor(ent.getUniqueId());
            Player attacker = resolveAttackingPlayer(e.getDamager());
            if (attacker != null && tower != null) {
                // An attacker with no team differs from the owning team and falls through to the
                // backdoor check.
                if (teams.getTeam(attacker.getUniqueId()) == tower.getOwningTeam()) {
                    e.setCancelled(true);
                    return;
                }
                // Checked after the teammate case, so allies never get the backdoor message.
                if (tower.isBackdoorActive()) {
                    e.setCancelled(true);
                    attacker.sendMessage("§c" + Lang.text(attacker,"Башня защищена от бекдора - рядом нет крипов уже 15+ сек.","Tower is backdoor-protected - no creeps nearby for 15+ sec."));
                    return;
                }
            }
        }
        // Урон от гардиана по игроку своей команды.
        if (e.getEntity() instanceof Player victim) {
            // Covers both direct hits and projectiles fired by a guardian.
            LivingEntity shooter = resolveTowerShooter(e.getDamager());
            if (shooter != null && towerManager.isTowerGuardian(shooter.getUniqueId())) {
                Tower tower = towerManager.getTowerFor(shooter.getUniqueId());
                if (tower != null && teams.getTeam(victim.getUniqueId()) == tower.getOwningTeam()) {
                    e.setCancelled(true);
                }
            }
        }
    }

    /**
     * Нативный урон обнуляется, если атакер — гардиан башни и сейчас
     * не идёт нанесение урона через сплит.
     */
    @EventHandler(ignoreCancelled = true)
    public void onGuardianDamageDealt(EntityDamageByEntityEvent e) {
        // Any hit sourced from a tower guardian is zeroed, whether the target is a player or a
        // mob, unless split damage is in progress.
        LivingEntity shooter = resolveTowerShooter(e.getDamager());
        if (shooter == null) return;
        if (towerManager.getTowerFor(shooter.getUniqueId()) == null) return;
        // Split damage passes through untouched. Only native attacks become 0.
        if (towerManager.isDealingSplitDamage(shooter.getUniqueId())) return;
        e.setDamage(0.0);
    }

    @EventHandler(ignoreCancelled = true)
    public void onGuardianProjectileExplode(EntityExplodeEvent e) {
        // 1) Снаряд с PDC-маркером — просто глушим blockList.
        Byte marker = e.getEntity().getPersistentDataContainer()
                .get(guardianProjectileKey, PersistentDataType.BYTE);
        // Only the value 1 set in onProjectileLaunch counts as a marker.
        if (marker != null && marker == (byte) 1) {
            e.blockList().clear();
            return;
        }
        // 2) fallback по shooter'у взорвавшейся сущности.
        LivingEntity shooter = resolveTowerShooter(e.getEntity());
        if (shooter == null) return;
        if (towerManager.getTowerFor(shooter.getUniqueId()) == null) return;
        e.blockList().clear();
    }

    /** Гардиан не регенит HP. */
    @EventHandler(ignoreCancelled = true)
    public void onGuardianRegen(EntityRegainHealthEvent e) {
        // Cancels every regain reason, not only natural regeneration.
        if (towerManager.isTowerGuardian(e.getEntity().getUniqueId())) {
            e.setCancelled(true);
        }
    }

    /** При смерти гардиана убираем дроп и опыт и передаём смерть менеджеру башен. */
    @EventHandler
    public void onGuardianDeath(EntityDeathEvent e) {
        if (!towerManager.isTowerGuardian(e.getEntity().getUniqueId())) return;
        // Drops and experience are cleared before the death is handed on. The killer passed on may
        // be null when no player landed the kill.
        e.getDrops().clear();
        e.setDroppedExp(0);
        towerManager.handleGuardianDeath(e.getEntity().getUniqueId(), e.getEntity().getKiller());
    }

    private Player resolveAttackingPlayer(Entity damager) {
        if (damager instanceof Player p) return p;
        if (damager instanceof Projectile pr && pr.getShooter() instanceof Player sh) return sh;
        return null;
    }

    /**
     * Returns any living damager, so callers must still check guardian status themselves.
     */
    private LivingEntity resolveTowerShooter(Entity damager) {
        if (damager instanceof Projectile pr && pr.getShooter() instanceof LivingEntity le) {
            return le;
        }
        if (damager instanceof LivingEntity le) return le;
        return null;
    }
}
