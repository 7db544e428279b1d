package ru.privotix.heroes;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;

import ru.privotix.lang.Lang;
import ru.privotix.team.MobaTeam;
import ru.privotix.team.TeamManager;

/**
 * Драфт пиков героев: строго по очереди, чередуя команды. Порядок команд и
 * порядок игроков внутри команды перемешиваются случайно. В окне драфта
 * (HeroDraftHolder) справа рисуется блок статуса: до 6 рядов, по одному на
 * участника в порядке драфта, в каждом — голова игрока и индикатор хода
 * (зелёный = пикает сейчас, оранжевый = следующий, красный = ожидает, иконка
 * героя = выбор сделан). 45 секунд на пик; если время вышло, сервер сам
 * выбирает случайного свободного в команде героя и переходит к следующему.
 */
public class DraftManager {

    /**
     * beginTurn sets the deadline from this, and tick checks it once per second, so a turn can run
     * up to a second past it.
     */
    public static final int PICK_SECONDS = 45;

    /** Количество рядов блока статуса (до 6 участников). */
    private static final int STATUS_ROWS = 6;

    /** Первая колонка блока статуса в каждом ряду. */
    private static final int STATUS_FIRST_COLUMN = 6;

    /** Слот головы игрока в ряду row. */
    private static int headSlot(int row) {
        // Head and pane swap sides on odd rows. Row 0: head 6, pane 7; row 1: head 17, pane 16.
        // Row 5 reaches slot 53, so the window needs 54 slots.
        return row * 9 + STATUS_FIRST_COLUMN + (row % 2 == 0 ? 0 : 2);
    }

    /** Слот цветной панели (индикатора хода) ряда row. */
    private static int paneSlot(int row) {
        return row * 9 + STATUS_FIRST_COLUMN + 1;
    }

    private final Plugin plugin;
    private final HeroManager heroManager;
    private final TeamManager teamManager;

    private final List<UUID> pickOrder = new ArrayList<>();
    /**
     * -1 means no draft; isActive treats both -1 and values past the end as inactive.
     */
    private int currentIndex = -1;
    private long pickDeadlineMillis = 0L;
    private BukkitTask tickTask;

    public DraftManager(Plugin plugin, HeroManager heroManager, TeamManager teamManager) {
        this.plugin = plugin;
        this.heroManager = heroManager;
        this.teamManager = teamManager;
    }

    /** Драфт активен, когда остались ещё пики. */
    public boolean isActive() {
        // finishDraft sets currentIndex to -1 but keeps pickOrder, so isParticipant stays true
        // until stop.
        return currentIndex >= 0 && currentIndex < pickOrder.size();
    }

    public boolean isRunning() {
        return isActive();
    }

    public boolean isParticipant(java.util.UUID playerId) {
        return pickOrder.contains(playerId);
    }

    /** Кто пикает сейчас; null, если драфт не активен. */
    public UUID currentPicker() {
        return isActive() ? pickOrder.get(currentIndex) : null;
    }

    /** Начинает драфт для участников, у которых есть команда. */
    public void start(List<Player> participants) {
        // Clears any earlier draft and its timer, so a restart never keeps an old order or a
        // second tick task.
        stop();
        Map<MobaTeam, List<UUID>> byTeam = new LinkedHashMap<>();
        for (Player p : participants) {
            MobaTeam team = teamManager.getTeam(p.getUniqueId());
            // Players without a team are left out of the draft.
            if (team == null) continue;
            byTeam.computeIfAbsent(team, k -> new ArrayList<>()).add(p.getUniqueId());
        }
        // Nobody with a team: the draft stays inactive and no timer starts.
        if (byTeam.isEmpty()) return;
        for (List<UUID> members : byTeam.values()) {
            Collections.shuffle(members);
        }
        // Случайный порядок команд, затем чередуем: первый пик каждой по очереди,
        // потом второй и так далее.
        List<List<UUID>> teams = new ArrayList<>(byTeam.values());
        Collections.shuffle(teams);
        int maxSize = 0;
        for (List<UUID> t : teams) maxSize = Math.max(maxSize, t.size());
        // With teams A (3 players) and B (2) in that order, the order is A1 B1 A2 B2 A3; a larger
        // team's extra picks come last.
        for (int pairIdx = 0; pairIdx < maxSize; pairIdx++) {
            for (List<UUID> t : teams) {
                if (pairIdx < t.size()) pickOrder.add(t.get(pairIdx));
            }
        }
        if (pickOrder.isEmpty()) return;
        // Must be set before beginTurn and the menu redraw, which read pickOrder at currentIndex.
        currentIndex = 0;
        openForAll();
        beginTurn();
        // First tick after 20 ticks, then every 20 ticks, which is one second.
        tickTask = Bukkit.getScheduler().runTaskTimer(plugin, this::tick, 20L, 20L);
    }

