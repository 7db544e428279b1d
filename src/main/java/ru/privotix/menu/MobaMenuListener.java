/*
 * Builds the two /moba chest menus and turns clicks in them into calls on the team, match, level,
 * economy, lobby, map, hero, ghost and spectator services. Each open creates a fresh inventory
 * owned by a new MobaMenuHolder, whose kind later tells onClick which handler to run. Every slot
 * is first filled with glass, then buttons go into fixed slot numbers that the click handlers
 * match case by case, so a button moved in an open method must be moved in its handler too. Most
 * handlers end by reopening the same menu so that lore read at build time shows the new state.
 */
package ru.privotix.menu;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.Plugin;

import ru.privotix.economy.Economy;
import ru.privotix.heroes.Hero;
import ru.privotix.heroes.HeroManager;
import ru.privotix.inventory.ItemChestManager;
import ru.privotix.lang.Lang;
import ru.privotix.levels.LevelManager;
import ru.privotix.lobby.LobbyManager;
import ru.privotix.lobby.SpectatorManager;
import ru.privotix.mappoints.EditorStickListener;
import ru.privotix.match.MatchManager;
import ru.privotix.respawn.GhostManager;
import ru.privotix.scoreboard.MatchScoreboard;
import ru.privotix.team.MobaTeam;
import ru.privotix.team.TeamManager;

/**
 * Two kinds of the /moba menu:
 *
 * <ul>
 *   <li>{@link MobaMenuHolder.Kind#PLAYER} — team selection and a
 *       spectator note (spectating itself is done through {@code /spec}).</li>
 *   <li>{@link MobaMenuHolder.Kind#ADMIN} — for ops: match control, timer,
 *       map editor stick, level/gold adjustment, lobby zone corners,
 *       talents, hero draft, unstuck, map editing, teams and spectating.</li>
 * </ul>
 *
 * <p>Only inventories owned by {@link MobaMenuHolder} are handled in
 * {@link #onClick}.
 */
public class MobaMenuListener implements Listener {

    /**
     * Chest inventories come in whole rows of 9, so 45 is five rows holding slots 0 to 44; the
     * highest slot the admin menu uses is 40, the close door in the middle of the bottom row.
     */
    private static final int ADMIN_SIZE = 45;
    /**
     * Three rows holding slots 0 to 26; slot 26, the bottom-right corner, is the close door.
     */
    private static final int PLAYER_SIZE = 27;

    private final Plugin plugin;
    private final TeamManager teamManager;
    private final MatchScoreboard matchScoreboard;
    private final LobbyManager lobbyManager;
    private final MatchManager matchManager;
    private final ItemChestManager itemChestManager;
    private final LevelManager levelManager;
    private final HeroManager heroManager;
    private final GhostManager ghostManager;
    private final Economy economy;
    private final EditorStickListener editorStickListener;
    private final SpectatorManager spectatorManager;

    /**
     * Only stores the collaborators; menus are rebuilt on every open, so no inventory or lore
     * state is kept between clicks.
     */
    public MobaMenuListener(Plugin plugin, TeamManager teamManager, MatchScoreboard matchScoreboard,
                            LobbyManager lobbyManager, MatchManager matchManager,
                            ItemChestManager itemChestManager, LevelManager levelManager,
                            HeroManager heroManager, GhostManager ghostManager, Economy economy,
                            EditorStickListener editorStickListener, SpectatorManager spectatorManager) {
        this.plugin = plugin;
        this.teamManager = teamManager;
        this.matchScoreboard = matchScoreboard;
        this.lobbyManager = lobbyManager;
        this.matchManager = matchManager;
        this.itemChestManager = itemChestManager;
        this.levelManager = levelManager;
        this.heroManager = heroManager;
        this.ghostManager = ghostManager;
        this.economy = economy;
        this.editorStickListener = editorStickListener;
        this.spectatorManager = spectatorManager;
    }

    // --- opening -------------------------------------------------------------

    /** Opens the admin toolkit for ops and the player menu for everyone else. */
    public void open(Player player) {
        // Ops never reach the player menu through this method; the admin menu has its own team row
        // to cover team actions.
        if (player.isOp()) {
            openAdmin(player);
        } else {
            openPlayer(player);
        }
    }

