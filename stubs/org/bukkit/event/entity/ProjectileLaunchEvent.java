// Part of the stand-in for the Paper server (stubs/): only what the plug-in calls, in its simplest form.
package org.bukkit.event.entity;

import org.bukkit.entity.Projectile;
import org.bukkit.event.Cancellable;

public class ProjectileLaunchEvent extends EntityEvent implements Cancellable {
    public ProjectileLaunchEvent(Projectile what) { super(what); }

    @Override public Projectile getEntity() { return (Projectile) entity; }
}
