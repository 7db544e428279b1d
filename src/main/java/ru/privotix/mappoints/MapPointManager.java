/*
 * Keeps the map points, keyed by UUID, with one invisible armor-stand marker per point, and
 * mirrors them to points.yml in the plugin data folder. addPoint and removePoint update the map,
 * spawn or remove the marker, and rewrite the whole file each time. load reads the file back,
 * rebuilding each point and its marker when the point's world is loaded. Each marker carries a PDC
 * byte flag, so isMapMarker and sweepOrphanMarkers can find markers even when the markers map does
 * not track them.
 */
package ru.privotix.mappoints;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;

import ru.privotix.util.MobaLog;

/**
 * Хранит точки и их visual-маркеры (ArmorStand с PDC-меткой).
 *
 * <p>Помимо in-memory реестра все точки пишутся в {@code points.yml}
 * и восстанавливаются через {@link #load()}.
 */
public class MapPointManager {

    private final Plugin plugin;
    private final NamespacedKey markerKey;
    private final File file;

    /**
     * Both maps use the point UUID as key, and spawnMarker puts each marker under its point's id.
     */
    private final Map<UUID, MapPoint> points = new HashMap<>();
    private final Map<UUID, ArmorStand> markers = new HashMap<>();

    public MapPointManager(Plugin plugin) {
        this.plugin = plugin;
        this.markerKey = new NamespacedKey(plugin, "map_marker");
        this.file = new File(plugin.getDataFolder(), "points.yml");
    }

    /** Добавить точку. Спавнит marker-armor-stand и сохраняет в points.yml. */
    public MapPoint addPoint(MapPointType type, Location location) {
        UUID id = UUID.randomUUID();
        // The location is cloned so later changes to the caller's object cannot move the point.
        // The label starts as null.
        MapPoint point = new MapPoint(id, type, location.clone(), null);
        points.put(id, point);
        spawnMarker(point);
        save();
        return point;
    }

    /** Удаляет ближайшую к location (по XYZ) точку в радиусе {@code radius}. */
    public MapPoint removeNearest(Location location, double radius) {
        // bestSq starts at radius squared, so only points within radius qualify, and it shrinks
        // with each closer match. With radius 3, bestSq is 9; points at distances 2 then 1 give d2
        // 4 and 1, and the second replaces the first. Because the test is <=, a tie goes to the
        // later point in iteration order. Returns null and removes nothing when no point in the
        // same world is in range.
        MapPoint best = null;
        double bestSq = radius * radius;
        for (MapPoint p : points.values()) {
            if (!p.getLocation().getWorld().equals(location.getWorld())) continue;
            double d2 = p.getLocation().distanceSquared(location);
            if (d2 <= bestSq) {
                bestSq = d2;
                best = p;
            }
        }
        if (best != null) {
            removePoint(best.getId());
        }
        return best;
    }

    public void removePoint(UUID id) {
        // Removing an unknown id changes nothing in memory but still rewrites points.yml.
        points.remove(id);
        ArmorStand marker = markers.remove(id);
        if (marker != null && !marker.isDead()) {
            marker.remove();
        }
        save();
    }

    public List<MapPoint> getAll() {
        // Returns a copy, so callers can iterate over it or change it without touching the stored
        // points.
        return new ArrayList<>(points.values());
    }

    public List<MapPoint> getByType(MapPointType type) {
        List<MapPoint> result = new ArrayList<>();
        for (MapPoint p : points.values()) {
            if (p.getType() == type) {
                result.add(p);
            }
        }
        return result;
    }

    private void spawnMarker(MapPoint point) {
        Location loc = point.getLocation();
        ArmorStand stand = (ArmorStand) loc.getWorld().spawnEntity(loc, EntityType.ARMOR_STAND);
        stand.setVisible(false);
        stand.setMarker(true);
        stand.setInvulnerable(true);
        stand.setGravity(false);
        stand.setCustomNameVisible(true);
        stand.setCustomName(point.getType().getDisplayName() + " §7#" + shortId(point.getId()));
        // A non-persistent stand is not saved with its chunk, so load spawns fresh markers rather
        // than finding saved ones.
        stand.setPersistent(false);
        PersistentDataContainer pdc = stand.getPersistentDataContainer();
        // The byte value 1 is what isMapMarker tests for.
        pdc.set(markerKey, PersistentDataType.BYTE, (byte) 1);
        markers.put(point.getId(), stand);
    }

