/*
 * Keeps a separate sidebar scoreboard for each player, showing match time, gold, the midboss
 * timer, the viewer's tower tiers and current ghosts, plus coloured team tags and health suffixes
 * on player names. Each sidebar row is a scoreboard team that owns a hidden colour-code entry, so
 * setLine only has to rewrite that team's prefix. applyTo must run for a player before setLine has
 * any effect on them. start attaches boards to everyone online and schedules tick once per second.
 * Collaborators arrive through setters and each is null-checked, so their rows stay blank or
 * unchanged until set.
 */
package ru.privotix.scoreboard;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.scoreboard.DisplaySlot;
import org.bukkit.scoreboard.Objective;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.Team;

import ru.privotix.economy.Economy;
import ru.privotix.heroes.HeroManager;
import ru.privotix.lang.Lang;
import ru.privotix.midboss.MidbossManager;
import ru.privotix.respawn.GhostManager;
import ru.privotix.team.MobaTeam;
import ru.privotix.towers.TowerManager;
import ru.privotix.towers.TowerTier;
import ru.privotix.vision.VisionCycleTask;

public class MatchScoreboard {

    // Строки сайдбара: 0=время | 1=пусто | 2=золото | 3=мидбосс | 4=пусто | 5=заголовок башен | 6-8=башни команды | 9=пусто | 10-15=мёртвые игроки
    private static final int LINE_TIME = 0;
    private static final int LINE_BLANK_1 = 1;
    private static final int LINE_GOLD = 2;
    private static final int LINE_MIDBOSS = 3;
    private static final int LINE_BLANK_2 = 4;
    private static final int LINE_TOWERS_TITLE = 5;
    private static final int LINE_TOWERS_START = 6;
    private static final int LINE_BLANK_3 = 9;
    /**
     * Ghost rows run from 10 up to row 15, the last row that tick and showWaitingLine touch.
     */
    private static final int LINE_DEAD_START = 10;
    private static final int MAX_DEAD_LINES = 6; // до 6 мёртвых игроков на экране

    private final Plugin plugin;
    private Economy economy;
    private VisionCycleTask visionCycleTask;
    private TowerManager towerManager;
    private HeroManager heroManager;
    private MidbossManager midbossManager;
    private GhostManager ghostManager;
    /**
     * The three per-viewer maps are filled together in applyTo and keyed by the viewer's UUID.
     * stop leaves them in place, so reattached boards keep their line teams.
     */
    private final Map<UUID, Scoreboard> playerBoards = new HashMap<>();
    private final Map<UUID, Objective> playerObjectives = new HashMap<>();
    private final Map<UUID, Map<Integer, Team>> playerLineTeams = new HashMap<>();
    /**
     * Game team of each subject player, read whenever a board is built so that late viewers still
     * see everyone's tags.
     */
    private final Map<UUID, MobaTeam> teamAssignments = new HashMap<>();
    /**
     * Wall-clock start of the match; tick derives the displayed time from it.
     */
    private long startMillis;
    private BukkitTask tickTask;

    public MatchScoreboard(Plugin plugin) {
        this.plugin = plugin;
    }

    public void setEconomy(Economy economy) {
        this.economy = economy;
    }

    public void setVisionCycleTask(VisionCycleTask visionCycleTask) {
        this.visionCycleTask = visionCycleTask;
    }

    public void setTowerManager(TowerManager towerManager) {
        this.towerManager = towerManager;
    }

    public void setHeroManager(HeroManager heroManager) {
        this.heroManager = heroManager;
    }

    public void setMidbossManager(MidbossManager midbossManager) {
        this.midbossManager = midbossManager;
    }

    public void setGhostManager(GhostManager ghostManager) {
        this.ghostManager = ghostManager;
    }

    /**
     * Returns 0 until start has scheduled the tick task, and again after stop clears it.
     */
    public long getElapsedMillis() {
        return tickTask != null ? System.currentTimeMillis() - startMillis : 0;
    }

    /**
     * Back-dates startMillis, so 90 seconds makes the clock read 01:30 on the next tick. start
     * overwrites startMillis, so this only holds when called after start.
     */
    public void setElapsedSeconds(long seconds) {
        startMillis = System.currentTimeMillis() - seconds * 1000L;
    }