    /** Останавливает драфт и сбрасывает его состояние. */
    public void stop() {
        if (tickTask != null) {
            tickTask.cancel();
            tickTask = null;
        }
        pickOrder.clear();
        currentIndex = -1;
        pickDeadlineMillis = 0L;
    }

    private void beginTurn() {
        // Wall-clock deadline, so slow ticks do not stretch the turn, though it is only checked
        // when tick runs.
        pickDeadlineMillis = System.currentTimeMillis() + PICK_SECONDS * 1000L;
        Player p = Bukkit.getPlayer(pickOrder.get(currentIndex));
        if (p != null) {
            p.playSound(p.getLocation(), Sound.BLOCK_NOTE_BLOCK_PLING, 1.0f, 1.6f);
            p.sendMessage(ChatColor.GREEN + "" + ChatColor.BOLD + Lang.text(p, "Твой ход! ", "Your turn! ") + ChatColor.GRAY + Lang.text(p, "Выбери героя за ", "Pick a hero within ") + PICK_SECONDS + Lang.text(p, " сек.", " sec."));
        }
        refreshMenus();
    }

    /** True, если сейчас ход именно этого игрока (или драфт не активен). */
    public boolean canPick(Player player) {
        // Outside a draft anyone may pick; during it, only the current picker.
        if (!isActive()) return true;
        if (!isParticipant(player.getUniqueId())) return false;
        return player.getUniqueId().equals(currentPicker());
    }

    /** Вызывается после того, как игрок реально выбрал героя; переходит ход. */
    public void onPicked(Player player) {
        if (!isActive()) return;
        // Picks by anyone else do not move the turn.
        if (player.getUniqueId().equals(currentPicker())) {
            advance();
        }
    }

    private void advance() {
        currentIndex++;
        if (currentIndex >= pickOrder.size()) {
            finishDraft();
        } else {
            beginTurn();
        }
    }

    private void tick() {
        if (!isActive()) return;
        if (System.currentTimeMillis() >= pickDeadlineMillis) {
            forceRandomPick();
        } else {
            refreshMenus();
        }
    }

    /** Время вышло - выбирает случайного свободного в команде героя; если игрок вне сети, без команды или героев нет, ход просто переходит. */
    private void forceRandomPick() {
        UUID id = pickOrder.get(currentIndex);
        Player p = Bukkit.getPlayer(id);
        MobaTeam team = teamManager.getTeam(id);
        // An offline or teamless picker loses the turn without getting a hero.
        if (p == null || team == null) {
            advance();
            return;
        }
        List<Hero> free = new ArrayList<>();
        for (Hero h : Hero.values()) {
            // Only heroes already taken in this player's team are excluded.
            if (!heroManager.isTakenInTeam(h, team)) free.add(h);
        }
        if (free.isEmpty()) {
            advance();
            return;
        }
        // Math.random() is below 1, so the index stays within 0..size-1.
        Hero pick = free.get((int) (Math.random() * free.size()));
        p.sendMessage(ChatColor.RED + Lang.text(p, "Время вышло - герой выбран за тебя: ", "Time's up - a hero was picked for you: ") + pick.getDisplayName(p));
        // Если выбор не удался - переводим ход принудительно, иначе драфт застрянет.
        if (!heroManager.chooseHero(p, pick)) {
            advance();
        }
    }

    private void finishDraft() {
        // pickOrder is kept so the loop below can still notify every participant.
        currentIndex = -1;
        pickDeadlineMillis = 0L;
        // Закрываем меню всем участникам и сообщаем об окончании драфта.
        for (UUID id : pickOrder) {
            Player p = Bukkit.getPlayer(id);
            if (p != null) {
                p.closeInventory();
                p.sendMessage(ChatColor.GOLD + "" + ChatColor.BOLD + Lang.text(p, "Драфт окончен. В бой!", "Draft complete. Go!"));
                p.playSound(p.getLocation(), Sound.UI_TOAST_CHALLENGE_COMPLETE, 0.8f, 1.2f);
            }
        }
        if (tickTask != null) {
            tickTask.cancel();
            tickTask = null;
        }
    }

    private void openForAll() {
        for (UUID id : pickOrder) {
            Player p = Bukkit.getPlayer(id);
            if (p != null) heroManager.beginDraft(p);
        }
    }

    /** Переоткрывает драфт-меню участнику на следующем тике, если драфт
     * всё ещё активен и игрок в сети. */
    public void reopenFor(Player player) {
        if (!isActive() || !isParticipant(player.getUniqueId())) return;
        if (heroManager.getHero(player.getUniqueId()) != null && !isActive()) return;
        // Deferred to the next tick; the checks are repeated inside because the draft may end or
        // the player may leave before it runs.
        org.bukkit.Bukkit.getScheduler().runTask(plugin, () -> {
            if (!player.isOnline() || !isActive()) return;
            heroManager.beginDraftForced(player);
            refreshMenus();
        });
    }

