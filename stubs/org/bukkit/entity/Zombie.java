// Part of the stand-in for the Paper server (stubs/): only what the plug-in calls, in its simplest form.
package org.bukkit.entity;

public class Zombie extends Mob {
    @Override public boolean isUndead() { return true; }
    public void setShouldBurnInDay(boolean b) { }
}