    public void applyTo(Player player) {
        UUID id = player.getUniqueId();
        // A returning player gets the board already built for them, with its rows and teams
        // intact.
        if (playerBoards.containsKey(id)) {
            player.setScoreboard(playerBoards.get(id));
            return;
        }

        Scoreboard board = Bukkit.getScoreboardManager().getNewScoreboard();
        // The "dummy" criterion means scores change only through code, here in createLineTeam.
        Objective objective = board.registerNewObjective("moba_sidebar", "dummy",
                "" + ChatColor.GOLD + ChatColor.BOLD + "MOBA WARS");
        objective.setDisplaySlot(DisplaySlot.SIDEBAR);

        playerBoards.put(id, board);
        playerObjectives.put(id, objective);
        playerLineTeams.put(id, new HashMap<>());

        // Subjects who are offline at this moment are skipped; they are added later by
        // assignTeamColor or updateHealthSuffix.
        for (Map.Entry<UUID, MobaTeam> entry : teamAssignments.entrySet()) {
            Player subject = Bukkit.getPlayer(entry.getKey());
            if (subject != null) {
                ensureSubjectTeam(board, subject, entry.getValue());
            }
        }

        player.setScoreboard(board);

        // Показываем заглушку пока матч не начался
        setLine(player, LINE_TIME, waitingText(player));
    }

    public void assignTeamColor(Player player, MobaTeam team) {
        teamAssignments.put(player.getUniqueId(), team);
        // Every existing viewer board gets the subject's team, including the subject's own board.
        for (Scoreboard board : playerBoards.values()) {
            ensureSubjectTeam(board, player, team);
        }
    }

    public void updateHealthSuffix(Player player) {
        MobaTeam team = teamAssignments.get(player.getUniqueId());
        // Health is rounded up and floored at zero: 13.2 health with a maximum of 20 gives "
        // 14❤/20". Without a max-health attribute, the current value is used as the maximum.
        int hp = (int) Math.ceil(Math.max(0, player.getHealth()));
        AttributeInstance maxHealthAttr = player.getAttribute(Attribute.MAX_HEALTH);
        int maxHp = maxHealthAttr != null ? (int) Math.ceil(maxHealthAttr.getValue()) : hp;
        String suffix = " " + ChatColor.GRAY + hp + ChatColor.RED + "❤" + ChatColor.GRAY + "/" + maxHp;
        for (Scoreboard board : playerBoards.values()) {
            // Going through ensureSubjectTeam means a player with no assignment still gets a "z_"
            // team to carry the suffix.
            Team bukkitTeam = ensureSubjectTeam(board, player, team);
            bukkitTeam.setSuffix(suffix);
        }
    }

    public void updateGoldLine(Player player) {
        // Without an economy, the gold row keeps whatever text it last had.
        if (economy != null) {
            int balance = economy.getBalance(player.getUniqueId());
            setLine(player, LINE_GOLD, ChatColor.GOLD + Lang.text(player, "Золото: ", "Gold: ") + ChatColor.YELLOW + balance);
        }
    }

    private Team ensureSubjectTeam(Scoreboard board, Player subject, MobaTeam team) {
        // The team name is the sort prefix, an underscore and the first 11 hex digits of the
        // dashless UUID, so each player has their own team on every board.
        String shortId = subject.getUniqueId().toString().replace("-", "").substring(0, 11);
        String sortPrefix = teamSortPrefix(team);
        String teamName = sortPrefix + "_" + shortId;

        // A player's team name changes when their MobaTeam changes, for example from "b_…" to
        // "a_…", so any older team holding their name is emptied first. Line teams hold
        // colour-code entries rather than names and are left alone.
        for (Team existing : board.getTeams()) {
            if (!existing.getName().equals(teamName) && existing.hasEntry(subject.getName())) {
                existing.removeEntry(subject.getName());
            }
        }

        Team bukkitTeam = board.getTeam(teamName);
        if (bukkitTeam == null) {
            bukkitTeam = board.registerNewTeam(teamName);
        }
        if (!bukkitTeam.hasEntry(subject.getName())) {
            bukkitTeam.addEntry(subject.getName());
        }

        // Only the two match teams get a bold tag and friendly fire turned off; any other value,
        // including null, clears the prefix.
        if (team == MobaTeam.OTHERWORLD) {
            bukkitTeam.setPrefix("" + OTHERWORLD_PREFIX_COLOR + ChatColor.BOLD + "OTHERWORLD " + ChatColor.RESET);
            bukkitTeam.setAllowFriendlyFire(false);
        } else if (team == MobaTeam.NETHER) {
            bukkitTeam.setPrefix("" + team.getColor() + ChatColor.BOLD + "NETHER " + ChatColor.RESET);
            bukkitTeam.setAllowFriendlyFire(false);
        } else {
            bukkitTeam.setPrefix("");
        }

        return bukkitTeam;
    }

