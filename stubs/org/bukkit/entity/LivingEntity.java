// Part of the stand-in for the Paper server (stubs/): only what the plug-in calls, in its simplest form.
package org.bukkit.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.damage.DamageSource;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDamageEvent.DamageCause;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.EntityRegainHealthEvent;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.projectiles.ProjectileSource;

/**
 * A living entity. Damage goes through EntityDamageEvent / EntityDamageByEntityEvent and is applied
 * with the amount the handlers left; health 0 means death. Potion effects tick down.
 */
public class LivingEntity extends Entity implements ProjectileSource {
    private final Map<Attribute, AttributeInstance> attributes = new EnumMap<>(Attribute.class);
    private double health;
    private double absorption;
    private final Map<PotionEffectType, PotionEffect> effects = new EnumMap<>(PotionEffectType.class);
    private boolean ai = true, collidable = true, invisible, removeWhenFarAway = true, canPickupItems;
    private int noDamageTicks, maxNoDamageTicks = 20;
    private double lastDamage;
    private EntityDamageEvent lastDamageCause;
    private Player lastPlayerAttacker;
    private int lastPlayerAttackTick;
    private final EntityEquipment equipment = new EntityEquipment(this);

    public LivingEntity() {
        // Every kind starts from these same values (20 health; 3 attack damage and 0.25 speed for
        // non-players); on the server each entity type has its own defaults.
        attributes.put(Attribute.MAX_HEALTH, new AttributeInstance(Attribute.MAX_HEALTH, 20));
        attributes.put(Attribute.ARMOR, new AttributeInstance(Attribute.ARMOR, 0));
        attributes.put(Attribute.ATTACK_DAMAGE, new AttributeInstance(Attribute.ATTACK_DAMAGE, this instanceof Player ? 1 : 3));
        attributes.put(Attribute.FOLLOW_RANGE, new AttributeInstance(Attribute.FOLLOW_RANGE, 32));
        attributes.put(Attribute.KNOCKBACK_RESISTANCE, new AttributeInstance(Attribute.KNOCKBACK_RESISTANCE, 0));
        attributes.put(Attribute.MOVEMENT_SPEED, new AttributeInstance(Attribute.MOVEMENT_SPEED, this instanceof Player ? 0.1 : 0.25));
        attributes.put(Attribute.SCALE, new AttributeInstance(Attribute.SCALE, 1));
        health = 20;
    }

    public AttributeInstance getAttribute(Attribute a) { return attributes.get(a); }

    public double getMaxHealth() { return getAttribute(Attribute.MAX_HEALTH).getValue(); }

    public double getHealth() { return dead ? 0 : Math.min(health, getMaxHealth()); }

    /** As on the host: outside 0..max throws; 0 kills. */
    public void setHealth(double h) {
        if (h < 0 || h > getMaxHealth()) throw new IllegalArgumentException("Health must be between 0 and " + getMaxHealth() + ", but was " + h);
        health = h;
        if (h == 0 && !dead) die(null);
    }

    public double getAbsorptionAmount() { return absorption; }
    /**
     * Negative amounts are clamped to 0 here; the server rejects a negative or non-finite amount
     * with IllegalArgumentException.
     */
    public void setAbsorptionAmount(double a) { absorption = Math.max(0, a); }
    public double getEyeHeight() { return getHeight() * 0.85; }
    public Location getEyeLocation() { return getLocation().add(0, getEyeHeight(), 0); }
    public boolean hasAI() { return ai; }
    public void setAI(boolean b) { ai = b; }
    public void setCollidable(boolean b) { collidable = b; }
    public void setInvisible(boolean b) { invisible = b; }
    public void setRemoveWhenFarAway(boolean b) { removeWhenFarAway = b; }
    public void setCanPickupItems(boolean b) { canPickupItems = b; }
    public int getNoDamageTicks() { return noDamageTicks; }
    public void setNoDamageTicks(int t) { noDamageTicks = t; }
    public EntityDamageEvent getLastDamageCause() { return lastDamageCause; }
    public EntityEquipment getEquipment() { return equipment; }

    /** The player who hit it in the last 100 ticks (directly or by projectile), if it is dead now. */
    public Player getKiller() { return lastPlayerAttacker != null && ticksLived - lastPlayerAttackTick <= 100 ? lastPlayerAttacker : null; }

    // --- potion effects ---
    /** Absorption also gives 4 absorption points per level, which are gone when the effect ends. */
    public boolean addPotionEffect(PotionEffect e) {
        // Replaces any effect of the same type outright and fires no EntityPotionEffectEvent; the
        // server fires that event and merges with a stronger or longer existing effect.
        effects.put(e.getType(), e);
        if (e.getType() == PotionEffectType.ABSORPTION) absorption = Math.max(absorption, 4 * (e.getAmplifier() + 1));
        return true;
    }
    public boolean addPotionEffect(PotionEffect e, boolean force) { return addPotionEffect(e); }
    public void removePotionEffect(PotionEffectType t) { effects.remove(t); }
    public boolean hasPotionEffect(PotionEffectType t) { return effects.containsKey(t); }
    public PotionEffect getPotionEffect(PotionEffectType t) { return effects.get(t); }
    public Collection<PotionEffect> getActivePotionEffects() { return new ArrayList<>(effects.values()); }

    /** Undead take no poison and are hurt by nothing else here the host would treat differently. */
    public boolean isUndead() { return false; }

    // --- damage ---
    public void damage(double amount) { damage(amount, (Entity) null); }