    /** The player-facing menu: team selection and a spectator note. */
    public void openPlayer(Player player) {
        // A new holder per open; onClick recognises the menu by this holder's kind, not by the
        // title, so the localised title may differ between viewers.
        MobaMenuHolder holder = new MobaMenuHolder(MobaMenuHolder.Kind.PLAYER);
        Inventory inv = Bukkit.createInventory(holder, PLAYER_SIZE,
                ChatColor.DARK_AQUA + Lang.text(player, "MOBA - выбор команды", "MOBA - team select"));

        // Must run before any button is placed, because it overwrites every slot and later setItem
        // calls replace the glass where buttons go.
        fillBorder(inv);

        // Two big team buttons, symmetric around the centre.
        MobaTeam current = teamManager.getTeam(player.getUniqueId());
        // Slots 11 and 15 must stay in step with the cases in handlePlayerClick; current is null
        // for a player without a team, so neither button is then marked as theirs.
        inv.setItem(11, teamButton(MobaTeam.OTHERWORLD, current, Material.END_STONE, player));
        inv.setItem(15, teamButton(MobaTeam.NETHER, current, Material.NETHERRACK, player));

        // Status / leave button in the middle.
        Material leaveMat = Material.BARRIER;
        String leaveName = ChatColor.RED + Lang.text(player, "Покинуть команду", "Leave team");
        // The lore depends on membership: one line when the player has no team, otherwise the
        // current team plus the leave hint.
        List<String> leaveLore = current == null
                ? List.of(ChatColor.GRAY + Lang.text(player,
                        "Ты пока не в команде.", "You're not in a team yet."))
                : List.of(
                        ChatColor.GRAY + Lang.text(player, "Сейчас: ", "Current: ") + current.getColoredName(),
                        ChatColor.GRAY + Lang.text(player, "ЛКМ - выйти из команды.", "Left-click to leave the team."));
        // Slot 13 is handled as the leave action in handlePlayerClick.
        inv.setItem(13, namedItem(leaveMat, leaveName, leaveLore));

        // Spectator note - spectating is done via /spec, not this menu.
        inv.setItem(22, namedItem(Material.COMPASS,
                ChatColor.AQUA + Lang.text(player, "Наблюдение", "Spectating"),
                List.of(
                        ChatColor.GRAY + Lang.text(player, "Хочешь просто посмотреть матч?", "Just want to watch the match?"),
                        ChatColor.GRAY + Lang.text(player, "Набери ", "Type ") + ChatColor.WHITE + "/spec" + ChatColor.GRAY + Lang.text(player, " в чате.", " in chat."))));

        // Empty lore makes namedItem skip setLore, so the door shows only its name.
        inv.setItem(26, namedItem(Material.OAK_DOOR,
                ChatColor.GRAY + Lang.text(player, "Закрыть", "Close"), List.of()));

        // Opening a new inventory replaces whatever view the player had, which is how the handlers
        // refresh this menu.
        player.openInventory(inv);
    }

    /**
     * Builds one join button; the viewer is used both for language and to mark their own team.
     */
    private ItemStack teamButton(MobaTeam team, MobaTeam current, Material mat, Player viewer) {
        // Identity comparison on enum constants; a null current is never equal to a team, so mine
        // is false for players without a team.
        boolean mine = team == current;
        // Own team is never shown as full: with three players including the viewer, mine is true
        // and full is false, giving the green line instead of the red one.
        boolean full = teamManager.isFull(team) && !mine;
        List<String> lore = new ArrayList<>();
        // The count comes from teamManager, while "/3" is fixed text; the full/not-full state
        // below comes only from teamManager.isFull.
        lore.add(ChatColor.GRAY + Lang.text(viewer, "Игроков: ", "Players: ") + teamManager.countIn(team) + "/3");
        if (mine) {
            lore.add(ChatColor.GREEN + Lang.text(viewer, "Это твоя команда.", "This is your team."));
        } else if (full) {
            lore.add(ChatColor.RED + Lang.text(viewer, "Команда набрана.", "Team is full."));
        } else {
            lore.add(ChatColor.YELLOW + Lang.text(viewer, "ЛКМ - вступить.", "Left-click to join."));
        }
        // The star prefix and the suffix are added only when this is the viewer's team.
        String name = (mine ? ChatColor.GREEN + "★ " : "") + team.getColoredName() + (mine ? ChatColor.GREEN + " (твоя)" : "");
        return namedItem(mat, name, lore);
    }

