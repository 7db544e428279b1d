/*
 * Runs the /moba command for players and suggests its arguments as they type. onCommand turns away
 * non-player senders and opens the menu when no argument is given. It refuses subcommands that
 * change the map or teams while a match runs, then hands control to a handler chosen by the
 * lower-cased first word. Most handlers for administration stop early for non-operators through
 * requireOp, and each handler sends its own chat replies. Clearing markings works in two steps: a
 * pending request per player must be repeated within a time window, and a snapshot saved before
 * the clear lets a later undo restore it.
 */
package ru.privotix;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

import ru.privotix.creeps.CampManager;
import ru.privotix.economy.Economy;
import ru.privotix.heroes.Hero;
import ru.privotix.heroes.HeroManager;
import ru.privotix.inventory.ItemChestManager;
import ru.privotix.lang.Lang;
import ru.privotix.levels.LevelManager;
import ru.privotix.lobby.LobbyManager;
import ru.privotix.mappoints.ClearBackupManager;
import ru.privotix.mappoints.EditorStickListener;
import ru.privotix.mappoints.MapPoint;
import ru.privotix.mappoints.MapPointCampBinder;
import ru.privotix.mappoints.MapPointManager;
import ru.privotix.mappoints.MapPointMidbossBinder;
import ru.privotix.mappoints.MapPointTowerBinder;
import ru.privotix.match.MatchManager;
import ru.privotix.match.MatchState;
import ru.privotix.menu.MobaMenuListener;
import ru.privotix.midboss.MidbossArena;
import ru.privotix.midboss.MidbossManager;
import ru.privotix.respawn.GhostManager;
import ru.privotix.scoreboard.MatchScoreboard;
import ru.privotix.team.MobaTeam;
import ru.privotix.team.TeamManager;
import ru.privotix.towers.TowerManager;

/**
 * Acts as both executor and tab completer for the same command. Every collaborator comes in
 * through the constructor and is held final, so the only state this object keeps itself is the set
 * of pending clear confirmations.
 */
public class MobaCommand implements CommandExecutor, TabCompleter {

    private final TeamManager teamManager;
    private final MatchScoreboard matchScoreboard;
    private final LobbyManager lobbyManager;
    private final MatchManager matchManager;
    private final ItemChestManager itemChestManager;
    private final LevelManager levelManager;
    private final HeroManager heroManager;
    private final GhostManager ghostManager;
    private final MobaMenuListener menuListener;
    private final EditorStickListener editorStickListener;
    private final MapPointManager mapPointManager;
    private final CampManager campManager;
    private final TowerManager towerManager;
    private final MidbossManager midbossManager;
    private final Economy economy;
    private final ClearBackupManager clearBackupManager;

    /**
     * Pending clearobject requests, at most one per player UUID. An entry is replaced by a new
     * request and removed on confirmation. Otherwise it stays after expiring, where it fails the
     * confirmation test and is overwritten by the next request.
     */
    private final Map<UUID, PendingClear> pendingClears = new HashMap<>();
    /**
     * Length of the confirmation window. The warning text in handleClearObject writes out the same
     * 15 seconds literally, so changing this value alone leaves that message out of step.
     */
    private static final long CLEAR_CONFIRM_MILLIS = 15_000L;

    /**
     * Holds the lower-cased target word (map, lobby or moba) and the wall-clock millisecond after
     * which the request no longer counts as a confirmation.
     */
    private record PendingClear(String target, long expiresAtMillis) {}

    /**
     * Only stores references and calls nothing on them, so the collaborators need to be ready only
     * by the first command, not at construction.
     */
    public MobaCommand(TeamManager teamManager, MatchScoreboard matchScoreboard, LobbyManager lobbyManager, MatchManager matchManager, ItemChestManager itemChestManager, LevelManager levelManager, HeroManager heroManager, GhostManager ghostManager, MobaMenuListener menuListener, EditorStickListener editorStickListener, MapPointManager mapPointManager, CampManager campManager, TowerManager towerManager, MidbossManager midbossManager, Economy economy, ClearBackupManager clearBackupManager) {
        this.clearBackupManager = clearBackupManager;
        this.editorStickListener = editorStickListener;
        this.mapPointManager = mapPointManager;
        this.campManager = campManager;
        this.towerManager = towerManager;
        this.midbossManager = midbossManager;
        this.economy = economy;
        this.teamManager = teamManager;
        this.matchScoreboard = matchScoreboard;
        this.lobbyManager = lobbyManager;
        this.matchManager = matchManager;
        this.itemChestManager = itemChestManager;
        this.levelManager = levelManager;
        this.heroManager = heroManager;
        this.ghostManager = ghostManager;
        this.menuListener = menuListener;
    }

