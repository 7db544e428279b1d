// Part of the stand-in for the Paper server (stubs/): only what the plug-in calls, in its simplest form.
package org.bukkit.entity;

public class PigZombie extends Zombie {
    public void setAngry(boolean b) { angry = b; }
    private boolean angry;
}
