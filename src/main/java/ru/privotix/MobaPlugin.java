/*
 * Bootstraps a Bukkit MOBA minigame. On enable it makes sure the spawn and moba worlds exist and
 * sets their game rules. It then builds the managers and wires them together through constructors
 * and setters, registers listeners, schedules repeating tasks and installs the spec and moba
 * commands. MatchManager is the hub: many components give it a stop hook so their per-match state
 * is cleared when a match ends, and a match-entry hook clears lobby items. After wiring, startup
 * sweeps leftover moba-world entities, loads map points and lobby data, and binds each map point
 * to camps, towers and the midboss; on disable a running match is stopped and that data is saved.
 */
package ru.privotix;

import org.bukkit.GameRule;
import org.bukkit.World;
import org.bukkit.WorldCreator;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.plugin.java.JavaPlugin;

import ru.privotix.combat.DamageTracker;
import ru.privotix.combat.KnockupManager;
import ru.privotix.combat.PlagueDotManager;
import ru.privotix.combat.PlayerCombatListener;
import ru.privotix.combat.PseudoRandom;
import ru.privotix.creeps.CampManager;
import ru.privotix.creeps.CreepAggroListener;
import ru.privotix.creeps.CreepDamageTracker;
import ru.privotix.creeps.CreepFriendlyTargetListener;
import ru.privotix.creeps.CreepHealthDisplayListener;
import ru.privotix.creeps.CreepKeys;
import ru.privotix.creeps.CreepLeashTask;
import ru.privotix.creeps.MagmaCubeSplitListener;
import ru.privotix.creeps.MinuteTickTask;
import ru.privotix.economy.Economy;
import ru.privotix.economy.PassiveIncomeTask;
import ru.privotix.heroes.DraftManager;
import ru.privotix.heroes.HeroListener;
import ru.privotix.heroes.HeroManager;
import ru.privotix.inventory.HotbarMirrorListener;
import ru.privotix.inventory.InfiniteHungerListener;
import ru.privotix.inventory.InventoryRestrictionListener;
import ru.privotix.inventory.ItemChestListener;
import ru.privotix.inventory.ItemChestManager;
import ru.privotix.inventory.PlayerConditionTask;
import ru.privotix.items.ActiveItemManager;
import ru.privotix.items.FreezeManager;
import ru.privotix.items.ItemCombatListener;
import ru.privotix.items.ItemEffectTask;
import ru.privotix.items.MobaItem;
import ru.privotix.items.NaturalRegenListener;
import ru.privotix.items.RegenDebuffManager;
import ru.privotix.items.RevivalStarManager;
import ru.privotix.lane.LaneMovementTask;
import ru.privotix.lane.LaneSpawnTask;
import ru.privotix.lane.LaneWaveManager;
import ru.privotix.lang.Lang;
import ru.privotix.lang.LanguageManager;
import ru.privotix.levels.ExperienceManager;
import ru.privotix.levels.LevelManager;
import ru.privotix.levels.TalentGuiListener;
import ru.privotix.lobby.LobbyItemsListener;
import ru.privotix.lobby.LobbyListener;
import ru.privotix.lobby.LobbyManager;
import ru.privotix.lobby.LobbySitListener;
import ru.privotix.lobby.LobbyVisualTask;
import ru.privotix.lobby.SpectatorManager;
import ru.privotix.mappoints.ClearBackupManager;
import ru.privotix.mappoints.EditorStickListener;
import ru.privotix.mappoints.EnemyFountainTask;
import ru.privotix.mappoints.FountainTask;
import ru.privotix.mappoints.MapPoint;
import ru.privotix.mappoints.MapPointCampBinder;
import ru.privotix.mappoints.MapPointManager;
import ru.privotix.mappoints.MapPointMidbossBinder;
import ru.privotix.mappoints.MapPointTowerBinder;
import ru.privotix.match.MatchManager;
import ru.privotix.match.MatchReportWriter;
import ru.privotix.match.MatchStats;
import ru.privotix.match.NaturalSpawnGuard;
import ru.privotix.match.PlayerQuitCleanupListener;
import ru.privotix.match.WorldProtectionListener;
import ru.privotix.menu.MobaMenuListener;
import ru.privotix.midboss.MidbossAggroListener;
import ru.privotix.midboss.MidbossArena;
import ru.privotix.midboss.MidbossDeathListener;
import ru.privotix.midboss.MidbossIdleTask;
import ru.privotix.midboss.MidbossManager;
import ru.privotix.respawn.GhostManager;
import ru.privotix.respawn.RespawnListener;
import ru.privotix.scoreboard.MatchScoreboard;
import ru.privotix.scoreboard.PlayerHealthTask;
import ru.privotix.shop.ShopListener;
import ru.privotix.team.FriendlyFireListener;
import ru.privotix.team.MobaTeam;
import ru.privotix.team.NetherMagmaImmunityListener;
import ru.privotix.team.TeamManager;
import ru.privotix.towers.TowerBackdoorTask;
import ru.privotix.towers.TowerCombatListener;
import ru.privotix.towers.TowerDamageSplitTask;
import ru.privotix.towers.TowerManager;
import ru.privotix.towers.TowerVirtualHealthListener;
import ru.privotix.towers.VictoryListener;
import ru.privotix.util.MobaLog;
import ru.privotix.vision.EntityVisibilityTask;
import ru.privotix.vision.HealthDisplayTask;
import ru.privotix.vision.VisionCycleTask;
import ru.privotix.vision.WardManager;