    /**
     * Sends operators a dump of the midboss arena. The plugin instance is looked up by the name
     * "MobaPlugin" and cast, and the arena is read from it. A null arena gets a fixed message;
     * otherwise each line from describe() goes out unchanged as its own chat message.
     */
    private boolean handlePortalInfo(Player player) {
        if (!player.isOp()) {
            player.sendMessage(ChatColor.RED + Lang.text(player, "Только для операторов.", "Operators only."));
            return true;
        }
        MobaPlugin plugin = (MobaPlugin) player.getServer().getPluginManager().getPlugin("MobaPlugin");
        MidbossArena arena = plugin.getMidbossArena();
        if (arena == null) {
            player.sendMessage(ChatColor.RED + "Арена недоступна.");
            return true;
        }
        for (String line : arena.describe()) {
            player.sendMessage(line);
        }
        return true;
    }

    /**
     * Decides whether a subcommand must be refused because a match is running. Outside a match
     * nothing is blocked. During one, team and stick are always refused, and map only when its
     * mode is edit or save. A bare map or any other mode passes here and is turned away inside
     * handleMap. It reads args[0] without a length check, so callers must handle the empty array
     * first.
     */
    private boolean isBlockedDuringMatch(String[] args) {
        if (!matchManager.isRunning()) {
            return false;
        }
        String sub = args[0].toLowerCase();
        if (sub.equals("team") || sub.equals("stick")) {
            return true;
        }
        if (sub.equals("map") && args.length > 1) {
            String mode = args[1].toLowerCase();
            return mode.equals("edit") || mode.equals("save");
        }
        return false;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage("Only players can use this. / Только для игроков.");
            return true;
        }

        // Opens the menu when there are no arguments. This branch has to come before
        // isBlockedDuringMatch and the switch, because both read args[0].
        if (args.length == 0) {
            menuListener.open(player);
            return true;
        }

        if (isBlockedDuringMatch(args)) {
            player.sendMessage(ChatColor.RED + Lang.text(player, "Нельзя во время матча. Сначала /moba stop.", "Not allowed during a match. Use /moba stop first."));
            return true;
        }