    /** The op toolkit; clicks in it are checked for op again in {@link #onClick}. */
    public void openAdmin(Player player) {
        // Same holder mechanism as the player menu; the ADMIN kind makes onClick recheck op status
        // before acting.
        MobaMenuHolder holder = new MobaMenuHolder(MobaMenuHolder.Kind.ADMIN);
        Inventory inv = Bukkit.createInventory(holder, ADMIN_SIZE,
                ChatColor.GOLD + Lang.text(player, "MOBA - инструментарий (оп)", "MOBA - admin toolkit"));

        fillBorder(inv);

        // Sampled once; the status and timer lore stay as built until the menu is reopened.
        boolean running = matchManager.isRunning();
        // Slots 1, 3, 5 and 7 in the top row map to start, stop, timer and stick in
        // handleAdminClick.
        inv.setItem(1, namedItem(Material.LIME_DYE,
                ChatColor.GREEN + Lang.text(player, "Старт матча", "Start match"),
                List.of(
                        ChatColor.GRAY + Lang.text(player, "Статус: ", "Status: ")
                                + (running ? ChatColor.GREEN + Lang.text(player, "идёт", "running")
                                           : ChatColor.RED + Lang.text(player, "не идёт", "not running")),
                        ChatColor.GRAY + Lang.text(player, "ЛКМ - как /moba start.", "Left-click = /moba start."))));
        inv.setItem(3, namedItem(Material.RED_DYE,
                ChatColor.RED + Lang.text(player, "Стоп матча", "Stop match"),
                List.of(ChatColor.GRAY + Lang.text(player,
                        "ЛКМ - как /moba stop (принудительно).", "Left-click = /moba stop (forced)."))));
        // Timer lore shows controls only while a match runs, matching the refusal in adjustTimer.
        inv.setItem(5, namedItem(Material.CLOCK,
                ChatColor.YELLOW + Lang.text(player, "Таймер матча", "Match timer"),
                timerLore(running, player)));
        inv.setItem(7, namedItem(Material.ARROW,
                ChatColor.AQUA + Lang.text(player, "Палка-редактор карты", "Map editor stick"),
                List.of(
                        ChatColor.GRAY + Lang.text(player, "Как /moba stick.", "Same as /moba stick."),
                        ChatColor.GRAY + Lang.text(player, "ЛКМ - получить в инвентарь.", "Left-click to get it."))));
        // Level shown is the value at build time; adjustLevel reopens the menu to refresh it.
        inv.setItem(10, namedItem(Material.EXPERIENCE_BOTTLE,
                ChatColor.LIGHT_PURPLE + Lang.text(player, "Мой уровень", "My level"),
                List.of(
                        ChatColor.GRAY + Lang.text(player, "Сейчас: ", "Current: ")
                                + ChatColor.WHITE + levelManager.getLevel(player.getUniqueId()),
                        ChatColor.GRAY + Lang.text(player, "ЛКМ +1  ПКМ -1  Шифт+ЛКМ +5", "LMB +1  RMB -1  Shift+LMB +5"))));
        // Balance read at build time; adjustGold reopens the menu after each change.
        inv.setItem(12, namedItem(Material.GOLD_INGOT,
                ChatColor.GOLD + Lang.text(player, "Моё золото", "My gold"),
                List.of(
                        ChatColor.GRAY + Lang.text(player, "Сейчас: ", "Current: ")
                                + ChatColor.YELLOW + economy.getBalance(player.getUniqueId()),
                        ChatColor.GRAY + Lang.text(player, "ЛКМ +100  ПКМ -100  Шифт+ЛКМ +500", "LMB +100  RMB -100  Shift+LMB +500"))));
        // Reports whether the lobby zone is defined; clicks set a corner at the player's own
        // position.
        inv.setItem(16, namedItem(Material.OAK_SIGN,
                ChatColor.WHITE + Lang.text(player, "Зона лобби", "Lobby zone"),
                List.of(
                        ChatColor.GRAY + Lang.text(player, "Зона: ", "Zone: ")
                                + (lobbyManager.isZoneDefined() ? ChatColor.GREEN + Lang.text(player, "задана", "set")
                                                                : ChatColor.RED + Lang.text(player, "не задана", "not set")),
                        ChatColor.GRAY + Lang.text(player, "ЛКМ - угол 1 здесь  ПКМ - угол 2 здесь", "LMB - corner 1 here  RMB - corner 2 here"))));
        // Slot 19 opens the talent choice through levelManager when one is available.
        inv.setItem(19, namedItem(Material.NETHER_STAR,
                ChatColor.DARK_PURPLE + Lang.text(player, "Таланты (мои)", "Talents (mine)"),
                List.of(ChatColor.GRAY + Lang.text(player,
                        "ЛКМ - открыть выбор, если доступен.", "Left-click to open the choice, if available."))));
        // Slot 21 starts the hero draft only if no hero is picked.
        inv.setItem(21, namedItem(Material.PLAYER_HEAD,
                ChatColor.BLUE + Lang.text(player, "Герой (мой)", "Hero (mine)"),
                List.of(ChatColor.GRAY + Lang.text(player,
                        "ЛКМ - открыть драфт, если герой не выбран.", "Left-click to open draft, if no hero picked."))));
        // Ghost state is read here only for the lore; the click in slot 23 checks it again.
        inv.setItem(23, namedItem(Material.FEATHER,
                ChatColor.AQUA + Lang.text(player, "Анти-застрял (я)", "Unstuck (me)"),
                List.of(
                        ChatColor.GRAY + Lang.text(player, "Как /moba unstuck.", "Same as /moba unstuck."),
                        ChatColor.GRAY + Lang.text(player, "Призрак: ", "Ghost: ")
                                + (ghostManager.isGhost(player.getUniqueId())
                                        ? ChatColor.RED + Lang.text(player, "да", "yes")
                                        : ChatColor.GREEN + Lang.text(player, "нет", "no")))));
        // Three actions share slot 25, split by click type in adjustMapEdit.
        inv.setItem(25, namedItem(Material.MAP,
                ChatColor.GRAY + Lang.text(player, "Редактор карты", "Map editor"),
                List.of(
                        ChatColor.GRAY + Lang.text(player, "ЛКМ - войти (map edit)", "LMB - enter (map edit)"),
                        ChatColor.GRAY + Lang.text(player, "ПКМ - сохранить и выйти всем (map save)", "RMB - save and exit everyone (map save)"),
                        ChatColor.GRAY + Lang.text(player, "Шифт+ПКМ - очистить карту (map clear)", "Shift+RMB - clear map (map clear)"))));

        // Team row: join buttons, leave button and spectate toggle.
        MobaTeam current = teamManager.getTeam(player.getUniqueId());
        // Read once to pick the label and lore of the spectate toggle in slot 34.
        boolean spectating = spectatorManager.isSpectator(player.getUniqueId());
        // Team row uses slots 28, 30, 32 and 34, handled by the matching cases in
        // handleAdminClick.
        inv.setItem(28, teamButton(MobaTeam.OTHERWORLD, current, Material.END_STONE, player));
        Material leaveMat = Material.BARRIER;
        String leaveName = ChatColor.RED + Lang.text(player, "Покинуть команду", "Leave team");
        // Same leave lore as the player menu, but the admin leave action skips the running-match
        // check.
        List<String> leaveLore = current == null
                ? List.of(ChatColor.GRAY + Lang.text(player,
                        "Ты пока не в команде.", "You're not in a team yet."))
                : List.of(
                        ChatColor.GRAY + Lang.text(player, "Сейчас: ", "Current: ") + current.getColoredName(),
                        ChatColor.GRAY + Lang.text(player, "ЛКМ - выйти из команды.", "Left-click to leave the team."));
        // Slot 30 leaves the team in handleAdminClick.
        inv.setItem(30, namedItem(leaveMat, leaveName, leaveLore));
        inv.setItem(32, teamButton(MobaTeam.NETHER, current, Material.NETHERRACK, player));
        Material specMat = Material.ENDER_EYE;
        // The label flips between entering and leaving spectating, matching the toggle in slot 34.
        String specName = spectating
                ? ChatColor.RED + "" + ChatColor.BOLD + Lang.text(player, "Прекратить наблюдение", "Stop spectating")
                : ChatColor.AQUA + "" + ChatColor.BOLD + Lang.text(player, "Наблюдать", "Spectate");
        List<String> specLore = spectating
                ? List.of(ChatColor.GRAY + Lang.text(player,
                        "ЛКМ - вернуться в лобби/матч.", "Left-click to return to lobby/match."))
                : List.of(
                        ChatColor.GRAY + Lang.text(player, "ЛКМ - смотреть матч со стороны.", "Left-click to watch the match."),
                        ChatColor.DARK_GRAY + Lang.text(player, "Тебя не будет видно игрокам.", "Players won't see you."));
        // Slot 34 toggles spectating and then closes the menu instead of reopening it.
        inv.setItem(34, namedItem(specMat, specName, specLore));

        // Slot 40 closes the menu.
        inv.setItem(40, namedItem(Material.OAK_DOOR,
                ChatColor.GRAY + Lang.text(player, "Закрыть", "Close"), List.of()));

        player.openInventory(inv);
    }