    /** Префикс для сортировки: Otherworld всегда первый (a), Nether второй (b). */
    private String teamSortPrefix(MobaTeam team) {
        // Unassigned players sort last with "z".
        if (team == null) return "z";
        return team == MobaTeam.OTHERWORLD ? "a" : "b";
    }

    private String waitingText(Player viewer) {
        return ChatColor.GRAY + Lang.text(viewer, "Матч не начат", "Match not started");
    }

    public void showWaitingLine() {
        for (Player player : Bukkit.getOnlinePlayers()) {
            setLine(player, LINE_TIME, waitingText(player));
            // Rows 1 to 15 are blanked, which also creates any line teams that are still missing.
            for (int i = LINE_BLANK_1; i < 16; i++) setLine(player, i, "");
        }
    }

    public void start() {
        startMillis = System.currentTimeMillis();
        for (Player player : Bukkit.getOnlinePlayers()) {
            applyTo(player);
        }
        // A period of 20 ticks is one second at the normal server rate, and the delay of 0 draws
        // the first frame immediately.
        tickTask = Bukkit.getScheduler().runTaskTimer(plugin, this::tick, 0L, 20L);
    }

    public void stop() {
        if (tickTask != null) {
            tickTask.cancel();
            tickTask = null;
        }
        // Non-"line" teams are the per-player name teams. Line teams survive so the sidebar rows
        // stay in place for the waiting text.
        teamAssignments.clear();
        for (Scoreboard board : playerBoards.values()) {
            // A copy of getTeams is iterated because unregister changes the board's team set.
            for (Team team : new ArrayList<>(board.getTeams())) {
                if (!team.getName().startsWith("line")) {
                    team.unregister();
                }
            }
        }
        showWaitingLine();
    }

    private void tick() {
        // Elapsed time is shown in whole seconds: 125 s displays as "02:05". Minutes are never
        // wrapped into hours.
        long elapsedSeconds = (System.currentTimeMillis() - startMillis) / 1000;
        long minutes = elapsedSeconds / 60;
        long seconds = elapsedSeconds % 60;
        String time = String.format("%02d:%02d", minutes, seconds);

        for (Player player : Bukkit.getOnlinePlayers()) {
            // 0: время
            setLine(player, LINE_TIME, ChatColor.GRAY + Lang.text(player, "Время: ", "Time: ") + ChatColor.WHITE + time);
            // 1: пусто
            setLine(player, LINE_BLANK_1, "");
            // 2: золото
            updateGoldLine(player);
            // 3: мидбосс
            setLine(player, LINE_MIDBOSS, midbossText(player));
            // 4: пусто
            setLine(player, LINE_BLANK_2, "");
            // 5-8: башни команды
            tickTowerLines(player);
            // 9: пусто
            setLine(player, LINE_BLANK_3, " ");
            // 10-15: мёртвые игроки
            tickDeadPlayersLines(player);
        }
    }

    private String midbossText(Player viewer) {
        if (midbossManager == null) return "";
        long secondsLeft = midbossManager.getSecondsUntilNextSpawn();
        // A negative countdown is taken to mean the midboss is alive.
        if (secondsLeft < 0) {
            return ChatColor.RED + Lang.text(viewer, "Мидбосс: ", "Midboss: ") + ChatColor.DARK_RED + Lang.text(viewer, "жив", "alive");
        }
        long m = secondsLeft / 60;
        long s = secondsLeft % 60;
        return ChatColor.RED + Lang.text(viewer, "Мидбосс через: ", "Midboss in: ") + ChatColor.WHITE + String.format("%02d:%02d", m, s);
    }

