/*
 * Runs death and respawn handling while a match is running: it catches falls below a height limit
 * in the match world, records where each player died, keeps items from void deaths, and picks a
 * respawn delay and place before handing the player to GhostManager as a ghost. The pending map
 * carries each death from onDeath, at LOWEST priority, through onDeathSaveVoidItems, at HIGH, to
 * handleRespawn, which removes the entry. voidRespawnOverride carries the safe spot chosen on a
 * void fall into the death that the listener then forces. Ghosts are blocked from dealing or
 * taking damage, and they can open a menu of player heads to teleport to a living teammate.
 */
package ru.privotix.respawn;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.plugin.Plugin;

import ru.privotix.economy.Economy;
import ru.privotix.heroes.HeroManager;
import ru.privotix.items.RevivalStarManager;
import ru.privotix.lang.Lang;
import ru.privotix.match.MatchManager;
import ru.privotix.midboss.MidbossArena;
import ru.privotix.team.MobaTeam;
import ru.privotix.team.TeamManager;

/**
 * Обработка смерти, ghost-режима и GUI телепорта к союзнику.
 * Реинкарнация — возрождение на месте гибели через 3 сек; звезда возрождения — через 5 сек.
 */
public class RespawnListener implements Listener {

    private final Plugin plugin;
    private final GhostManager ghostManager;
    private final Economy economy;
    private final TeamManager teamManager;
    private final MatchManager matchManager;
    private final RevivalStarManager starManager;
    /**
     * Not final and set after construction; while it is null, reincarnation and the grave-silence
     * effect are skipped.
     */
    private HeroManager heroManager;

    private static final int REINCARNATION_DELAY_SECONDS = 3;

    private static final int STAR_REVIVAL_DELAY_SECONDS = 5;

    /**
     * Holds one record per dead player between death and respawn; a new death for the same player
     * overwrites it, and handleRespawn removes it only while the match is running.
     */
    private final Map<UUID, PendingRespawn> pending = new ConcurrentHashMap<>();

    /** Ниже этой высоты в мире матча игрок считается упавшим в пустоту. */
    private static final double VOID_DEATH_Y = 60.0;
    /**
     * Holds the safe spot chosen for a player who fell below the limit. While an entry exists,
     * later move events for that player are ignored; onDeath consumes it, or a task clears it
     * after 100 ticks.
     */
    private final Map<UUID, Location> voidRespawnOverride = new ConcurrentHashMap<>();

    /** Арена мидбоса — внутри неё проверка пустоты не действует. */
    private MidbossArena midbossArena;

    /**
     * While this is null, the void check applies everywhere below the height limit.
     */
    public void setMidbossArena(MidbossArena midbossArena) {
        this.midbossArena = midbossArena;
    }

    public RespawnListener(Plugin plugin,
                           GhostManager ghostManager,
                           Economy economy,
                           TeamManager teamManager,
                           MatchManager matchManager,
                           RevivalStarManager starManager) {
        this.plugin = plugin;
        this.ghostManager = ghostManager;
        this.economy = economy;
        this.teamManager = teamManager;
        this.matchManager = matchManager;
        this.starManager = starManager;
    }