    /**
     * Formats elapsed seconds as minutes and seconds, e.g. 125 gives "02:05"; %02d only pads, so
     * 6000 seconds gives "100:00".
     */
    private List<String> timerLore(boolean running, Player viewer) {
        if (!running) {
            return List.of(ChatColor.GRAY + Lang.text(viewer,
                    "Таймер можно менять только во время матча.", "The timer can only be changed during a match."));
        }
        long elapsed = matchManager.getElapsedSeconds();
        String cur = String.format("%02d:%02d", elapsed / 60, elapsed % 60);
        return List.of(
                ChatColor.GRAY + Lang.text(viewer, "Сейчас: ", "Current: ") + ChatColor.WHITE + cur,
                ChatColor.GRAY + Lang.text(viewer, "ЛКМ +1 мин  ПКМ -1 мин", "LMB +1 min  RMB -1 min"),
                ChatColor.GRAY + Lang.text(viewer, "Шифт+ЛКМ +5 мин  Шифт+ПКМ -5 мин", "Shift+LMB +5 min  Shift+RMB -5 min"));
    }

    // --- clicks --------------------------------------------------------------

    @EventHandler
    public void onClick(InventoryClickEvent event) {
        // Only inventories whose holder is a MobaMenuHolder are handled; any other inventory
        // returns here with the event untouched.
        InventoryHolder holder = event.getInventory().getHolder();
        if (!(holder instanceof MobaMenuHolder menuHolder)) return;
        // Cancelled before any other check, so clicks anywhere in the view, including the player's
        // own lower inventory and shift-clicks that would move items in, cannot move items.
        event.setCancelled(true);

        // Clicks by a non-player HumanEntity stay cancelled but do nothing.
        if (!(event.getWhoClicked() instanceof Player player)) return;
        // A null clicked inventory means a click outside the window; a different one means the
        // player's own inventory; both are ignored after the cancel.
        if (event.getClickedInventory() == null || !event.getClickedInventory().equals(event.getInventory())) return;

        // Slot index within the clicked inventory, which here is the menu, so it equals the
        // indices used with setItem.
        int slot = event.getSlot();
        // True for both SHIFT_LEFT and SHIFT_RIGHT.
        boolean shift = event.isShiftClick();
        // Only RIGHT and SHIFT_RIGHT count as right clicks; middle, number-key and other click
        // types are treated as left. SHIFT_RIGHT gives shift and rightClick both true.
        boolean rightClick = event.getClick() == ClickType.RIGHT || event.getClick() == ClickType.SHIFT_RIGHT;

        if (menuHolder.getKind() == MobaMenuHolder.Kind.PLAYER) {
            handlePlayerClick(player, slot, rightClick);
        } else {
            // Op status is checked at click time as well as at open time, so a player who is no
            // longer op gets the menu closed and a refusal.
            if (!player.isOp()) {
                player.closeInventory();
                player.sendMessage(ChatColor.RED + Lang.text(player,
                        "Инструментарий доступен только опам.", "The toolkit is for ops only."));
                return;
            }
            handleAdminClick(player, slot, shift, rightClick);
        }
    }

