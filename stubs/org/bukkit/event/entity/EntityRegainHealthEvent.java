// Part of the stand-in for the Paper server (stubs/): only what the plug-in calls, in its simplest form.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;

public class EntityRegainHealthEvent extends EntityEvent implements Cancellable {
    public enum RegainReason { REGEN, SATIATED, EATING, MAGIC, MAGIC_REGEN, CUSTOM }

    private double amount;
    private final RegainReason reason;

    public EntityRegainHealthEvent(Entity entity, double amount, RegainReason reason) { super(entity); this.amount = amount; this.reason = reason; }

    public double getAmount() { return amount; }
    public void setAmount(double a) { amount = a; }
    public RegainReason getRegainReason() { return reason; }
}
