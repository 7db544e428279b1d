// Part of the stand-in for the Paper server (stubs/): only what the plug-in calls, in its simplest form.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;

public class EntityCombustEvent extends EntityEvent implements Cancellable {
    private final float duration;

    public EntityCombustEvent(Entity entity, float duration) { super(entity); this.duration = duration; }

    public float getDuration() { return duration; }
}