    /**
     * Only slots 11, 13, 15 and 26 act; the others fall to the default case.
     */
    private void handlePlayerClick(Player player, int slot, boolean rightClick) {
        switch (slot) {
            case 11 -> joinTeam(player, MobaTeam.OTHERWORLD);
            case 15 -> joinTeam(player, MobaTeam.NETHER);
            // Runs its checks in order: running match first, then missing team, then the actual
            // leave.
            case 13 -> {
                // Leaving is a team change too, refused while a match runs as joinTeam does.
                if (matchManager.isRunning()) {
                    player.sendMessage(ChatColor.RED + Lang.text(player,
                            "Нельзя менять команду во время матча.", "You can't change teams during a match."));
                } else if (teamManager.getTeam(player.getUniqueId()) == null) {
                    player.sendMessage(ChatColor.GRAY + Lang.text(player,
                            "Ты и так не в команде.", "You're not in a team anyway."));
                } else {
                    // The player's team colour is cleared on every board after leaving as well.
                    teamManager.leaveTeam(player.getUniqueId());
                    matchScoreboard.assignTeamColor(player, null);
                    player.sendMessage(ChatColor.YELLOW + Lang.text(player,
                            "Ты покинул команду.", "You left your team."));
                }
                // Reopened in all three branches so the team buttons and leave lore show the
                // result.
                openPlayer(player);
            }
            case 26 -> player.closeInventory();
            // Glass panes and the spectator note in slot 22 do nothing when clicked.
            default -> { }
        }
    }

