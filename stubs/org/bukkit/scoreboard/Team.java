// Part of the stand-in for the Paper server (stubs/): only what the plug-in calls, in its simplest form.
package org.bukkit.scoreboard;

import java.util.LinkedHashSet;
import java.util.Set;

import org.bukkit.ChatColor;

public class Team {
    private final Scoreboard board;
    private final String name;
    private String prefix = "";
    private String suffix = "";
    private ChatColor color = ChatColor.RESET;
    private boolean friendlyFire = true;
    private final Set<String> entries = new LinkedHashSet<>();

    Team(Scoreboard board, String name) { this.board = board; this.name = name; }

    public String getName() { return name; }
    public Scoreboard getScoreboard() { return board; }
    public String getPrefix() { return prefix; }
    /**
     * Null becomes an empty prefix here, and the same for the suffix; Bukkit rejects a null prefix
     * or suffix with IllegalArgumentException.
     */
    public void setPrefix(String prefix) { this.prefix = prefix == null ? "" : prefix; }
    public String getSuffix() { return suffix; }
    public void setSuffix(String suffix) { this.suffix = suffix == null ? "" : suffix; }
    public ChatColor getColor() { return color; }
    public void setAllowFriendlyFire(boolean b) { friendlyFire = b; }
    public void addEntry(String entry) {
        for (Team t : board.teams.values()) t.entries.remove(entry);
        entries.add(entry);
    }
    public boolean removeEntry(String entry) { return entries.remove(entry); }
    public boolean hasEntry(String entry) { return entries.contains(entry); }
    public int getSize() { return entries.size(); }
    public void unregister() { board.teams.remove(name); }
}
