// Part of the stand-in for the Paper server (stubs/): only what the plug-in calls, in its simplest form.
package org.bukkit.event.entity;

import org.bukkit.attribute.Attribute;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

/** Damage about to be dealt; the final damage is the damage less armour (for hits) and Resistance. */
public class EntityDamageEvent extends EntityEvent implements Cancellable {
    public enum DamageCause { CUSTOM, ENTITY_ATTACK, PROJECTILE, FALL, FIRE_TICK, HOT_FLOOR, POISON, WITHER, MAGIC, VOID, ENTITY_EXPLOSION, SUICIDE }

    private final DamageCause cause;
    private double damage;

    public EntityDamageEvent(Entity entity, DamageCause cause, double damage) { super(entity); this.cause = cause; this.damage = damage; }

    public DamageCause getCause() { return cause; }
    public double getDamage() { return damage; }
    public void setDamage(double d) { damage = d; }

    public double getFinalDamage() {
        double d = damage;
        if (!(entity instanceof LivingEntity le)) return d;
        if (cause == DamageCause.ENTITY_ATTACK || cause == DamageCause.PROJECTILE || cause == DamageCause.ENTITY_EXPLOSION) {
            double armor = le.getAttribute(Attribute.ARMOR).getValue();
            d *= 1 - Math.min(20, Math.max(armor / 5, armor - d / 2)) / 25;
        }
        PotionEffect res = le.getPotionEffect(PotionEffectType.RESISTANCE);
        if (res != null && cause != DamageCause.VOID) d *= Math.max(0, 1 - 0.2 * (res.getAmplifier() + 1));
        return Math.max(0, d);
    }
}
