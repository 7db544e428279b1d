package ru.privotix.match;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.GameRule;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

import ru.privotix.creeps.CampManager;
import ru.privotix.economy.Economy;
import ru.privotix.heroes.HeroManager;
import ru.privotix.inventory.ItemChestManager;
import ru.privotix.items.ActiveItemManager;
import ru.privotix.items.FreezeManager;
import ru.privotix.lane.LaneWaveManager;
import ru.privotix.lang.Lang;
import ru.privotix.levels.LevelManager;
import ru.privotix.mappoints.MapPoint;
import ru.privotix.mappoints.MapPointCampBinder;
import ru.privotix.mappoints.MapPointManager;
import ru.privotix.mappoints.MapPointMidbossBinder;
import ru.privotix.mappoints.MapPointTowerBinder;
import ru.privotix.midboss.MidbossManager;
import ru.privotix.respawn.GhostManager;
import ru.privotix.scoreboard.MatchScoreboard;
import ru.privotix.team.MobaTeam;
import ru.privotix.team.TeamManager;
import ru.privotix.towers.TowerManager;
import ru.privotix.util.MobaLog;
import ru.privotix.vision.VisionCycleTask;

/**
 * Runs the match lifecycle: start() prepares the arena and moves team players in, and stop() tears
 * everything down and returns players to the lobby. Every manager set through a setter is optional
 * and skipped when null. The constructor arguments are used without null checks, except for the
 * scoreboard in the elapsed-time getters.
 */
public class MatchManager {

    private final Plugin plugin;
    private final TeamManager teamManager;
    private final MapPointManager mapPointManager;
    private final MatchScoreboard matchScoreboard;

    // Менеджеры, состояние которых сбрасывается при старте / остановке матча.
    private GhostManager ghostManager;
    /** Логика лагеря: чистим нейтральных мобов только во время матча. */
    private CampManager campManager;
    /** Башни: спавн/уничтожение стражей. */
    private TowerManager towerManager;
    /** Смена дня/ночи — при старте сбрасывается на день. */
    private VisionCycleTask visionCycleTask;
    /** Мидбоссы: очищаются при старте и остановке матча. */
    private MidbossManager midbossManager;
    /** Линии: волны крипов идут только во время матча. */
    private LaneWaveManager laneWaveManager;
    /** Сундуки предметов: выдача предметов на хотбар, очистка после матча. */
    private ItemChestManager itemChestManager;
    /** Кулдауны активных предметов — после матча обнуляются. */
    private ActiveItemManager activeItemManager;
    /** Уровни и опыт — после матча обнуляются. */
    private LevelManager levelManager;
    /** Герои — после матча сбрасываются. */
    private HeroManager heroManager;
    /** Статистика матча — для итоговой сводки. */
    private MatchStats matchStats;
    /** Дополнительные очистки при остановке матча. */
    private final List<Runnable> stopHooks = new ArrayList<>();
    /** Действия при заходе игрока на арену. */
    private final List<Consumer<Player>> matchEntryHooks = new ArrayList<>();

    /** Драфт героев — запускается при старте матча. */
    private ru.privotix.heroes.DraftManager draftManager;

    public void setDraftManager(ru.privotix.heroes.DraftManager d) {
        this.draftManager = d;
    }

    /** Экономика — сбрасывается в stop(). */
    private Economy economy;

    /**
     * Only start() and stop() change this value.
     */
    private MatchState state = MatchState.STOPPED;

    /** Игроки в режиме редактирования карты. */
    private final Set<UUID> editingPlayers = new HashSet<>();

    public MatchManager(Plugin plugin,
                        TeamManager teamManager,
                        MapPointManager mapPointManager,
                        MatchScoreboard matchScoreboard) {
        this.plugin = plugin;
        this.teamManager = teamManager;
        this.mapPointManager = mapPointManager;
        this.matchScoreboard = matchScoreboard;
    }

    public void setGhostManager(GhostManager ghostManager) {
        this.ghostManager = ghostManager;
    }

    public void setCampManager(CampManager campManager) {
        this.campManager = campManager;
    }

    public void setTowerManager(TowerManager towerManager) {
        this.towerManager = towerManager;
    }

    public void setVisionCycleTask(VisionCycleTask visionCycleTask) {
        this.visionCycleTask = visionCycleTask;
    }