    public void damage(double amount, Entity source) {
        EntityDamageEvent ev = source == null ? new EntityDamageEvent(this, DamageCause.CUSTOM, amount)
                : new EntityDamageByEntityEvent(source, this, source instanceof Projectile ? DamageCause.PROJECTILE : DamageCause.ENTITY_ATTACK, amount);
        applyDamage(ev);
    }

    public void damage(double amount, DamageSource source) {
        Entity by = source.getDirectEntity() != null ? source.getDirectEntity() : source.getCausingEntity();
        EntityDamageEvent ev = by == null ? new EntityDamageEvent(this, source.getDamageType() == org.bukkit.damage.DamageType.MAGIC ? DamageCause.MAGIC : DamageCause.CUSTOM, amount)
                : new EntityDamageByEntityEvent(by, this, source.getDamageType() == org.bukkit.damage.DamageType.MAGIC ? DamageCause.MAGIC : DamageCause.ENTITY_ATTACK, amount);
        applyDamage(ev);
    }

    /** Host: fires the damage event, then applies what the handlers left (absorption first). Returns whether damage was dealt. */
    public boolean applyDamage(EntityDamageEvent ev) {
        // noDamageTicks is never consulted, so every hit in quick succession lands in full; the
        // server's invulnerability window blocks or reduces repeats.
        if (dead || isInvulnerable() || !isDamageable()) return false;
        Bukkit.getPluginManager().callEvent(ev);
        // A handler may have killed it already (setHealth(0)): then it does not die twice.
        if (ev.isCancelled() || dead) return false;
        double dmg = Math.max(0, ev.getFinalDamage());
        lastDamageCause = ev;
        lastDamage = dmg;
        if (ev instanceof EntityDamageByEntityEvent by) {
            Entity d = by.getDamager();
            if (d instanceof Projectile pr && pr.getShooter() instanceof Entity sh) d = sh;
            if (d instanceof Player p) { lastPlayerAttacker = p; lastPlayerAttackTick = ticksLived; }
            if (this instanceof Mob m && d instanceof LivingEntity attacker) m.retaliate(attacker);
        }
        double fromAbsorption = Math.min(absorption, dmg);
        absorption -= fromAbsorption;
        dmg -= fromAbsorption;
        health = Math.max(0, getHealth() - dmg);
        if (health <= 0) die(ev);
        return true;
    }

    /** Creative and spectator players, for instance, take no damage. */
    protected boolean isDamageable() { return true; }

    /** Heals through EntityRegainHealthEvent; returns the amount healed. */
    public double heal(double amount, EntityRegainHealthEvent.RegainReason reason) {
        if (dead) return 0;
        EntityRegainHealthEvent ev = new EntityRegainHealthEvent(this, amount, reason);
        Bukkit.getPluginManager().callEvent(ev);
        if (ev.isCancelled()) return 0;
        double before = getHealth();
        health = Math.min(getMaxHealth(), before + ev.getAmount());
        return health - before;
    }

    public void heal(double amount) { heal(amount, EntityRegainHealthEvent.RegainReason.CUSTOM); }

    /** Death: EntityDeathEvent, then the body is removed. Players override this. */
    protected void die(EntityDamageEvent cause) {
        health = 0;
        dead = true;
        // The death event gets an empty drop list and 0 experience whatever the entity wore or
        // held; the server fills both from loot and equipment.
        List<ItemStack> drops = new ArrayList<>();
        EntityDeathEvent ev = new EntityDeathEvent(this, drops, 0);
        Bukkit.getPluginManager().callEvent(ev);
        // The body is removed at once; on the server a dead entity stays in the world for its
        // death animation first.
        super.remove();
    }

    @Override
    public void tick() {
        super.tick();
        if (noDamageTicks > 0) noDamageTicks--;
        for (PotionEffect e : new ArrayList<>(effects.values())) {
            if (dead) return;
            int left = e.getDuration();
            if (e.getType() == PotionEffectType.POISON && !isUndead() && pulse(e, 25) && getHealth() > 1)
                applyDamage(new EntityDamageEvent(this, DamageCause.POISON, 1));
            if (e.getType() == PotionEffectType.WITHER && pulse(e, 40))
                applyDamage(new EntityDamageEvent(this, DamageCause.WITHER, 1));
            if (e.getType() == PotionEffectType.REGENERATION && pulse(e, 50))
                heal(1, EntityRegainHealthEvent.RegainReason.MAGIC_REGEN);
            if (left == PotionEffect.INFINITE_DURATION) continue;
            if (left <= 1 && e.getType() == PotionEffectType.ABSORPTION) absorption = 0;
            if (left <= 1) effects.remove(e.getType(), e);
            else effects.replace(e.getType(), e, e.withDuration(left - 1));
        }
    }

    private boolean pulse(PotionEffect e, int base) {
        int period = Math.max(1, base >> e.getAmplifier());
        return e.getDuration() % period == 0;
    }

    @Override
    protected void onLand() {
        float fall = getFallDistance();
        super.onLand();
        if (fall > 3 && !dead) applyDamage(new EntityDamageEvent(this, DamageCause.FALL, Math.ceil(fall - 3)));
    }

    /** The damage of a melee hit: the ATTACK_DAMAGE attribute plus the held weapon. */
    public double getMeleeDamage() {
        ItemStack hand = equipment.getItemInMainHand();
        double weapon = hand == null ? 0 : switch (hand.getType()) {
            case GOLDEN_SWORD -> 3; case STONE_SWORD -> 4; case IRON_SWORD -> 5; case NETHERITE_SWORD -> 7;
            case GOLDEN_AXE -> 6; case IRON_AXE -> 8; case TRIDENT -> 8;
            default -> 0;
        };
        return getAttribute(Attribute.ATTACK_DAMAGE).getValue() + weapon;
    }
}
