package ru.privotix.mappoints;

import java.util.UUID;

import org.bukkit.Location;

/**
 * Одна размещённая на карте точка: id, тип, позиция и необязательная подпись.
 *
 * <p>Неизменяема: полей ровно столько, сколько {@link MapPointManager} пишет в
 * {@code points.yml} и читает обратно.
 */
public class MapPoint {

    private final UUID id;
    private final MapPointType type;
    /**
     * Stored as given; MapPointManager.addPoint passes a clone, and callers clone again before
     * changing it.
     */
    private final Location location;
    /** Null when the point has no label. */
    private final String label;

    public MapPoint(UUID id, MapPointType type, Location location, String label) {
        this.id = id;
        this.type = type;
        this.location = location;
        this.label = label;
    }

    public UUID getId() {
        return id;
    }

    public MapPointType getType() {
        return type;
    }

    public Location getLocation() {
        return location;
    }

    /** Подпись точки или {@code null}. */
    public String getLabel() {
        return label;
    }
}
