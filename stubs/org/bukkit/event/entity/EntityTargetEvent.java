// Part of the stand-in for the Paper server (stubs/): only what the plug-in calls, in its simplest form.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;

public class EntityTargetEvent extends EntityEvent implements Cancellable {
    public enum TargetReason { CUSTOM, FORGOT_TARGET, TARGET_DIED, CLOSEST_PLAYER, TARGET_ATTACKED_ENTITY, UNKNOWN }

    protected Entity target;
    private final TargetReason reason;

    public EntityTargetEvent(Entity entity, Entity target, TargetReason reason) { super(entity); this.target = target; this.reason = reason; }

    public Entity getTarget() { return target; }
    public void setTarget(Entity t) { target = t; }
}