/**
 * Also registered as its own listener so that onJoin receives player joins. The fields keep only
 * the objects that onDisable, onJoin, stripStaleMobaState and the getters need after onEnable
 * returns; other components live as locals in onEnable and stay reachable through the listeners,
 * tasks and hooks that captured them.
 */
public class MobaPlugin extends JavaPlugin implements Listener {

    /**
     * All fields stay null until onEnable assigns them, so any getter called earlier returns null,
     * and onDisable null-checks each one in case enabling stopped partway.
     */
    private CreepKeys creepKeys;
    private CampManager campManager;
    private TowerManager towerManager;
    private MidbossManager midbossManager;
    private LaneWaveManager laneWaveManager;
    private ItemChestManager itemChestManager;
    private RevivalStarManager starManager;
    private MatchScoreboard matchScoreboard;
    private MapPointManager mapPointManager;
    private Economy economy;
    private ShopListener shopListener;
    private TeamManager teamManager;
    private LobbyManager lobbyManager;
    private MatchManager matchManager;
    private GhostManager ghostManager;
    private SpectatorManager spectatorManager;
    private LobbyVisualTask lobbyVisualTask;
    private LevelManager levelManager;
    private HeroManager heroManager;
    private MidbossArena midbossArena;

    public MidbossArena getMidbossArena() { return midbossArena; }

