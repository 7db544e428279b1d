// Part of the stand-in for the Paper server (stubs/): only what the plug-in calls, in its simplest form.
package org.bukkit.inventory;

/** The hand an interaction came from. */
public enum EquipmentSlot { HAND, OFF_HAND }
