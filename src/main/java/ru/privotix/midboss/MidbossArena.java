/*
 * Links portal points on the map surface to exit points inside a spherical arena whose centre sits
 * under the midboss map point, at a Y height taken from config. openPortals picks one of the two
 * sides at random and closePortals shuts both. Each call to tick, while a side is open, moves
 * players between that side's entrance and its arena exit and draws both gates with particles. The
 * standingInGate set is shared across tick calls so a player is sent across only once per stay in
 * a gate. The describe method builds colour-coded chat lines that show where each point lies.
 */
package ru.privotix.midboss;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

import ru.privotix.mappoints.MapPoint;
import ru.privotix.mappoints.MapPointManager;
import ru.privotix.mappoints.MapPointType;
import ru.privotix.util.MobaLog;

public class MidbossArena {

    private static final int DEFAULT_CENTER_Y = 30;
    /** Радиус сферической арены по умолчанию, в блоках. */
    private static final int DEFAULT_RADIUS = 18;
    /** Полуширина квадратного портального узла вокруг точки портала. */
    private static final double GATE_HALF_WIDTH = 1.5;
    /**
     * The gate box counts from one block below the gate point up to this many blocks above it, so
     * it is four blocks tall in all; drawGate uses the same height.
     */
    private static final double GATE_HEIGHT = 3.0;
    private static final int FLOOR_CLEARANCE = 1;

    private final Plugin plugin;
    private final MapPointManager mapPointManager;
    private final int centerY;
    private final int radius;

    /** Открытые на данный момент порталы (какой из двух пары, null = закрыты). */
    private MapPointType activeGate;
    /** UUID игроков, которые сейчас стоят в узле, чтобы не телепортировать повторно. */
    private final Set<UUID> standingInGate = new HashSet<>();

    /**
     * Both values are read once here, so later config changes need a new instance.
     */
    public MidbossArena(Plugin plugin, MapPointManager mapPointManager) {
        this.plugin = plugin;
        this.mapPointManager = mapPointManager;
        this.centerY = plugin.getConfig().getInt("midboss-arena.center-y", DEFAULT_CENTER_Y);
        // The radius is clamped to 8..32: a config value of 40 gives 32, 5 gives 8, and a missing
        // key gives 18. centerY is not clamped.
        this.radius = Math.max(8, Math.min(32,
                plugin.getConfig().getInt("midboss-arena.radius", DEFAULT_RADIUS)));
    }

    public int getRadius() {
        return radius;
    }

    public int getCenterY() {
        return centerY;
    }

    /**
     * Точка мидбосса на поверхности; центр арены берёт от неё X и Z.
     */
    private Location midbossPoint() {
        // Returns the first MIDBOSS point in the order getAll yields, or null when none is placed.
        for (MapPoint point : mapPointManager.getAll()) {
            if (point.getType() == MapPointType.MIDBOSS) return point.getLocation();
        }
        return null;
    }

    /**
     * Takes the block X and Z of the midboss point, moves them to the block centre and swaps in
     * centerY. For example, a point at (100.7, 64, 20.2) with the default Y becomes (100.5, 30,
     * 20.5). Returns null when the point is missing or its world is not set.
     */
    public Location arenaCenter() {
        Location surface = midbossPoint();
        if (surface == null || surface.getWorld() == null) return null;
        return new Location(surface.getWorld(), surface.getBlockX() + 0.5, centerY, surface.getBlockZ() + 0.5);
    }

    /**
     * Точка выхода внутри арены для данного портала: для A - западная, иначе восточная.
     */
    public Location arenaGate(MapPointType gate) {
        // Any other value, including PORTAL_B or null, maps to the east exit.
        MapPointType exitPoint = (gate == MapPointType.MIDBOSS_PORTAL_A)
                ? MapPointType.MIDBOSS_EXIT_WEST
                : MapPointType.MIDBOSS_EXIT_EAST;
        return placedGate(exitPoint);
    }

    /** Первая поставленная точка заданного типа. */
    public Location placedGate(MapPointType gate) {
        for (MapPoint point : mapPointManager.getAll()) {
            if (point.getType() == gate) return point.getLocation();
        }
        return null;
    }

    /** Открывает случайную сторону пары порталов. */
    public void openPortals() {
        // Each side has an even chance. Calling this again while open may switch sides without
        // clearing standingInGate.
        activeGate = Math.random() < 0.5 ? MapPointType.MIDBOSS_PORTAL_A : MapPointType.MIDBOSS_PORTAL_B;
    }