    @Override
    public void onEnable() {
        // saveDefaultConfig writes the bundled config only when none exists yet, and it must run
        // before getConfig is read for the world names below; MobaLog.init must precede
        // ensureWorldLoaded because that method logs.
        saveDefaultConfig();
        MobaLog.init(this);

        // Если нужные миры отсутствуют - создаём их. Делаем это до того, как
        // кто-либо попытается к ним обратиться.
        ensureWorldLoaded(getConfig().getString("spawn-world", "world"));
        // The same key and default are read again in applyWorldGameRules, sweepLeftoverEntities
        // and disableMobSpawning, so a world created here is the one those later steps find.
        ensureWorldLoaded(getConfig().getString("moba-world", "mobaworld"));
        // Runs after both worlds are ensured; otherwise getWorld could return null and the game
        // rules would be silently skipped.
        applyWorldGameRules();

        // CreepKeys is created first because the camp, tower, lane wave and hero managers and
        // several listeners all take the same instance.
        this.creepKeys = new CreepKeys(this);
        this.campManager = new CampManager(this, creepKeys);

        this.matchScoreboard = new MatchScoreboard(this);
        this.mapPointManager = new MapPointManager(this);
        // Kept as a local and handed to the match, shop, level and hero managers further down, so
        // all of them write through one report writer.
        MatchReportWriter reportWriter = new MatchReportWriter(this);
        this.economy = new Economy();
        this.teamManager = new TeamManager();
        this.ghostManager = new GhostManager(this);
        matchScoreboard.setGhostManager(ghostManager);
        this.starManager = new RevivalStarManager(this);
        this.lobbyManager = new LobbyManager(this);
        // MatchManager only gets the team, map point and scoreboard objects in its constructor;
        // every other dependency is set through setters as it is created further down.
        this.matchManager = new MatchManager(this, teamManager, mapPointManager,
                matchScoreboard);
        this.shopListener = new ShopListener(this, economy, ghostManager, matchManager);
        matchManager.setGhostManager(ghostManager);
        // A method reference binds starManager now, so the hook clears this exact instance
        // whenever a match stops.
        matchManager.addStopHook(starManager::clearAll);
        matchManager.setCampManager(campManager);
        matchManager.setEconomy(economy);

        this.towerManager = new TowerManager(this, creepKeys);
        towerManager.setEconomy(economy);
        towerManager.setTeamManager(teamManager);
        matchManager.setTowerManager(towerManager);

        this.midbossManager = new MidbossManager(this);
        this.midbossArena = new MidbossArena(this, mapPointManager);
        midbossManager.setArena(midbossArena);
        // Портальные воронки закрываются при остановке матча
        matchManager.addStopHook(midbossArena::closePortals);
        // The arena ticks every 10 ticks after a 20-tick delay, which is every half second at the
        // normal 20 ticks per second; safeTask catches anything thrown and passes it to
        // MobaLog.taskFailure under the name "midboss-arena".
        getServer().getScheduler().runTaskTimer(this,
                safeTask("midboss-arena", midbossArena::tick),
                20L, 10L);
        matchScoreboard.setMidbossManager(midbossManager);
        midbossManager.setStarManager(starManager);
        midbossManager.setGhostManager(ghostManager);
        midbossManager.setMatchScoreboard(matchScoreboard);
        matchManager.setMidbossManager(midbossManager);

        // Needs campManager, mapPointManager, teamManager, ghostManager, towerManager and
        // creepKeys, so it must stay after all of them are built.
        this.laneWaveManager = new LaneWaveManager(this, campManager, mapPointManager,
                teamManager, ghostManager, towerManager, creepKeys);
        matchManager.setLaneWaveManager(laneWaveManager);

        // Предметы инициализируются до менеджера сундуков
        MobaItem.init(this);
        this.itemChestManager = new ItemChestManager(this);
        matchManager.setItemChestManager(itemChestManager);
        shopListener.setChestManager(itemChestManager);

        KnockupManager knockupManager = new KnockupManager(this);
        PseudoRandom pseudoRandom = new PseudoRandom();
        PlagueDotManager plagueDotManager = new PlagueDotManager();
        // The plague tick below is scheduled straight, without safeTask, unlike the arena, ward
        // and digger wall timers.
        matchManager.addStopHook(plagueDotManager::clearAll);
        // heroManager создаётся ниже, поэтому обращаемся к нему только при остановке матча
        matchManager.addStopHook(() -> heroManager.clearPlagueState());
        matchManager.addStopHook(() -> heroManager.clearHunterWebs());
        matchManager.addStopHook(() -> heroManager.clearWitherState());

        // Ticks the plague damage-over-time every 20 ticks, starting after 20 ticks, and passes
        // the server so the manager can reach players.
        getServer().getScheduler().runTaskTimer(this, () -> plagueDotManager.tick(getServer()), 20L, 20L);
        ActiveItemManager activeItemManager = new ActiveItemManager(this, teamManager, ghostManager);
        activeItemManager.setKnockupManager(knockupManager);
        matchManager.addStopHook(pseudoRandom::clearAll);
        matchManager.setActiveItemManager(activeItemManager);
        // Use hooks receive the user's UUID and the used item; they are added in order: shop
        // bookkeeping first, then the two hero reactions below.
        activeItemManager.addUseHook(shopListener::markUsed);
        // The lambda reads the heroManager field when the hook fires, not when it is registered;
        // the field is assigned at the HeroManager construction below, so items used after
        // enabling see it.
        activeItemManager.addUseHook((playerId, item) -> {
            Player p = getServer().getPlayer(playerId);
            if (p != null) heroManager.applyDiamondEye(p, 0.0, false);
        });
        activeItemManager.addUseHook((playerId, item) -> {
            // Returns quietly if the hook somehow fires before heroManager is assigned, and skips
            // players who are offline when looked up by UUID.
            if (heroManager == null) return;
            Player caster = getServer().getPlayer(playerId);
            if (caster != null) heroManager.tryTempestProc(caster);
        });
        shopListener.setActiveItemManager(activeItemManager);
        matchManager.addStopHook(activeItemManager::resetItemStates);

        // LevelManager and HeroManager refer to each other, so the level manager is built first
        // and gets its hero manager through setHeroManager once the hero manager exists.
        this.levelManager = new LevelManager(this);
        levelManager.setChestManager(itemChestManager);
        matchManager.setLevelManager(levelManager);

        // Construction needs towerManager and creepKeys, so it must come after them; the stop
        // hooks above that call heroManager rely on this assignment before any match ends.
        this.heroManager = new HeroManager(this, teamManager, ghostManager,
                creepKeys, towerManager);
        shopListener.setHeroManager(heroManager);
        shopListener.setTeamManager(teamManager);
        heroManager.setChestManager(itemChestManager);
        heroManager.setLevelManager(levelManager);
        heroManager.setKnockupManager(knockupManager);
        heroManager.setPseudoRandom(pseudoRandom);
        heroManager.setPlagueDotManager(plagueDotManager);
        starManager.setChestManager(itemChestManager);
        levelManager.setHeroManager(heroManager);

        // One ExperienceManager is shared by midboss rewards, camps, towers and the player combat
        // listener, and is cleared on match stop so no match carries experience bookkeeping into
        // the next.
        ExperienceManager experienceManager = new ExperienceManager(levelManager);
        midbossManager.setRewardContext(teamManager, economy, experienceManager);
        campManager.setExperienceManager(experienceManager);
        towerManager.setExperienceManager(experienceManager);
        matchManager.addStopHook(experienceManager::clearAll);
        // One MatchStats instance is shared by the match manager, camps, towers and the combat
        // listener, and is cleared by a stop hook.
        MatchStats matchStats = new MatchStats(teamManager);
        matchManager.setMatchStats(matchStats);
        // Отчёт пишет матч-менеджер
        matchManager.setReportWriter(reportWriter);
        shopListener.setReportWriter(reportWriter);
        levelManager.setReportWriter(reportWriter);
        heroManager.setReportWriter(reportWriter);
        matchManager.addStopHook(matchStats::clearAll);
        campManager.setMatchStats(matchStats);
        towerManager.setMatchStats(matchStats);
        matchScoreboard.setTowerManager(towerManager);
        matchScoreboard.setHeroManager(heroManager);
        // При выборе героя обновляем табло у всех игроков
        heroManager.setHeroPickListener(() -> {
            for (Player p : getServer().getOnlinePlayers()) matchScoreboard.applyTo(p);
        });
        matchManager.setHeroManager(heroManager);
        // Учёт продаж сбрасывается при остановке матча
        matchManager.addStopHook(shopListener::resetSellTracking);

        // One tracker is shared by the camp manager, the lane wave manager and CreepAggroListener,
        // and is cleared when a match stops.
        CreepDamageTracker creepDamageTracker = new CreepDamageTracker();
        matchManager.addStopHook(creepDamageTracker::clearAll);
        campManager.setEconomy(economy);
        campManager.setMatchScoreboard(matchScoreboard);
        matchScoreboard.setEconomy(economy);
        campManager.setTeamManager(teamManager);
        campManager.setCreepDamageTracker(creepDamageTracker);
        campManager.setTowerManager(towerManager);
        laneWaveManager.setCreepDamageTracker(creepDamageTracker);

        // Registers this class so its onJoin handler is called.
        getServer().getPluginManager().registerEvents(this, this);
        CreepAggroListener creepAggroListener = new CreepAggroListener(creepKeys, campManager,
                teamManager, creepDamageTracker);
        creepAggroListener.setPlugin(this);
        creepAggroListener.setHeroManager(heroManager);
        getServer().getPluginManager().registerEvents(creepAggroListener, this);
        CreepFriendlyTargetListener friendlyTargetListener = new CreepFriendlyTargetListener(creepKeys, teamManager);
        friendlyTargetListener.setTowerManager(towerManager);
        getServer().getPluginManager().registerEvents(friendlyTargetListener, this);
        getServer().getPluginManager().registerEvents(
                new CreepHealthDisplayListener(this, creepKeys), this);
        getServer().getPluginManager().registerEvents(shopListener, this);
        this.spectatorManager = new SpectatorManager(this);
        LanguageManager languageManager = new LanguageManager(this);
        // Lang.init installs the language manager that Lang.text uses, including the messages sent
        // in onJoin.
        Lang.init(languageManager);
        LobbyItemsListener lobbyItemsListener = new LobbyItemsListener(this, lobbyManager,
                teamManager, matchManager, spectatorManager, languageManager);
        getServer().getPluginManager().registerEvents(lobbyItemsListener, this);
        // The stop hook refreshes lobby items for everyone in the lobby after a match, and the
        // entry hook clears lobby items when players enter a match.
        matchManager.addStopHook(lobbyItemsListener::refreshEveryoneInLobby);
        matchManager.addMatchEntryHook(lobbyItemsListener::clearLobbyItems);
        lobbyItemsListener.startMatchItemSweep();
        getServer().getPluginManager().registerEvents(
                new LobbyListener(this, lobbyManager, lobbyItemsListener), this);
        getServer().getPluginManager().registerEvents(new LobbySitListener(this), this);
        // The local shadows the field of the same name; it is copied into the field afterwards so
        // onDisable can call clearAll on it.
        LobbyVisualTask lobbyVisualTask = new LobbyVisualTask(this, lobbyManager);
        getServer().getScheduler().runTaskTimer(this, lobbyVisualTask, 20L, 10L);
        this.lobbyVisualTask = lobbyVisualTask;

        // The spec command has to be declared in the plugin descriptor, because getCommand returns
        // null for undeclared commands and setExecutor would then throw during enable.
        getCommand("spec").setExecutor((sender, cmd, label, args) -> {
            // Non-player senders such as the console get a two-language reply; returning true
            // keeps Bukkit from printing the usage text.
            if (!(sender instanceof Player p)) {
                sender.sendMessage("Only players can use this. / Только для игроков.");
                return true;
            }
            // Only a first argument equal to "back", in any letter case, leaves spectator mode:
            // "/spec BACK" leaves, while "/spec" or "/spec foo" enters it.
            if (args.length > 0 && args[0].equalsIgnoreCase("back"))
                spectatorManager.leave(p);
            else spectatorManager.enter(p);
            return true;
        });

        // The DamageTracker is created inline, so this combat listener is its only holder.
        PlayerCombatListener combatListener = new PlayerCombatListener(
                economy, new DamageTracker(), starManager, matchManager);
        combatListener.setExperienceManager(experienceManager);
        combatListener.setMatchStats(matchStats);
        combatListener.setHeroManager(heroManager);
        matchManager.addStopHook(combatListener::resetFirstBlood);
        getServer().getPluginManager().registerEvents(combatListener, this);
        RespawnListener respawnListener = new RespawnListener(
                this, ghostManager, economy, teamManager, matchManager, starManager);
        respawnListener.setHeroManager(heroManager);
        // The respawn listener gets the midboss arena, which the match also uses to close portals
        // on stop.
        respawnListener.setMidbossArena(midbossArena);
        getServer().getPluginManager().registerEvents(respawnListener, this);
        getServer().getPluginManager().registerEvents(new TowerCombatListener(towerManager, teamManager, this), this);
        getServer().getPluginManager().registerEvents(new VictoryListener(towerManager, matchManager), this);
        getServer().getPluginManager().registerEvents(new WorldProtectionListener(this, matchManager), this);
        getServer().getPluginManager().registerEvents(new NaturalSpawnGuard(this, matchManager), this);
        getServer().getPluginManager().registerEvents(new MagmaCubeSplitListener(campManager, creepKeys), this);
        getServer().getPluginManager().registerEvents(new MidbossDeathListener(midbossManager), this);
        getServer().getPluginManager().registerEvents(new MidbossAggroListener(midbossManager), this);
        getServer().getPluginManager().registerEvents(
                new InventoryRestrictionListener(matchManager), this);
        getServer().getPluginManager().registerEvents(
                new ItemChestListener(itemChestManager, matchManager, activeItemManager, this, levelManager), this);
        // FreezeManager is registered as a listener and also handed to the item combat listener,
        // the active item manager and the match manager, so all of them work on one freeze state.
        FreezeManager freezeManager = new FreezeManager(this);
        getServer().getPluginManager().registerEvents(freezeManager, this);
        ItemCombatListener itemCombatListener = new ItemCombatListener(itemChestManager, matchManager,
                levelManager, heroManager, creepKeys, activeItemManager, freezeManager, pseudoRandom);
        itemCombatListener.setPlagueDotManager(plagueDotManager);
        getServer().getPluginManager().registerEvents(itemCombatListener, this);
        getServer().getPluginManager().registerEvents(new TalentGuiListener(levelManager, this), this);
        getServer().getPluginManager().registerEvents(
                new HotbarMirrorListener(itemChestManager, activeItemManager, matchManager, this), this);
        HeroListener heroListener = new HeroListener(heroManager, itemChestManager, matchManager, this);
        getServer().getPluginManager().registerEvents(heroListener, this);
        getServer().getPluginManager().registerEvents(new PlayerQuitCleanupListener(matchManager, levelManager),
                this);
        getServer().getPluginManager().registerEvents(new InfiniteHungerListener(matchManager), this);
        getServer().getPluginManager().registerEvents(new NaturalRegenListener(matchManager), this);
        // Pays passive income every 20 ticks, after an initial 20-tick delay.
        new PassiveIncomeTask(economy, teamManager, matchManager).runTaskTimer(this, 20L, 20L);
        // One RegenDebuffManager is both a listener and a shared dependency of active items,
        // heroes, item combat, the item effect task and the player condition task; it is cleared
        // on match stop.
        RegenDebuffManager regenDebuffManager = new RegenDebuffManager();
        getServer().getPluginManager().registerEvents(regenDebuffManager, this);
        activeItemManager.setRegenDebuffManager(regenDebuffManager);
        heroManager.setRegenDebuffManager(regenDebuffManager);
        itemCombatListener.setRegenDebuffManager(regenDebuffManager);
        matchManager.addStopHook(regenDebuffManager::clearAll);
        ItemEffectTask itemEffectTask = new ItemEffectTask(itemChestManager, matchManager, ghostManager,
                economy, levelManager, activeItemManager, heroManager);
        itemEffectTask.setRegenDebuffManager(regenDebuffManager);
        // This task and the ones below take their period from a constant on their own class; the
        // differing initial delays, from 4 to 100 ticks, only shift when each first runs.
        itemEffectTask.runTaskTimer(this, 20L, ItemEffectTask.PERIOD_TICKS);

        new MinuteTickTask(campManager, matchManager).runTaskTimer(this, 100L, MinuteTickTask.PERIOD_TICKS);
        new PlayerHealthTask(matchScoreboard).runTaskTimer(this, 10L, PlayerHealthTask.PERIOD_TICKS);
        new TowerBackdoorTask(towerManager, matchManager).runTaskTimer(this, 40L, TowerBackdoorTask.PERIOD_TICKS);
        new TowerDamageSplitTask(towerManager, matchManager).runTaskTimer(this, 20L, TowerDamageSplitTask.PERIOD_TICKS);
        new MidbossIdleTask(midbossManager, matchManager).runTaskTimer(this, 40L, MidbossIdleTask.PERIOD_TICKS);
        new LaneSpawnTask(laneWaveManager, matchManager).runTaskTimer(this, 100L, LaneSpawnTask.PERIOD_TICKS);
        new LaneMovementTask(laneWaveManager, matchManager).runTaskTimer(this, 10L, LaneMovementTask.PERIOD_TICKS);

        // Must be created before EntityVisibilityTask, which is constructed with it, and before
        // the scoreboard and match manager get it.
        VisionCycleTask visionCycleTask = new VisionCycleTask(this, matchManager);
        matchManager.setVisionCycleTask(visionCycleTask);
        matchScoreboard.setVisionCycleTask(visionCycleTask);
        visionCycleTask.runTaskTimer(this, 20L, VisionCycleTask.PERIOD_TICKS);

        WardManager wardManager = new WardManager(this, teamManager);
        activeItemManager.setWardManager(wardManager);
        shopListener.setWardManager(wardManager);
        activeItemManager.setChestManager(itemChestManager);
        activeItemManager.setFreezeManager(freezeManager);
        matchManager.setFreezeManager(freezeManager);
        matchManager.addStopHook(wardManager::clearAll);
        // Wards tick once per 20 ticks through safeTask, so a failure is logged under the name
        // "wards".
        getServer().getScheduler().runTaskTimer(this, safeTask("wards", wardManager::tick), 20L, 20L);

        HealthDisplayTask healthDisplayTask = new HealthDisplayTask(this, matchManager, towerManager, midbossManager);
        getServer().getScheduler().runTaskTimer(this, healthDisplayTask, 20L, 10L);
        matchManager.addStopHook(healthDisplayTask::clearAll);
        // Digger walls tick every 4 ticks, five times a second at 20 ticks per second; the method
        // reference binds the already-built heroManager.
        getServer().getScheduler().runTaskTimer(this,
                safeTask("digger-walls", heroManager::tickDiggerWalls), 20L, 4L);
        EntityVisibilityTask visibilityTask = new EntityVisibilityTask(this, visionCycleTask, matchManager);
        visibilityTask.setLevelManager(levelManager);
        visibilityTask.setWardSupport(wardManager, teamManager);
        visibilityTask.runTaskTimer(this, 10L, EntityVisibilityTask.PERIOD_TICKS);

        // PlayerConditionTask gets the shared regen debuff manager and first runs after 80 ticks.
        new PlayerConditionTask(this, matchManager, regenDebuffManager).runTaskTimer(this, 80L, PlayerConditionTask.PERIOD_TICKS);

        EditorStickListener editorStickListener = new EditorStickListener(
                this, mapPointManager, campManager, towerManager, midbossManager);
        getServer().getPluginManager().registerEvents(editorStickListener, this);

        // The leash check period comes from a static getter rather than a constant; tracked state
        // is cleared on match stop.
        CreepLeashTask creepLeashTask = new CreepLeashTask(creepKeys, campManager, ghostManager);
        creepLeashTask.runTaskTimer(this, 20L, CreepLeashTask.getCheckPeriodTicks());
        matchManager.addStopHook(creepLeashTask::clearAll);

        // Startup order: the waiting line is shown, leftover entities are swept before map points
        // are loaded, and binding runs only after loading so getAll returns the loaded points.
        matchScoreboard.showWaitingLine();
        sweepLeftoverEntities();
        mapPointManager.load();
        lobbyManager.load();
        // Привязываем точки карты к лагерям, башням и мидбоссу
        for (MapPoint mp : mapPointManager.getAll()) {
            // Each point is offered to all three binders in turn; which of them, if any, acts on a
            // given point is decided inside each binder.
            MapPointCampBinder.bind(mp, campManager);
            MapPointTowerBinder.bind(mp, towerManager);
            MapPointMidbossBinder.bind(mp, midbossManager);
        }
        // Fountains need the shop listener and map points; fountain state is cleared on match
        // stop.
        FountainTask fountainTask = new FountainTask(mapPointManager, shopListener, teamManager, matchManager);
        fountainTask.runTaskTimer(this, 20L, FountainTask.PERIOD_TICKS);
        matchManager.addStopHook(fountainTask::clearAll);
        getServer().getPluginManager().registerEvents(new NetherMagmaImmunityListener(teamManager, matchManager), this);
        getServer().getPluginManager().registerEvents(new FriendlyFireListener(teamManager, matchManager), this);
        getServer().getPluginManager().registerEvents(new TowerVirtualHealthListener(towerManager), this);
        // DraftManager is created late because it needs heroManager, and is then handed to the
        // hero manager, hero listener and match manager; a running draft is stopped when the match
        // stops.
        DraftManager draftManager = new DraftManager(this, heroManager, teamManager);
        heroManager.setDraftManager(draftManager);
        heroListener.setDraftManager(draftManager);
        matchManager.setDraftManager(draftManager);
        matchManager.addStopHook(draftManager::stop);
        EnemyFountainTask enemyFountainTask =
                new EnemyFountainTask(mapPointManager, teamManager, matchManager);
        enemyFountainTask.runTaskTimer(this, 4L, EnemyFountainTask.PERIOD_TICKS);
        // Built after the editor stick listener and spectator manager it takes; the lobby items
        // listener was created earlier, so it receives the menu through setMenuListener.
        MobaMenuListener mobaMenuListener = new MobaMenuListener(this, teamManager, matchScoreboard,
                lobbyManager, matchManager, itemChestManager, levelManager, heroManager, ghostManager, economy,
                editorStickListener, spectatorManager);
        getServer().getPluginManager().registerEvents(mobaMenuListener, this);
        lobbyItemsListener.setMenuListener(mobaMenuListener);
        // One MobaCommand object serves as both executor and tab completer of the moba command;
        // ClearBackupManager is created inline for it.
        MobaCommand mobaCommand = new MobaCommand(teamManager, matchScoreboard, lobbyManager,
                matchManager, itemChestManager, levelManager, heroManager, ghostManager,
                mobaMenuListener, editorStickListener, mapPointManager, campManager,
                towerManager, midbossManager, economy,
                new ClearBackupManager(this));
        getCommand("moba").setExecutor(mobaCommand);
        getCommand("moba").setTabCompleter(mobaCommand);

        MobaLog.important("MobaPlugin включён.");
    }

