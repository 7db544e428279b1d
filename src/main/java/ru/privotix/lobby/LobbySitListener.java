package ru.privotix.lobby;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.entity.EntityDismountEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.plugin.Plugin;

/**
 * Sitting for the lobby spawn world.
 *
 * <p>Right-clicking a stair or slab seats the player on an invisible, non-persistent
 * marker ArmorStand parked at the block. No real blocks change, and the seat is
 * removed on stand-up or disconnect.
 *
 * <p>All seats are tracked in {@link #seats} by their owner.
 */
public class LobbySitListener implements Listener {

    private final Plugin plugin;
    /** Player UUID -> seat ArmorStand UUID, all live seats this session. */
    private final Map<UUID, UUID> seats = new HashMap<>();

    public LobbySitListener(Plugin plugin) {
        this.plugin = plugin;
    }

    /** Sitting is restricted to the spawn world, not the whole server. */
    private boolean isLobbyWorld(Player player) {
        String spawnWorld = plugin.getConfig().getString("spawn-world", "world");
        return player.getWorld().getName().equals(spawnWorld);
    }

    /**
     * HIGH priority with ignoreCancelled means clicks already cancelled by an earlier handler
     * never seat anyone. Any earlier handler's cancellation still wins.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onInteract(PlayerInteractEvent event) {
        if (event.getAction() != Action.RIGHT_CLICK_BLOCK || event.getClickedBlock() == null) {
            return;
        }
        Player player = event.getPlayer();
        if (!isLobbyWorld(player)) {
            return;
        }
        Material type = event.getClickedBlock().getType();
        if (isSeat(type)) {
            // The click is cancelled even when the hand holds an item, so a held block is never
            // placed against the seat.
            event.setCancelled(true);
            // Only an empty main hand sits; with an item in hand nothing happens. The off hand's
            // event of the same click does not sit.
            if (event.getHand() == EquipmentSlot.HAND
                    && (event.getItem() == null || event.getItem().getType().isAir())) {
                sit(player, event.getClickedBlock().getLocation());
            }
            return;
        }
        // Cancelled handling for every other interactive block so players can't
        // toggle doors, open chests, ring a bell, etc. in the lobby world.
        if (isBlockedInteractive(type)) {
            event.setCancelled(true);
        }
    }

    private boolean isSeat(Material type) {
        String name = type.name();
        // Suffix matching covers every stair and slab variant without listing them, e.g.
        // OAK_STAIRS or STONE_SLAB.
        return name.endsWith("_STAIRS") || name.endsWith("_SLAB");
    }

    private boolean isBlockedInteractive(Material type) {
        String name = type.name();
        // Both door suffixes are needed because "OAK_TRAPDOOR" does not end with "_DOOR". "_SIGN"
        // and "_BANNER" also catch the wall and hanging variants, e.g. OAK_WALL_SIGN. The undyed
        // shulker box and candle have no prefix and are listed below.
        if (name.endsWith("_DOOR") || name.endsWith("_TRAPDOOR") || name.endsWith("_FENCE_GATE")
                || name.endsWith("_BUTTON") || name.endsWith("_PRESSURE_PLATE")
                || name.endsWith("_SIGN") || name.endsWith("_BED")
                || name.endsWith("_SHULKER_BOX") || name.endsWith("_CANDLE")
                || name.endsWith("_BANNER")) {
            return true;
        }
        return switch (type) {
            case LEVER, CHEST, TRAPPED_CHEST, ENDER_CHEST, BARREL, FURNACE, BLAST_FURNACE,
                 SMOKER, CRAFTING_TABLE, ENCHANTING_TABLE, ANVIL, CHIPPED_ANVIL, DAMAGED_ANVIL,
                 BREWING_STAND, HOPPER, DISPENSER, DROPPER, NOTE_BLOCK, JUKEBOX, LECTERN,
                 CAKE, COMPARATOR, REPEATER, DAYLIGHT_DETECTOR, LOOM, CARTOGRAPHY_TABLE,
                 GRINDSTONE, SMITHING_TABLE, STONECUTTER, BEACON, BELL, COMPOSTER,
                 RESPAWN_ANCHOR, FLOWER_POT, DECORATED_POT, CHISELED_BOOKSHELF, SHULKER_BOX,
                 CANDLE -> true;
            default -> false;
        };
    }

    private void sit(Player player, Location blockLocation) {
        // A player already riding, including on an existing seat, gets no second stand. This keeps
        // one seat per player in the map.
        if (player.isInsideVehicle()) {
            return;
        }
        // Centre of the block, a quarter block up: a block at (10, 64, -3) gives a seat at (10.5,
        // 64.25, -2.5).
        Location seatAt = blockLocation.clone().add(0.5, 0.25, 0.5);
        // Bukkit applies the closure to the entity before it is added to the
        // world, so there is never a flash of an unconfigured stand on screen.
        ArmorStand seat = player.getWorld().spawn(seatAt, ArmorStand.class, stand -> {
            stand.setInvisible(true);
            // As a marker the stand has no hitbox, so it does not catch clicks aimed at nearby
            // blocks.
            stand.setMarker(true);
            stand.setGravity(false);
            stand.setSilent(true);
            stand.setInvulnerable(true);
            // Non-persistent stands are not saved with the chunk, so a seat left behind does not
            // come back after a reload.
            stand.setPersistent(false);
        });
        seat.addPassenger(player);
        seats.put(player.getUniqueId(), seat.getUniqueId());
    }

    @EventHandler
    public void onDismount(EntityDismountEvent event) {
        if (!(event.getEntity() instanceof Player player)) {
            return;
        }
        // Every player dismount, whatever the vehicle, goes through removeSeat. It does nothing
        // for players without a seat.
        removeSeat(player.getUniqueId());
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        removeSeat(event.getPlayer().getUniqueId());
    }

    private void removeSeat(UUID playerId) {
        // The entry is removed first, so a repeated dismount or quit for the same player finds
        // nothing and returns.
        UUID seatId = seats.remove(playerId);
        if (seatId == null) {
            return;
        }
        // The lookup yields null when the stand is already gone, and then there is nothing to
        // remove.
        Entity seat = plugin.getServer().getEntity(seatId);
        if (seat != null) {
            seat.remove();
        }
    }
}
