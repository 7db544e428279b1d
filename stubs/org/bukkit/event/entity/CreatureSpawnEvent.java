// Part of the stand-in for the Paper server (stubs/): only what the plug-in calls, in its simplest form.
package org.bukkit.event.entity;

import org.bukkit.Location;
import org.bukkit.entity.LivingEntity;
import org.bukkit.event.Cancellable;

public class CreatureSpawnEvent extends EntityEvent implements Cancellable {
    public enum SpawnReason { NATURAL, CUSTOM, COMMAND, SPAWNER_EGG, SLIME_SPLIT, DEFAULT }

    private final SpawnReason reason;

    public CreatureSpawnEvent(LivingEntity entity, SpawnReason reason) { super(entity); this.reason = reason; }

    @Override public LivingEntity getEntity() { return (LivingEntity) entity; }
    public SpawnReason getSpawnReason() { return reason; }
    public Location getLocation() { return entity.getLocation(); }
}
