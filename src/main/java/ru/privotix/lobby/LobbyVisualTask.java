package ru.privotix.lobby;

import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.World;

import ru.privotix.MobaPlugin;

/**
 * Показывает границы зоны лобби: каждый запуск рисует частицами 12 рёбер её объёма
 * в мире зоны. Пока зона не задана, ничего не рисует.
 */
public class LobbyVisualTask implements Runnable {

    /** Шаг частиц вдоль ребра, в блоках. */
    private static final double STEP = 1.0;
    /**
     * Потолок частиц на одно ребро; на более длинном ребре шаг растёт. Example: a 200-block edge
     * gets 64 particles about 3.2 blocks apart.
     */
    private static final int MAX_POINTS_PER_EDGE = 64;

    private final MobaPlugin plugin;
    private final LobbyManager lobbyManager;

    public LobbyVisualTask(MobaPlugin plugin, LobbyManager lobbyManager) {
        this.plugin = plugin;
        this.lobbyManager = lobbyManager;
    }

    @Override
    public void run() {
        if (!lobbyManager.isZoneDefined()) return;

        Location c1 = lobbyManager.getCorner1();
        Location c2 = lobbyManager.getCorner2();
        World world = c1.getWorld();
        if (world == null) return;

        // The zone includes both corner blocks, so the box runs from the lower block's edge to the
        // far side of the upper block (max + 1).
        double x0 = Math.min(c1.getBlockX(), c2.getBlockX());
        double y0 = Math.min(c1.getBlockY(), c2.getBlockY());
        double z0 = Math.min(c1.getBlockZ(), c2.getBlockZ());
        double x1 = Math.max(c1.getBlockX(), c2.getBlockX()) + 1;
        double y1 = Math.max(c1.getBlockY(), c2.getBlockY()) + 1;
        double z1 = Math.max(c1.getBlockZ(), c2.getBlockZ()) + 1;

        // 4 рёбра вдоль X
        drawEdge(world, x0, y0, z0, x1, y0, z0);
        drawEdge(world, x0, y1, z0, x1, y1, z0);
        drawEdge(world, x0, y0, z1, x1, y0, z1);
        drawEdge(world, x0, y1, z1, x1, y1, z1);
        // 4 рёбра вдоль Y
        drawEdge(world, x0, y0, z0, x0, y1, z0);
        drawEdge(world, x1, y0, z0, x1, y1, z0);
        drawEdge(world, x0, y0, z1, x0, y1, z1);
        drawEdge(world, x1, y0, z1, x1, y1, z1);
        // 4 рёбра вдоль Z
        drawEdge(world, x0, y0, z0, x0, y0, z1);
        drawEdge(world, x1, y0, z0, x1, y0, z1);
        drawEdge(world, x0, y1, z0, x0, y1, z1);
        drawEdge(world, x1, y1, z0, x1, y1, z1);
    }

    /** Рисует отрезок частицами, включая оба конца. */
    private void drawEdge(World world, double ax, double ay, double az,
                          double bx, double by, double bz) {
        double dx = bx - ax;
        double dy = by - ay;
        double dz = bz - az;
        double length = Math.sqrt(dx * dx + dy * dy + dz * dz);
        // A 5-block edge gets 5 steps, so 6 particles including both ends.
        int steps = (int) Math.ceil(length / STEP);
        steps = Math.max(1, Math.min(steps, MAX_POINTS_PER_EDGE - 1));
        for (int i = 0; i <= steps; i++) {
            double t = (double) i / steps;
            Location loc = new Location(world, ax + dx * t, ay + dy * t, az + dz * t);
            world.spawnParticle(Particle.END_ROD, loc, 1, 0, 0, 0, 0);
        }
    }

    /**
     * Задача ничего не хранит и не ставит в мир: частицы гаснут сами. Поэтому очищать нечего,
     * и повторный вызов безопасен.
     */
    public void clearAll() {
        // Nothing to remove.
    }
}