    @Override
    public void onDisable() {
        // A running match is stopped first so its stop hooks run, then spectators are released,
        // lobby visuals and the scoreboard are stopped, and finally map points and lobby data are
        // saved.
        if (matchManager != null && matchManager.isRunning()) matchManager.stop();
        // Each step is guarded against null because onEnable may have failed before that field was
        // assigned.
        if (spectatorManager != null) spectatorManager.clearAll(); // режим не переживает выключение сервера
        if (lobbyVisualTask != null) lobbyVisualTask.clearAll();
        if (matchScoreboard != null) matchScoreboard.stop();
        if (mapPointManager != null) mapPointManager.save();
        if (lobbyManager != null) lobbyManager.save();
    }

    /**
     * Если матч не идёт, снимает с игрока оставшиеся от матча модификаторы,
     * временные эффекты и MOBA-предметы (способности, зеркала, открывашки, иконки магазина).
     */
    private void stripStaleMobaState(Player p) {
        // Also returns when matchManager is null, which only happens if enabling did not get that
        // far.
        if (matchManager == null || matchManager.isRunning()) return; // матч жив - состояние валидно
        // Stat modifiers come off before effects and items so nothing from the last match is left
        // on the player.
        if (levelManager != null) levelManager.clearStatModifiers(p);
        matchManager.clearTemporaryEffects(p);
        PlayerInventory inv = p.getInventory();
        // Walks every slot index from 0 to getSize minus one and clears by index, so a stack stays
        // visible to later checks until its own slot is reached.
        for (int s = 0; s < inv.getSize(); s++) {
            ItemStack it = inv.getItem(s);
            if (it == null) continue;
            // A stack is removed when any of four checks matches: hero ability item, mirror item,
            // opener item or shop icon; each check is skipped when its manager is null.
            boolean mobaItem = (heroManager != null && heroManager.isAbilityItem(it))
                    || (itemChestManager != null
                    && (itemChestManager.isMirrorItem(it) || itemChestManager.isOpenerItem(it)))
                    || (shopListener != null && shopListener.isShopIcon(it));
            if (mobaItem) inv.setItem(s, null);
        }
    }

