package ru.privotix.respawn;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.EulerAngle;

import ru.privotix.lang.Lang;

/**
 * Ghost respawn: a dead pawn becomes an invulnerable, invisible, flying
 * ghost until its respawn timer runs out. The body is left behind as a
 * corpse - a small ArmorStand wearing the player's head.
 *
 * <h3>Timer</h3>
 * The respawn timer is a <b>game-time ramp</b>, not a death counter. At
 * match minute 0 it's {@link #RESPAWN_MIN_SECONDS}, growing linearly to
 * {@link #RESPAWN_MAX_SECONDS} by {@link #RESPAWN_RAMP_MINUTES} of match
 * time.
 *
 * <h3>Corpse</h3>
 * Ghost state, countdown and corpse id are kept in this manager, keyed by
 * the player's UUID; {@code isGhost(uuid)} is a straight containsKey. The
 * corpse carries a persistent-data tag, is removed by id when the ghost
 * ends, and leftovers can be swept by that tag.
 */
public class GhostManager {

    public static final int ALLY_TELEPORT_SLOT = 0;
    public static final String ALLY_ITEM_NAME = "§bПереместиться к союзнику";

    /**
     * 10 ticks is 0.5 s at the standard 20 ticks per second.
     */
    private static final long HEARTBEAT_PERIOD_TICKS = 10L;   // 0.5s

    // Respawn timer: game-time ramp, NOT death count. At match start each
    // fallen pawn gets RESPAWN_MIN_SECONDS; the timer grows linearly with
    // match-elapsed time until RESPAWN_MAX_SECONDS at RESPAWN_RAMP_MINUTES.
    public static final int RESPAWN_MIN_SECONDS = 5;
    public static final int RESPAWN_MAX_SECONDS = 30;
    public static final int RESPAWN_RAMP_MINUTES = 14;

    private final Plugin plugin;
    private final NamespacedKey corpseKey;
    private final Map<UUID, GhostState> states = new ConcurrentHashMap<>();

    public GhostManager(Plugin plugin) {
        this.plugin = plugin;
        this.corpseKey = new NamespacedKey(plugin, "ghost_corpse");
        // The first run is after one period. The scheduler runs the heartbeat on the main server
        // thread.
        Bukkit.getScheduler().runTaskTimer(plugin, this::heartbeat, HEARTBEAT_PERIOD_TICKS, HEARTBEAT_PERIOD_TICKS);
    }

    /** Ghost guard - a straight containsKey on the ghost-state map. */
    public boolean isGhost(UUID playerId) {
        return states.containsKey(playerId);
    }

    /** Compatibility no-op - death counts are no longer tracked. */
    public void resetDeathCounts() {}

    /** Return the respawn delay in seconds. The timer is a game-time ramp
     *  on the elapsed match time: {@link #RESPAWN_MIN_SECONDS} at 0,
     *  growing linearly to {@link #RESPAWN_MAX_SECONDS} at
     *  {@link #RESPAWN_RAMP_MINUTES} of match time, and capped there. */
    public int getRespawnDelaySeconds(Player pawn, long matchElapsedSeconds) {
        double minutes = Math.max(0, matchElapsedSeconds) / 60.0;
        double progress = Math.min(1, minutes / RESPAWN_RAMP_MINUTES);
        // Worked example: 420 s elapsed gives 7 min, progress 0.5, 5 + 25 * 0.5 = 17.5, rounded to
        // 18 s. From 14 min onward progress stays at 1 and the delay is 30 s; a negative elapsed
        // time counts as 0 and gives 5 s.
        int delay = (int) Math.round(RESPAWN_MIN_SECONDS
                + (RESPAWN_MAX_SECONDS - RESPAWN_MIN_SECONDS) * progress);
        return Math.max(RESPAWN_MIN_SECONDS, Math.min(RESPAWN_MAX_SECONDS, delay));
    }