    /**
     * Checks run in order: running match, already a member, then the join, which reports failure
     * with a false return.
     */
    private void joinTeam(Player player, MobaTeam target) {
        if (matchManager.isRunning()) {
            player.sendMessage(ChatColor.RED + Lang.text(player,
                    "Нельзя менять команду во время матча.", "You can't change teams during a match."));
            return;
        }
        // Clicking one's own team only reports and refreshes; joinTeam is not called again.
        if (teamManager.getTeam(player.getUniqueId()) == target) {
            player.sendMessage(ChatColor.GRAY + Lang.text(player,
                    "Ты уже в этой команде.", "You're already in this team."));
            openPlayer(player);
            return;
        }
        // A false return is reported as the team being full.
        if (!teamManager.joinTeam(player.getUniqueId(), target)) {
            player.sendMessage(ChatColor.RED + Lang.text(player, "Команда ", "Team ") + target.getColoredName()
                    + ChatColor.RED + Lang.text(player, " уже набрана.", " is already full."));
            openPlayer(player);
            return;
        }
        // The scoreboard colour is set only after a successful join.
        matchScoreboard.assignTeamColor(player, target);
        player.sendMessage(ChatColor.GREEN + Lang.text(player, "Ты в команде ", "You joined ")
                + target.getColoredName() + ChatColor.GREEN + "!");
        if (matchManager.isRunning()) {
            itemChestManager.giveHotbarItems(player);
            heroManager.beginDraft(player);
        }
        // Refresh so both buttons show the new counts and the viewer's team mark.
        openPlayer(player);
    }

    /**
     * Slot numbers here must match those placed in openAdmin; the shift and rightClick flags only
     * matter for the timer, lobby, map, level and gold slots.
     */
    private void handleAdminClick(Player player, int slot, boolean shift, boolean rightClick) {
        switch (slot) {
            case 1 -> {
                // Start is only attempted when no match runs; the menu is reopened either way so
                // the status line updates.
                if (matchManager.isRunning()) {
                    player.sendMessage(ChatColor.RED + Lang.text(player,
                            "Матч уже идёт.", "The match is already running."));
                } else {
                    matchManager.start();
                    player.sendMessage(ChatColor.GREEN + Lang.text(player,
                            "Матч запущен.", "Match started."));
                }
                openAdmin(player);
            }
            case 3 -> {
                // Stop is called whether or not a match runs; its return value only chooses the
                // message.
                boolean wasRunning = matchManager.stop();
                player.sendMessage(wasRunning
                        ? ChatColor.YELLOW + Lang.text(player, "Матч остановлен.", "Match stopped.")
                        : ChatColor.YELLOW + Lang.text(player,
                                "Матч уже стоял - выполнена принудительная зачистка.",
                                "Match wasn't running - forced cleanup done."));
                openAdmin(player);
            }
            case 5 -> adjustTimer(player, shift, rightClick);
            // The editor stick is only handed out outside a match; the menu stays open afterwards.
            case 7 -> {
                if (matchManager.isRunning()) {
                    player.sendMessage(ChatColor.RED + Lang.text(player,
                            "Нельзя во время матча. Сначала /moba stop.",
                            "Not allowed during a match. Use /moba stop first."));
                } else {
                    player.getInventory().addItem(editorStickListener.createStick());
                    player.sendMessage(ChatColor.GREEN + Lang.text(player,
                            "Держи палку-редактор карты.", "Here's the map editor stick."));
                }
            }
            case 19 -> {
                // When the talent menu opens it replaces the toolkit, so the toolkit is reopened
                // only in the refusal branch.
                if (!levelManager.openTalentMenu(player)) {
                    player.sendMessage(ChatColor.GRAY + Lang.text(player,
                            "Сейчас выбирать нечего.", "Nothing to pick right now."));
                    openAdmin(player); // refresh so the item reflects current state
                }
            }
            case 21 -> {
                // A picked hero is reported by its display name and no draft starts.
                Hero existing = heroManager.getHero(player.getUniqueId());
                if (existing != null) {
                    player.sendMessage(ChatColor.GRAY + Lang.text(player,
                            "Герой уже выбран: ", "Hero already picked: ") + existing.getDisplayName());
                } else if (!heroManager.beginDraft(player)) {
                    player.sendMessage(ChatColor.RED + Lang.text(player,
                            "Сначала выбери команду.", "Pick a team first."));
                } else {
                    break; // the draft grid stays open
                }
                // The toolkit is reopened only when no draft was started; reopening it would
                // replace the draft grid.
                openAdmin(player);
            }
            case 16 -> adjustLobby(player, shift, rightClick);
            case 25 -> adjustMapEdit(player, shift, rightClick);
            // Ending ghost state is forced through ghostManager only when the player is a ghost;
            // the toolkit is reopened in both cases to refresh the ghost line.
            case 23 -> {
                if (!ghostManager.isGhost(player.getUniqueId())) {
                    player.sendMessage(ChatColor.GRAY + Lang.text(player,
                            "Ты не застрял.", "You're not stuck."));
                } else {
                    ghostManager.forceEndGhost(player.getUniqueId());
                }
                openAdmin(player);
            }
            case 10 -> adjustLevel(player, shift, rightClick);
            case 12 -> adjustGold(player, shift, rightClick);
            case 28 -> adminJoinTeam(player, MobaTeam.OTHERWORLD);
            case 32 -> adminJoinTeam(player, MobaTeam.NETHER);
            // Unlike the player menu, no running-match check here, so an op can leave a team
            // during a match.
            case 30 -> {
                if (teamManager.getTeam(player.getUniqueId()) == null) {
                    player.sendMessage(ChatColor.GRAY + Lang.text(player,
                            "Ты и так не в команде.", "You're not in a team anyway."));
                } else {
                    teamManager.leaveTeam(player.getUniqueId());
                    matchScoreboard.assignTeamColor(player, null);
                    player.sendMessage(ChatColor.YELLOW + Lang.text(player,
                            "Ты покинул команду.", "You left your team."));
                }
                openAdmin(player);
            }
            case 34 -> {
                // Toggles spectating from the current state, then closes the menu so the toolkit
                // does not stay open over the new view.
                if (spectatorManager.isSpectator(player.getUniqueId())) {
                    spectatorManager.leave(player);
                } else {
                    spectatorManager.enter(player);
                }
                player.closeInventory();
            }
            case 40 -> player.closeInventory();
            // Glass panes and unassigned slots do nothing.
            default -> { }
        }
    }

