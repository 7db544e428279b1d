package ru.privotix.vision;

import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.FluidCollisionMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.util.Vector;

import ru.privotix.levels.LevelManager;
import ru.privotix.levels.Talent;
import ru.privotix.match.MatchManager;
import ru.privotix.team.MobaTeam;
import ru.privotix.team.TeamManager;

/**
 * Задача видимости сущностей для fog of war.
 * <p>
 * Во время матча для каждого игрока мира MOBA прячет сущности дальше {@link #MAX_DISTANCE} блоков или вне
 * линии видимости и показывает остальные. В зоне ближе {@link #NEAR_DISTANCE} блоков трассировка пропускается.
 * <p>
 * Заросли (высокая трава / висящие лианы) скрывают игрока от противников до подхода вплотную.
 * Маяки своей команды раскрывают сущности независимо от дистанции.
 * <p>
 * После окончания матча видимость один раз восстанавливается для всех через
 * {@link #restoreVisibilityForEveryone()}.
 */
public class EntityVisibilityTask extends BukkitRunnable {

    /**
     * Both stay null until setWardSupport. Until then ward reveals and foliage concealment never
     * apply, because the viewer team is null.
     */
    private WardManager wardManager;
    private TeamManager teamManager;

    public static final long PERIOD_TICKS = 10L;

    /** Максимальная дистанция видимости в блоках. */
    private static final double MAX_DISTANCE = 64.0;

    /** В пределах этой дистанции линия видимости не проверяется. */
    private static final double NEAR_DISTANCE = 3.0;

    /** Дистанция, с которой противник, спрятавшийся в зарослях, становится видимым. */
    private static final double BUSH_REVEAL_DISTANCE = 5.0;

    private final Plugin plugin;
    private final VisionCycleTask cycleTask;
    private final MatchManager matchManager;
    /**
     * Null until setLevelManager; no KEEN_EYE bonus is applied until then.
     */
    private LevelManager levelManager;

    /** Прибавка к дальности видимости от таланта {@link Talent#KEEN_EYE}, в блоках. */
    private static final double KEEN_EYE_BONUS_DISTANCE = 8.0;

    /** {@code true}, если на прошлом запуске {@link #run} матч шёл — чтобы восстановить видимость после его окончания. */
    private boolean wasRunning = false;

    /**
     * Показывает каждому онлайн-игроку все сущности всех миров.
     */
    public void restoreVisibilityForEveryone() {
        // Covers all loaded worlds and every online player; each viewer is skipped as its own
        // target.
        for (Player viewer : Bukkit.getOnlinePlayers()) {
            for (World world : Bukkit.getWorlds()) {
                for (Entity target : world.getEntities()) {
                    if (target.getUniqueId().equals(viewer.getUniqueId())) continue;
                    viewer.showEntity(plugin, target);
                }
            }
        }
    }

    public void setWardSupport(WardManager wardManager, TeamManager teamManager) {
        this.wardManager = wardManager;
        this.teamManager = teamManager;
    }

    public EntityVisibilityTask(Plugin plugin, VisionCycleTask cycleTask, MatchManager matchManager) {
        this.plugin = plugin;
        this.cycleTask = cycleTask;
        this.matchManager = matchManager;
    }

    public void setLevelManager(LevelManager levelManager) {
        this.levelManager = levelManager;
    }

    @Override
    public void run() {
        if (!matchManager.isRunning()) {
            // Один раз при окончании матча восстанавливаем видимость.
            if (wasRunning) {
                restoreVisibilityForEveryone();
                wasRunning = false;
            }
            return;
        }
        // Set before the world lookup, so a missing MOBA world still triggers the restore after
        // the match.
        wasRunning = true;

        String mobaWorldName = plugin.getConfig().getString("moba-world", "mobaworld");
        World world = Bukkit.getWorld(mobaWorldName);
        // The MOBA world is not loaded: visibility is left as it was for this run.
        if (world == null) return;

        List<Player> players = world.getPlayers();
        List<Entity> entities = world.getEntities();

        // Every viewer–entity pair is re-evaluated and explicitly shown or hidden on each run,
        // every 10 ticks.
        for (Player viewer : players) {
            MobaTeam viewerTeam = teamManager == null ? null : teamManager.getTeam(viewer.getUniqueId());
            for (Entity target : entities) {
                if (target.getUniqueId().equals(viewer.getUniqueId())) continue;
                if (isVisibleTo(viewer, viewerTeam, target)) {
                    viewer.showEntity(plugin, target);
                } else {
                    viewer.hideEntity(plugin, target);
                }
            }
        }
    }