    /**
     * При входе игрока телепортирует его на спавн мира-лобби. Если мир не найден,
     * пишется предупреждение в журнал - игрок остаётся там, где был.
     */
    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        // Order matters: stale state is stripped before the teleport, and the scoreboard is
        // applied before team colouring uses it.
        Player p = event.getPlayer();
        stripStaleMobaState(p);
        // Uses the same key and default as onEnable, so a missing setting sends players to the
        // world named "world".
        String spawnWorldName = getConfig().getString("spawn-world", "world");
        World spawn = getServer().getWorld(spawnWorldName);
        if (spawn != null) {
            p.teleport(spawn.getSpawnLocation());
        } else {
            MobaLog.warn("[MOBA] Мир-лобби '" + spawnWorldName + "' не найден - игрок зашёл там, где был.");
        }

        matchScoreboard.applyTo(p);
        // Если у игрока уже есть команда, красим его в цвет команды
        MobaTeam team = teamManager.getTeam(p.getUniqueId());
        if (team != null) {
            matchScoreboard.assignTeamColor(p, team);
            // Lang.text picks the Russian or the English string for this player; the § codes set
            // chat colours.
            p.sendMessage("§7" + Lang.text(p, "Ты в команде ", "You're on team ") + team.getColoredName()
                    + "§7.");
        } else {
            p.sendMessage("§7" + Lang.text(p,
                    "У тебя пока нет команды. Выбери: §f/moba team <otherworld|nether>",
                    "You don't have a team yet. Choose one: §f/moba team <otherworld|nether>"));
        }
    }

    public CampManager getCampManager() { return campManager; }

    public MatchScoreboard getMatchScoreboard() { return matchScoreboard; }

    public CreepKeys getCreepKeys() { return creepKeys; }

    /**
     * Если мира с таким именем нет среди загруженных - создаёт его через WorldCreator.
     */
    private void ensureWorldLoaded(String name) {
        // Null or blank names are skipped, so an empty config value creates no world.
        if (name == null || name.isBlank()) return;
        if (getServer().getWorld(name) != null) return;
        MobaLog.info("[MOBA] Мир '" + name + "' не найден среди загруженных - создаю новый.");
        // WorldCreator.createWorld loads the world folder if it exists on disk or generates a new
        // world, synchronously, before enabling continues.
        new WorldCreator(name).createWorld();
    }

    /**
     * В moba-мире выключает смену дня и ночи и мобгрифинг, включает сохранение инвентаря;
     * в moba-мире и мире-лобби отключает спавн мобов.
     */
    private void applyWorldGameRules() {
        // getWorld returns null for an unloaded world, and then the moba-only rules are skipped.
        World moba = getServer().getWorld(getConfig().getString("moba-world", "mobaworld"));
        if (moba != null) {
            moba.setGameRule(GameRule.DO_DAYLIGHT_CYCLE, false);
            moba.setGameRule(GameRule.MOB_GRIEFING, false);
            moba.setGameRule(GameRule.KEEP_INVENTORY, true);
        }
        // Mob spawning is turned off in both worlds; the helper handles missing names and unloaded
        // worlds itself.
        disableMobSpawning(getConfig().getString("moba-world", "mobaworld"));
        disableMobSpawning(getConfig().getString("spawn-world", "world"));
    }

    /**
     * Оборачивает задачу так, что любое исключение уходит в журнал через MobaLog.taskFailure.
     */
    private Runnable safeTask(String name, Runnable body) {
        // Catches Throwable, not just Exception, so errors thrown by the wrapped body are also
        // logged instead of leaving the lambda.
        return () -> {
            try {
                body.run();
            } catch (Throwable t) {
                MobaLog.taskFailure(name, t);
            }
        };
    }

    /**
     * Отключает в указанном мире спавн мобов, патрулей и торговцев.
     */
    private void disableMobSpawning(String worldName) {
        // Returns without changes for a null or blank name or an unloaded world.
        if (worldName == null || worldName.isBlank()) return;
        World w = getServer().getWorld(worldName);
        if (w == null) return;
        w.setGameRule(GameRule.DO_MOB_SPAWNING, false);
        w.setGameRule(GameRule.DO_PATROL_SPAWNING, false);
        w.setGameRule(GameRule.DO_TRADER_SPAWNING, false);
    }

    /**
     * Однократная чистка moba-мира при включении: убирает оставшиеся маркеры,
     * крипов, стражей башен, мидбоссов и трупы.
     */
    private void sweepLeftoverEntities() {
        // Does nothing when the moba world is not loaded, and runs once per enable, after all five
        // managers exist.
        World world = getServer().getWorld(getConfig().getString("moba-world", "mobaworld"));
        if (world == null) return;
        // Each sweep returns how many entities it removed; the counts only feed the log line
        // below.
        int markers = mapPointManager.sweepOrphanMarkers(world);
        int creeps = campManager.sweepOrphanCreeps(world);
        int guardians = towerManager.sweepOrphanGuardians(world);
        int bosses = midbossManager.sweepOrphans(world);
        int bodies = ghostManager.sweepOrphanCorpses(world);
        int total = markers + creeps + guardians + bosses + bodies;
        // Logs only when something was removed: for example 2 markers and 3 creeps give a total of
        // 5 and one line with all five counts.
        if (total > 0) {
            MobaLog.info("[MOBA] Зачистка при старте: убрано сущностей - " + total
                    + " (маркеры: " + markers + ", крипы: " + creeps
                    + ", башни: " + guardians + ", мидбосс: " + bosses
                    + ", трупы: " + bodies + ").");
        }
    }
}
