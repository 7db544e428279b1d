// Part of the stand-in for the Paper server (stubs/): only what the plug-in calls, in its simplest form.
package org.bukkit.event.inventory;

public enum ClickType {
    LEFT, SHIFT_LEFT, RIGHT, SHIFT_RIGHT, NUMBER_KEY, DROP;

    public boolean isShiftClick() { return this == SHIFT_LEFT || this == SHIFT_RIGHT; }
}
