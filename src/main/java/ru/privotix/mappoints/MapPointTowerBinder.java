/*
 * Registers tower map points with TowerManager under an id built from the point's UUID, passing
 * the type's tier and owning team. bind skips types without a tower tier, and unbind skips
 * non-tower types. bind does not look up the id before registering.
 */
package ru.privotix.mappoints;

import ru.privotix.towers.TowerManager;
import ru.privotix.towers.TowerTier;

/** Регистрирует в {@link TowerManager} точки типа {@code TOWER_*}. */
public final class MapPointTowerBinder {

    private MapPointTowerBinder() {}

    private static String towerIdFor(MapPoint point) {
        return "tower_" + point.getId();
    }

    public static void bind(MapPoint point, TowerManager towerManager) {
        TowerTier tier = point.getType().getTowerTier();
        if (tier == null) {
            return;
        }
        towerManager.registerTower(
                towerIdFor(point), point.getLocation(), tier, point.getType().getTeam());
    }

    public static void unbind(MapPoint point, TowerManager towerManager) {
        if (!point.getType().isTowerPoint()) {
            return;
        }
        towerManager.removeTower(towerIdFor(point));
    }
}
