// Part of the stand-in for the Paper server (stubs/): only what the plug-in calls, in its simplest form.
package org.bukkit.event.entity;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Cancellable;

public class FoodLevelChangeEvent extends EntityEvent implements Cancellable {
    private int level;

    public FoodLevelChangeEvent(HumanEntity who, int level) { super(who); this.level = level; }

    @Override public HumanEntity getEntity() { return (HumanEntity) entity; }
    public int getFoodLevel() { return level; }
    public void setFoodLevel(int l) { level = l; }
}
