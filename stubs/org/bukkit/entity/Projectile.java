// Part of the stand-in for the Paper server (stubs/): only what the plug-in calls, in its simplest form.
package org.bukkit.entity;

public class Projectile extends Entity {
    public void setShooter(org.bukkit.projectiles.ProjectileSource s) { shooter = s; }
    public org.bukkit.projectiles.ProjectileSource getShooter() { return shooter; }
    private org.bukkit.projectiles.ProjectileSource shooter;
}
