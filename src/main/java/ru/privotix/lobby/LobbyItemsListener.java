/*
 * Hands out tagged hotbar items in the lobby zone and runs the pre-match countdown. Each item
 * carries a string tag in its persistent data under lobbyItemKey, and tagOf reads it back. The
 * use, drop and menu-click handlers act only on tagged items. Picking a side in the team menu
 * calls startCountdown, whose once-per-second task starts the match at zero unless
 * countdownCancelled has been set by onLeaveLobby or refreshEveryoneInLobby. Those callers and the
 * task share the countdownRunning and countdownCancelled flags. Spectators can right-click a
 * player to open a read-only window with that player's items.
 */
package ru.privotix.lobby;

import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;

import ru.privotix.MobaPlugin;
import ru.privotix.lang.Lang;
import ru.privotix.lang.Language;
import ru.privotix.lang.LanguageManager;
import ru.privotix.match.MatchManager;
import ru.privotix.menu.MobaMenuListener;
import ru.privotix.team.MobaTeam;
import ru.privotix.team.TeamManager;

/**
 * Стартовые предметы на спавне + стадия лобби: таймер до старта при
 * заходе на первую сторону и отмена отсчёта, если обе стороны опустели.
 *
 * Слоты:
 *   0 - выбор команды (баннер)
 *   4 - выбор языка
 *   8 - наблюдатель (глаз Эндера)
 */
public class LobbyItemsListener implements Listener {

    /**
     * Hotbar slots the lobby items are placed in; onUse finds an item by the tag on the stack in
     * the main hand, not by its slot.
     */
    public static final int TEAM_SELECT_SLOT = 0;
    public static final int SPECTATE_SLOT = 8;
    public static final int LANGUAGE_SELECT_SLOT = 4;

    /** Секунд до старта после выбора первой стороны. */
    public static final int COUNTDOWN_SECONDS = 10;

    private final Plugin plugin;
    private final LobbyManager lobbyManager;
    private final TeamManager teamManager;
    private final MatchManager matchManager;
    private final SpectatorManager spectatorManager;
    private final LanguageManager languageManager;
    /**
     * Key under which buildItem stores each item's tag (TEAM, SPECTATE, LANGUAGE, PICK_OTHERWORLD,
     * PICK_NETHER); any stack with a value here counts as a lobby item for clearing, drop blocking
     * and clicks.
     */
    private final NamespacedKey lobbyItemKey;

    /**
     * True from startCountdown until the task ends itself; after countdownCancelled is set it can
     * stay true for up to a second, until the task's next run sees the flag.
     */
    private boolean countdownRunning = false;
    /** Флаг отмены запущенного отсчёта. */
    private boolean countdownCancelled = false;
    /** The last countdown task started. */
    private BukkitTask countdownTask;

    public LobbyItemsListener(Plugin plugin, LobbyManager lobbyManager, TeamManager teamManager,
                              MatchManager matchManager, SpectatorManager spectatorManager,
                              LanguageManager languageManager) {
        this.plugin = plugin;
        this.lobbyManager = lobbyManager;
        this.teamManager = teamManager;
        this.matchManager = matchManager;
        this.spectatorManager = spectatorManager;
        this.languageManager = languageManager;
        this.lobbyItemKey = new NamespacedKey(plugin, "lobby_item");
    }

    /**
     * Clears the whole inventory before placing the three lobby items, so anything the player
     * carried is removed. Spectators are skipped, and so are team members while a match runs, so a
     * team member inside the zone mid-match keeps their gear.
     */
    public void giveLobbyItems(Player player) {
        if (spectatorManager.isSpectator(player.getUniqueId())) return;
        if (matchManager.isRunning() && teamManager.getTeam(player.getUniqueId()) != null) return;

        player.getInventory().clear();
        player.getInventory().setItem(TEAM_SELECT_SLOT, buildItem(Material.RED_BANNER,
                Lang.text(player, ChatColor.GOLD.toString() + ChatColor.BOLD + "Выбрать команду", ChatColor.GOLD.toString() + ChatColor.BOLD + "Choose team"),
                Lang.lines(player,
                        List.of(ChatColor.GRAY + "ПКМ - открыть выбор стороны.", ChatColor.DARK_GRAY + "После выбора начнётся отсчёт."),
                        List.of(ChatColor.GRAY + "Right-click - open side select.", ChatColor.DARK_GRAY + "Countdown starts once you pick.")),
                "TEAM"));
        player.getInventory().setItem(SPECTATE_SLOT, buildItem(Material.ENDER_EYE,
                Lang.text(player, ChatColor.AQUA.toString() + ChatColor.BOLD + "Наблюдать", ChatColor.AQUA.toString() + ChatColor.BOLD + "Spectate"),
                Lang.lines(player,
                        List.of(ChatColor.GRAY + "ПКМ - смотреть матч со стороны.", ChatColor.DARK_GRAY + "Тебя не будет видно игрокам.", ChatColor.YELLOW + "Выйти: /spec back"),
                        List.of(ChatColor.GRAY + "Right-click - watch the match.", ChatColor.DARK_GRAY + "Players won't see you.", ChatColor.YELLOW + "Leave: /spec back")),
                "SPECTATE"));
        player.getInventory().setItem(LANGUAGE_SELECT_SLOT, buildLanguageItem(player));
    }

