/*
 * Counts kills, deaths, assists, creeps, towers and gold for each player UUID during a match and
 * turns them into a chat summary. Game code calls the add methods as events happen, and each
 * counter object is created on first touch. At the end, broadcastSummary builds a separate list of
 * lines for each online player, so every text goes through Lang.text for that recipient. clearAll
 * empties the map; the map is never reset on its own between matches.
 */
package ru.privotix.match;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.entity.Player;

import ru.privotix.lang.Lang;
import ru.privotix.team.MobaTeam;
import ru.privotix.team.TeamManager;

/**
 * Aggregates per-player statistics during the match and prints a
 * summary to chat at the end.
 */
public class MatchStats {

    /**
     * Mutable counters that start at zero. They are changed only through the add methods and read
     * when the summary lines are built.
     */
    public static class PlayerStats {
        public int kills;
        public int deaths;
        public int assists;
        public int creeps;
        public int towers;
        public int goldEarned;

        /** Rough MVP score combining all positive actions with a death penalty. */
        double mvpScore() {
            // For example, 5 kills, 3 deaths, 4 assists, 1 tower and 60 creeps give
            // 20 - 6 + 8 + 3 + 6 = 31.
            return kills * MVP_WEIGHT_KILL
                    + assists * MVP_WEIGHT_ASSIST
                    + towers * MVP_WEIGHT_TOWER
                    + deaths * MVP_WEIGHT_DEATH
                    + creeps * MVP_WEIGHT_CREEP;
        }
    }

    /**
     * Weights for mvpScore. The death weight is negative, so each death takes away 2. The creep
     * weight is a double, so scores can be fractional: 7 creeps add 0.7.
     */
    private static final int MVP_WEIGHT_KILL = 4;
    private static final int MVP_WEIGHT_ASSIST = 2;
    private static final int MVP_WEIGHT_TOWER = 3;
    private static final int MVP_WEIGHT_DEATH = -2;
    private static final double MVP_WEIGHT_CREEP = 0.1;

    private final TeamManager teams;
    /**
     * Holds one entry for every UUID ever passed to of, including ids that were only read through
     * get.
     */
    private final Map<UUID, PlayerStats> stats = new HashMap<>();

    public MatchStats(TeamManager teams) {
        this.teams = teams;
    }

    /**
     * Creates the entry lazily. Because of this, even a read through get adds a zero row, and that
     * row then appears in the summary.
     */
    private PlayerStats of(UUID id) {
        return stats.computeIfAbsent(id, k -> new PlayerStats());
    }

    public void addKill(UUID id) { of(id).kills++; }
    public void addDeath(UUID id) { of(id).deaths++; }
    public void addAssist(UUID id) { of(id).assists++; }
    public void addCreep(UUID id) { of(id).creeps++; }
    public void addTower(UUID id) { of(id).towers++; }
    /**
     * Negative amounts are clamped to zero. For example, addGold(id, -50) changes nothing, but it
     * still creates the entry.
     */
    public void addGold(UUID id, int gold) {
        of(id).goldEarned += Math.max(0, gold);
    }

    public PlayerStats get(UUID id) { return of(id); }

    /**
     * Sends the match summary to every online player, building the lines
     * separately for each recipient so each sees their own language.
     */
    public void broadcastSummary(MobaTeam winning, long elapsedSeconds) {
        // The full line list is rebuilt and sorted again for every recipient, so the cost grows
        // with online players times tracked players.
        for (Player p : Bukkit.getOnlinePlayers()) {
            for (String line : buildSummaryLines(p, winning, elapsedSeconds)) {
                p.sendMessage(line);
            }
        }
    }

    /** Builds the summary: duration, winner, per-team rows sorted by MVP score, and the overall MVP. */
    private List<String> buildSummaryLines(Player recipient, MobaTeam winning, long elapsedSeconds) {
        List<String> lines = new ArrayList<>();
        lines.add("");
        lines.add(ChatColor.GOLD + "" + ChatColor.BOLD + Lang.text(recipient, "======== ИТОГИ МАТЧА ========", "======== MATCH RESULTS ========"));
        // Formats the time as minutes:seconds. 754 becomes 12:34. Minutes are not capped, so 6000
        // seconds shows as 100:00.
        lines.add(ChatColor.GRAY + Lang.text(recipient, "Длительность: ", "Duration: ")
                + ChatColor.WHITE + String.format("%02d:%02d", elapsedSeconds / 60, elapsedSeconds % 60));

        // When no winning team is passed, the victory line is left out.
        if (winning != null) {
            lines.add(ChatColor.GRAY + Lang.text(recipient, "Победа: ", "Victory: ") + winning.getColoredName());
        }

        for (MobaTeam t : MobaTeam.values()) {
            List<Map.Entry<UUID, PlayerStats>> rows = new ArrayList<>();
            for (Map.Entry<UUID, PlayerStats> e : stats.entrySet()) {
                // Enum values are compared by identity. A player whose team lookup matches no
                // MobaTeam value gets no row in any table, but can still be chosen as MVP below.
                if (teams.getTeam(e.getKey()) == t) rows.add(e);
            }
            // A team with no tracked players gets no header at all.
            if (rows.isEmpty()) continue;
            // Rows are sorted by score, highest first. List.sort is stable, so tied players keep
            // the HashMap iteration order, which is unspecified.
            rows.sort(Comparator.<Map.Entry<UUID, PlayerStats>>comparingDouble(e -> e.getValue().mvpScore()).reversed());
            lines.add("");
            lines.add(t.getColoredName() + ChatColor.GRAY + "  " + ChatColor.DARK_GRAY
                    + Lang.text(recipient, "У/С/П   крипы  башни  золото", "K/D/A   creeps  towers  gold"));
            for (Map.Entry<UUID, PlayerStats> r : rows) {
                PlayerStats st = r.getValue();
                lines.add(ChatColor.GRAY + " " + resolveName(r.getKey()) + ChatColor.WHITE + "  "
                        + st.kills + "/" + st.deaths + "/" + st.assists + ChatColor.GRAY + "   "
                        + st.creeps + ChatColor.GRAY + "   " + st.towers
                        + ChatColor.GOLD + "   " + st.goldEarned);
            }
        }

        // The MVP is picked from every entry, not only players on a team. If the map is empty, the
        // MVP block is skipped.
        stats.entrySet().stream()
                .max(Comparator.comparingDouble(e -> e.getValue().mvpScore()))
                .ifPresent(best -> {
                    lines.add("");
                    lines.add(ChatColor.GOLD + "" + ChatColor.BOLD + "MVP: " + ChatColor.WHITE
                            + resolveName(best.getKey()) + ChatColor.GRAY + " (" + best.getValue().kills
                            + "/" + best.getValue().deaths + "/" + best.getValue().assists + ")");
                });
        lines.add(ChatColor.GOLD + "" + ChatColor.BOLD + "=============================");
        lines.add("");
        return lines;
    }

    private String resolveName(UUID id) {
        Player online = Bukkit.getPlayer(id);
        // Players who are offline are shown by the first eight characters of their UUID string,
        // which is the part before the first hyphen.
        return online != null ? online.getName() : id.toString().substring(0, 8);
    }

    public void clearAll() { stats.clear(); }
}
