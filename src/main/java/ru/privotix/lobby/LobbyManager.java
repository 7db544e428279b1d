package ru.privotix.lobby;

import java.io.File;
import java.io.IOException;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

import ru.privotix.util.MobaLog;

/**
 * Зона лобби - прямоугольный объём между двумя углами.
 *
 * <p>Углы пишутся в {@code lobby.yml} через {@link #save()} и восстанавливаются через
 * {@link #load()}.
 */
public class LobbyManager {

    private final Plugin plugin;
    private final File file;

    /** Null while the corner is unset. Each holds a copy of the location it was set from. */
    private Location corner1;
    private Location corner2;

    public LobbyManager(Plugin plugin) {
        this.plugin = plugin;
        this.file = new File(plugin.getDataFolder(), "lobby.yml");
    }

    public void setCorner1(Location location) {
        // The location is cloned so later changes to the caller's Location do not move the corner.
        this.corner1 = location == null ? null : location.clone();
    }

    public void setCorner2(Location location) {
        this.corner2 = location == null ? null : location.clone();
    }

    /** Угол 1 или {@code null}, если не задан. */
    public Location getCorner1() {
        return corner1;
    }

    /** Угол 2 или {@code null}, если не задан. */
    public Location getCorner2() {
        return corner2;
    }

    /** Сбросить оба угла. */
    public void clear() {
        corner1 = null;
        corner2 = null;
    }

    /** Зона задана: оба угла есть и лежат в одном мире. */
    public boolean isZoneDefined() {
        if (corner1 == null || corner2 == null) return false;
        World w1 = corner1.getWorld();
        World w2 = corner2.getWorld();
        return w1 != null && w1.equals(w2);
    }

    /**
     * Лежит ли точка в зоне лобби. Сравниваются блочные координаты, обе границы включительно;
     * при незаданной зоне - всегда {@code false}.
     */
    public boolean contains(Location location) {
        if (!isZoneDefined() || location == null) return false;
        if (!corner1.getWorld().equals(location.getWorld())) return false;

        int x = location.getBlockX();
        int y = location.getBlockY();
        int z = location.getBlockZ();
        // For example, corners at x 10 and x 5 cover blocks 5 to 10, both ends included.
        return x >= Math.min(corner1.getBlockX(), corner2.getBlockX())
                && x <= Math.max(corner1.getBlockX(), corner2.getBlockX())
                && y >= Math.min(corner1.getBlockY(), corner2.getBlockY())
                && y <= Math.max(corner1.getBlockY(), corner2.getBlockY())
                && z >= Math.min(corner1.getBlockZ(), corner2.getBlockZ())
                && z <= Math.max(corner1.getBlockZ(), corner2.getBlockZ());
    }

    /** Сохранение углов в lobby.yml. */
    public void save() {
        YamlConfiguration config = new YamlConfiguration();
        // An unset corner writes no keys, and load then leaves it null.
        writeCorner(config, "corner1", corner1);
        writeCorner(config, "corner2", corner2);
        try {
            if (!plugin.getDataFolder().exists()) {
                plugin.getDataFolder().mkdirs();
            }
            config.save(file);
        } catch (IOException e) {
            MobaLog.warn("[MOBA] Не удалось сохранить lobby.yml: " + e.getMessage());
        }
    }

    /** Загрузка углов из lobby.yml. */
    public void load() {
        if (!file.exists()) {
            return;
        }
        YamlConfiguration config = YamlConfiguration.loadConfiguration(file);
        corner1 = readCorner(config, "corner1");
        corner2 = readCorner(config, "corner2");
        MobaLog.info("[MOBA] Зона лобби загружена: " + (isZoneDefined() ? "активна" : "не задана"));
    }

    private void writeCorner(YamlConfiguration config, String path, Location corner) {
        if (corner == null || corner.getWorld() == null) return;
        config.set(path + ".world", corner.getWorld().getName());
        config.set(path + ".x", corner.getX());
        config.set(path + ".y", corner.getY());
        config.set(path + ".z", corner.getZ());
    }

    private Location readCorner(YamlConfiguration config, String path) {
        if (!config.contains(path + ".world")) {
            return null;
        }
        String worldName = config.getString(path + ".world");
        World world = worldName == null ? null : plugin.getServer().getWorld(worldName);
        // A corner in a world not loaded at this moment is skipped. The next save drops it from
        // the file, since save writes only what is in memory.
        if (world == null) {
            MobaLog.warn("[MOBA] Мир '" + worldName + "' не найден, пропускаю угол лобби " + path);
            return null;
        }
        double x = config.getDouble(path + ".x");
        double y = config.getDouble(path + ".y");
        double z = config.getDouble(path + ".z");
        return new Location(world, x, y, z);
    }
}
