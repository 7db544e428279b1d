/*
 * Ties the MIDBOSS map point to MidbossManager using an id built from the point's UUID, so bind
 * and unbind refer to the same entry. Both methods ignore any point whose type does not carry the
 * midboss flag.
 */
package ru.privotix.mappoints;

import ru.privotix.midboss.MidbossManager;

/**
 * Регистрирует точки типа {@link MapPointType#MIDBOSS} в {@link MidbossManager}.
 */
public final class MapPointMidbossBinder {

    private MapPointMidbossBinder() {}

    private static String idFor(MapPoint point) {
        return "midboss_" + point.getId();
    }

    public static void bind(MapPoint point, MidbossManager midbossManager) {
        if (!point.getType().isMidbossPoint()) {
            return;
        }
        midbossManager.registerPoint(idFor(point), point.getLocation());
    }

    public static void unbind(MapPoint point, MidbossManager midbossManager) {
        if (!point.getType().isMidbossPoint()) {
            return;
        }
        midbossManager.removePoint(idFor(point));
    }
}