    /**
     * Sets only the language item in its slot and leaves the rest of the inventory untouched; same
     * skip rules as giveLobbyItems.
     */
    public void giveLanguageItem(Player player) {
        if (spectatorManager.isSpectator(player.getUniqueId())) return;
        if (matchManager.isRunning() && teamManager.getTeam(player.getUniqueId()) != null) return;
        player.getInventory().setItem(LANGUAGE_SELECT_SLOT, buildLanguageItem(player));
    }

    /**
     * The name shows the current language's flag and display name, so the item has to be rebuilt
     * after each switch, as onUse does.
     */
    private ItemStack buildLanguageItem(Player player) {
        Language current = languageManager.get(player);
        return buildItem(Material.BLAZE_POWDER,
                current.getFlag() + " " + ChatColor.YELLOW.toString() + ChatColor.BOLD
                        + Lang.text(player, "Язык: ", "Language: ") + current.getDisplayName(),
                Lang.lines(player,
                        List.of(ChatColor.GRAY + "Клик - переключить язык."),
                        List.of(ChatColor.GRAY + "Click to switch language.")),
                "LANGUAGE");
    }

    /**
     * Every item built here, including the two team menu entries, gets its tag stored under
     * lobbyItemKey.
     */
    private ItemStack buildItem(Material material, String name, List<String> lore, String tag) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName(name);
        meta.setLore(lore);
        meta.getPersistentDataContainer().set(lobbyItemKey, PersistentDataType.STRING, tag);
        item.setItemMeta(meta);
        return item;
    }

    /**
     * Returns null for an empty slot, an item without meta or an item without a tag, which is how
     * the handlers tell lobby items from normal ones.
     */
    private String tagOf(ItemStack stack) {
        if (stack == null || !stack.hasItemMeta()) return null;
        return stack.getItemMeta().getPersistentDataContainer().get(lobbyItemKey, PersistentDataType.STRING);
    }

    // ---------------- видимость при входе ----------------

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();

        // Настраиваем видимость наблюдателей для зашедшего
        spectatorManager.applyVisibilityFor(player);

        // Одноразовая отложенная проверка зоны
        plugin.getServer().getScheduler().runTask(plugin, () -> {
            // Runs one tick later, after the join event has finished; inside the zone the player
            // gets the full set, elsewhere only the language item.
            if (lobbyManager.contains(player.getLocation())) {
                giveLobbyItems(player);
            } else {
                // Вне лобби выдаём только предмет смены языка
                giveLanguageItem(player);
            }
        });
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        // A spectator who disconnects is taken out of spectator mode.
        if (spectatorManager.isSpectator(event.getPlayer().getUniqueId())) {
            spectatorManager.leave(event.getPlayer());
        }
    }

    /**
     * Set after construction through setMenuListener; while it is null, openMobaMenu does nothing.
     */
    private MobaMenuListener menuListener;

    public void setMenuListener(MobaMenuListener listener) {
        this.menuListener = listener;
    }

    /** Вход в зону лобби: выдаёт предметы, пишет приветствие и открывает меню. */
    public void onEnterLobby(Player player) {
        // giveLobbyItems may skip the player (a spectator, or a team member in a running match),
        // but the greeting and the menu are sent either way.
        giveLobbyItems(player);
        player.sendMessage(ChatColor.GOLD + "" + ChatColor.BOLD
                + Lang.text(player, "Лобби. ", "Lobby. ") + ChatColor.GRAY
                + Lang.text(player, "Выбери команду или стань наблюдателем.",
                "Pick a team or become a spectator."));
        openMobaMenu(player);
    }

    public void openMobaMenu(Player player) {
        if (menuListener != null) {
            // открываем на следующем тике
            plugin.getServer().getScheduler().runTask(plugin, () -> {
                // Checked because the player may disconnect between scheduling and the next tick.
                if (player.isOnline()) menuListener.open(player);
            });
        }
    }

    /**
     * Выход из зоны лобби до начала матча: снимает с команды, убирает
     * предметы лобби и при необходимости отменяет отсчёт.
     */
    public void onLeaveLobby(Player player) {
        // Nothing happens once the match is running or for spectators, so leaving the zone
        // mid-match keeps both team and items.
        if (matchManager.isRunning() || spectatorManager.isSpectator(player.getUniqueId())) return;

        boolean hadTeam = teamManager.getTeam(player.getUniqueId()) != null;
        if (hadTeam) {
            // Leaving the zone drops the team, and the scoreboard team colour is cleared by
            // passing null.
            teamManager.leaveTeam(player.getUniqueId());
            ((MobaPlugin) plugin).getMatchScoreboard().assignTeamColor(player, null);
            player.sendMessage(ChatColor.GRAY + Lang.text(player,
                    "Ты вышел из лобби и покинул команду.",
                    "You left the lobby and your team."));
        }
        // Runs with or without a team, removing every tagged item from all slots.
        clearLobbyItems(player);

        // Отсчёт отменяем, если обе стороны опустели
        if (countdownRunning
                && teamManager.countIn(MobaTeam.OTHERWORLD) == 0
                && teamManager.countIn(MobaTeam.NETHER) == 0) {
            // Only sets the flag; the task stops on its next run, within a second. Example: the
            // only NETHER player walks out, both counts become 0, and the countdown stops before
            // the match starts.
            countdownCancelled = true;
            for (Player p : Bukkit.getOnlinePlayers()) {
                p.sendMessage(ChatColor.GRAY + Lang.text(p,
                        "Отсчёт отменён - в командах никого не осталось.",
                        "Countdown cancelled - no one left in the teams."));
            }
        }
    }

    /**
     * Отменяет отсчёт и заново выдаёт предметы: игрокам в лобби - полный
     * набор, остальным - только выбор языка.
     */
    public void refreshEveryoneInLobby() {

        // Deferred to the next tick. Any running countdown is cancelled even if the teams still
        // have players, and spectators are left untouched.
        plugin.getServer().getScheduler().runTask(plugin, () -> {
            countdownCancelled = true;
            for (Player player : Bukkit.getOnlinePlayers()) {
                if (spectatorManager.isSpectator(player.getUniqueId())) continue;
                if (!lobbyManager.contains(player.getLocation())) {
                    giveLanguageItem(player);
                    continue;
                }
                // Team membership is not changed here; only the items and the greeting are reset.
                this.giveLobbyItems(player);
                player.sendMessage(ChatColor.GOLD + "" + ChatColor.BOLD
                        + Lang.text(player, "Лобби. ", "Lobby. ") + ChatColor.GRAY
                        + Lang.text(player, "Выбери команду или стань наблюдателем.",
                        "Pick a team or become a spectator."));
            }
        });
    }

    // ---------------- очистка предметов лобби ----------------

    /** Убирает служебные предметы лобби из инвентаря. */
    public void clearLobbyItems(Player player) {
        var inv = player.getInventory();
        // Checks every slot by tag instead of only the three lobby slots, so an item moved
        // elsewhere is removed too.
        for (int i = 0; i < inv.getSize(); i++) {
            if (tagOf(inv.getItem(i)) != null) {
                inv.setItem(i, null);
            }
        }
    }

    /** Периодически подчищает остатки лобби во время матча. */
    public void startMatchItemSweep() {
        // First run after 20 ticks, then every 20 ticks, which is one second at the normal tick
        // rate; the task handle is not kept.
        plugin.getServer().getScheduler().runTaskTimer(plugin, () -> {
            if (!matchManager.isRunning()) return;
            for (Player p : Bukkit.getOnlinePlayers()) {
                if (spectatorManager.isSpectator(p.getUniqueId())) continue;
                // Only team members are swept; players without a team keep their lobby items
                // during the match.
                if (teamManager.getTeam(p.getUniqueId()) == null) continue;
                clearLobbyItems(p);
            }
        }, 20L, 20L);
    }

    @EventHandler
    public void onUse(PlayerInteractEvent event) {
        // Only right-clicks count; a left-click with a lobby item does nothing here.
        if (event.getAction() != Action.RIGHT_CLICK_AIR && event.getAction() != Action.RIGHT_CLICK_BLOCK) return;
        // The event comes once for each hand; the main hand's is the use.
        if (event.getHand() != EquipmentSlot.HAND) return;
        Player player = event.getPlayer();
        // Read from the main hand, since only main-hand events get this far.
        String tag = tagOf(player.getInventory().getItemInMainHand());
        if (tag == null) return;

        // Cancelling stops the item's normal right-click action, such as placing the banner or
        // throwing the ender eye. Any tagged item is cancelled, even one whose tag matches none of
        // the branches below.
        event.setCancelled(true);

        if ("TEAM".equals(tag)) {
            player.openInventory(buildTeamMenu(player));
        } else if ("SPECTATE".equals(tag)) {
            spectatorManager.enter(player);
        } else if ("LANGUAGE".equals(tag)) {
            Language current = languageManager.get(player);
            // Toggles between the two languages: EN becomes RU, and any other current language
            // becomes EN.
            Language next = (current == Language.EN) ? Language.RU : Language.EN;
            languageManager.set(player.getUniqueId(), next);
            player.sendMessage(next.getFlag() + " " + Lang.text(player, "Язык переключён: ", "Language switched: ")
                    + next.getDisplayName());
            player.playSound(player.getLocation(), Sound.UI_BUTTON_CLICK, 1f, 1.2f);
            // Items are rebuilt so their names and lore show the new language; outside the lobby
            // only the language item is rebuilt.
            if (lobbyManager.contains(player.getLocation())) {
                giveLobbyItems(player);
            } else {
                giveLanguageItem(player);
            }
        }
    }

    // ---------------- меню выбора команды ----------------

    /** Холдер своего меню - чтобы не теребить чужие инвентари. */
    public static class TeamMenuHolder implements InventoryHolder {
        /**
         * Set right after the inventory is created in buildTeamMenu. onMenuClick recognises the
         * menu by this holder type, not by the title, which differs per language.
         */
        private Inventory inventory;
        @Override public Inventory getInventory() { return inventory; }
        public void setInventory(Inventory inventory) { this.inventory = inventory; }
    }

    /**
     * 27 slots make a three-row chest, and the two banners sit at 11 and 15 in the middle row.
     * Player counts are read only when the menu is built, so an open menu does not change when
     * others join.
     */
    private Inventory buildTeamMenu(Player viewer) {
        TeamMenuHolder holder = new TeamMenuHolder();
        Inventory inv = Bukkit.createInventory(holder, 27,
                ChatColor.DARK_AQUA.toString() + ChatColor.BOLD + Lang.text(viewer, "Выбор команды", "Team select"));
        holder.setInventory(inv);
        inv.setItem(11, buildItem(Material.PURPLE_BANNER, MobaTeam.OTHERWORLD.getColoredName(),
                List.of(ChatColor.GRAY + Lang.text(viewer, "Клик - вступить.", "Click to join."),
                        ChatColor.DARK_GRAY + Lang.text(viewer, "Игроков: ", "Players: ") + teamManager.countIn(MobaTeam.OTHERWORLD) + "/3"),
                "PICK_OTHERWORLD"));
        inv.setItem(15, buildItem(Material.RED_BANNER, MobaTeam.NETHER.getColoredName(),
                List.of(ChatColor.GRAY + Lang.text(viewer, "Клик - вступить.", "Click to join."),
                        ChatColor.DARK_GRAY + Lang.text(viewer, "Игроков: ", "Players: ") + teamManager.countIn(MobaTeam.NETHER) + "/3"),
                "PICK_NETHER"));
        return inv;
    }

    @EventHandler
    public void onMenuClick(InventoryClickEvent event) {
        // getInventory returns the top inventory, so while this menu is open every click is
        // cancelled, including clicks in the player's own inventory below it.
        if (!(event.getInventory().getHolder() instanceof TeamMenuHolder)) return;
        event.setCancelled(true);
        if (!(event.getWhoClicked() instanceof Player player)) return;

        String tag = tagOf(event.getCurrentItem());
        if (tag == null) return;

        // Only the two PICK tags map to a team; clicking a lobby item in the bottom inventory
        // gives null and returns.
        MobaTeam team = "PICK_OTHERWORLD".equals(tag) ? MobaTeam.OTHERWORLD
                : "PICK_NETHER".equals(tag) ? MobaTeam.NETHER : null;
        if (team == null) return;

        // A false result from joinTeam is reported as a full team; the menu stays open so the
        // other side can be picked.
        if (!teamManager.joinTeam(player.getUniqueId(), team)) {
            player.sendMessage(ChatColor.RED + Lang.text(player,
                    "В этой команде уже нет мест.", "This team is already full."));
            return;
        }
        ((MobaPlugin) plugin).getMatchScoreboard().assignTeamColor(player, team);

        player.closeInventory();
        for (Player p : Bukkit.getOnlinePlayers()) {
            p.sendMessage(ChatColor.GRAY + player.getName()
                    + Lang.text(p, " вступает в ", " joins ") + team.getColoredName());
        }
        player.playSound(player.getLocation(), Sound.UI_TOAST_CHALLENGE_COMPLETE, 0.8f, 1.3f);

        // Called after every successful join; startCountdown ignores the call while a countdown is
        // already going.
        startCountdown();
    }

    /**
     * Starts a timer that runs once a second, announces the time left and calls matchManager.start
     * when it reaches zero.
     */
    private void startCountdown() {
        // Ignored if a countdown is already running or the match is live, so later joins do not
        // restart the timer. A cancelled countdown that has not yet seen its flag is stopped here,
        // so a join within that second starts a new one.
        if ((countdownRunning && !countdownCancelled) || matchManager.isRunning()) return;
        // Stops the previous task before the handle is replaced, so a cancelled countdown that has
        // not yet seen its flag cannot run alongside the new one.
        if (countdownTask != null) countdownTask.cancel();
        countdownRunning = true;
        // Reset after the old task is stopped so the new task does not end on the old flag.
        countdownCancelled = false;

        countdownTask = new BukkitRunnable() {
            // Decremented once per run; the first run is at tick 0 and the next ones follow every
            // 20 ticks.
            int left = COUNTDOWN_SECONDS;

            @Override
            public void run() {
                // A match started by other code or a set cancel flag ends the task without
                // starting anything.
                if (matchManager.isRunning() || countdownCancelled) {
                    countdownRunning = false;
                    cancel();
                    return;
                }
                // Reached on the eleventh run, about ten seconds after the start, as left goes
                // from 10 down to 0.
                if (left <= 0) {
                    countdownRunning = false;
                    cancel();
                    matchManager.start();
                    return;
                }
                // With COUNTDOWN_SECONDS at 10 this announces 10, then 5, 4, 3, 2 and 1; 9 to 6
                // pass silently.
                if (left <= 5 || left % 5 == 0) {
                    for (Player p : Bukkit.getOnlinePlayers()) {
                        p.sendMessage(ChatColor.YELLOW + Lang.text(p,
                                "Матч начнётся через " + left + "...",
                                "Match starts in " + left + "..."));
                    }
                }
                left--;
            }
        }.runTaskTimer(plugin, 0L, 20L);
    }

    // ---------------- страховки ----------------

    @EventHandler(ignoreCancelled = true)
    public void onDrop(PlayerDropItemEvent event) {
        // Only tagged items are blocked; ordinary drops go through, and events already cancelled
        // never reach this handler.
        if (tagOf(event.getItemDrop().getItemStack()) != null) {
            event.setCancelled(true);
        }
    }

    /** Холдер инспекта инвентаря - чтобы ловить только свои окна. */
    public static class InspectHolder implements InventoryHolder {
        /**
         * Returns null; the holder only serves as a type marker for onInspectClick.
         */
        @Override public Inventory getInventory() { return null; }
    }

    /**
     * Наблюдатель, ПКМ по игроку - открывает его инвентарь для обзора.
     */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onSpectatorInspect(PlayerInteractEntityEvent event) {
        Player viewer = event.getPlayer();
        // At LOWEST priority this runs before other handlers. Every entity interaction by a
        // spectator is cancelled, even when the target is not a player.
        if (!spectatorManager.isSpectator(viewer.getUniqueId())) return;
        event.setCancelled(true);

        if (!(event.getRightClicked() instanceof Player target)) return;

        InspectHolder holder = new InspectHolder();
        // 45 slots make five rows; the first 36 are filled from the target's hotbar and main slots
        // and the last nine stay empty. The title is not translated.
        Inventory inv = Bukkit.createInventory(holder, 45,
                ChatColor.DARK_AQUA + "Инвентарь: " + target.getName());
        var targetInv = target.getInventory();
        // хотбар + основной инвентарь
        for (int i = 0; i < 36 && i < inv.getSize(); i++) {
            inv.setItem(i, targetInv.getItem(i));
        }
        viewer.openInventory(inv);
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onInspectClick(InventoryClickEvent event) {
        // окно только для обзора - никаких перекладываний
        if (event.getInventory().getHolder() instanceof InspectHolder) {
            // At LOWEST priority; cancels every click while this window is open, including clicks
            // in the viewer's own inventory, because getInventory is the top window.
            event.setCancelled(true);
        }
    }
}