    /** Spawn a corpse and put the pawn in flying ghost mode for
     *  {@code seconds}. {@code onRespawn} runs when the timer expires. */
    public void startGhost(Player pawn, int seconds, Runnable onRespawn) {
        UUID uuid = pawn.getUniqueId();
        // Re-dying while already a ghost drops the old state first, so its corpse is removed and
        // its respawn callback never runs.
        forceEndGhostSilently(uuid);
        // The long multiplier keeps seconds * 1000 from overflowing int.
        long respawnAt = System.currentTimeMillis() + seconds * 1000L;
        GhostState state = new GhostState(respawnAt, onRespawn);
        states.put(uuid, state);

        // Flying ghost: invulnerable + invisible + flight.
        pawn.setInvulnerable(true);
        pawn.setAllowFlight(true);
        pawn.setFlying(true);
        // Ticks = seconds * 20 plus 40 (2 s) of slack, so invisibility outlasts the 0.5 s
        // heartbeat that ends the ghost. For example, 18 s gives 400 ticks. clearVisuals removes
        // the effect explicitly.
        pawn.addPotionEffect(new PotionEffect(PotionEffectType.INVISIBILITY, seconds * 20 + 40, 0, false, false));

        // Stamp the ally picker in the ally slot for the duration of the ghost; what it covers comes
        // back when the ghost ends.
        state.coveredItem = pawn.getInventory().getItem(ALLY_TELEPORT_SLOT);
        pawn.getInventory().setItem(ALLY_TELEPORT_SLOT, createAllyTeleportItem(pawn));

        // Spawn the body where the pawn stands.
        state.corpseEntityId = spawnCorpse(pawn);

        pawn.sendMessage("§b" + Lang.text(pawn, "Ты призрак. Возрождение через ",
                "You're a ghost. Respawning in ") + seconds + Lang.text(pawn, " сек.", " sec."));
    }

    // === Heartbeat: countdown + respawn ===

    private void heartbeat() {
        if (states.isEmpty()) {
            return;
        }
        long now = System.currentTimeMillis();
        // Iterate over a copy of the keys, because respawns and offline cleanup remove entries
        // during the loop.
        for (UUID uuid : new ArrayList<>(states.keySet())) {
            GhostState s = states.get(uuid);
            // The entry may have been removed after the key snapshot was taken.
            if (s == null) {
                continue;
            }
            Player p = Bukkit.getPlayer(uuid);
            // An offline ghost is discarded with its corpse. Its respawn callback never runs.
            if (p == null || !p.isOnline()) {
                GhostState leftover = states.remove(uuid);
                if (leftover != null && leftover.corpseEntityId != null) {
                    removeCorpseById(leftover.corpseEntityId);
                }
                continue;
            }

            long msLeft = s.respawnAtMillis - now;
            if (msLeft <= 0) {
                triggerRespawn(uuid, s, p);
                continue;
            }
            // Rounding up means 1 to 999 ms left shows 1, never 0. For example, 1200 ms shows 2.
            int remain = (int) Math.ceil(msLeft / 1000.0);
            showCountdown(p, remain);
        }
    }

    private void showCountdown(Player p, int seconds) {
        p.sendActionBar(LegacyComponentSerializer.legacySection().deserialize("§b" + Lang.text(p, "Возрождение через: ", "Respawning in: ") + "§f" + seconds + Lang.text(p, "§bс", "§bs") ));
    }

    // === Respawn ===

    private void triggerRespawn(UUID uuid, GhostState expected, Player p) {
        // Remove-then-compare means only one caller ends a given ghost. If startGhost replaced the
        // state since the snapshot, the stale state does nothing.
        GhostState state = states.remove(uuid);
        if (state == null || state != expected) {
            return;
        }
        // Visuals are cleared before the callback, so a throwing callback still leaves the player
        // vulnerable and grounded.
        clearVisuals(p, state);

        // Guard the respawn callback: if it throws, log the error and fall
        // back to the world spawn.
        try {
            state.onRespawn.run();
        } catch (Exception e) {
            plugin.getLogger().warning("[MOBA] Ошибка при возрождении " + p.getName()
                    + ": " + e.getMessage() + " - подстраховываю телепортом на спавн мира.");
            World world = p.getWorld();
            if (world != null) {
                p.teleport(world.getSpawnLocation());
            }
        }
    }

