// Part of the stand-in for the Paper server (stubs/): only what the plug-in calls, in its simplest form.
package org.bukkit.attribute;

public enum Attribute {
    MAX_HEALTH, ARMOR, ATTACK_DAMAGE, FOLLOW_RANGE, KNOCKBACK_RESISTANCE, MOVEMENT_SPEED, SCALE;
}