    public void setMidbossManager(MidbossManager midbossManager) {
        this.midbossManager = midbossManager;
    }

    public void setLaneWaveManager(LaneWaveManager laneWaveManager) {
        this.laneWaveManager = laneWaveManager;
    }

    public void setItemChestManager(ItemChestManager itemChestManager) {
        this.itemChestManager = itemChestManager;
    }

    public void setActiveItemManager(ActiveItemManager activeItemManager) {
        this.activeItemManager = activeItemManager;
    }

    public void setLevelManager(LevelManager levelManager) {
        this.levelManager = levelManager;
    }

    /** Текущее прошедшее время матча в секундах; 0, если табло не задано. */
    public long getElapsedSeconds() {
        // Integer division truncates, so 59999 ms gives 59 seconds.
        return matchScoreboard != null ? matchScoreboard.getElapsedMillis() / 1000L : 0L;
    }

    public void setMatchStats(MatchStats matchStats) {
        this.matchStats = matchStats;
    }

    public void setHeroManager(HeroManager heroManager) {
        this.heroManager = heroManager;
    }

    /** Хук, выполняемый при остановке матча. */
    public void addStopHook(Runnable hook) {
        stopHooks.add(hook);
    }

    /** Хук, вызываемый для каждого игрока при входе в матч. */
    public void addMatchEntryHook(Consumer<Player> hook) {
        matchEntryHooks.add(hook);
    }

    /**
     * Подгоняет прошедшее время матча под указанное (табло и волны линий).
     * Возвращает false, если матч не запущен.
     */
    public boolean setMatchElapsedSeconds(long seconds) {
        // Only the scoreboard and the lane waves are moved to the new time; other timers are left
        // as they are.
        if (!isRunning()) {
            return false;
        }
        matchScoreboard.setElapsedSeconds(seconds);
        if (laneWaveManager != null) {
            laneWaveManager.setElapsedSeconds(seconds);
        }
        return true;
    }

    public void setEconomy(Economy economy) {
        this.economy = economy;
    }

    public MatchState getState() {
        return state;
    }

    public boolean isRunning() {
        return state == MatchState.RUNNING;
    }

    /** true, если игрок в режиме редактирования карты. */
    public boolean isEditing(UUID uuid) {
        return editingPlayers.contains(uuid);
    }

    /** true, если хоть один игрок находится в режиме редактирования карты. */
    public boolean isAnyoneEditing() {
        return !editingPlayers.isEmpty();
    }

    /** Собирает данные матча для итогового отчёта. */
    private MatchReportWriter reportWriter;

    public void setReportWriter(MatchReportWriter reportWriter) {
        this.reportWriter = reportWriter;
    }

