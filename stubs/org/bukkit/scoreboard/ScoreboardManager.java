// Part of the stand-in for the Paper server (stubs/): only what the plug-in calls, in its simplest form.
package org.bukkit.scoreboard;

public class ScoreboardManager {
    private final Scoreboard main = new Scoreboard();

    public Scoreboard getMainScoreboard() { return main; }

    public Scoreboard getNewScoreboard() { return new Scoreboard(); }
}
