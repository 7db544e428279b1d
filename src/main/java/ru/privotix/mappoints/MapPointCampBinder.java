/*
 * Links jungle-camp map points to CampManager using a camp id built from the point's UUID, so
 * register and remove refer to the same entry. bind does nothing for types without a camp tier or
 * when a camp with that id already exists, so calling it again has no effect. unbind acts only on
 * camp types.
 */
package ru.privotix.mappoints;

import ru.privotix.creeps.CampManager;
import ru.privotix.creeps.JungleCampTier;

/** Регистрирует в {@link CampManager} кемпы для точек лесных кемпов. */
public final class MapPointCampBinder {

    private MapPointCampBinder() {}

    private static String campIdFor(MapPoint point) {
        return "point_" + point.getId();
    }

    public static void bind(MapPoint point, CampManager campManager) {
        JungleCampTier tier = point.getType().getJungleTier();
        if (tier == null) {
            return;
        }
        String campId = campIdFor(point);
        if (campManager.getCamps().containsKey(campId)) {
            return;
        }
        campManager.registerCamp(campId, point.getLocation(), tier);
    }

    public static void unbind(MapPoint point, CampManager campManager) {
        if (!point.getType().isJungleCampPoint()) {
            return;
        }
        campManager.removeCamp(campIdFor(point));
    }
}
