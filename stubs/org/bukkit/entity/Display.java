// Part of the stand-in for the Paper server (stubs/): only what the plug-in calls, in its simplest form.
package org.bukkit.entity;

public class Display extends Entity {
    public void setBillboard(Billboard b) { billboard = b; }
    private Billboard billboard = Billboard.FIXED;
    public enum Billboard { FIXED, VERTICAL, HORIZONTAL, CENTER }
}