    private void clearVisuals(Player p, GhostState state) {
        p.setInvulnerable(false);
        p.setFlying(false);
        p.setAllowFlight(false);
        p.removePotionEffect(PotionEffectType.INVISIBILITY);
        // Pull the ally picker out of the ally slot (only if it's ours) and put back what it covered.
        ItemStack slot0 = p.getInventory().getItem(ALLY_TELEPORT_SLOT);
        // Only the ghost's own item is replaced. Anything else in the slot is left alone.
        if (isAllyItem(slot0)) {
            p.getInventory().setItem(ALLY_TELEPORT_SLOT, state != null ? state.coveredItem : null);
        }
        if (state != null && state.corpseEntityId != null) {
            removeCorpseById(state.corpseEntityId);
        }
    }

    /** Cleanup without respawn - drop the state, clear the ghost visuals and
     *  remove the corpse (used when re-dying or logging out while still a ghost). */
    public void forceEndGhostSilently(UUID uuid) {
        // Unlike forceEndGhost, this sends no message and does no teleport.
        GhostState state = states.remove(uuid);
        if (state != null) {
            Player ghost = Bukkit.getPlayer(uuid);
            if (ghost != null) {
                clearVisuals(ghost, state);
            } else if (state.corpseEntityId != null) {
                removeCorpseById(state.corpseEntityId);
            }
        }
    }

    // === Corpse ===

    private UUID spawnCorpse(Player pawn) {
        Location loc = pawn.getLocation();
        World world = loc.getWorld();
        if (world == null) {
            return null;
        }

        ArmorStand stand = world.spawn(loc, ArmorStand.class);
        stand.setInvisible(false);
        stand.setGravity(false);
        stand.setBasePlate(false);
        stand.setArms(false);
        // marker=true - the ArmorStand gets no bounding box.
        stand.setMarker(true);
        stand.setSmall(true);
        stand.setCustomName(pawn.getName());
        stand.setCustomNameVisible(true);
        // The corpse is not saved with the chunk. The tag below lets sweepOrphanCorpses find any
        // that remain loaded.
        stand.setPersistent(false);
        // Value 1 is the exact flag sweepOrphanCorpses checks for.
        stand.getPersistentDataContainer().set(corpseKey, PersistentDataType.BYTE, (byte) 1);
        // Marker is set, but disable collision explicitly too.
        stand.setCollidable(false);

        // Tilt body and legs 80 degrees so it reads as a fallen body.
        EulerAngle flatten = new EulerAngle(Math.toRadians(80), 0, 0);
        stand.setBodyPose(flatten);
        stand.setLeftLegPose(flatten);
        stand.setRightLegPose(flatten);

        // Skull with the pawn's own head skin.
        EntityEquipment eq = stand.getEquipment();
        if (eq != null) {
            ItemStack skull = new ItemStack(Material.PLAYER_HEAD);
            SkullMeta meta = (SkullMeta) skull.getItemMeta();
            meta.setOwningPlayer(pawn);
            skull.setItemMeta(meta);
            eq.setHelmet(skull);
        }

        return stand.getUniqueId();
    }

    private void removeCorpseById(UUID corpseId) {
        Entity e = Bukkit.getEntity(corpseId);
        // Nothing happens if the corpse can't be found or is already dead.
        if (e != null && !e.isDead()) {
            e.remove();
        }
    }