    public void closePortals() {
        activeGate = null;
        // Clearing the set means nobody counts as already standing in a gate after the next open.
        standingInGate.clear();
    }

    public boolean isOpen() {
        return activeGate != null;
    }

    public MapPointType getActiveGate() {
        return activeGate;
    }

    /** Внутри ли сферы (с запасом в 2 блока). */
    public boolean isInsideArena(Location location) {
        Location center = arenaCenter();
        // A missing centre or world yields false rather than an exception.
        if (center == null || location.getWorld() == null || center.getWorld() == null) return false;
        if (!location.getWorld().equals(center.getWorld())) return false;

        // Allows two blocks beyond the radius and compares squared distances to avoid a square
        // root. With radius 18 the limit is 20, so anything within 400 squared blocks counts as
        // inside.
        double slack = radius + 2;
        return location.distanceSquared(center) <= slack * slack;
    }

    /**
     * Диагностика: состояние порталов и все вычисленные точки, чтобы было видно,
     * где что лежит в мире.
     */
    public List<String> describe() {
        // The § codes are Minecraft colour codes for chat output.
        List<String> out = new ArrayList<>();
        Location midboss = midbossPoint();
        Location center = arenaCenter();

        out.add("§6=== Портал к мидбоссу ===");
        out.add("§7Точка мидбосса: " + fmt(midboss)
                + (midboss == null ? " §c<- НЕ ПОСТАВЛЕНА, всё остальное не работает" : ""));
        out.add("§7Центр арены (расчётный): " + fmt(center)
                + " §8[config: center-y=" + centerY + ", radius=" + radius + "]");
        out.add("§7Порталы сейчас: " + (isOpen()
                ? "§aоткрыты, активна сторона " + (activeGate == MapPointType.MIDBOSS_PORTAL_A ? "ЗАПАД" : "ВОСТОК")
                : "§cзакрыты §8(открываются, когда жив мидбосс)"));
        out.add("");
        describeSide(out, "ЗАПАД", MapPointType.MIDBOSS_PORTAL_A, MapPointType.MIDBOSS_EXIT_WEST);
        describeSide(out, "ВОСТОК", MapPointType.MIDBOSS_PORTAL_B, MapPointType.MIDBOSS_EXIT_EAST);
        return out;
    }

    private void describeSide(List<String> out, String label, MapPointType portal, MapPointType exitPoint) {
        Location entrance = placedGate(portal);
        Location placedExit = placedGate(exitPoint);
        out.add("§e" + label);
        out.add("  §7вход (на реке): " + fmt(entrance)
                + (entrance == null ? " §c<- не поставлен" : ""));
        out.add("  §7выход (палкой): " + fmt(placedExit)
                + (placedExit == null ? " §c<- НЕ ПОСТАВЛЕН, эта сторона не работает" : ""));
        // The top of the sphere is centerY + radius, for example 30 + 18 = 48. An exit placed
        // above that is flagged as likely set on the surface.
        if (placedExit != null && placedExit.getY() > centerY + radius) {
            out.add("  §cВНИМАНИЕ: выход выше сферы - похоже, точку поставили на поверхности,");
            out.add("  §cа не внутри арены. Портал будет кидать в другое место на карте.");
        }
    }

    private static String fmt(Location loc) {
        return loc == null ? "§c-" : "§f" + loc.getBlockX() + ", " + loc.getBlockY() + ", " + loc.getBlockZ();
    }

