/*
 * Saves a Snapshot of map points and the two lobby corners to clear-backup.yml in the plugin data
 * folder, and reads it back. save builds a fresh YAML config every time: a target string, a
 * timestamp, one semicolon-joined line per point, and a corner entry only for each corner that is
 * set. load parses every point line and skips any line with an unknown type, an unloaded world or
 * a bad number; it returns null when nothing usable remains. hasBackup and savedAtMillis re-read
 * the file on each call, and discard deletes it.
 */
package ru.privotix.mappoints;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

import ru.privotix.util.MobaLog;

/**
 * Persistent backup of map points and the lobby cuboid.
 *
 * <p>The state is written to {@code clear-backup.yml} in the plugin folder.
 * There is exactly one level of backup - each save overwrites this file.
 */
public class ClearBackupManager {

    private final Plugin plugin;
    private final File file;

    /** Everything one backup holds: all map points plus the lobby cuboid. */
    public record Snapshot(String target,
                           List<SavedPoint> points,
                           Location lobbyCorner1,
                           Location lobbyCorner2) {

        /**
         * The target is ignored here, so a file holding only a target still counts as empty and
         * load reports no backup.
         */
        public boolean isEmpty() {
            return points.isEmpty() && lobbyCorner1 == null && lobbyCorner2 == null;
        }
    }

    /** One serialized map point: its type and exact location. */
    public record SavedPoint(MapPointType type, Location location) {}

    public ClearBackupManager(Plugin plugin) {
        this.plugin = plugin;
        this.file = new File(plugin.getDataFolder(), "clear-backup.yml");
    }

    /** Writes a new backup, replacing the previous one. */
    public void save(Snapshot snapshot) {
        FileConfiguration cfg = new YamlConfiguration();
        cfg.set("target", snapshot.target());
        // Wall-clock millis, read back on its own by savedAtMillis.
        cfg.set("saved-at", System.currentTimeMillis());

        List<String> points = new ArrayList<>();
        for (SavedPoint point : snapshot.points()) {
            // Format per line: TYPE;world;x;y;z;yaw;pitch
            points.add(point.type().name() + ";" + writeLocation(point.location()));
        }
        // Always written, even as an empty list, so load always finds the key.
        cfg.set("points", points);
        // Corners are written only when present; load's contains check then turns a missing corner
        // back into null.
        if (snapshot.lobbyCorner1() != null) {
            cfg.set("lobby.corner1", writeLocation(snapshot.lobbyCorner1()));
        }
        if (snapshot.lobbyCorner2() != null) {
            cfg.set("lobby.corner2", writeLocation(snapshot.lobbyCorner2()));
        }
        try {
            // A failed write is only logged, so the caller is not told and the previous file may
            // stay on disk.
            cfg.save(file);
        } catch (IOException e) {
            MobaLog.warn("[MOBA] Не удалось сохранить clear-backup.yml: " + e.getMessage());
        }
    }

    /** Reads the backup from disk; {@code null} if there is none or it holds nothing. */
    public Snapshot load() {
        if (!file.exists()) {
            return null;
        }
        FileConfiguration cfg = YamlConfiguration.loadConfiguration(file);
        List<SavedPoint> points = new ArrayList<>();
        for (String line : cfg.getStringList("points")) {
            // A limit of 2 keeps the whole location in parts[1], e.g.
            // "T;world;1.0;2.0;3.0;0.0;0.0" splits into "T" and "world;1.0;2.0;3.0;0.0;0.0".
            String[] parts = line.split(";", 2);
            if (parts.length != 2) {
                continue;
            }
            MapPointType type;
            try {
                // valueOf is case-sensitive and throws on any name the enum lacks; that one point
                // is skipped.
                type = MapPointType.valueOf(parts[0]);
            } catch (IllegalArgumentException e) {
                MobaLog.warn("[MOBA] clear-backup.yml: неизвестный тип точки " + parts[0] + ", пропущена.");
                continue;
            }
            // A null here (world not loaded, too few fields or an unparsable number) drops the
            // point with no message of its own.
            Location location = readLocation(parts[1]);
            if (location == null) {
                continue;
            }
            points.add(new SavedPoint(type, location));
        }
        Location corner1 = cfg.contains("lobby.corner1") ? readLocation(cfg.getString("lobby.corner1")) : null;
        Location corner2 = cfg.contains("lobby.corner2") ? readLocation(cfg.getString("lobby.corner2")) : null;
        Snapshot snapshot = new Snapshot(cfg.getString("target", "moba"), points, corner1, corner2);
        // hasBackup relies on this null, so a file whose worlds are all unloaded reports no
        // backup.
        return snapshot.isEmpty() ? null : snapshot;
    }

    /** Epoch millis when the backup was written, or {@code 0} if there is none. */
    public long savedAtMillis() {
        if (!file.exists()) {
            return 0L;
        }
        return YamlConfiguration.loadConfiguration(file).getLong("saved-at", 0L);
    }

    public boolean hasBackup() {
        return load() != null;
    }

    /** Deletes the backup file. */
    public void discard() {
        if (file.exists() && !file.delete()) {
            MobaLog.warn("[MOBA] Не удалось удалить clear-backup.yml.");
        }
    }

    private String writeLocation(Location loc) {
        return loc.getWorld().getName() + ";" + loc.getX() + ";" + loc.getY() + ";" + loc.getZ()
                + ";" + loc.getYaw() + ";" + loc.getPitch();
    }

    private Location readLocation(String raw) {
        if (raw == null) {
            return null;
        }
        String[] parts = raw.split(";");
        // World plus three coordinates is the minimum; "world;1;2;3" loads with yaw and pitch 0.
        if (parts.length < 4) {
            return null;
        }
        World world = plugin.getServer().getWorld(parts[0]);
        if (world == null) {
            MobaLog.warn("[MOBA] clear-backup.yml: мир '" + parts[0] + "' не загружен, точка пропущена.");
            return null;
        }
        try {
            double x = Double.parseDouble(parts[1]);
            double y = Double.parseDouble(parts[2]);
            double z = Double.parseDouble(parts[3]);
            float yaw = parts.length > 4 ? Float.parseFloat(parts[4]) : 0f;
            float pitch = parts.length > 5 ? Float.parseFloat(parts[5]) : 0f;
            return new Location(world, x, y, z, yaw, pitch);
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