    /**
     * Order matters: a ward reveal overrides everything, foliage then overrides the near zone and
     * range, and the near zone skips the raytrace.
     */
    private boolean isVisibleTo(Player viewer, MobaTeam viewerTeam, Entity target) {
        // Маяк своей команды раскрывает сущность независимо от остальных проверок.
        if (wardManager != null && viewerTeam != null
                && wardManager.isRevealed(target.getLocation(), viewerTeam)) return true;

        // Squared distances are compared against squared thresholds, e.g. 64 blocks becomes 4096.
        double distSq = target.getLocation().distanceSquared(viewer.getLocation());

        // Противник в зарослях виден только ближе {@link #BUSH_REVEAL_DISTANCE} блоков.
        if (isConcealedFromViewer(viewerTeam, target) && distSq > BUSH_REVEAL_DISTANCE * BUSH_REVEAL_DISTANCE) return false;

        double maxDist = MAX_DISTANCE;
        if (levelManager != null && levelManager.hasTalent(viewer.getUniqueId(), Talent.KEEN_EYE)) {
            // With KEEN_EYE the range is 72 blocks, a distSq limit of 5184.
            maxDist += KEEN_EYE_BONUS_DISTANCE;
        }
        if (distSq > maxDist * maxDist) return false;

        // Within 3 blocks (distSq ≤ 9) a target is visible even through walls.
        if (distSq <= NEAR_DISTANCE * NEAR_DISTANCE) return true;

        return hasClearLineOfSight(viewer, target);
    }

    /**
     * Raytrace по геометрии блоков от глаз зрителя к глазам цели (или чуть выше её позиции):
     * {@code true}, когда ни один блок не перекрывает линию зрения.
     */
    private boolean hasClearLineOfSight(Player viewer, Entity target) {
        Location from = viewer.getEyeLocation();
        // Non-living targets have no eye location, so a point half a block above their position is
        // used.
        Location to = target instanceof LivingEntity le ? le.getEyeLocation() : target.getLocation().clone().add(0, 0.5, 0);
        // Targets in another world count as blocked.
        if (from.getWorld() == null || !from.getWorld().equals(to.getWorld())) return false;
        Vector delta = to.toVector().subtract(from.toVector());
        double length = delta.length();
        // Normalizing a near-zero vector is unstable, so targets closer than 0.1 block count as
        // visible.
        if (length < 0.1) return true;
        // Fluids and passable blocks such as tall grass are ignored, so foliage never blocks sight
        // by itself. Any other block hit means the line is blocked.
        return from.getWorld().rayTraceBlocks(from, delta.normalize(), length,
                FluidCollisionMode.NEVER, true) == null;
    }

    private boolean isConcealedFromViewer(MobaTeam viewerTeam, Entity target) {
        // Only players can be concealed, and only from a viewer whose team is known and different.
        if (!(target instanceof Player targetPlayer)) return false;
        if (viewerTeam == null || teamManager == null) return false;
        MobaTeam targetTeam = teamManager.getTeam(targetPlayer.getUniqueId());
        if (targetTeam == null || targetTeam == viewerTeam) return false;
        return isInFoliage(targetPlayer);
    }

    /**
     * Находится ли игрок в зарослях (блок ног или блок глаз).
     */
    private boolean isInFoliage(Player player) {
        // The feet block or the eye block alone is enough.
        return isConcealingFoliage(player.getLocation().getBlock().getType())
                || isConcealingFoliage(player.getEyeLocation().getBlock().getType());
    }

    private boolean isConcealingFoliage(Material material) {
        return material == Material.TALL_GRASS
                || material == Material.WEEPING_VINES
                || material == Material.WEEPING_VINES_PLANT
                || material == Material.TWISTING_VINES
                || material == Material.TWISTING_VINES_PLANT;
    }
}
