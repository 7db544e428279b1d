package ru.privotix.creeps;

import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.MagmaCube;
import org.bukkit.entity.Slime;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.entity.SlimeSplitEvent;
import org.bukkit.persistence.PersistentDataContainer;

/**
 * Деление магма-кубов-крипов: vanilla-split отменяется, а большой
 * (не дочерний) куб порождает детей через CampManager.spawnSplitChildren.
 */
public class MagmaCubeSplitListener implements Listener {

    /**
     * Минимальный размер куба при SLIME_SPLIT-спавне; также нижняя
     * граница числа дочерних кубов.
     */
    private static final int MIN_ALLOWED_SIZE = 2;

    private final CampManager campManager;
    private final CreepKeys keys;

    public MagmaCubeSplitListener(CampManager campManager, CreepKeys keys) {
        this.campManager = campManager;
        this.keys = keys;
    }

    /** Перехват SlimeSplitEvent для кубов-крипов. */
    @EventHandler(ignoreCancelled = true)
    public void onSlimeSplit(SlimeSplitEvent event) {
        Slime slime = event.getEntity();
        // Only magma cubes are handled. Ordinary slimes split normally.
        if (!(slime instanceof MagmaCube cube)) return;
        if (!isCreep(cube)) return;

        // Отменяем vanilla-split (count = 0); детей спавним сами
        // через spawnSplitChildren.
        int vanillaCount = event.getCount();
        // The count is zeroed before the splitsOnce check, so creep cubes that do not split also
        // leave no vanilla children.
        event.setCount(0);

        // Делится только большой куб, не являющийся дочерним.
        if (!splitsOnce(cube)) return;

        // The child count is clamped to [2, 4]: vanilla 1 gives 2, 3 gives 3, and 5 gives 4.
        int count = Math.max(MIN_ALLOWED_SIZE, Math.min(4, vanillaCount));
        campManager.spawnSplitChildren(cube, count);
    }

    /** Отменяет SLIME_SPLIT-спавн магма-кубов меньше MIN_ALLOWED_SIZE. */
    @EventHandler(ignoreCancelled = true)
    public void onSplitSpawn(CreatureSpawnEvent event) {
        // Only SLIME_SPLIT spawns are handled. This applies to every magma cube, creep or not.
        if (event.getSpawnReason() != CreatureSpawnEvent.SpawnReason.SLIME_SPLIT) return;
        LivingEntity spawned = event.getEntity();
        if (!(spawned instanceof MagmaCube cube)) return;
        // Size 1 is the only size cancelled.
        if (cube.getSize() < MIN_ALLOWED_SIZE) event.setCancelled(true);
    }

    private boolean splitsOnce(LivingEntity cube) {
        // Дочерние кубы повторно не делятся.
        PersistentDataContainer pdc = cube.getPersistentDataContainer();
        Byte child = pdc.get(keys.splitChild, CreepKeys.BYTE);
        // A split-child flag of 1 marks a child cube, which never splits again.
        if (child != null && child == (byte) 1) return false;
        String typeName = pdc.get(keys.creepType, CreepKeys.STRING);
        // A missing type name compares unequal and yields false.
        return CreepType.JUNGLE_MAGMA_CUBE_LARGE.name().equals(typeName);
    }

    private boolean isCreep(LivingEntity cube) {
        Byte flag = cube.getPersistentDataContainer().get(keys.isCreep, CreepKeys.BYTE);
        // Only a flag of exactly 1 marks a creep. A missing tag means not a creep.
        return flag != null && flag == (byte) 1;
    }
}