    private String shortId(UUID id) {
        // The first four characters of the UUID, used only in the marker name; different points
        // can share them.
        return id.toString().substring(0, 4);
    }

    /** Сохранение реестра в points.yml. */
    public void save() {
        // The file is built from scratch each time, so points no longer in the map drop out of it.
        YamlConfiguration config = new YamlConfiguration();
        for (MapPoint point : points.values()) {
            String path = "points." + point.getId();
            config.set(path + ".type", point.getType().name());
            config.set(path + ".world", point.getLocation().getWorld().getName());
            config.set(path + ".x", point.getLocation().getX());
            config.set(path + ".y", point.getLocation().getY());
            config.set(path + ".z", point.getLocation().getZ());
            // A null label stores no value, and load then reads the label back as null.
            config.set(path + ".label", point.getLabel());
        }
        try {
            if (!plugin.getDataFolder().exists()) {
                plugin.getDataFolder().mkdirs();
            }
            // An IOException is only logged; the in-memory change stays in place.
            config.save(file);
        } catch (IOException e) {
            MobaLog.warn("[MOBA] Не удалось сохранить points.yml: " + e.getMessage());
        }
    }

    /** Загрузка реестра из points.yml. */
    public void load() {
        if (!file.exists()) {
            return;
        }
        YamlConfiguration config = YamlConfiguration.loadConfiguration(file);
        ConfigurationSection section = config.getConfigurationSection("points");
        if (section == null) {
            return;
        }
        // Each key is a point UUID string. A broken entry is logged and skipped, and the remaining
        // entries still load.
        for (String idStr : section.getKeys(false)) {
            try {
                String path = "points." + idStr;
                // valueOf throws for an unknown or missing type name; the catch below handles it
                // and skips that point.
                MapPointType type = MapPointType.valueOf(config.getString(path + ".type"));
                String worldName = config.getString(path + ".world");
                World world = plugin.getServer().getWorld(worldName);
                // A point whose world is not loaded at this moment is skipped and not tried again.
                if (world == null) {
                    MobaLog.warn("[MOBA] Мир '" + worldName + "' не найден, пропускаю точку " + idStr);
                    continue;
                }
                double x = config.getDouble(path + ".x");
                double y = config.getDouble(path + ".y");
                double z = config.getDouble(path + ".z");
                String label = config.getString(path + ".label");
                UUID id = UUID.fromString(idStr);
                Location loc = new Location(world, x, y, z);
                MapPoint point = new MapPoint(id, type, loc, label);
                points.put(id, point);
                spawnMarker(point);
            } catch (Exception e) {
                MobaLog.warn("[MOBA] Ошибка загрузки точки " + idStr + ": " + e.getMessage());
            }
        }
        MobaLog.info("[MOBA] Загружено точек карты: " + points.size());
    }

    /** Возвращает {@code true}, если entity — наш map-marker. */
    public boolean isMapMarker(Entity entity) {
        if (!(entity instanceof ArmorStand)) {
            return false;
        }
        PersistentDataContainer pdc = entity.getPersistentDataContainer();
        Byte flag = pdc.get(markerKey, PersistentDataType.BYTE);
        // A stand without the key yields null and is not a marker. Otherwise the Byte is unboxed
        // and compared with 1.
        return flag != null && flag == 1;
    }

    /** Удалить все marker-armor-stands из мира. */
    public void clearMarkers() {
        // Only the marker entities are removed; the points and points.yml stay as they were.
        for (ArmorStand stand : markers.values()) {
            if (!stand.isDead()) {
                stand.remove();
            }
        }
        markers.clear();
    }

    /** Удалить из мира все armor-stands с меткой маркера; возвращает их число. */
    public int sweepOrphanMarkers(World world) {
        int removed = 0;
        // Removes every flagged stand in the world, tracked ones included, and leaves the markers
        // map as it was.
        for (Entity entity : world.getEntities()) {
            if (isMapMarker(entity)) {
                entity.remove();
                removed++;
            }
        }
        return removed;
    }
}