    /**
     * Same flow as joinTeam but without the running-match refusal, so an op can join mid-match.
     */
    private void adminJoinTeam(Player player, MobaTeam target) {
        if (teamManager.getTeam(player.getUniqueId()) == target) {
            player.sendMessage(ChatColor.GRAY + Lang.text(player,
                    "Ты уже в этой команде.", "You're already in this team."));
            openAdmin(player);
            return;
        }
        // A false return is reported as the team being full.
        if (!teamManager.joinTeam(player.getUniqueId(), target)) {
            player.sendMessage(ChatColor.RED + Lang.text(player, "Команда ", "Team ") + target.getColoredName()
                    + ChatColor.RED + Lang.text(player, " уже набрана.", " is already full."));
            openAdmin(player);
            return;
        }
        matchScoreboard.assignTeamColor(player, target);
        player.sendMessage(ChatColor.GREEN + Lang.text(player, "Ты в команде ", "You joined ")
                + target.getColoredName() + ChatColor.GREEN + "!");
        // During a match a joining op also gets the hotbar items and a hero draft.
        if (matchManager.isRunning()) {
            itemChestManager.giveHotbarItems(player);
            heroManager.beginDraft(player);
        }
        openAdmin(player);
    }

    /**
     * Only works during a match; shift picks 5 minutes instead of 1 and right click makes the
     * change negative.
     */
    private void adjustTimer(Player player, boolean shift, boolean rightClick) {
        if (!matchManager.isRunning()) {
            player.sendMessage(ChatColor.RED + Lang.text(player,
                    "Таймер можно менять только во время матча.", "The timer can only be changed during a match."));
            return;
        }
        long step = shift ? 300 : 60;
        long delta = rightClick ? -step : step;
        long current = matchManager.getElapsedSeconds();
        // Clamped at zero: at 90 seconds, Shift+RMB gives 90 − 300 = −210, stored as 0 and shown
        // as "00:00"; plain LMB from 90 gives 150, shown as "02:30".
        long updated = Math.max(0L, current + delta);
        matchManager.setMatchElapsedSeconds(updated);
        player.sendMessage(ChatColor.GREEN + Lang.text(player, "Таймер: ", "Timer: ")
                + String.format("%02d:%02d", updated / 60, updated % 60));
        openAdmin(player);
    }

    /**
     * Refused outside a match; otherwise the change goes to levelManager.addLevel with a delta of
     * ±1 or ±5.
     */
    private void adjustLevel(Player player, boolean shift, boolean rightClick) {
        if (!matchManager.isRunning()) {
            player.sendMessage(ChatColor.RED + Lang.text(player,
                    "Уровни есть только во время матча.", "Levels only exist during a match."));
            return;
        }
        int step = shift ? 5 : 1;
        // Shift+RMB gives −5, a combination the lore does not list but the code accepts.
        int delta = rightClick ? -step : step;
        levelManager.addLevel(player, delta);
        openAdmin(player); // refresh the item's lore with the new level
    }

