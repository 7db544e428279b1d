// Part of the stand-in for the Paper server (stubs/): only what the plug-in calls, in its simplest form.
package org.bukkit.event.entity;

import org.bukkit.entity.Slime;
import org.bukkit.event.Cancellable;

public class SlimeSplitEvent extends EntityEvent implements Cancellable {
    private int count;

    public SlimeSplitEvent(Slime slime, int count) { super(slime); this.count = count; }

    @Override public Slime getEntity() { return (Slime) entity; }
    public int getCount() { return count; }
    public void setCount(int c) { count = c; }
}