    /**
     * Телепортирует игроков, вошедших в узел входа или выхода активной стороны,
     * в парный узел, и рисует оба узла.
     */
    public void tick() {
        if (!isOpen()) return;

        // The entrance is the active portal point and the exit is the matching arena point. If
        // either is not placed, nothing is teleported or drawn this tick.
        Location entrance = placedGate(activeGate);
        Location exit = arenaGate(activeGate);
        if (entrance == null || exit == null) return;

        for (Player player : Bukkit.getOnlinePlayers()) {
            UUID id = player.getUniqueId();

            boolean atEntrance = isInsideGate(player, entrance);
            boolean atExit = isInsideGate(player, exit);
            // Leaving both boxes removes the player from the set, so the next entry teleports them
            // again.
            if (!atEntrance && !atExit) {
                standingInGate.remove(id);
                continue;
            }
            // add returns false for a player already in the set. A player who was just teleported
            // lands inside the other gate and stays in the set, so they are not sent back until
            // they step out of both boxes.
            if (!standingInGate.add(id)) continue;

            // If the two boxes overlap, the entrance check wins.
            if (atEntrance) {
                teleport(player, exit, "§dТы в логове мидбосса.");
            } else {
                teleport(player, entrance, "§dТы вернулся на реку.");
            }
        }

        // Оба узла подсвечиваются, пока порталы открыты.
        try {
            // Any Throwable from drawing is passed to MobaLog.taskFailure, so the teleports
            // already done stand and tick returns normally.
            drawGate(entrance);
            drawGate(exit);
        } catch (Throwable drawError) {
            MobaLog.taskFailure("midboss-portal-draw", drawError);
        }
    }

    private boolean isInsideGate(Player player, Location gate) {
        // The world check comes first because coordinates from different worlds cannot be
        // compared. The box is ±1.5 on X and Z. With a gate at y=30, a player at y=29.5 counts as
        // inside, but one at y=33.1 does not.
        if (gate.getWorld() == null || !player.getWorld().equals(gate.getWorld())) return false;
        Location loc = player.getLocation();
        return Math.abs(loc.getX() - gate.getX()) <= GATE_HALF_WIDTH
                && Math.abs(loc.getZ() - gate.getZ()) <= GATE_HALF_WIDTH
                && loc.getY() >= gate.getY() - 1.0
                && loc.getY() <= gate.getY() + GATE_HEIGHT;
    }

    private void teleport(Player player, Location destination, String message) {
        // Cloning keeps the stored point's location unchanged while the player's current yaw and
        // pitch are copied onto the target.
        Location safe = destination.clone();
        safe.setYaw(player.getLocation().getYaw());
        safe.setPitch(player.getLocation().getPitch());

        player.teleport(safe);
        // Сброс дистанции падения после телепорта.
        player.setFallDistance(0f);
        // The sound plays at the destination, so the player hears it after arriving.
        player.playSound(safe, Sound.BLOCK_PORTAL_TRAVEL, 0.6f, 1.4f);
        player.sendMessage(ChatColor.LIGHT_PURPLE + message);
    }

    /**
     * Рисует узел частицами: столбы по углам, нижняя и верхняя кромки квадрата
     * и частицы портала внутри.
     */
    private void drawGate(Location gate) {
        World world = gate.getWorld();
        if (world == null) return;

        double w = GATE_HALF_WIDTH;
        double baseY = gate.getY();
        double topY = baseY + GATE_HEIGHT;

        // Вертикальные столбы по углам узла.
        for (double dx : new double[]{-w, w}) {
            for (double dz : new double[]{-w, w}) {
                // Steps of 0.5 from the base to the top, with both ends included, give 7 particles
                // per corner, or 28 for the four corner posts.
                for (double y = baseY; y <= topY; y += 0.5) {
                    world.spawnParticle(Particle.END_ROD, gate.getX() + dx, y, gate.getZ() + dz, 1, 0, 0, 0, 0);
                }
            }
        }

        // Нижняя и верхняя кромки квадрата.
        for (double offset = -w; offset <= w; offset += 0.5) {
            for (double y : new double[]{baseY, topY}) {
                world.spawnParticle(Particle.SOUL_FIRE_FLAME, gate.getX() + offset, y, gate.getZ() - w, 1, 0, 0, 0, 0);
                world.spawnParticle(Particle.SOUL_FIRE_FLAME, gate.getX() + offset, y, gate.getZ() + w, 1, 0, 0, 0, 0);
                world.spawnParticle(Particle.SOUL_FIRE_FLAME, gate.getX() - w, y, gate.getZ() + offset, 1, 0, 0, 0, 0);
                world.spawnParticle(Particle.SOUL_FIRE_FLAME, gate.getX() + w, y, gate.getZ() + offset, 1, 0, 0, 0, 0);
            }
        }

        // Частицы портала внутри узла.
        world.spawnParticle(Particle.REVERSE_PORTAL, gate.clone().add(0, GATE_HEIGHT / 2, 0),
                30, w * 0.6, GATE_HEIGHT / 2, w * 0.6, 0.02);
    }
}
