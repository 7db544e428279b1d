/*
 * Catches every entity death and ignores those that MidbossManager does not report as the midboss.
 * For the midboss it removes item drops and experience, then calls handleDeath with the entity and
 * its killer, which Bukkit gives as null when no player made the kill.
 */
package ru.privotix.midboss;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDeathEvent;

public class MidbossDeathListener implements Listener {

    private final MidbossManager midboss;

    public MidbossDeathListener(MidbossManager midboss) {
        this.midboss = midboss;
    }

    @EventHandler
    public void onDeath(EntityDeathEvent event) {
        if (!midboss.isMidboss(event.getEntity().getUniqueId())) {
            return;
        }
        event.getDrops().clear();
        event.setDroppedExp(0);
        midboss.handleDeath(event.getEntity(), event.getEntity().getKiller());
    }
}
