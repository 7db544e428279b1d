/*
 * Rewrites a tagged creep's custom name as its base name plus rounded current and max health after
 * each uncancelled damage event. onDamage filters to tagged creeps and schedules updateName, which
 * reads the settled health and rebuilds the label.
 */
package ru.privotix.creeps;

import org.bukkit.Bukkit;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.plugin.Plugin;

/**
 * Keeps a creep's nametag showing its current/max HP.
 *
 * <p>The customName is updated one tick after every damage event.
 */
public class CreepHealthDisplayListener implements Listener {

    private final Plugin plugin;
    private final CreepKeys keys;

    public CreepHealthDisplayListener(Plugin plugin, CreepKeys keys) {
        this.plugin = plugin;
        this.keys = keys;
    }

    @EventHandler(ignoreCancelled = true)
    public void onDamage(EntityDamageEvent event) {
        if (!(event.getEntity() instanceof LivingEntity creep)) return;
        if (!isOurCreep(creep)) return;
        // Defer to next tick so the damage has actually been applied before we read health.
        Bukkit.getScheduler().runTask(plugin, () -> updateName(creep));
    }

    private void updateName(LivingEntity creep) {
        // A creep killed by the hit is skipped, so a dead entity's name is never rewritten.
        if (creep.isDead()) return;
        String typeName = creep.getPersistentDataContainer().get(keys.creepType, CreepKeys.STRING);
        // The existing custom name is the fallback base; a readable type replaces it with that
        // type's display name.
        String baseName = creep.getCustomName();
        if (typeName != null) {
            try { baseName = CreepType.valueOf(typeName).getDisplayName(); }
            catch (IllegalArgumentException ignored) { /* keep existing custom name */ }
        }

        // Negative health is clamped to 0.
        double hp = Math.max(0, creep.getHealth());
        AttributeInstance maxAttr = creep.getAttribute(Attribute.MAX_HEALTH);
        // Without a max-health attribute the current health stands in, so 12 HP shows as 12/12.
        double maxHp = maxAttr != null ? maxAttr.getValue() : hp;
        // For 7.6 of 20 HP this yields the base name, §7 (gray), then 8/20.
        creep.setCustomName(baseName + " §7" + Math.round(hp) + "/" + Math.round(maxHp));
        creep.setCustomNameVisible(true);
    }

    private boolean isOurCreep(LivingEntity e) {
        Byte tag = e.getPersistentDataContainer().get(keys.isCreep, CreepKeys.BYTE);
        return tag != null && tag == (byte) 1;
    }
}