    /** Перерисовывает панель статуса на всех открытых драфт-окнах участников. */
    public void refreshMenus() {
        for (UUID id : pickOrder) {
            Player p = Bukkit.getPlayer(id);
            if (p == null) continue;
            // Only players whose top inventory is the draft window are redrawn; other open
            // inventories are not touched.
            Inventory top = p.getOpenInventory().getTopInventory();
            if (top.getHolder() instanceof HeroManager.HeroDraftHolder) {
                drawStatusRow(top, p);
            }
        }
    }

    /**
     * Назначает голове скин игрока. Если игрок в сети - через
     * setOwnerProfile(getPlayerProfile()), при ошибке - setOwningPlayer(target);
     * если не в сети - setOwningPlayer(OfflinePlayer) по UUID.
     */
    private void applySkin(org.bukkit.inventory.meta.SkullMeta skull, Player target, UUID id) {
        if (target != null) {
            // Catching Throwable also covers errors such as NoSuchMethodError, not only
            // exceptions.
            try {
                skull.setOwnerProfile(target.getPlayerProfile());
            } catch (Throwable ignored) {
                skull.setOwningPlayer(target);
            }
        } else {
            skull.setOwningPlayer(org.bukkit.Bukkit.getOfflinePlayer(id));
        }
    }

    private void drawStatusRow(Inventory inv, Player viewer) {
        // Rounds up: 44001 ms left gives (44001 + 999) / 1000 = 45; exactly 0 gives 0, and a
        // passed deadline is clamped to 0.
        int remaining = (int) Math.max(0, (pickDeadlineMillis - System.currentTimeMillis() + 999) / 1000L);
        for (int row = 0; row < STATUS_ROWS; row++) {
            int head = headSlot(row), pane = paneSlot(row);
            // The third status column, on whichever side the head is not, is always emptied.
            int blank = row * 9 + STATUS_FIRST_COLUMN + (row % 2 == 0 ? 2 : 0);
            inv.setItem(blank, null);
            // Rows past the participant count are emptied; only the first 6 participants in pick
            // order are ever shown.
            if (row >= pickOrder.size()) {
                inv.setItem(head, null);
                inv.setItem(pane, null);
                continue;
            }
            UUID id = pickOrder.get(row);
            Player p = Bukkit.getPlayer(id);
            String name = p != null ? p.getName() : "?";
            Hero chosen = heroManager.getHero(id);
            MobaTeam team = teamManager.getTeam(id);

            Material paneMat;
            ChatColor nameColor;
            String state;
            // A chosen hero overrides the turn state, so a locked pick shows its icon even on the
            // current row.
            if (chosen != null) {
                // The pane slot shows the hero's icon material instead of glass.
                paneMat = chosen.getIcon();
                nameColor = ChatColor.WHITE;
                state = ChatColor.DARK_GRAY + Lang.text(viewer, "Выбор сделан.", "Pick locked in.");
            } else if (row == currentIndex) {
                paneMat = Material.LIME_STAINED_GLASS_PANE;
                nameColor = ChatColor.GREEN;
                state = ChatColor.GREEN + Lang.text(viewer, "Выбирает сейчас", "Picking now") + ChatColor.GRAY + " - " + remaining + Lang.text(viewer, " сек.", " sec.");
            } else if (row == currentIndex + 1) {
                paneMat = Material.ORANGE_STAINED_GLASS_PANE;
                nameColor = ChatColor.GOLD;
                state = ChatColor.GOLD + Lang.text(viewer, "Следующий", "Next up");
            } else {
                paneMat = Material.RED_STAINED_GLASS_PANE;
                nameColor = ChatColor.RED;
                state = ChatColor.GRAY + Lang.text(viewer, "Ожидает", "Waiting");
            }

            java.util.List<String> lore = new ArrayList<>();
            lore.add(state);
            if (team != null) lore.add(ChatColor.DARK_GRAY + team.getColoredName());
            if (chosen != null) lore.add(ChatColor.GRAY + Lang.text(viewer, "Герой: ", "Hero: ") + chosen.getDisplayName(viewer));

            // Голова игрока с его скином, рядом с индикатором хода.
            ItemStack headItem = new ItemStack(Material.PLAYER_HEAD);
            org.bukkit.inventory.meta.SkullMeta skull = (org.bukkit.inventory.meta.SkullMeta) headItem.getItemMeta();
            applySkin(skull, p, id);
            skull.setDisplayName(nameColor + "" + ChatColor.BOLD + name);
            skull.setLore(lore);
            headItem.setItemMeta(skull);
            inv.setItem(head, headItem);

            ItemStack pn = new ItemStack(paneMat);
            ItemMeta pm = pn.getItemMeta();
            pm.setDisplayName(nameColor + name);
            pm.setLore(lore);
            pn.setItemMeta(pm);
            inv.setItem(pane, pn);
        }
    }
}
