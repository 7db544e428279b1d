// Part of the stand-in for the Paper server (stubs/): only what the plug-in calls, in its simplest form.
package org.bukkit.potion;

public enum PotionEffectType {
    ABSORPTION, BLINDNESS, DARKNESS, FIRE_RESISTANCE, GLOWING, HUNGER, INVISIBILITY, JUMP_BOOST, LEVITATION,
    MINING_FATIGUE, NAUSEA, POISON, REGENERATION, RESISTANCE, SLOWNESS, SPEED, STRENGTH, UNLUCK, WEAKNESS, WITHER;

    public String getName() { return name(); }
}