        // Subcommands match regardless of case because the first word is lower-cased, so "/moba
        // START" runs handleStart. Every handler returns true, so Bukkit never falls back to
        // printing the command's usage from the plugin description.
        return switch (args[0].toLowerCase()) {
            case "team" -> handleTeam(player, args);
            case "lobby" -> handleLobby(player, args);
            case "start" -> handleStart(player);
            case "stop" -> handleStop(player);
            case "map" -> handleMap(player, args);
            case "timer" -> handleTimer(player, args);
            case "level" -> handleLevel(player, args);
            case "hero" -> handleHero(player);
            case "unstuck" -> handleUnstuck(player);
            case "portalinfo" -> handlePortalInfo(player);
            case "stick" -> handleStick(player);
            case "clearobject" -> handleClearObject(player, args);
            case "gold" -> handleGold(player, args);
            // Any unrecognised first word, including a typo, gets the full usage line.
            default -> {
                player.sendMessage(ChatColor.YELLOW + usage());
                yield true;
            }
        };
    }

    /**
     * The usage text is one fixed Russian string and is not passed through Lang, so every player
     * sees the same wording.
     */
    private String usage() {
        return "Использование: /moba - открыть меню | /moba team [otherworld|nether] | /moba lobby <pos1|pos2|info> | /moba start | /moba stop | /moba map <edit|save> | /moba timer <мм:сс|сек> | /moba level <up|set> [значение] [игрок] | /moba hero | /moba unstuck | /moba stick | /moba clearobject <map|lobby|moba|undo> | /moba gold [количество]";
    }

    /**
     * Returns true for operators. For anyone else it sends the refusal and returns false, so
     * callers write "if (!requireOp(player)) return true" and stop once the message is sent.
     */
    private boolean requireOp(Player player) {
        if (player.isOp()) return true;
        player.sendMessage(ChatColor.RED + Lang.text(player, "Эта команда только для опов.", "This command is for operators only."));
        return false;
    }

    /**
     * Operators only. A second start is refused by comparing the state directly with
     * MatchState.RUNNING. Otherwise start() is called and a success message follows without
     * checking any result.
     */
    private boolean handleStart(Player player) {
        if (!requireOp(player)) return true;
        if (matchManager.getState() == MatchState.RUNNING) {
            player.sendMessage(ChatColor.RED + Lang.text(player, "Матч уже идёт.", "The match is already running."));
            return true;
        }
        matchManager.start();
        player.sendMessage(ChatColor.GREEN + Lang.text(player, "Матч запущен! Игроки с выбранной командой телепортированы на свои фонтаны.", "Match started! Players with a team have been teleported to their fountains."));
        return true;
    }

    /**
     * Operators only, and allowed in any state. stop() reports whether a match had been running,
     * and the two messages tell the operator whether a running match ended or only a forced
     * cleanup ran.
     */
    private boolean handleStop(Player player) {
        if (!requireOp(player)) return true;
        boolean wasRunning = matchManager.stop();
        player.sendMessage(wasRunning
                ? ChatColor.YELLOW + Lang.text(player, "Матч остановлен, все игроки возвращены в лобби.", "Match stopped, all players returned to the lobby.")
                : ChatColor.YELLOW + Lang.text(player, "Матч уже стоял - выполнена принудительная зачистка арены и игроков.", "Match wasn't running - forced cleanup of the arena and players done."));
        return true;
    }

    /**
     * Operators only, and only during a match, because it overwrites the elapsed time of the
     * running match with the parsed value.
     */
    private boolean handleTimer(Player player, String[] args) {
        if (!requireOp(player)) return true;
        if (!matchManager.isRunning()) {
            player.sendMessage(ChatColor.RED + Lang.text(player, "Таймер можно менять только во время матча.", "The timer can only be changed during a match."));
            return true;
        }
        if (args.length < 2) {
            player.sendMessage(ChatColor.YELLOW + Lang.text(player, "Использование: /moba timer <мм:сс | секунды>, например /moba timer 12:30", "Usage: /moba timer <mm:ss | seconds>, e.g. /moba timer 12:30"));
            return true;
        }
        // parseTime returns -1 for every rejected input, so any negative result means the text
        // could not be read.
        long seconds = parseTime(args[1]);
        if (seconds < 0) {
            player.sendMessage(ChatColor.RED + Lang.text(player, "Не понял время: ", "Couldn't parse the time: ") + args[1] + ChatColor.RED + ". Форматы: 12:30 или 750 (секунды).");
            return true;
        }
        matchManager.setMatchElapsedSeconds(seconds);
        // The confirmation formats the stored seconds as mm:ss. For example, 750 shows as 12:30
        // and 3725 as 62:05, because minutes are not capped at 59.
        player.sendMessage(ChatColor.GREEN + Lang.text(player, "Таймер матча выставлен на ", "Match timer set to ") + String.format("%02d:%02d", seconds / 60, seconds % 60) + ChatColor.GRAY + " (расписание мидбосса и награды крипов подхватят новое время).");
        return true;
    }

    /**
     * Accepts either "mm:ss" or a plain count of seconds and returns the total in seconds, or -1
     * on any rejection. Minutes may be any non-negative number, but seconds must be 0 to 59:
     * "12:30" gives 750 and "5:75" gives -1. A plain number is returned as-is unless it is
     * negative, so "750" gives 750 and "-5" gives -1.
     */
    private long parseTime(String raw) {
        try {
            if (raw.contains(":")) {
                // The limit of two parts keeps everything after the first colon together. "1:2:3"
                // leaves "2:3" as the seconds text and "12:" leaves an empty one; both fail to
                // parse and end in -1 through the catch.
                String[] parts = raw.split(":", 2);
                long minutes = Long.parseLong(parts[0]);
                long secs = Long.parseLong(parts[1]);
                if (minutes < 0 || secs < 0 || secs >= 60) return -1;
                return minutes * 60 + secs;
            }
            long total = Long.parseLong(raw);
            return total < 0 ? -1 : total;
        } catch (NumberFormatException noFormat) {
            return -1;
        }
    }

    /**
     * Operators only, and only during a match. "up" adds one level and "set" stores a parsed
     * integer, each for the caller or for an online player named in a later argument. The operator
     * gets a confirmation only when the target is someone else. The level shown is read back from
     * levelManager after the change, so it reflects what the manager stored rather than what was
     * typed.
     */
    private boolean handleLevel(Player player, String[] args) {
        if (!requireOp(player)) return true;
        if (!matchManager.isRunning()) {
            player.sendMessage(ChatColor.RED + Lang.text(player, "Уровни есть только во время матча.", "Levels only exist during a match."));
            return true;
        }
        if (args.length < 2) {
            player.sendMessage(ChatColor.YELLOW + Lang.text(player, "Использование: /moba level up [игрок] | /moba level set <число> [игрок]", "Usage: /moba level up [player] | /moba level set <number> [player]"));
            return true;
        }
        String sub = args[1].toLowerCase();
        switch (sub) {
            case "up" -> {
                // For "up" the optional player name is at index 2. For "set" it is at index 3,
                // after the number.
                Player target = resolveTarget(player, args, 2);
                if (target == null) return true;
                levelManager.addLevel(target, 1);
                if (target != player) {
                    player.sendMessage(ChatColor.GREEN + Lang.text(player, "Уровень ", "Level ") + target.getName() + ": " + levelManager.getLevel(target.getUniqueId()));
                }
                return true;
            }
            case "set" -> {
                if (args.length < 3) {
                    player.sendMessage(ChatColor.YELLOW + Lang.text(player, "Использование: /moba level set <число> [игрок]", "Usage: /moba level set <number> [player]"));
                    return true;
                }
                int value;
                try {
                    // The number is parsed before the target is looked up, so "/moba level set x
                    // Bob" reports the bad number even when Bob is offline.
                    value = Integer.parseInt(args[2]);
                } catch (NumberFormatException noFormat) {
                    player.sendMessage(ChatColor.RED + Lang.text(player, "Это не число: ", "Not a number: ") + args[2]);
                    return true;
                }
                Player target = resolveTarget(player, args, 3);
                if (target == null) return true;
                levelManager.setLevel(target, value);
                if (target != player) {
                    player.sendMessage(ChatColor.GREEN + Lang.text(player, "Уровень ", "Level ") + target.getName() + ": " + levelManager.getLevel(target.getUniqueId()));
                }
                return true;
            }
            default -> {
                player.sendMessage(ChatColor.YELLOW + Lang.text(player, "Использование: /moba level up [игрок] | /moba level set <число> [игрок]", "Usage: /moba level up [player] | /moba level set <number> [player]"));
                return true;
            }
        }
    }

    /**
     * Returns the caller when there is no argument at index; for example, "/moba level up" has two
     * arguments and index 2. Otherwise the name is looked up among online players with
     * Bukkit.getPlayerExact. On null the caller is told here, so callers only need to stop without
     * sending a second message.
     */
    private Player resolveTarget(Player caller, String[] args, int index) {
        if (args.length <= index) return caller;
        Player target = Bukkit.getPlayerExact(args[index]);
        if (target == null) {
            caller.sendMessage(ChatColor.RED + Lang.text(caller, "Игрок не найден: ", "Player not found: ") + args[index]);
        }
        return target;
    }

    /**
     * Open to any player, not just operators, but it acts only on ghosts tracked by ghostManager.
     * For a ghost, forceEndGhost ends the ghost state at once, and no reply is sent from here.
     */
    private boolean handleUnstuck(Player player) {
        if (!ghostManager.isGhost(player.getUniqueId())) {
            player.sendMessage(ChatColor.GRAY + Lang.text(player, "Ты не застрял - эта команда нужна только призракам, которые не могут дождаться возрождения.", "You're not stuck - this command is only for ghosts that can't get respawned."));
            return true;
        }
        ghostManager.forceEndGhost(player.getUniqueId());
        return true;
    }

    /**
     * Open to every player, but only during a match. A player who already has a hero is told so
     * and no draft starts. Otherwise beginDraft is tried, and a false result is reported as the
     * player having no team yet.
     */
    private boolean handleHero(Player player) {
        if (!matchManager.isRunning()) {
            player.sendMessage(ChatColor.RED + Lang.text(player, "Герои выбираются только во время матча.", "Heroes can only be picked during a match."));
            return true;
        }
        Hero current = heroManager.getHero(player.getUniqueId());
        if (current != null) {
            player.sendMessage(ChatColor.GRAY + Lang.text(player, "Твой герой уже выбран: ", "Your hero is already picked: ") + current.getDisplayName() + ChatColor.GRAY + " (до конца матча).");
            return true;
        }
        if (!heroManager.beginDraft(player)) {
            player.sendMessage(ChatColor.RED + Lang.text(player, "Сначала выбери команду: /moba team <otherworld|nether>", "Pick a team first: /moba team <otherworld|nether>"));
        }
        return true;
    }

    /**
     * Operators only. The running-match check comes before the mode is examined, so during a match
     * even an unknown mode gets the "can't edit" message rather than the usage line.
     */
    private boolean handleMap(Player player, String[] args) {
        if (!requireOp(player)) return true;
        if (args.length < 2) {
            player.sendMessage(ChatColor.YELLOW + Lang.text(player, "Использование: /moba map <edit|save>", "Usage: /moba map <edit|save>"));
            return true;
        }
        String sub = args[1].toLowerCase();
        if (matchManager.isRunning()) {
            player.sendMessage(ChatColor.RED + Lang.text(player, "Карту нельзя редактировать во время матча. Сначала /moba stop.", "The map can't be edited during a match. Run /moba stop first."));
            return true;
        }
        switch (sub) {
            case "edit" -> {
                // A false result from enterMapEdit is reported as mobaworld not being found.
                if (matchManager.enterMapEdit(player)) {
                    player.sendMessage(ChatColor.GREEN + Lang.text(player, "Ты в редактировании mobaworld - блоки можно ломать/ставить. ", "You're now editing mobaworld - you can break/place blocks. ") + "Любой из редакторов может завершить всем разом командой /moba map save.");
                } else {
                    player.sendMessage(ChatColor.RED + Lang.text(player, "mobaworld не найден.", "mobaworld not found."));
                }
                return true;
            }
            case "save" -> {
                // Save is refused while nobody is in edit mode. Otherwise saveMapAndExitAll ends
                // editing for every editor at once, as the message sent on edit tells them, and
                // the returned count of players moved is shown.
                if (!matchManager.isAnyoneEditing()) {
                    player.sendMessage(ChatColor.RED + Lang.text(player, "Сейчас никто не редактирует карту.", "Nobody is editing the map right now."));
                    return true;
                }
                int moved = matchManager.saveMapAndExitAll();
                player.sendMessage(ChatColor.GREEN + Lang.text(player, "Карта сохранена, из mobaworld выведено игроков: ", "Map saved, players moved out of mobaworld: ") + moved + ".");
                return true;
            }
            default -> {
                player.sendMessage(ChatColor.YELLOW + Lang.text(player, "Использование: /moba map <edit|save>", "Usage: /moba map <edit|save>"));
                return true;
            }
        }
    }

    /**
     * Needs no operator rights. Without a second argument it only reports the caller's team and
     * both team counts against the cap of 3 written in the text. With one, the alias is resolved
     * and joinTeam is tried. A false result is reported as the team being full, and the scoreboard
     * colour is applied only after a successful join.
     */
    private boolean handleTeam(Player player, String[] args) {
        if (args.length == 1) {
            MobaTeam current = teamManager.getTeam(player.getUniqueId());
            String currentLabel = current != null ? current.getColoredName() : ChatColor.GRAY + "нет команды";
            player.sendMessage(ChatColor.GOLD + Lang.text(player, "Твоя команда: ", "Your team: ") + currentLabel);
            player.sendMessage(ChatColor.GRAY + "Otherworld: " + teamManager.countIn(MobaTeam.OTHERWORLD) + "/3" + ChatColor.GRAY + "  Nether: " + teamManager.countIn(MobaTeam.NETHER) + "/3");
            return true;
        }

        // An unknown alias comes back as null and is answered with the two valid team names.
        MobaTeam target = MobaTeam.fromAlias(args[1]);
        if (target == null) {
            player.sendMessage(ChatColor.RED + Lang.text(player, "Команда не найдена. Варианты: otherworld, nether", "Team not found. Options: otherworld, nether"));
            return true;
        }

        if (!teamManager.joinTeam(player.getUniqueId(), target)) {
            player.sendMessage(ChatColor.RED + Lang.text(player, "Команда ", "Team ") + target.getColoredName() + ChatColor.RED + " уже набрана (3/3).");
            return true;
        }

        matchScoreboard.assignTeamColor(player, target);
        player.sendMessage(ChatColor.GREEN + Lang.text(player, "Ты в команде ", "You joined ") + target.getColoredName() + ChatColor.GREEN + "!");
        if (matchManager.isRunning()) {
            itemChestManager.giveHotbarItems(player);
            heroManager.beginDraft(player);
        }
        return true;
    }

    private boolean handleLobby(Player player, String[] args) {
        // With no second word, or with "info", any player may view the lobby status. Only setting
        // a corner requires operator rights.
        if (args.length < 2 || args[1].equalsIgnoreCase("info")) {
            sendLobbyInfo(player);
            return true;
        }
        if (!player.isOp()) {
            player.sendMessage(ChatColor.RED + Lang.text(player, "Разметку лобби могут менять только опы.", "Only ops can change the lobby layout."));
            return true;
        }
        switch (args[1].toLowerCase()) {
            case "pos1" -> {
                // Each corner is taken from the operator's current position, world included, and
                // the other corner is left as it was. Per the warning text, both corners must be
                // in one world for the zone to be active.
                lobbyManager.setCorner1(player.getLocation());
                player.sendMessage(ChatColor.GREEN + Lang.text(player, "Угол 1 зоны лобби поставлен здесь.", "Lobby zone corner 1 set here."));
                warnIfCornersInDifferentWorlds(player);
            }
            case "pos2" -> {
                lobbyManager.setCorner2(player.getLocation());
                player.sendMessage(ChatColor.GREEN + Lang.text(player, "Угол 2 зоны лобби поставлен здесь.", "Lobby zone corner 2 set here."));
                warnIfCornersInDifferentWorlds(player);
            }
            default -> player.sendMessage(ChatColor.YELLOW + Lang.text(player, "Использование: /moba lobby <pos1|pos2|info>", "Usage: /moba lobby <pos1|pos2|info>"));
        }
        return true;
    }

    /**
     * Warns only when both corners exist and their worlds differ; while one is still unset nothing
     * is said. For example, pos1 set in world A and then pos2 in world B triggers the warning
     * right after pos2.
     */
    private void warnIfCornersInDifferentWorlds(Player player) {
        Location c1 = lobbyManager.getCorner1();
        Location c2 = lobbyManager.getCorner2();
        if (c1 != null && c2 != null && !c1.getWorld().equals(c2.getWorld())) {
            player.sendMessage(ChatColor.RED + Lang.text(player, "Внимание: pos1 и pos2 сейчас в разных мирах - зона неактивна, пока не перестановишь оба угла в одном мире.", "Warning: pos1 and pos2 are in different worlds - the zone is inactive until both corners are in one world."));
        }
    }

    /**
     * Reports whether lobbyManager considers the zone defined, and states that entry into
     * mobaworld uses that world's own spawn.
     */
    private void sendLobbyInfo(Player player) {
        player.sendMessage(ChatColor.GOLD + Lang.text(player, "Зона лобби: ", "Lobby zone: ") + (lobbyManager.isZoneDefined() ? ChatColor.GREEN + "активна" : ChatColor.RED + "не задана (нужны /moba lobby pos1 и pos2 в одном мире)"));
        player.sendMessage(ChatColor.GRAY + Lang.text(player, "Точка входа в mobaworld: обычный спавн мира.", "mobaworld entry point: the world's own spawn."));
    }

    /**
     * Operators only, outside a match. Adds a new stick made by editorStickListener.createStick()
     * to the player's inventory.
     */
    private boolean handleStick(Player player) {
        if (!requireOp(player)) return true;
        if (matchManager.isRunning()) {
            player.sendMessage(ChatColor.RED + Lang.text(player, "Эта команда недоступна во время матча.", "This command is unavailable during a match."));
            return true;
        }
        player.getInventory().addItem(editorStickListener.createStick());
        player.sendMessage(ChatColor.GREEN + Lang.text(player, "Держи палку-редактор карты.", "Here's your map editor stick."));
        return true;
    }

    /**
     * Gives the text of what a clear target removes, for the confirmation warning. Only "map" and
     * "lobby" have their own text; every other value, which here can only be "moba", falls to the
     * default that describes everything.
     */
    private String describeClearTarget(Player player, String what) {
        return switch (what) {
            case "map" -> Lang.text(player, "все точки арены (фонтаны, башни, кемпы, мидбосс)", "all arena points (fountains, towers, camps, midboss)");
            case "lobby" -> Lang.text(player, "зона лобби (оба угла)", "the lobby zone (both corners)");
            default -> Lang.text(player, "ВСЯ разметка режима - и точки арены, и зона лобби", "EVERYTHING - both the arena points and the lobby zone");
        };
    }

    /**
     * Operators only, outside a match. "undo" goes straight to handleClearUndo without
     * confirmation. The other targets need two identical requests: map clears the arena points,
     * lobby clears the corners, and moba does both. Before anything is cleared, a snapshot of
     * exactly what is about to go is saved through clearBackupManager so that undo can restore it.
     */
    private boolean handleClearObject(Player player, String[] args) {
        if (!requireOp(player)) return true;
        if (matchManager.isRunning()) {
            player.sendMessage(ChatColor.RED + Lang.text(player, "Эта команда недоступна во время матча.", "This command is unavailable during a match."));
            return true;
        }
        if (args.length < 2) {
            player.sendMessage(ChatColor.YELLOW + Lang.text(player, "Использование: /moba clearobject <map|lobby|moba|undo>", "Usage: /moba clearobject <map|lobby|moba|undo>"));
            return true;
        }
        String what = args[1].toLowerCase();

        if (what.equals("undo")) {
            return handleClearUndo(player);
        }
        // "moba" sets both flags and "map" or "lobby" sets one each. Any other word leaves both
        // false and is rejected below.
        boolean clearMap = what.equals("map") || what.equals("moba");
        boolean clearLobby = what.equals("lobby") || what.equals("moba");
        if (!clearMap && !clearLobby) {
            player.sendMessage(ChatColor.RED + Lang.text(player, "Неизвестная цель: ", "Unknown target: ") + args[1] + ChatColor.GRAY + Lang.text(player, ". Варианты: map, lobby, moba, undo.", ". Options: map, lobby, moba, undo."));
            return true;
        }

        // The same target has to be requested twice before the pending request expires
        long now = System.currentTimeMillis();
        PendingClear pending = pendingClears.get(player.getUniqueId());
        // Confirmation needs a stored request from this player with the same target word that has
        // not expired. Example: "map" at t=0 stores an expiry of 15000. "map" again at t=9000
        // confirms, while at t=16000 it only re-arms. Sending "lobby" after "map" re-arms for
        // lobby instead.
        boolean confirmed = pending != null && pending.target.equals(what) && now < pending.expiresAtMillis;

        if (!confirmed) {
            // A first, expired or different request starts a new window and replaces any earlier
            // pending target.
            pendingClears.put(player.getUniqueId(), new PendingClear(what, now + CLEAR_CONFIRM_MILLIS));
            player.sendMessage(ChatColor.RED + "" + ChatColor.BOLD + Lang.text(player, "ВНИМАНИЕ: это действие необратимо.", "WARNING: this cannot be undone."));
            player.sendMessage(ChatColor.GRAY + Lang.text(player, "Будет удалено: ", "About to remove: ") + ChatColor.WHITE + describeClearTarget(player, what));
            player.sendMessage(ChatColor.YELLOW + Lang.text(player, "Введи /moba clearobject " + what + " ещё раз в течение 15 сек, чтобы подтвердить.", "Type /moba clearobject " + what + " again within 15 sec to confirm."));
            return true;
        }

        // The entry is removed before clearing, so a third identical command starts a new
        // confirmation instead of clearing again at once.
        pendingClears.remove(player.getUniqueId());

        // Points are copied as type and location before resetMap runs, because afterwards getAll()
        // no longer returns them. For a lobby-only clear the list stays empty, and for a map-only
        // clear both corners are stored as null. handleClearUndo relies on exactly these empty and
        // null values to decide what to restore.
        List<ClearBackupManager.SavedPoint> savedPoints = new ArrayList<>();
        if (clearMap) {
            for (MapPoint point : mapPointManager.getAll()) {
                savedPoints.add(new ClearBackupManager.SavedPoint(point.getType(), point.getLocation()));
            }
        }
        // The snapshot is saved before anything is removed, so it holds the state as it was just
        // before the clear.
        clearBackupManager.save(new ClearBackupManager.Snapshot(
                what,
                savedPoints,
                clearLobby ? lobbyManager.getCorner1() : null,
                clearLobby ? lobbyManager.getCorner2() : null));

        if (clearMap) {
            // resetMap returns how many points it removed, and that count is shown to the
            // operator.
            int removed = matchManager.resetMap();
            player.sendMessage(ChatColor.RED + Lang.text(player, "Точки арены удалены: ", "Arena points removed: ") + removed + ChatColor.GRAY + Lang.text(player, " (фонтаны, башни, кемпы, мидбосс).", " (fountains, towers, camps, midboss)."));
        }
        if (clearLobby) {
            lobbyManager.clear();
            player.sendMessage(ChatColor.RED + Lang.text(player, "Зона лобби сброшена.", "Lobby zone reset."));
        }
        player.sendMessage(ChatColor.GREEN
                + Lang.text(player, "Передумал? ", "Changed your mind? ")
                + ChatColor.WHITE + "/moba clearobject undo" + ChatColor.GRAY
                + Lang.text(player, " - вернёт всё как было. Снимок хранится без срока, до следующего сброса.", " - restores everything. The snapshot is kept with no time limit, until the next reset."));
        return true;
    }

    /**
     * Restores the snapshot loaded from clearBackupManager. Arena points come back only if the
     * snapshot holds any, and lobby corners only if at least one is non-null. Each saved point is
     * re-added through mapPointManager and passed to the camp, tower and midboss binders. The
     * snapshot is then discarded, so a second undo reports that there is nothing to undo.
     */
    private boolean handleClearUndo(Player player) {
        ClearBackupManager.Snapshot snapshot = clearBackupManager.load();
        if (snapshot == null) {
            player.sendMessage(ChatColor.RED + Lang.text(player, "Откатывать нечего - сохранённого сброса нет.", "Nothing to undo - there's no saved reset."));
            return true;
        }

        boolean restoreMap = !snapshot.points().isEmpty();
        boolean restoreLobby = snapshot.lobbyCorner1() != null || snapshot.lobbyCorner2() != null;

        // Point restoration is refused while the map already has points. For example, a snapshot
        // of 12 points against a map that now holds 1 restores nothing here, not even the lobby,
        // because the return comes before the lobby step.
        if (restoreMap && !mapPointManager.getAll().isEmpty()) {
            player.sendMessage(ChatColor.RED + Lang.text(player, "На карте уже есть точки - откат смешал бы их со старыми. ", "The map already has points - undoing would mix them with the old ones. ") + ChatColor.GRAY + Lang.text(player, "Сначала /moba clearobject map.", "Run /moba clearobject map first."));
            return true;
        }

        int restoredPoints = 0;
        for (ClearBackupManager.SavedPoint saved : snapshot.points()) {
            // Every restored point goes to all three binders in turn, whatever its type. Each
            // binder's own code decides whether it acts on that point.
            MapPoint point = mapPointManager.addPoint(saved.type(), saved.location());
            MapPointCampBinder.bind(point, campManager);
            MapPointTowerBinder.bind(point, towerManager);
            MapPointMidbossBinder.bind(point, midbossManager);
            restoredPoints++;
        }
        if (restoreLobby) {
            // Corners are restored one at a time, so a snapshot with only one corner leaves the
            // current other corner in place.
            if (snapshot.lobbyCorner1() != null) lobbyManager.setCorner1(snapshot.lobbyCorner1());
            if (snapshot.lobbyCorner2() != null) lobbyManager.setCorner2(snapshot.lobbyCorner2());
        }

        // The snapshot is discarded only after all points and corners have been restored.
        clearBackupManager.discard();

        player.sendMessage(ChatColor.GREEN + "" + ChatColor.BOLD + Lang.text(player, "Откат выполнен.", "Undo complete."));
        if (restoredPoints > 0) {
            player.sendMessage(ChatColor.GRAY + Lang.text(player, "Точек арены восстановлено: ", "Arena points restored: ") + restoredPoints + ".");
        }
        if (restoreLobby) {
            player.sendMessage(ChatColor.GRAY + Lang.text(player, "Зона лобби восстановлена.", "Lobby zone restored."));
        }
        return true;
    }

    /**
     * Operators only. Without a number 1000 gold is granted; with one, the parsed integer is
     * passed to economy.add unchanged. The balance in the reply is read from economy after the
     * addition.
     */
    private boolean handleGold(Player player, String[] args) {
        if (!requireOp(player)) return true;
        int amount = 1000;
        if (args.length >= 2) {
            try {
                amount = Integer.parseInt(args[1]);
            } catch (NumberFormatException notNumber) {
                player.sendMessage(ChatColor.RED + Lang.text(player, "Это не число: ", "Not a number: ") + args[1]);
                return true;
            }
        }
        economy.add(player.getUniqueId(), amount);
        player.sendMessage(ChatColor.GOLD + Lang.text(player, "Выдано золота: ", "Gold granted: ") + amount + ChatColor.GRAY + Lang.text(player, ". Баланс: ", ". Balance: ") + economy.getBalance(player.getUniqueId()) + ".");
        return true;
    }

    /**
     * Suggestions depend on the argument position. The first word offers every subcommand. The
     * second offers the fixed modes for team, lobby, map, clearobject and level. Every other
     * position gets an empty list.
     */
    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (args.length == 1) {
            return filterByPrefix(List.of("team", "lobby", "start", "stop", "map", "timer", "level", "hero", "unstuck", "stick", "clearobject", "gold", "portalinfo"), args[0]);
        }
        if (args.length == 2) {
            return switch (args[0].toLowerCase()) {
                case "team" -> filterByPrefix(List.of("otherworld", "nether"), args[1]);
                case "lobby" -> filterByPrefix(List.of("pos1", "pos2", "info"), args[1]);
                case "map" -> filterByPrefix(List.of("edit", "save"), args[1]);
                case "clearobject" -> filterByPrefix(List.of("map", "lobby", "moba", "undo"), args[1]);
                case "level" -> filterByPrefix(List.of("up", "set"), args[1]);
                default -> List.of();
            };
        }
        if (args.length == 3 && args[0].equalsIgnoreCase("level") && args[1].equalsIgnoreCase("set")) {
            return List.of();
        }
        // An empty list, not null, is returned so that Bukkit does not fall back to suggesting the
        // names of online players.
        return List.of();
    }

    /**
     * Keeps the options that start with the lower-cased typed text, in their given order. The
     * options are all lower case, so "TE" matches team, and empty text returns every option.
     */
    private List<String> filterByPrefix(List<String> options, String typed) {
        String lower = typed.toLowerCase();
        List<String> result = new ArrayList<>();
        for (String option : options) {
            if (option.startsWith(lower)) result.add(option);
        }
        return result;
    }
}
