// Part of the stand-in for the Paper server (stubs/): only what the plug-in calls, in its simplest form.
package org.bukkit.scoreboard;

import java.util.LinkedHashMap;
import java.util.Map;

public class Objective {
    private final Scoreboard board;
    private final String name;
    private String displayName;
    private DisplaySlot slot;
    final Map<String, Integer> scores = new LinkedHashMap<>();

    Objective(Scoreboard board, String name, String displayName) { this.board = board; this.name = name; this.displayName = displayName; }

    public String getName() { return name; }
    public String getDisplayName() { return displayName; }
    public void setDisplayName(String displayName) { this.displayName = displayName; }
    public Scoreboard getScoreboard() { return board; }
    public DisplaySlot getDisplaySlot() { return slot; }
    /**
     * This does not clear the slot from other objectives as Bukkit does, so with two in SIDEBAR,
     * Scoreboard.getObjective(slot) returns the one registered first.
     */
    public void setDisplaySlot(DisplaySlot slot) { this.slot = slot; }

    public void unregister() { board.objectives.remove(name); }

    public Score getScore(String entry) { return new Score(this, entry); }

    public static class Score {
        private final Objective objective;
        private final String entry;

        Score(Objective objective, String entry) { this.objective = objective; this.entry = entry; }

        public int getScore() { return objective.scores.getOrDefault(entry, 0); }
        public void setScore(int score) { objective.scores.put(entry, score); }
        public String getEntry() { return entry; }
    }
}
