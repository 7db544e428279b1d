// Part of the stand-in for the Paper server (stubs/): only what the plug-in calls, in its simplest form.
package org.bukkit.entity;

import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.Bukkit;
import org.bukkit.attribute.Attribute;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.SlimeSplitEvent;

/** A slime: when one larger than size 1 dies, SlimeSplitEvent decides how many children of half its size appear. */
public class Slime extends Mob {
    private int size = 1;

    public int getSize() { return size; }
    /** As on the host, a new size resets max health (size squared), attack damage and speed to the size's own, and heals to full. */
    public void setSize(int s) {
        size = Math.max(1, s);
        getAttribute(Attribute.MAX_HEALTH).setBaseValue(size * size);
        getAttribute(Attribute.ATTACK_DAMAGE).setBaseValue(size);
        getAttribute(Attribute.MOVEMENT_SPEED).setBaseValue(0.2 + 0.1 * size);
        setHealth(getMaxHealth());
    }
    @Override public double getHeight() { return 0.52 * size; }
    @Override public double getWidth() { return 0.52 * size; }

    @Override
    protected void die(EntityDamageEvent cause) {
        super.die(cause);
        if (size <= 1) return;
        SlimeSplitEvent ev = new SlimeSplitEvent(this, 2 + ThreadLocalRandom.current().nextInt(3));
        Bukkit.getPluginManager().callEvent(ev);
        if (ev.isCancelled()) return;
        for (int i = 0; i < ev.getCount(); i++) {
            getWorld().spawn(getLocation().add(i * 0.3, 0, 0), getClass(), c -> c.setSize(size / 2), CreatureSpawnEvent.SpawnReason.SLIME_SPLIT);
        }
    }
}