    /**
     * Запускает матч.
     * @return true, если матч успешно запущен; false, если уже был запущен.
     */
    public boolean start() {
        if (state == MatchState.RUNNING) {
            return false;
        }

        // The state is set before any step, so hooks and managers called below already see
        // isRunning() as true.
        state = MatchState.RUNNING;

        // Сбрасываем записи отчёта — новый матч, новый отчёт.
        if (reportWriter != null) {
            reportWriter.matchStarted();
        }

        // Сбрасываем подавление повторных сообщений в логе.
        MobaLog.resetSuppression();

        // Сбрасываем счётчики смертей на начало матча.
        if (ghostManager != null) {
            ghostManager.resetDeathCounts();
        }

        // Переносим всех игроков, которые входят во фракции, к себе на базу.
        // Хуки входа вызываются до выдачи предметов.
        List<Player> draftParticipants = new java.util.ArrayList<>();
        // Players without a team are not teleported, get no hooks or items, and are left out of
        // the draft.
        for (Player player : plugin.getServer().getOnlinePlayers()) {
            MobaTeam team = teamManager.getTeam(player.getUniqueId());
            if (team != null) {
                // Each player goes through teleport, then entry hooks, then hotbar items. Every
                // hook is wrapped separately, so a failing hook does not stop the others or the
                // item grant.
                player.teleport(findTeamSpawn(team));
                for (Consumer<Player> hook : matchEntryHooks) {
                    runSafely("match-entry-hook", () -> hook.accept(player));
                }
                // Выдаём предметы на хотбар.
                if (itemChestManager != null) {
                    itemChestManager.giveHotbarItems(player);
                }
                draftParticipants.add(player);
            }
        }
        // With no team players online, no draft is started.
        if (draftManager != null && !draftParticipants.isEmpty()) {
            draftManager.start(draftParticipants);
        }

        // Запускаем таймер матча.
        matchScoreboard.start();

        // Включаем немедленный респаун в мире арены.
        World arenaWorld = mobaWorld();
        if (arenaWorld != null) {
            runSafely("immediate-respawn-gamerule",
                    () -> arenaWorld.setGameRule(GameRule.DO_IMMEDIATE_RESPAWN, true));
        }

        // Страхуемся от накоплений: оставшиеся с прошлого сбоя/рестарта стражи
        // должны исчезнуть до спавна новых.
        if (towerManager != null) {
            // Tracked towers are cleared first, then the sweep catches guardians left in the world
            // that the manager no longer tracks. The sweep runs only when the arena world is
            // loaded.
            runSafely("towers-reset", towerManager::clearAllTowers);

            if (arenaWorld != null) {
                runSafely("towers-sweep", () -> towerManager.sweepOrphanGuardians(arenaWorld));
            }
        }
        if (midbossManager != null) {
            // Убираем боссов, оставшихся с прошлой сессии.
            runSafely("midboss-reset", midbossManager::clearAll);

            if (arenaWorld != null) {
                runSafely("midboss-sweep", () -> midbossManager.sweepOrphanBosses(arenaWorld));
            }
        }
        if (campManager != null) {
            runSafely("camps-reset", campManager::clearAllCampCreeps);
        }
        if (laneWaveManager != null) {
            runSafely("lane-reset", laneWaveManager::clearAll);
        }
        if (campManager != null) {
            // The spawns run only after every clear above, so the clears cannot remove the newly
            // spawned camps and towers.
            campManager.spawnAllCamps();
        }
        if (towerManager != null) {
            towerManager.spawnAllTowers();
        }
        if (visionCycleTask != null) {
            visionCycleTask.resetToDay();
        }
        if (laneWaveManager != null) {
            // Lanes are reset after the scoreboard timer has started.
            laneWaveManager.reset();
        }

        return true;
    }

    public boolean stop() {
        return stop(null);
    }

    /**
     * Останавливает матч.
     * @param winner победившая команда (null — ничья или принудительная остановка).
     * @return true, если матч был запущен до этого.
     */
    public boolean stop(ru.privotix.team.MobaTeam winner) {
        // Cleanup runs on every call, even when no match was running. Only the report and the
        // summary depend on wasRunning.
        boolean wasRunning = state == MatchState.RUNNING;
        state = MatchState.STOPPED;

        // Пишем отчёт первым — пока менеджеры ещё не очищены.
        if (wasRunning && reportWriter != null) {
            // The report is written before the managers below clear their state.
            reportWriter.writeReport(matchStats);
        }

        // Итоговая сводка — тоже пока статистика ещё жива.
        if (wasRunning && matchStats != null) {
            // The elapsed time must be read before the scoreboard is stopped a few steps later.
            long elapsed = matchScoreboard != null
                    ? (matchScoreboard.getElapsedMillis() / 1000L) : 0L;
            runSafely("summary", () -> matchStats.broadcastSummary(winner, elapsed));
        }

        // Каждый шаг заворачиваем в runSafely, чтобы одна упавшая очистка
        // не прерывала остальные.
        runSafely("scoreboard", matchScoreboard::stop);
        if (campManager != null) runSafely("camps", campManager::clearAllCampCreeps);
        if (towerManager != null) {
            runSafely("towers", towerManager::clearAllTowers);
        }
        if (midbossManager != null) {
            runSafely("midboss", midbossManager::clearAll);
        }
        if (laneWaveManager != null) runSafely("lane", laneWaveManager::clearAll);
        if (itemChestManager != null) runSafely("chests", itemChestManager::clearAll);
        if (activeItemManager != null) runSafely("cooldowns", activeItemManager::clearAll);
        if (levelManager != null) runSafely("levels", levelManager::clearAll);
        if (heroManager != null) runSafely("heroes", heroManager::clearAll);
        for (Runnable hook : stopHooks) {
            runSafely("stop-hook", hook);
        }

        // The lobby spawn is resolved once for all players. When it is null, players are cleaned
        // but not teleported.
        Location lobbySpawn = resolveLobbySpawn();
        // Every online player is cleaned, whether or not they were on a team.
        for (Player player : plugin.getServer().getOnlinePlayers()) {
            runSafely("player-cleanup", () -> cleansePlayer(player, lobbySpawn));
        }

        // Economy and teams are cleared after player cleanup.
        if (economy != null) runSafely("economy", economy::resetAll);
        runSafely("teams", teamManager::clearAll);

        if (ghostManager != null) {
            runSafely("ghosts", () -> ghostManager.clearAll(mobaWorld()));
        }

        // Снимаем заморозку игроков.
        if (freezeManager != null) runSafely("freeze", freezeManager::clearAll);

        // Удаляем из мира арены всё, что не игрок и не маркер карты.
        runSafely("world-sweep", this::sweepMobaWorld);

        return wasRunning;
    }

