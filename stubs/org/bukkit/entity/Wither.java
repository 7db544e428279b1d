// Part of the stand-in for the Paper server (stubs/): only what the plug-in calls, in its simplest form.
package org.bukkit.entity;

public class Wither extends Mob {
    @Override public boolean isUndead() { return true; }
    public void setInvulnerabilityTicks(int t) { invulnerabilityTicks = t; }
    private int invulnerabilityTicks;
}
