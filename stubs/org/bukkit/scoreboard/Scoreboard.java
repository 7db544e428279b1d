// Part of the stand-in for the Paper server (stubs/): only what the plug-in calls, in its simplest form.
package org.bukkit.scoreboard;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** A scoreboard: objectives with scores per entry, and teams with prefix, suffix and entries. */
public class Scoreboard {
    final Map<String, Objective> objectives = new LinkedHashMap<>();
    final Map<String, Team> teams = new LinkedHashMap<>();

    public Objective registerNewObjective(String name, String criteria, String displayName) {
        if (objectives.containsKey(name)) throw new IllegalArgumentException("An objective of name '" + name + "' already exists");
        Objective o = new Objective(this, name, displayName);
        objectives.put(name, o);
        return o;
    }

    public Objective getObjective(String name) { return objectives.get(name); }

    public Objective getObjective(DisplaySlot slot) {
        for (Objective o : objectives.values()) if (o.getDisplaySlot() == slot) return o;
        return null;
    }

    public Team registerNewTeam(String name) {
        if (teams.containsKey(name)) throw new IllegalArgumentException("Team name '" + name + "' is already in use");
        Team t = new Team(this, name);
        teams.put(name, t);
        return t;
    }

    public Team getTeam(String name) { return teams.get(name); }

    public Set<Team> getTeams() { return new HashSet<>(teams.values()); }

    public Team getEntryTeam(String entry) {
        for (Team t : teams.values()) if (t.hasEntry(entry)) return t;
        return null;
    }

    /** The sidebar as a player sees it: the title, then each row (team prefix + entry + suffix), highest score first. */
    public List<String> sidebarLines() {
        List<String> out = new ArrayList<>();
        Objective o = getObjective(DisplaySlot.SIDEBAR);
        if (o == null) return out;
        out.add(o.getDisplayName());
        o.scores.entrySet().stream().sorted((a, b) -> b.getValue() - a.getValue()).forEach(e -> {
            Team t = getEntryTeam(e.getKey());
            out.add(t == null ? e.getKey() : t.getPrefix() + e.getKey() + t.getSuffix());
        });
        return out;
    }
}