    private void tickTowerLines(Player viewer) {
        if (towerManager == null) return;
        MobaTeam team = teamAssignments.get(viewer.getUniqueId());
        // Viewers without a team see rows 5 to 8 blank.
        if (team == null) {
            setLine(viewer, LINE_TOWERS_TITLE, "");
            for (int i = 0; i < 3; i++) setLine(viewer, LINE_TOWERS_START + i, "");
            return;
        }

        // 5: заголовок
        setLine(viewer, LINE_TOWERS_TITLE, ChatColor.GOLD + "" + ChatColor.BOLD + Lang.text(viewer, "Башни", "Towers"));

        // 6-8: Т1, Т2, Т3 — сумма здоровья стражей / сколько живых из общего числа
        TowerTier[] tiers = TowerTier.values();
        // Exactly three rows are always written; a missing tier leaves its row blank.
        for (int i = 0; i < 3; i++) {
            String text = "";
            if (i < tiers.length) {
                TowerTier tier = tiers[i];
                int alive = towerManager.countAliveTowers(team, tier);
                int total = towerManager.countTowers(team, tier);
                double hp = towerManager.getTotalGuardianHealth(team, tier);
                String aliveColor = (alive > 0) ? "" + ChatColor.GREEN : ChatColor.DARK_GRAY.toString();
                if (alive > 0) {
                    // For example, two of three towers standing with 812.4 total guardian health
                    // shows "T1: 813❤ (2/3)".
                    text = aliveColor + Lang.text(viewer, "Т", "T") + (i + 1) + ": " + ChatColor.WHITE + (int) Math.ceil(hp)
                            + ChatColor.RED + "❤" + ChatColor.GRAY + " (" + alive + "/" + total + ")";
                } else {
                    text = aliveColor + Lang.text(viewer, "Т", "T") + (i + 1) + ": " + ChatColor.DARK_GRAY + Lang.text(viewer, "разрушены", "destroyed");
                }
            }
            setLine(viewer, LINE_TOWERS_START + i, text);
        }
    }

    private void tickDeadPlayersLines(Player viewer) {
        if (ghostManager == null) return;
        int line = LINE_DEAD_START;
        // Ghosts fill rows 10 to 15 in online-player order; any beyond the sixth are not listed.
        for (Player other : Bukkit.getOnlinePlayers()) {
            if (!ghostManager.isGhost(other.getUniqueId())) continue;
            if (line >= 16) break;
            int remaining = ghostManager.getRemainingSeconds(other.getUniqueId());
            String text;
            // A negative remaining time drops the countdown suffix.
            if (remaining >= 0) {
                text = ChatColor.DARK_GRAY + "☠ " + ChatColor.GRAY + other.getName() + " (" + remaining + "с)";
            } else {
                text = ChatColor.DARK_GRAY + "☠ " + ChatColor.GRAY + other.getName();
            }
            setLine(viewer, line, text);
            line++;
        }
        // Очистить оставшиеся строки мёртвых
        for (; line < 16; line++) {
            setLine(viewer, line, "");
        }
    }

    public void setLine(Player player, int line, String text) {
        UUID id = player.getUniqueId();
        Objective objective = playerObjectives.get(id);
        Map<Integer, Team> lineTeams = playerLineTeams.get(id);
        // Players who have no board from applyTo are silently skipped.
        if (objective != null && lineTeams != null) {
            // The line team is created on the first write to that row and reused afterwards.
            Team team = lineTeams.computeIfAbsent(line, l -> createLineTeam(objective, l));
            team.setPrefix(text);
        }
    }

    private Team createLineTeam(Objective objective, int line) {
        ChatColor[] palette = ChatColor.values();
        // The entry is two colour codes plus a reset, which renders as empty text. For row numbers
        // below the palette size, the first code is palette[0] and the second is palette[line], so
        // rows 0 to 15 each get a distinct entry.
        String entry = "" + palette[(line / palette.length) % palette.length]
                + palette[line % palette.length]
                + ChatColor.RESET;
        Team team = objective.getScoreboard().registerNewTeam("line" + line);
        team.addEntry(entry);
        // A score of 30 - line gives row 0 a score of 30 and row 15 a score of 15. Because the
        // sidebar lists higher scores first, rows appear top to bottom in line order.
        objective.getScore(entry).setScore(30 - line);
        return team;
    }

    /**
     * Colour used for the OTHERWORLD name tag in ensureSubjectTeam.
     */
    private static final ChatColor OTHERWORLD_PREFIX_COLOR = ChatColor.BLUE;
}