    /** Ниже {@link #VOID_DEATH_Y} — как в пустоту: тихий телепорт + invulnerable 2 тика, затем 0 HP. */
    @EventHandler
    public void onMoveCheckVoid(PlayerMoveEvent event) {
        if (!matchManager.isRunning()) return;
        if (event.getTo() == null) return;
        if (event.getTo().getY() >= VOID_DEATH_Y) return;
        if (midbossArena != null && midbossArena.isInsideArena(event.getTo())) return;

        Player player = event.getPlayer();
        // The match world name comes from the config and falls back to "mobaworld"; the check
        // applies only in that world.
        String moba = plugin.getConfig().getString("moba-world", "mobaworld");
        if (!player.getWorld().getName().equals(moba)) return;
        if (player.isDead() || ghostManager.isGhost(player.getUniqueId())) return;
        // Move events keep arriving during the two ticks before the forced death, so this stops a
        // second teleport and kill from being scheduled.
        if (voidRespawnOverride.containsKey(player.getUniqueId())) return;

        // Ищем безопасную точку над самым верхним блоком в этой колонне — телепортируем туда, а не на базу.
        World w = player.getWorld();
        int bx = player.getLocation().getBlockX();
        int bz = player.getLocation().getBlockZ();
        int topY = w.getHighestBlockYAt(bx, bz);
        Location safe;
        // Uses the surface of the player's column if standing on it would be above the limit: a
        // top block at Y 70 gives a spot at 71, while a top block at Y 40 gives 41, which is below
        // 60, so the team spawn is used instead.
        if (topY + 1 >= VOID_DEATH_Y) {
            safe = new Location(w, bx + 0.5, topY + 1.0, bz + 0.5);
        } else {
            // Земли под игроком нет — fallback на спавн команды
            MobaTeam team = teamManager.getTeam(player.getUniqueId());
            Location teamSpawn = team != null ? matchManager.findTeamSpawn(team) : null;
            // Without a team or a team spawn, Y 65 in the same column is used, which is above the
            // limit, so this move check does not fire again there.
            safe = teamSpawn != null ? teamSpawn : new Location(w, bx + 0.5, 65.0, bz + 0.5);
        }
        UUID uuid = player.getUniqueId();
        voidRespawnOverride.put(uuid, safe);
        // Invulnerability keeps fall or void damage from killing the player before the teleport,
        // so the death happens only through the scheduled zero-health step.
        player.setInvulnerable(true);
        player.setFallDistance(0f);
        // The teleport runs on the next tick rather than inside the move event that is still being
        // handled.
        Bukkit.getScheduler().runTask(plugin, () -> {
            if (!player.isOnline() || player.isDead()) return;
            player.teleport(safe);
            player.setFallDistance(0f);
        });
        // Two ticks later health is set to zero. The resulting PlayerDeathEvent reaches onDeath
        // while the override is still stored, so the player respawns at the safe spot.
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            if (!player.isOnline() || player.isDead()) return;
            player.setInvulnerable(false);
            player.setHealth(0.0);
        }, 2L);
        // 100 ticks is 5 seconds at 20 ticks per second; this clears the override if no death
        // consumed it, for example when the player went offline or was already dead.
        Bukkit.getScheduler().runTaskLater(plugin, () -> voidRespawnOverride.remove(uuid), 100L);
    }

    /**
     * Runs at LOWEST so the pending record exists before onDeathSaveVoidItems, at HIGH, looks it
     * up.
     */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onDeath(PlayerDeathEvent event) {
        if (!matchManager.isRunning()) return;
        event.setDeathMessage(null);
        Player player = event.getEntity();
        UUID id = player.getUniqueId();
        starManager.consumeIfPresentOnDeath(player);
        Location voidTarget = voidRespawnOverride.remove(id);
        // For a void death the respawn point is the safe spot, not the position below the limit
        // where the player fell; other deaths clone the current position.
        Location deathLoc = voidTarget != null ? voidTarget : player.getLocation().clone();
        pending.put(id, new PendingRespawn(deathLoc, voidTarget != null));
    }

    /**
     * Acts only on void deaths recorded by onDeath. It moves the drops into the record and clears
     * them so nothing is spilled, and it sets experience to zero even when there were no drops.
     */
    @EventHandler(priority = EventPriority.HIGH)
    public void onDeathSaveVoidItems(PlayerDeathEvent event) {
        UUID id = event.getEntity().getUniqueId();
        PendingRespawn pr = pending.get(id);
        if (pr == null || !pr.voidDeath) return;
        if (!event.getDrops().isEmpty()) {
            pr.voidSavedItems = new ArrayList<>(event.getDrops());
            event.getDrops().clear();
        }
        event.setDroppedExp(0);
    }

    /**
     * Защита: если во время обработки респавна произойдёт сбой,
     * игрока не должно оставить в неизвестном состоянии. Любое исключение →
     * гарантируем выход из ghost-режима и возрождаем игрока на спавне команды.
     * HIGH, so the ghost's one-tick task is queued after the hotbar refills of ItemChestListener
     * and HeroListener (NORMAL) and the ally head in slot 0 is written last.
     */
    @EventHandler(priority = EventPriority.HIGH)
    public void onRespawn(PlayerRespawnEvent event) {
        // An exception here would otherwise leave the player half-handled, possibly still marked
        // as a ghost with no respawn scheduled.
        try {
            handleRespawn(event);
        } catch (Exception ex) {
            Player player = event.getPlayer();
            plugin.getLogger().warning("[MOBA] Сбой обработки возрождения (" + player.getName()
                    + "): " + ex.getMessage() + " - возрождаю аварийно.");
            ghostManager.forceEndGhost(player.getUniqueId());
            MobaTeam team = teamManager.getTeam(player.getUniqueId());
            if (team != null) {
                // The emergency path skips the death location and all delay logic and sends the
                // player straight to the team spawn, or leaves the server's location when the
                // player has no team.
                event.setRespawnLocation(matchManager.findTeamSpawn(team));
            }
        }
    }

    /**
     * Checks cases in a fixed order: star revival gives 5 s at the death spot, a void death gives
     * the normal ghost delay at the team spawn, reincarnation gives 3 s at the death spot with an
     * announcement, and anything else gives the normal delay.
     */
    private DelayResolution resolveDelay(Player player, UUID id, boolean voidDeath, long matchElapsedSeconds) {
        if (starManager.wasRevivalDeath(id)) {
            return new DelayResolution(STAR_REVIVAL_DELAY_SECONDS, true, false, null);
        }
        if (voidDeath) {
            return new DelayResolution(ghostManager.getRespawnDelaySeconds(player, matchElapsedSeconds),
                    false, false, null);
        }
        // Reached only after the star and void checks, so a reincarnation charge is never spent on
        // a star revival or a void death.
        if (heroManager != null && heroManager.tryConsumeReincarnation(id)) {
            String announce = ChatColor.GOLD + "" + ChatColor.BOLD + "Реинкарнация!"
                    + ChatColor.GRAY + " Возрождение на месте гибели через "
                    + REINCARNATION_DELAY_SECONDS + " сек.";
            return new DelayResolution(REINCARNATION_DELAY_SECONDS, true, true, announce);
        }
        return new DelayResolution(ghostManager.getRespawnDelaySeconds(player, matchElapsedSeconds),
                false, false, null);
    }

    private void handleRespawn(PlayerRespawnEvent event) {
        if (!matchManager.isRunning()) return;

        Player player = event.getPlayer();
        UUID id = player.getUniqueId();
        // Removing the record means each death is handled once; without a record the event's own
        // respawn location is left unchanged.
        PendingRespawn pr = pending.remove(id);
        Location deathLocation = pr != null ? pr.deathLocation : null;
        if (deathLocation != null) {
            event.setRespawnLocation(deathLocation);
        }

        List<ItemStack> saved = pr != null ? pr.voidSavedItems : null;
        boolean voidDeath = pr != null && pr.voidDeath;
        // Without a recorded death, the player's current location stands in for the death spot in
        // reincarnation, star and fallback placement.
        Location deathSpot = deathLocation != null ? deathLocation : player.getLocation();
        DelayResolution delayResolution = resolveDelay(player, id, voidDeath, matchManager.getElapsedSeconds());
        if (delayResolution.announcement() != null) {
            player.sendMessage(delayResolution.announcement());
        }
        if (delayResolution.reincarnation() && heroManager != null) {
            heroManager.applyGraveSilence(player, deathSpot, delayResolution.delaySeconds());
        }

        // Delayed by one tick so the inventory changes and ghost start happen after the respawn
        // itself. The catch inside is needed because the try in onRespawn has already finished by
        // the time this task runs.
        Bukkit.getScheduler().runTask(plugin, () -> {
            try {
                if (saved != null) {
                    for (ItemStack it : saved) {
                        // addItem returns what did not fit; those stacks are dropped at the
                        // player's feet so a full inventory loses nothing.
                        HashMap<Integer, ItemStack> left = player.getInventory().addItem(it);
                        left.values().forEach(drop -> player.getWorld().dropItemNaturally(player.getLocation(), drop));
                    }
                }
                MobaTeam team = teamManager.getTeam(id);
                // The callback runs when the ghost period ends. Its target is read from
                // delayResolution, which was fixed at respawn time, and the team was looked up
                // when the task ran.
                ghostManager.startGhost(player, delayResolution.delaySeconds(), () -> {
                    Location spawnTarget = delayResolution.respawnAtDeathLocation()
                            ? deathSpot
                            : (team != null
                            ? matchManager.findTeamSpawn(team)
                            : deathSpot);
                    player.teleport(spawnTarget != null ? spawnTarget : deathSpot);
                    player.sendMessage(ChatColor.GREEN + Lang.text(player, "Ты возродился!", "You have respawned!"));
                    // Clearing the flag after revival keeps the next death from being treated as a
                    // star revival again.
                    starManager.clearDeathFlag(id);
                });
            } catch (Exception ex) {
                plugin.getLogger().warning("[MOBA] Сбой при запуске возрождения ("
                        + player.getName() + "): " + ex.getMessage() + " - возрождаю аварийно.");
                starManager.clearDeathFlag(id);
                // Mirrors the outer fallback but also clears the star flag, and it teleports
                // directly because the respawn event is already over.
                ghostManager.forceEndGhost(id);
                MobaTeam t = teamManager.getTeam(id);
                Location emergencyLoc = t != null ? matchManager.findTeamSpawn(t) : deathSpot;
                if (emergencyLoc != null) {
                    player.teleport(emergencyLoc);
                }
            }
        });
    }

    /** Менеджер героев — для реинкарнации и «Могильной тишины» (см. {@link HeroManager}). */
    public void setHeroManager(HeroManager heroManager) {
        this.heroManager = heroManager;
    }

    // ==== Ghost restrictions ====

    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onGhostDealDamage(EntityDamageByEntityEvent event) {
        // Arrows and other projectiles are traced back to the player who shot them, so a ghost
        // cannot deal damage at range either.
        Player attacker = resolveAttacker(event.getDamager());
        if (attacker != null && ghostManager.isGhost(attacker.getUniqueId())) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onGhostTakeDamage(EntityDamageEvent event) {
        // Cancels damage from every cause, not only damage from entities.
        if (event.getEntity() instanceof Player p && ghostManager.isGhost(p.getUniqueId())) {
            event.setCancelled(true);
        }
    }

    /**
     * A ghost who logs out is ended while still online, so he does not come back invulnerable and
     * flying; the heartbeat could only drop the state of an offline ghost.
     */
    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        // The silent variant is used because the player is leaving and no respawn message or
        // teleport is needed.
        ghostManager.forceEndGhostSilently(event.getPlayer().getUniqueId());
    }

    @EventHandler
    public void onInteract(PlayerInteractEvent event) {
        Player player = event.getPlayer();
        if (!ghostManager.isGhost(player.getUniqueId())) return;
        // Only the ally item opens the menu; other interactions by ghosts pass through unchanged.
        if (ghostManager.isAllyItem(event.getItem())) {
            event.setCancelled(true);
            openAllyGui(player);
        }
    }

    private void openAllyGui(Player ghost) {
        MobaTeam team = teamManager.getTeam(ghost.getUniqueId());
        if (team == null) {
            ghost.sendMessage(ChatColor.RED + Lang.text(ghost, "У тебя нет команды.", "You don't have a team."));
            return;
        }
        // Keeps online players other than the ghost who are on the same team object and are not
        // ghosts themselves.
        List<Player> allies = new ArrayList<>(Bukkit.getOnlinePlayers()).stream()
                .filter(p -> !p.getUniqueId().equals(ghost.getUniqueId()))
                .filter(p -> teamManager.getTeam(p.getUniqueId()) == team)
                .filter(p -> !ghostManager.isGhost(p.getUniqueId()))
                .toList();
        if (allies.isEmpty()) {
            ghost.sendMessage(ChatColor.GRAY + Lang.text(ghost, "Нет живых союзников онлайн для телепорта.", "No living allies online to teleport to."));
            return;
        }
        AllyTeleportGuiHolder holder = new AllyTeleportGuiHolder();
        // Rounds up to full rows, capped at six: 10 allies give ceil(10/9) = 2 rows, or 18 slots.
        // Past 54 allies the loop below stops once the slots are full.
        int rows = Math.max(1, Math.min(6, (int) Math.ceil(allies.size() / 9.0)));
        int size = rows * 9;
        Inventory inv = Bukkit.createInventory(holder, size,
                ChatColor.DARK_AQUA + Lang.text(ghost, "Телепорт к союзнику", "Teleport to ally"));
        // The holder receives the inventory after creation because the inventory itself needs the
        // holder passed in.
        holder.setInventory(inv);

        int slot = 0;
        for (Player ally : allies) {
            if (slot >= inv.getSize()) break;
            ItemStack head = new ItemStack(Material.PLAYER_HEAD);
            SkullMeta meta = (SkullMeta) head.getItemMeta();
            meta.setOwningPlayer(ally);
            meta.setDisplayName(ChatColor.AQUA + ally.getName());
            head.setItemMeta(meta);
            inv.setItem(slot++, head);
        }
        ghost.openInventory(inv);
    }

    @EventHandler
    public void onAllyGuiClick(InventoryClickEvent event) {
        if (!(event.getInventory().getHolder() instanceof AllyTeleportGuiHolder)) return;
        // Every click is cancelled while this menu is open, including clicks in the player's own
        // inventory, so heads cannot be taken out.
        event.setCancelled(true);
        // Only clicks on the menu's own top inventory lead to a teleport.
        if (event.getClickedInventory() == null || !event.getClickedInventory().equals(event.getInventory())) return;
        ItemStack item = event.getCurrentItem();
        if (item == null || item.getType() != Material.PLAYER_HEAD) return;
        ItemMeta meta0 = item.getItemMeta();
        if (!(meta0 instanceof SkullMeta meta)) return;
        if (meta.getOwningPlayer() == null) return;
        // The target is found again by UUID at click time, so an ally who left after the menu
        // opened gives null.
        Player target = Bukkit.getPlayer(meta.getOwningPlayer().getUniqueId());
        Player ghost = (Player) event.getWhoClicked();
        if (target == null) {
            ghost.sendMessage(ChatColor.RED + Lang.text(ghost, "Союзник уже не в сети.", "That ally is no longer online."));
            return;
        }
        ghost.closeInventory();
        // The ghost goes to the ally's position at the moment of the click, not the position shown
        // when the menu was built.
        ghost.teleport(target.getLocation());
        ghost.sendMessage(ChatColor.GREEN + Lang.text(ghost, "Телепорт к ", "Teleported to ") + target.getName() + ".");
    }

    private Player resolveAttacker(Entity damager) {
        // Anything other than a player or a player-fired projectile counts as no attacker, so
        // damage from mobs and the environment is not affected.
        if (damager instanceof Player p) return p;
        if (damager instanceof Projectile proj && proj.getShooter() instanceof Player p) return p;
        return null;
    }

    /**
     * Carries the outcome of resolveDelay; announcement is null except for reincarnation.
     */
    private record DelayResolution(int delaySeconds, boolean respawnAtDeathLocation, boolean reincarnation,
                                   String announcement) {}

    /**
     * deathLocation and voidDeath are fixed at death, while voidSavedItems stays null unless the
     * HIGH-priority death handler finds drops to keep.
     */
    private static final class PendingRespawn {
        final Location deathLocation;
        final boolean voidDeath;
        List<ItemStack> voidSavedItems;

        PendingRespawn(Location deathLocation, boolean voidDeath) {
            this.deathLocation = deathLocation;
            this.voidDeath = voidDeath;
        }
    }
}