    /**
     * Удаляет из mobaworld всё, кроме игроков и маркеров карты.
     */
    private void sweepMobaWorld() {
        World world = mobaWorld();
        if (world == null) {
            return;
        }

        // The loop runs over a copy, so removing entities does not change the collection being
        // iterated.
        for (Entity entity : new java.util.ArrayList<>(world.getEntities())) {
            if (entity instanceof Player) {
                continue;
            }
            if (mapPointManager.isMapMarker(entity)) {
                continue;
            }
            entity.remove();
        }
    }

    private World mobaWorld() {
        return plugin.getServer().getWorld(mobaWorldName());
    }

    /**
     * Clears the inventory, armor, cursor item, effects, stat modifiers, level, experience and
     * hunger, then teleports the player to the lobby when a spawn is known.
     */
    private void cleansePlayer(Player player, Location lobbySpawn) {
        player.getInventory().clear();
        player.getInventory().setArmorContents(null);
        player.setItemOnCursor(null);
        player.closeInventory();
        clearTemporaryEffects(player);
        if (levelManager != null) {
            levelManager.clearStatModifiers(player);
        }

        // Сбрасываем уровень, опыт и сытость.
        player.setLevel(0);
        player.setExp(0f);
        // 20 is a full hunger bar.
        player.setFoodLevel(20);

        // Spectators keep spectator mode; everyone else is switched to adventure mode.
        if (player.getGameMode() != GameMode.SPECTATOR) {
            player.setGameMode(GameMode.ADVENTURE);
        }

        if (lobbySpawn != null) {
            player.teleport(lobbySpawn);
        }
    }

    /**
     * Снимает горение и эффекты зелий и лечит игрока до максимума.
     * Не трогает инвентарь.
     */
    public void clearTemporaryEffects(Player player) {
        player.setFireTicks(0);
        // The loop runs over a copy because removing an effect changes the player's active-effect
        // collection.
        for (org.bukkit.potion.PotionEffect effect : new ArrayList<>(player.getActivePotionEffects())) {
            player.removePotionEffect(effect.getType());
        }
        // Полное лечение: getValue() учитывает модификаторы максимального здоровья.
        org.bukkit.attribute.AttributeInstance maxHealth =
                player.getAttribute(org.bukkit.attribute.Attribute.MAX_HEALTH);
        // When the player has no max-health attribute, health is left unchanged.
        if (maxHealth != null) {
            player.setHealth(maxHealth.getValue());
        }
    }

    private FreezeManager freezeManager;

    public void setFreezeManager(FreezeManager freezeManager) {
        this.freezeManager = freezeManager;
    }

    /**
     * Выполняет шаг, перехватывая исключения: ошибка в одном шаге
     * логируется и не прерывает остальные.
     */
    private void runSafely(String what, Runnable action) {
        // Only Exception is caught, not Error. Just the step name and message are logged, without
        // a stack trace. The same message text is also used for steps in start().
        try {
            action.run();
        } catch (Exception e) {
            MobaLog.warn("[MOBA] Ошибка при остановке (" + what + "): " + e.getMessage());
        }
    }