    /** Sweep leftover corpses in the world by persistent tag; returns how
     *  many were removed. */
    public int sweepOrphanCorpses(World world) {
        int removed = 0;
        for (Entity e : world.getEntities()) {
            if (!(e instanceof ArmorStand)) {
                continue;
            }
            Byte flag = e.getPersistentDataContainer().get(corpseKey, PersistentDataType.BYTE);
            // Only ArmorStands tagged with value 1 are removed.
            if (flag != null && flag == 1) {
                e.remove();
                removed++;
            }
        }
        return removed;
    }

    public void clearAll(World world) {
        // forceEndGhost removes entries, hence the key copy. Every ghost is teleported to spawn
        // and messaged, and no respawn callback runs.
        for (UUID id : new ArrayList<>(states.keySet())) {
            forceEndGhost(id);
        }
        if (world != null) {
            sweepOrphanCorpses(world);
        }
    }

    /** Remaining ghost-timer seconds for a player, or -1 if not in ghost. */
    public int getRemainingSeconds(UUID playerId) {
        GhostState s = states.get(playerId);
        if (s == null) {
            return -1;
        }
        long left = s.respawnAtMillis - System.currentTimeMillis();
        // Clamped to 0 for the gap between expiry and the next heartbeat.
        return (int) Math.max(0, Math.ceil(left / 1000.0));
    }

    /** Force-end the ghost without running the respawn callback: the ghost
     *  visuals are cleared and the player is sent to the world spawn with an
     *  apology message. */
    public void forceEndGhost(UUID uuid) {
        GhostState state = states.remove(uuid);
        Player p = Bukkit.getPlayer(uuid);
        // An offline player only loses the corpse.
        if (p == null) {
            if (state != null && state.corpseEntityId != null) {
                removeCorpseById(state.corpseEntityId);
            }
            return;
        }
        // state may be null here. A player who was not a ghost still has flight, invulnerability
        // and invisibility cleared and is teleported, but gets no message.
        clearVisuals(p, state);
        // Emergency teleport to the world spawn so the player isn't left
        // floating where the ghost was.
        World world = p.getWorld();
        Location safeSpawn = world != null ? world.getSpawnLocation() : null;
        if (safeSpawn != null) {
            p.teleport(safeSpawn);
        }
        if (state != null) {
            p.sendMessage("§c" + Lang.text(p, "Аварийное возрождение - что-то пошло не по плану, но ты снова в игре.", "Emergency respawn - something went wrong, but you're back in the game."));
        }
    }

    // === Ally picker ===

    /** True if the ItemStack is the ally-teleport head - identified by its
     *  display name. */
    public boolean isAllyItem(ItemStack item) {
        if (item == null || item.getType() != Material.PLAYER_HEAD || !item.hasItemMeta()) {
            return false;
        }
        // Matching is by display name only, so any player head carrying this exact name counts.
        return ALLY_ITEM_NAME.equals(item.getItemMeta().getDisplayName());
    }

    /** Ally-teleport item: a skull of the pawn's own head. */
    private ItemStack createAllyTeleportItem(Player pawn) {
        ItemStack skull = new ItemStack(Material.PLAYER_HEAD);
        SkullMeta meta = (SkullMeta) skull.getItemMeta();
        meta.setOwningPlayer(pawn);
        meta.setDisplayName(ALLY_ITEM_NAME);
        meta.setLore(List.of("§7ПКМ - выбрать союзника для телепорта"));
        skull.setItemMeta(meta);
        return skull;
    }

    // === Ghost state ===

    private static final class GhostState {
        final long respawnAtMillis;
        final Runnable onRespawn;
        /**
         * Stays null when the pawn's world was null at spawn time.
         */
        UUID corpseEntityId;
        /** What the ally picker covered in its slot (the first ability item). */
        ItemStack coveredItem;

        GhostState(long respawnAt, Runnable onRespawn) {
            this.respawnAtMillis = respawnAt;
            this.onRespawn = onRespawn;
        }
    }
}
