// Part of the stand-in for the Paper server (stubs/): only what the plug-in calls, in its simplest form.
package org.bukkit;

/**
 * Only the rules listed here exist in this stub, and they lack the value type that Bukkit's game
 * rules carry.
 */
public final class GameRule<T> {
    public static final GameRule<Boolean> DO_DAYLIGHT_CYCLE = new GameRule<>("doDaylightCycle");
    public static final GameRule<Boolean> DO_IMMEDIATE_RESPAWN = new GameRule<>("doImmediateRespawn");
    public static final GameRule<Boolean> DO_MOB_SPAWNING = new GameRule<>("doMobSpawning");
    public static final GameRule<Boolean> DO_PATROL_SPAWNING = new GameRule<>("doPatrolSpawning");
    public static final GameRule<Boolean> DO_TRADER_SPAWNING = new GameRule<>("doTraderSpawning");
    public static final GameRule<Boolean> KEEP_INVENTORY = new GameRule<>("keepInventory");
    public static final GameRule<Boolean> MOB_GRIEFING = new GameRule<>("mobGriefing");

    private final String name;

    private GameRule(String name) { this.name = name; }

    public String getName() { return name; }

    @Override public String toString() { return name; }
}