    /**
     * Включает для игрока режим редактирования карты и переносит его в mobaworld,
     * если он не там. Возвращает false, если mobaworld не загружен.
     */
    public boolean enterMapEdit(Player player) {
        // The player is added to the edit set only when the world is loaded. A repeat call does
        // not add a duplicate, because the set holds each UUID once.
        World world = plugin.getServer().getWorld(mobaWorldName());
        if (world == null) {
            return false;
        }
        editingPlayers.add(player.getUniqueId());
        // Players already in the arena world are not moved.
        if (!player.getWorld().equals(world)) {
            MobaTeam team = teamManager.getTeam(player.getUniqueId());
            Location spawn = team != null ? findTeamSpawn(team) : world.getSpawnLocation();
            player.teleport(spawn);
        }
        return true;
    }

    /**
     * Сохраняет мир и всех редакторов выкидывает обратно на спавн серверного мира.
     * @return сколько игроков было в режиме редактирования.
     */
    public int saveMapAndExitAll() {
        // The world is saved before anyone is moved out.
        saveMobaWorld();
        Location lobbySpawn = resolveLobbySpawn();
        int count = 0;
        for (UUID uuid : editingPlayers) {
            Player player = plugin.getServer().getPlayer(uuid);
            // Offline editors, or all editors when the lobby spawn is null, are not teleported but
            // still count and are still removed from the set.
            if (player != null && lobbySpawn != null) {
                player.teleport(lobbySpawn);
                player.sendMessage("§e" + Lang.text(player, "Редактирование карты завершено, карта сохранена.", "Map editing finished, the map is saved."));
            }
            count++;
        }
        editingPlayers.clear();
        return count;
    }

    /**
     * Удаляет все точки карты, отвязывая от них лагеря, башни и мидбосса.
     * Игроки в режиме редактирования остаются. Возвращает сколько точек удалено.
     */
    public int resetMap() {
        int removed = 0;
        // The count is taken before removal. The loop runs over a copy because removePoint may
        // change the list returned by getAll().
        List<MapPoint> points = mapPointManager.getAll();
        removed = points.size();
        for (MapPoint point : new ArrayList<>(points)) {
            // Bindings are undone before the point is removed.
            if (campManager != null) {
                MapPointCampBinder.unbind(point, campManager);
            }
            if (towerManager != null) {
                MapPointTowerBinder.unbind(point, towerManager);
            }
            if (midbossManager != null) {
                MapPointMidbossBinder.unbind(point, midbossManager);
            }
            mapPointManager.removePoint(point.getId());
        }
        return removed;
    }

    // ------------------------------------------------------------------
    // Вспомогательные методы
    // ------------------------------------------------------------------

    private void saveMobaWorld() {
        World world = plugin.getServer().getWorld(mobaWorldName());
        if (world != null) {
            world.save();
            MobaLog.info("[MOBA] mobaworld сохранён.");
        }
    }

    private String mobaWorldName() {
        // The "moba-world" config key selects the arena world name, with "mobaworld" as the
        // default.
        return plugin.getConfig().getString("moba-world", "mobaworld");
    }

    private Location resolveLobbySpawn() {
        // Returns null when the configured lobby world is not loaded.
        String spawnWorldName = plugin.getConfig().getString("spawn-world", "world");
        World spawnWorld = plugin.getServer().getWorld(spawnWorldName);
        return spawnWorld != null ? spawnWorld.getSpawnLocation() : null;
    }

    /**
     * Ищет точку спавна фракции для переноса при начале матча.
     * Берём точку-фонтан нужной фракции.
     * Если её нет, падаем на спавн mobaworld, а без него — на спавн первого мира.
     */
    public Location findTeamSpawn(MobaTeam team) {
        // The first matching fountain wins.
        for (MapPoint point : mapPointManager.getAll()) {
            if (point.getType().isFountain()
                    && point.getType().getTeam() == team) {
                // clone() keeps the stored point unchanged. One block is added so the player lands
                // on top, for example a point at y=64 gives y=65.
                return point.getLocation().clone().add(0, 1, 0);
            }
        }
        World world = plugin.getServer().getWorld(mobaWorldName());
        // When the arena world is not loaded, falls back to the first world in the server list.
        return world != null ? world.getSpawnLocation() : Bukkit.getWorlds().get(0).getSpawnLocation();
    }
}
