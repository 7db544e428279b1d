package ru.privotix.combat;

import java.util.function.Consumer;

import org.bukkit.entity.LivingEntity;
import org.bukkit.plugin.Plugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitRunnable;

/**
 * Сервис подбросов: подбросить цель и, при необходимости, дождаться её приземления.
 */
public class KnockupManager {

    /** Потолок ожидания приземления в тиках. */
    private static final int LANDING_WATCH_MAX_TICKS = 200;

    private final Plugin plugin;

    public KnockupManager(Plugin plugin) {
        this.plugin = plugin;
    }

    /** Просто подбросить: горизонтальная скорость сохраняется, вертикальная заменяется. */
    public void launch(LivingEntity target, Knockup level) {
        if (target == null || target.isDead()) return;
        // X and z come from the current velocity, so running momentum carries into the launch.
        target.setVelocity(target.getVelocity().setY(level.launchVelocity()));
    }

    /**
     * Подбросить и повесить замедление в момент приземления.
     */
    public void launchThenSlow(LivingEntity target, Knockup level, int slowSeconds, int slowAmplifier) {
        // Seconds become ticks at 20 per second, so 2 s of slowness lasts 40 ticks.
        launchThenRun(target, level,
                landed -> landed.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS,
                        slowSeconds * 20, slowAmplifier, true, true, true)));
    }

    /**
     * Подбросить и выполнить действие в тот тик, когда жертва коснулась земли.
     * Если цель умерла или исчезла из мира — действие не выполняется;
     * по истечении таймаута оно выполняется в любом случае.
     */
    public void launchThenRun(LivingEntity target, Knockup level, Consumer<LivingEntity> onLanding) {
        // Checked here too so that no watcher task is scheduled when launch would skip the target.
        if (target == null || target.isDead()) return;

        launch(target, level);
        watchLanding(target, onLanding);
    }

    private void watchLanding(LivingEntity target, Consumer<LivingEntity> onLanding) {
        // The first check runs one tick after the launch, then every tick until cancelled.
        new BukkitRunnable() {
            private int ticks = 0;
            private boolean leftGround = false;

            @Override
            public void run() {
                ticks++;

                // A dead or removed target stops the watcher without running the action.
                if (target.isDead() || !target.isValid()) {
                    cancel();
                    return;
                }

                // Пока цель не оторвалась от земли, приземлением это не считаем;
                // без отрыва срабатываем только по таймауту.
                if (!leftGround) {
                    if (!target.isOnGround()) {
                        leftGround = true;
                    }
                    // Without the lift-off flag, the first tick could still see the target on the
                    // ground and fire at once. The timeout is 200 ticks, about 10 s at 20 ticks
                    // per second.
                    if (ticks < LANDING_WATCH_MAX_TICKS) return;
                }

                // Fires on the first grounded tick after lift-off, or at the timeout. Cancel
                // follows, so the action runs at most once.
                if (target.isOnGround() || ticks >= LANDING_WATCH_MAX_TICKS) {
                    onLanding.accept(target);
                    cancel();
                }
            }
        }.runTaskTimer(plugin, 1L, 1L);
    }
}
