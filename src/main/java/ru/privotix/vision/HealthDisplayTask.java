package ru.privotix.vision;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.entity.Display;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.TextDisplay;
import org.bukkit.plugin.Plugin;

import ru.privotix.match.MatchManager;
import ru.privotix.midboss.MidbossManager;
import ru.privotix.towers.TowerManager;

/**
 * Полосы здоровья над гвардами башен и живыми мидбоссами во время матча.
 * <p>
 * Для каждой цели создаётся один {@link TextDisplay} с {@code persistent = false}, который каждый запуск
 * переносится над целью и получает новый текст. Полосы исчезнувших или мёртвых целей удаляются,
 * вне матча удаляются все полосы ({@link #clearAll()}).
 */
public class HealthDisplayTask implements Runnable {

    /** Высота полосы над верхом цели, в блоках. */
    private static final double HEIGHT_OFFSET = 1.4;

    /** Число сегментов полосы здоровья. */
    private static final int BAR_SEGMENTS = 10;

    private final Plugin plugin;
    private final MatchManager matchManager;
    private final TowerManager towerManager;
    private final MidbossManager midbossManager;

    /** UUID цели → UUID её {@link TextDisplay}. */
    private final Map<UUID, UUID> displays = new HashMap<>();

    public HealthDisplayTask(Plugin plugin, MatchManager matchManager, TowerManager towerManager,
                             MidbossManager midbossManager) {
        this.plugin = plugin;
        this.matchManager = matchManager;
        this.towerManager = towerManager;
        this.midbossManager = midbossManager;
    }

    @Override
    public void run() {
        // Runs every period outside a match; with an empty map it does nothing.
        if (!matchManager.isRunning()) {
            clearAll();
            return;
        }

        // Обновляем полосы всех живых целей.
        Set<UUID> targetIds = collectTargets();
        for (UUID id : targetIds) {
            Entity entity = plugin.getServer().getEntity(id);
            // Unloaded or dead targets are skipped here, and the loop below removes their bars.
            if (!(entity instanceof LivingEntity target) || target.isDead()) continue;
            updateDisplay(target);
        }

        // Удаляем полосы целей, которых больше нет или которые умерли.
        Iterator<Map.Entry<UUID, UUID>> iterator = displays.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<UUID, UUID> entry = iterator.next();
            Entity target = plugin.getServer().getEntity(entry.getKey());
            // A bar is removed only when its target is unloaded or dead.
            if (target != null && !target.isDead()) continue;
            removeEntity(entry.getValue());
            iterator.remove();
        }
    }

    /** Гварды башен и живые мидбоссы. */
    private Set<UUID> collectTargets() {
        Set<UUID> targets = new HashSet<>();
        if (towerManager != null) targets.addAll(towerManager.getGuardianIds());
        if (midbossManager != null) targets.addAll(midbossManager.getAliveBossIds());
        return targets;
    }

    private void updateDisplay(LivingEntity target) {
        // For example, a target 2 blocks tall standing at y=64 gets its bar at y=67.4.
        Location anchor = target.getLocation().clone().add(0, target.getHeight() + HEIGHT_OFFSET, 0);

        UUID displayId = displays.get(target.getUniqueId());
        // If the stored display no longer exists, a new one is spawned and replaces the map entry.
        Entity existing = displayId == null ? null : plugin.getServer().getEntity(displayId);

        TextDisplay display;
        if (existing instanceof TextDisplay tdExisting) {
            display = tdExisting;
            display.teleport(anchor);
        } else {
            World world = target.getWorld();
            if (world == null) return;
            display = world.spawn(anchor, TextDisplay.class);
            display.setBillboard(Display.Billboard.CENTER);
            // Не сохраняется вместе с миром.
            display.setPersistent(false);
            display.setSeeThrough(false);
            displays.put(target.getUniqueId(), display.getUniqueId());
        }
        display.setText(buildBar(target));
    }

    /** Текст полосы: имя цели (если есть), цветные сегменты и числа текущего/максимального здоровья. */
    private String buildBar(LivingEntity target) {
        AttributeInstance maxAttr =
                target.getAttribute(Attribute.MAX_HEALTH);
        // Without a MAX_HEALTH attribute, current health is used as the maximum and the bar shows
        // full.
        double max = maxAttr != null ? maxAttr.getValue() : target.getHealth();
        double current = Math.max(0, target.getHealth());
        // A maximum of zero or less gives an empty bar instead of dividing by zero.
        double fraction = max <= 0 ? 0 : current / max;

        // For example, 37 of 100 health gives fraction 0.37, 4 filled segments, drawn in yellow.
        // Above 0.5 is green, 0.25 or less is red.
        int filled = (int) Math.round(fraction * BAR_SEGMENTS);
        StringBuilder bar = new StringBuilder();
        String color = fraction > 0.5 ? "§a" : fraction > 0.25 ? "§e" : "§c";
        bar.append(color);
        for (int i = 0; i < BAR_SEGMENTS; i++) {
            // Empty segments are dark gray, and the tier color is re-appended after each one.
            bar.append(i < filled ? "▉" : "§8▉").append(i < filled ? "" : color);
        }
        String name = target.getCustomName() != null ? target.getCustomName() : "";
        String header = name.isEmpty() ? "" : name + "\n";
        // Rounded up, so a living target with 0.4 health shows 1, not 0.
        return header + bar + " §f" + (int) Math.ceil(current) + "§7/" + (int) Math.ceil(max);
    }

    private void removeEntity(UUID entityId) {
        Entity entity = plugin.getServer().getEntity(entityId);
        if (entity != null && !entity.isDead()) entity.remove();
    }

    /** Удаляет все полосы. */
    public void clearAll() {
        for (UUID displayId : displays.values()) removeEntity(displayId);
        displays.clear();
    }
}