    /**
     * Works in or out of a match; step is 100 or 500 depending on shift.
     */
    private void adjustGold(Player player, boolean shift, boolean rightClick) {
        int step = shift ? 500 : 100;
        if (rightClick) {
            // Right clicks subtract through subtractClamped, while left clicks add the full step.
            economy.subtractClamped(player.getUniqueId(), step);
        } else {
            economy.add(player.getUniqueId(), step);
        }
        // The balance is read after the change, so the message shows the result of any clamping.
        player.sendMessage(ChatColor.GOLD + Lang.text(player, "Золото: ", "Gold: ")
                + ChatColor.YELLOW + economy.getBalance(player.getUniqueId()));
        openAdmin(player);
    }

    /**
     * The shift flag is not used; any click that is not a right click sets corner 1.
     */
    private void adjustLobby(Player player, boolean shift, boolean rightClick) {
        if (rightClick) {
            // The corner is the player's current location at the moment of the click.
            lobbyManager.setCorner2(player.getLocation());
            player.sendMessage(ChatColor.GREEN + Lang.text(player,
                    "Угол 2 зоны лобби поставлен здесь.", "Lobby zone corner 2 set here."));
        } else {
            lobbyManager.setCorner1(player.getLocation());
            player.sendMessage(ChatColor.GREEN + Lang.text(player,
                    "Угол 1 зоны лобби поставлен здесь.", "Lobby zone corner 1 set here."));
        }
        openAdmin(player);
    }

    /**
     * Refused during a match; unlike most handlers it does not reopen the toolkit afterwards.
     */
    private void adjustMapEdit(Player player, boolean shift, boolean rightClick) {
        if (matchManager.isRunning()) {
            player.sendMessage(ChatColor.RED + Lang.text(player,
                    "Карту нельзя редактировать во время матча.", "The map can't be edited during a match."));
            return;
        }
        // Tested before the plain right-click branch, because Shift+RMB would otherwise be taken
        // as a save.
        if (shift && rightClick) {
            int removed = matchManager.resetMap();
            player.sendMessage(ChatColor.RED + Lang.text(player, "Карта очищена - удалено: ", "Map cleared - removed: ") + removed + ".");
        } else if (rightClick) {
            // Saving is only attempted when someone is in map edit mode; the count in the message
            // is the value saveMapAndExitAll returns.
            if (!matchManager.isAnyoneEditing()) {
                player.sendMessage(ChatColor.RED + Lang.text(player,
                        "Сейчас никто не редактирует карту.", "Nobody is editing the map right now."));
            } else {
                int saved = matchManager.saveMapAndExitAll();
                player.sendMessage(ChatColor.GREEN + Lang.text(player, "Карта сохранена, выведено игроков: ", "Map saved, players moved out: ") + saved + ".");
            }
        } else {
            // Every other click type enters map edit; a false return is reported as the world not
            // being found.
            boolean teleported = matchManager.enterMapEdit(player);
            player.sendMessage(teleported
                    ? ChatColor.GREEN + Lang.text(player, "Ты в редактировании mobaworld.", "You're now editing mobaworld.")
                    : ChatColor.RED + Lang.text(player, "mobaworld не найден.", "mobaworld not found."));
        }
    }

    // --- helpers ----------------------------------------------------------------

    private void fillBorder(Inventory inv) {
        // One pane is reused for every slot; the single-space name makes the hover tooltip blank
        // instead of showing the material name.
        ItemStack glass = namedItem(Material.GRAY_STAINED_GLASS_PANE, " ", List.of());
        // Despite the name this covers every slot from 0 to size − 1, not only the edges.
        for (int i = 0; i < inv.getSize(); i++) {
            inv.setItem(i, glass);
        }
    }

    /**
     * Bukkit's getItemMeta returns a copy, so the name and lore take effect only once setItemMeta
     * writes it back.
     */
    private ItemStack namedItem(Material mat, String name, List<String> lore) {
        ItemStack it = new ItemStack(mat);
        ItemMeta meta = it.getItemMeta();
        meta.setDisplayName(name);
        // Empty lore leaves the lore unset instead of storing an empty list.
        if (!lore.isEmpty()) {
            meta.setLore(lore);
        }
        it.setItemMeta(meta);
        return it;
    }
}
