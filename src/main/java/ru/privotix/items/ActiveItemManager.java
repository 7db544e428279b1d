/*
 * Runs active items for players and tracks the per-player state they leave behind. tryActivate
 * checks that the item is active and that the player is not a ghost. It then applies one of two
 * cooldown models: a single ready-at time, or a queue of expiry times for items with more than one
 * charge. If the item is available, it calls activate, fires the registered use hooks and only
 * then records the new cooldown. Some effects store timed or match-long state (Meteor Shard
 * charges, bulwark, thorn boost, blood pact) that other code reads through the public query
 * methods. Optional collaborators are injected by setters after construction, and every use of
 * them is null-checked.
 */
package ru.privotix.items;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.BiConsumer;

import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.Vector;

import ru.privotix.combat.Knockup;
import ru.privotix.combat.KnockupManager;
import ru.privotix.inventory.ItemChestManager;
import ru.privotix.lang.Lang;
import ru.privotix.respawn.GhostManager;
import ru.privotix.team.MobaTeam;
import ru.privotix.team.TeamManager;
import ru.privotix.util.MobaLog;
import ru.privotix.vision.WardManager;

/**
 * Use-to-activate effects for active items, with per-item cooldowns and charges.
 */
public class ActiveItemManager {

    /**
     * Team lookups decide ally versus enemy in the area effects, and ghost checks both block
     * activation and exclude ghosts from being targets.
     */
    private final TeamManager teamManager;
    private final GhostManager ghostManager;
    /** Per-player ready-at times for single-charge items. */
    private final Map<UUID, Map<MobaItem, Long>> cooldowns = new HashMap<>();
    /**
     * Players whose item effect is currently dealing damage, so damage listeners can
     * tell item damage apart from ordinary hits.
     */
    private final Set<UUID> castingItemDamage = new HashSet<>();

    /** Per-player, per-item queue of expiry times for charge-based single-use items. */
    private final Map<UUID, EnumMap<MobaItem, Deque<Long>>> chargeCooldowns = new HashMap<>();
    /**
     * These collaborators are wired by setters after construction and may stay null, so each
     * effect checks for null before using them.
     */
    private WardManager wardManager;
    private KnockupManager knockupManager;
    private ItemChestManager chestManager;
    private FreezeManager freezeManager;
    private RegenDebuffManager regenDebuffManager;

    /** Meteor Shard: temporary "next N hits" bonus window keyed by caster. */
    private final Map<UUID, Integer> meteorShardCharges = new HashMap<>();
    /**
     * Expiry time that pairs with meteorShardCharges; the code always removes the two entries
     * together.
     */
    private final Map<UUID, Long> meteorShardExpiresAtMillis = new HashMap<>();
    /**
     * Flat bonus returned for each consumed charge. The caller adds it to the hit.
     */
    private static final double METEOR_SHARD_BONUS_DAMAGE = 8.0;
    /** Unused charges expire after this many ms. */
    private static final long METEOR_SHARD_WINDOW_MILLIS = 5000L;

    /**
     * Used only to schedule the delayed tasks that end effects such as pass-through, the frost
     * dome and the anchor return.
     */
    private final Plugin plugin;
    /**
     * Hooks run in registration order after every activation that passed its cooldown check.
     */
    private final List<BiConsumer<UUID, MobaItem>> useHooks = new ArrayList<>();
    /**
     * Players in this set keep the pact until resetItemStates clears it; no timer removes them.
     */
    private final Set<UUID> bloodPactSigned = new HashSet<>();
    /**
     * End times for timed states. Entries are not removed when they lapse; the is...Active checks
     * compare against the clock, and resetItemStates clears them.
     */
    private final Map<UUID, Long> bulwarkUntilMillis = new HashMap<>();
    private final Map<UUID, Long> thornBoostUntilMillis = new HashMap<>();

    /** Registers a hook fired after an item is activated. */
    public void addUseHook(BiConsumer<UUID, MobaItem> hook) {
        useHooks.add(hook);
    }

    /**
     * Each hook runs inside its own try/catch. A throwing hook is only logged, so later hooks
     * still run and tryActivate still records the cooldown that follows this call.
     */
    private void fireUseHooks(Player player, MobaItem item) {
        for (BiConsumer<UUID, MobaItem> hook : useHooks) {
            try {
                hook.accept(player.getUniqueId(), item);
            } catch (Exception exception) {
                MobaLog.warn("use-hook failed for " + item + ": " + exception.getMessage());
            }
        }
    }

    /**
     * Deals item-effect damage from a player, marked so damage listeners can recognise
     * it as item damage while it is being applied.
     */
    private void dealItemDamage(LivingEntity target, double amount, Player caster) {
        // The flag is set before damage() so listeners fired synchronously inside it see the
        // caster as casting. The finally block clears the flag even if damage() throws, so it
        // cannot stick.
        castingItemDamage.add(caster.getUniqueId());
        try {
            target.damage(amount, caster);
        } finally {
            castingItemDamage.remove(caster.getUniqueId());
        }
    }

    public void setKnockupManager(KnockupManager knockupManager) { this.knockupManager = knockupManager; }

    public void setWardManager(WardManager wardManager) { this.wardManager = wardManager; }

    public void setRegenDebuffManager(RegenDebuffManager regenDebuffManager) {
        this.regenDebuffManager = regenDebuffManager;
    }

    /**
     * Consume a Meteor Shard bonus charge for this hit: no bonus if there are no charges
     * or they expired, else +8 once.
     */
    public double consumeMeteorShardCharge(Player attacker) {
        UUID attackerId = attacker.getUniqueId();
        Integer chargesLeft = meteorShardCharges.get(attackerId);
        if (chargesLeft == null || chargesLeft <= 0) {
            return 0.0;
        }
        // Expiry is checked lazily on the next hit.
        Long expiresAtMillis = meteorShardExpiresAtMillis.get(attackerId);
        // The window is checked only when a hit arrives. A hit at exactly the expiry millisecond
        // counts as expired (>=), and all remaining charges are dropped at once with a message.
        if (expiresAtMillis != null && System.currentTimeMillis() >= expiresAtMillis) {
            meteorShardCharges.remove(attackerId);
            meteorShardExpiresAtMillis.remove(attackerId);
            attacker.sendMessage(ChatColor.RED + Lang.text(attacker,
                    "Заряд Куска метеора пропал - не успел ударить за 5 сек.",
                    "Meteor Shard charge faded - you didn't hit within 5 sec."));
            return 0.0;
        }
        // Example: activation sets 3 charges. Three hits within 5 s each return 8, the third
        // removes both map entries, and a fourth hit returns 0.
        chargesLeft -= 1;
        if (chargesLeft <= 0) {
            meteorShardCharges.remove(attackerId);
            meteorShardExpiresAtMillis.remove(attackerId);
        } else {
            meteorShardCharges.put(attackerId, chargesLeft);
        }
        return METEOR_SHARD_BONUS_DAMAGE;
    }

    public void setFreezeManager(FreezeManager freezeManager) {
        this.freezeManager = freezeManager;
    }

    public void setChestManager(ItemChestManager chestManager) {
        this.chestManager = chestManager;
    }

    /** True when the player's damage currently comes from an item effect. */
    public boolean isCastingItemDamage(UUID playerId) {
        return castingItemDamage.contains(playerId);
    }

    public ActiveItemManager(Plugin plugin, TeamManager teamManager, GhostManager ghostManager) {
        this.plugin = plugin;
        this.teamManager = teamManager;
        this.ghostManager = ghostManager;
    }

    /** Attempts to activate an item; messages the player with the reason if not possible. */
    public void tryActivate(Player player, MobaItem item) {
        // Passive items return silently, without any message.
        if (!item.isActive()) {
            return;
        }
        if (ghostManager.isGhost(player.getUniqueId())) {
            player.sendMessage(ChatColor.RED + Lang.text(player, "В состоянии призрака нельзя использовать предметы.", "You can't use items while a ghost."));
            return;
        }
        // A single timestamp is used for both the readiness check and the cooldown that gets
        // recorded, so the cooldown counts from the moment the item was used.
        long now = System.currentTimeMillis();
        // Multi-charge items (charges > 1): each activation takes one charge; each charge
        // has its own cooldown. The queue holds the spent charges' expiry times.
        if (item.getCharges() > 1) {
            // The nested maps and the queue are created lazily on the first use of a charge item.
            Deque<Long> queue = chargeCooldowns
                    .computeIfAbsent(player.getUniqueId(), id -> new EnumMap<>(MobaItem.class))
                    .computeIfAbsent(item, chargeItem -> new ArrayDeque<>());
            // Expired charges are pruned first, so the queue size equals the number of charges
            // still recharging. Example with 2 charges and a 10 s cooldown: uses at t=0 and t=3 s
            // give [10000, 13000]. At t=5 s the size is 2, so the use is refused. At t=10 s the
            // first entry (<= now) is removed and one charge is free.
            queue.removeIf(expiry -> expiry <= now);
            if (queue.size() >= item.getCharges()) {
                long soonest = queue.stream().min(Long::compare).orElse(now);
                // Ceiling division, so any partial second shows as a whole one. Example: 5000 ms
                // left gives 5999/1000 = 5, and 1 ms left gives 1.
                long secondsLeft = (soonest - now + 999) / 1000;
                player.sendActionBar(LegacyComponentSerializer.legacySection().deserialize(
                        ChatColor.RED + Lang.text(player, "Нет зарядов: ", "No charges: ") + item.getDisplayName() + ChatColor.RED + " - ещё " + secondsLeft + " сек."));
                return;
            }
            activate(player, item);
            fireUseHooks(player, item);
            // The spent charge's expiry is queued only after the effect and hooks. Unlike the
            // single-charge path, this path sends no "Used" chat message.
            queue.add(now + item.getCooldownSeconds() * 1000L);
            return;
        }
        // A missing entry defaults to 0, meaning the item is ready.
        Map<MobaItem, Long> playerCooldowns = cooldowns.computeIfAbsent(player.getUniqueId(), id -> new EnumMap<>(MobaItem.class));
        long readyAt = playerCooldowns.getOrDefault(item, 0L);
        if (now < readyAt) {
            long secondsLeft = (readyAt - now + 999) / 1000;
            player.sendActionBar(LegacyComponentSerializer.legacySection().deserialize(
                    ChatColor.RED + Lang.text(player, "Не готово: ", "Not ready: ") + item.getDisplayName() + ChatColor.RED + " - ещё " + secondsLeft + " сек."));
            return;
        }
        activate(player, item);
        fireUseHooks(player, item);
        playerCooldowns.put(item, now + item.getCooldownSeconds() * 1000L);
        player.sendMessage(ChatColor.GREEN + Lang.text(player, "Использовано: ", "Used: ") + item.getDisplayName() + ChatColor.GRAY + " (КД " + item.getCooldownSeconds() + " сек.)");
    }

    /** Applies the item's effect. */
    private void activate(Player player, MobaItem item) {
        switch (item) {
            // Reuse overwrites any leftover charges with a fresh 3 charges and a new 5 s window.
            case METEOR_SHARD -> {
                meteorShardCharges.put(player.getUniqueId(), 3);
                meteorShardExpiresAtMillis.put(player.getUniqueId(), System.currentTimeMillis() + METEOR_SHARD_WINDOW_MILLIS);
                player.sendMessage(ChatColor.RED + Lang.text(player, "Кусок метеора активирован - следующие 3 удара +8 урона (5 сек).", "Meteor Shard activated - your next 3 hits deal +8 damage (5 sec)."));
                player.getWorld().spawnParticle(Particle.LAVA, player.getLocation().add(0, 1, 0), 20, 0.4, 0.5, 0.4);
            }
            case DIAMOND_SKIN -> {
                // Amplifier 1 is Absorption II for 160 ticks, which is 8 s at 20 ticks per second.
                player.addPotionEffect(new PotionEffect(PotionEffectType.ABSORPTION, 160, 1, true, true, true));
                player.playSound(player.getLocation(), Sound.ITEM_ARMOR_EQUIP_DIAMOND, 1f, 1.2f);
            }
            case HEALING_FLASK -> {
                double max = player.getAttribute(Attribute.MAX_HEALTH).getValue();
                // Heals 9.5 health, capped at the current max-health attribute value.
                player.setHealth(Math.min(max, player.getHealth() + 9.5));
                player.getWorld().spawnParticle(Particle.HEART, player.getLocation().add(0, 1.5, 0), 8, 0.4, 0.4, 0.4);
                player.playSound(player.getLocation(), Sound.ENTITY_GENERIC_DRINK, 1f, 1.2f);
            }
            case SPEED_SCROLL -> {
                // Speed II for 100 ticks, which is 5 s.
                player.addPotionEffect(new PotionEffect(PotionEffectType.SPEED, 100, 1, true, true, true));
                player.playSound(player.getLocation(), Sound.ENTITY_HORSE_GALLOP, 1f, 1.4f);
            }
            case BARRIER_CRYSTAL -> {
                // Same duration as Diamond Skin but with amplifier 2, which is Absorption III.
                player.addPotionEffect(new PotionEffect(PotionEffectType.ABSORPTION, 160, 2, true, true, true));
                player.playSound(player.getLocation(), Sound.BLOCK_AMETHYST_BLOCK_CHIME, 1f, 0.8f);
            }
            case SMOKE_BOMB -> {
                player.addPotionEffect(new PotionEffect(PotionEffectType.INVISIBILITY, 100, 0, true, false, true));
                player.getWorld().spawnParticle(Particle.LARGE_SMOKE, player.getLocation().add(0, 1, 0), 40, 0.8, 0.8, 0.8, 0.02);
                player.playSound(player.getLocation(), Sound.ENTITY_GENERIC_EXTINGUISH_FIRE, 1f, 0.7f);
            }
            case LEAP_TOTEM -> {
                // The look direction is scaled to 1.8. The vertical part becomes half of the
                // scaled y plus 0.45, floored at 0.45, so looking down still lifts the player.
                // Looking level gives y = 0.45; looking 45° up gives 1.27 × 0.5 + 0.45 ≈ 1.09.
                Vector boost = player.getLocation().getDirection().normalize().multiply(1.8);
                boost.setY(Math.max(0.45, boost.getY() * 0.5 + 0.45));
                player.setVelocity(boost);
                player.playSound(player.getLocation(), Sound.ENTITY_RABBIT_JUMP, 1f, 0.7f);
            }
            case SUPER_LEAP_TOTEM -> {
                Vector boost = player.getLocation().getDirection().normalize().multiply(2.9);
                boost.setY(Math.max(0.55, boost.getY() * 0.5 + 0.55));
                // Collision is turned off for the flight and restored after 30 ticks, but only if
                // the player is still online when the task runs.
                player.setCollidable(false);
                player.setVelocity(boost);
                player.getWorld().spawnParticle(Particle.CLOUD, player.getLocation(), 25, 0.4, 0.3, 0.4);
                player.playSound(player.getLocation(), Sound.ENTITY_RABBIT_JUMP, 1f, 0.5f);
                Bukkit.getScheduler().runTaskLater(plugin, () -> {
                    if (player.isOnline()) player.setCollidable(true);
                }, 30L);   // ~1.5 s of flight through players
            }
            case PURIFY_CHARM, THERMOS -> {
                // Strips the listed harmful potions, then releases any freeze and regen debuff
                // held by the other managers, and puts out fire.
                removeDebuffs(player);
                if (freezeManager != null) freezeManager.release(player.getUniqueId());
                if (regenDebuffManager != null) regenDebuffManager.clearDebuff(player.getUniqueId());
                player.setFireTicks(0);
                player.getWorld().spawnParticle(Particle.END_ROD, player.getLocation().add(0, 1, 0), 25, 0.5, 0.8, 0.5, 0.02);
                player.playSound(player.getLocation(), Sound.BLOCK_AMETHYST_BLOCK_CHIME, 1f, 1.6f);
            }
            case BLINK_STONE -> {
                // Collision stays off for 120 ticks (6 s). The restoring task checks that the
                // player is still online.
                player.setCollidable(false);
                player.getWorld().spawnParticle(Particle.PORTAL, player.getLocation(), 30, 0.4, 0.8, 0.4);
                player.playSound(player.getLocation(), Sound.ENTITY_ENDERMAN_TELEPORT, 1f, 1.4f);
                player.sendMessage(Lang.text(player, "§dТы проходишь сквозь существ 6 сек.", "§dYou pass through creatures for 6 sec."));
                Bukkit.getScheduler().runTaskLater(plugin, () -> {
                    if (player.isOnline()) {
                        player.setCollidable(true);
                        player.sendMessage(Lang.text(player, "§7Проход сквозь существ закончился.", "§7Passing through creatures has ended."));
                    }
                }, 120L);   // 6-second pass-through
            }
            case FROST_DOME -> {
                // Invulnerable but fully frozen for 5 s, then auto-dissolves
                player.addPotionEffect(new PotionEffect(PotionEffectType.RESISTANCE, 100, 3, true, true, true));
                player.addPotionEffect(new PotionEffect(PotionEffectType.REGENERATION, 100, 4, true, true, true));
                if (freezeManager != null) freezeManager.freeze(player, 5);
                player.getWorld().spawnParticle(Particle.SNOWFLAKE, player.getLocation().add(0, 1, 0), 60, 1.0, 1.2, 1.0, 0.02);
                player.playSound(player.getLocation(), Sound.BLOCK_GLASS_PLACE, 1f, 0.6f);
                player.sendMessage(Lang.text(player, "§bМорозный купол: ты неуязвим, но обездвижен на 5 сек.", "§bFrost Dome: you're invulnerable but immobilized for 5 sec."));
                // The item is spent when the dome is cast, not when it ends.
                if (chestManager != null) chestManager.removeOne(player, MobaItem.FROST_DOME);   // single-use consumable
                Bukkit.getScheduler().runTaskLater(plugin, () -> {
                    if (player.isOnline()) {
                        if (freezeManager != null) freezeManager.release(player.getUniqueId());
                        player.playSound(player.getLocation(), Sound.BLOCK_GLASS_BREAK, 1f, 1.2f);
                        player.sendMessage(Lang.text(player, "§bКупол растаял.", "§bThe dome has melted."));
                    }
                }, 100L);
            }
            case VOID_ANCHOR -> {
                // Marks the current spot and returns there after 12 s, unless the player
                // is a ghost by then.
                Location anchor = player.getLocation().clone();
                player.getWorld().spawnParticle(Particle.PORTAL, anchor, 40, 0.5, 1.0, 0.5);
                player.playSound(anchor, Sound.BLOCK_BEACON_ACTIVATE, 1f, 1.5f);
                // 240 ticks is 12 s. The ghost check skips the return if the player died in the
                // meantime.
                Bukkit.getScheduler().runTaskLater(plugin, () -> {
                    if (player.isOnline() && !ghostManager.isGhost(player.getUniqueId())) {
                        player.teleport(anchor);
                        player.getWorld().spawnParticle(Particle.PORTAL, anchor, 40, 0.5, 1.0, 0.5);
                        player.playSound(anchor, Sound.ENTITY_ENDERMAN_TELEPORT, 1f, 0.8f);
                    }
                }, 240L);
            }
            case CLEANSING_RAIN -> {
                // Healing rain: heals allies, damages enemies, both regen-debuffed
                if (regenDebuffManager != null) {
                    MobaTeam myTeam = teamManager.getTeam(player.getUniqueId());
                    for (Player target : Bukkit.getOnlinePlayers()) {
                        if (ghostManager.isGhost(target.getUniqueId()) || !target.getWorld().equals(player.getWorld())) continue;
                        // The squared distance is compared with 25, so the radius is 5 blocks and
                        // no square root is needed.
                        if (target.getLocation().distanceSquared(player.getLocation()) > 25.0) continue;   // 5-block area
                        // The caster always counts as an ally. If the caster has no team, every
                        // other nearby non-ghost player is treated as an enemy.
                        boolean ally = target.equals(player) || (myTeam != null && teamManager.getTeam(target.getUniqueId()) == myTeam);
                        if (ally) {
                            AttributeInstance maxAttr = target.getAttribute(Attribute.MAX_HEALTH);
                            if (maxAttr != null) target.setHealth(Math.min(maxAttr.getValue(), target.getHealth() + 3.0));
                            target.getWorld().spawnParticle(Particle.HEART, target.getLocation().add(0, 1.8, 0), 5, 0.3, 0.3, 0.3);
                        } else {
                            dealItemDamage(target, 3.0, player);
                        }
                        // The 7-unit regen debuff is applied to every target in range, allies and
                        // the caster included, after the heal or the damage.
                        regenDebuffManager.applyDebuff(target.getUniqueId(), 7);
                    }
                    player.getWorld().spawnParticle(Particle.CLOUD, player.getLocation(), 40, 2.5, 0.5, 2.5);
                    player.playSound(player.getLocation(), Sound.WEATHER_RAIN, 1f, 1f);
                }
            }
            case EARTHSHAKER -> {
                // Knocks up and slows every enemy (players and mobs) within 6 blocks
                for (LivingEntity living : player.getLocation().getNearbyLivingEntities(6.0)) {
                    // The caster and armor stands are skipped.
                    if (living.equals(player) || living instanceof ArmorStand) continue;
                    if (living instanceof Player other) {
                        if (ghostManager.isGhost(other.getUniqueId())) continue;
                        MobaTeam otherTeam = teamManager.getTeam(other.getUniqueId());
                        MobaTeam myTeam = teamManager.getTeam(player.getUniqueId());
                        if (myTeam != null && myTeam == otherTeam) continue;   // ally
                    }
                    // Knocks the target up at LEVEL_2 and then applies a slow; the knockup manager
                    // handles the timing of both.
                    if (knockupManager != null) knockupManager.launchThenSlow(living, Knockup.LEVEL_2, 4, 1);
                }
                player.getWorld().spawnParticle(Particle.LAVA, player.getLocation(), 50, 3.0, 0.3, 3.0);
                player.playSound(player.getLocation(), Sound.ENTITY_GENERIC_EXPLODE, 0.9f, 0.7f);
            }
            case PHANTOM_VEIL -> {
                player.addPotionEffect(new PotionEffect(PotionEffectType.INVISIBILITY, 100, 0, true, false, true));
                player.addPotionEffect(new PotionEffect(PotionEffectType.SPEED, 100, 1, true, true, true));
                player.getWorld().spawnParticle(Particle.LARGE_SMOKE, player.getLocation().add(0, 1, 0), 30, 0.6, 0.8, 0.6);
                player.playSound(player.getLocation(), Sound.ENTITY_GENERIC_EXTINGUISH_FIRE, 1f, 0.9f);
            }
            case WARD -> {
                // The ward item is consumed only if a ward was actually placed
                if (wardManager != null && wardManager.placeWard(player) && chestManager != null) {
                    chestManager.removeOne(player, MobaItem.WARD);
                }
            }
            case BLOOD_PACT -> {
                // The pact is recorded first and then the item is consumed. The effect lasts until
                // resetItemStates.
                bloodPactSigned.add(player.getUniqueId());
                if (chestManager != null) chestManager.removeOne(player, MobaItem.BLOOD_PACT);
                player.sendMessage(ChatColor.DARK_RED + "" + ChatColor.BOLD + Lang.text(player, "Договор заключён.", "The pact is sealed.") + ChatColor.GRAY + Lang.text(player, " +15% урона, -15% макс. здоровья - до конца матча.", " +15% damage, -15% max health - for the rest of the match."));
                player.getWorld().spawnParticle(Particle.DUST, player.getLocation().add(0, 1, 0), 40, 0.5, 0.8, 0.5, new Particle.DustOptions(Color.fromRGB(140, 0, 0), 1.6f));
                player.playSound(player.getLocation(), Sound.ENTITY_WITHER_SPAWN, 0.5f, 1.6f);
            }
            case BULWARK -> {
                // The bulwark end time is 5000 ms from now. Other code reads it through
                // isBulwarkActive.
                bulwarkUntilMillis.put(player.getUniqueId(), System.currentTimeMillis() + 5000L);
                player.sendMessage(ChatColor.GRAY + Lang.text(player, "Бастион: физический урон не проходит 5 сек - но и твой тоже.", "Bulwark: physical damage is blocked for 5 sec - yours included."));
                player.getWorld().spawnParticle(Particle.CRIT, player.getLocation().add(0, 1, 0), 40, 0.6, 0.9, 0.6);
                player.playSound(player.getLocation(), Sound.BLOCK_ANVIL_PLACE, 0.7f, 0.6f);
            }
            case THORN_SHELL -> {
                // The thorn boost lasts 6000 ms and is read through isThornBoostActive.
                thornBoostUntilMillis.put(player.getUniqueId(), System.currentTimeMillis() + 6000L);
                player.sendMessage(ChatColor.GREEN + Lang.text(player, "Шипы обострились: +30% возврата на 6 сек.", "Thorns sharpened: +30% reflect for 6 sec."));
                player.getWorld().spawnParticle(Particle.ITEM, player.getLocation().add(0, 1, 0), 25, 0.5, 0.7, 0.5, new ItemStack(Material.CACTUS));
                player.playSound(player.getLocation(), Sound.BLOCK_GRASS_BREAK, 1f, 0.8f);
            }
            // Items that are active but not listed do nothing here, yet they still trigger hooks
            // and go on cooldown in tryActivate.
            default -> { }   // items without an active effect
        }
    }

    /** True if the player signed the blood pact this match. */
    public boolean hasBloodPact(UUID playerId) {
        return bloodPactSigned.contains(playerId);
    }

    /** True while the player is inside their 5-second bulwark. */
    public boolean isBulwarkActive(UUID playerId) {
        Long until = bulwarkUntilMillis.get(playerId);
        // Strictly before the end time, so the state is off at exactly `until`.
        return until != null && System.currentTimeMillis() < until;
    }

    /** True while the player is inside their 6-second thorn-shell boost. */
    public boolean isThornBoostActive(UUID playerId) {
        Long until = thornBoostUntilMillis.get(playerId);
        return until != null && System.currentTimeMillis() < until;
    }

    /**
     * Clears the blood pact, bulwark and thorn-boost states. Cooldowns are cleared separately by
     * clearAll.
     */
    public void resetItemStates() {
        bloodPactSigned.clear();
        bulwarkUntilMillis.clear();
        thornBoostUntilMillis.clear();
    }

    /** Removes every harmful potion effect (positive buffs are left alone). */
    private void removeDebuffs(Player player) {
        // Iterates over a copy, because removePotionEffect changes the player's active effects
        // during the loop.
        for (PotionEffect effect : new ArrayList<>(player.getActivePotionEffects())) {
            PotionEffectType type = effect.getType();
            if (type.equals(PotionEffectType.POISON) || type.equals(PotionEffectType.WITHER)
                    || type.equals(PotionEffectType.SLOWNESS) || type.equals(PotionEffectType.WEAKNESS)
                    || type.equals(PotionEffectType.BLINDNESS) || type.equals(PotionEffectType.NAUSEA)
                    || type.equals(PotionEffectType.MINING_FATIGUE) || type.equals(PotionEffectType.HUNGER)
                    || type.equals(PotionEffectType.DARKNESS) || type.equals(PotionEffectType.LEVITATION)
                    || type.equals(PotionEffectType.GLOWING) || type.equals(PotionEffectType.UNLUCK)) {
                player.removePotionEffect(type);
            }
        }
    }

    /** Remaining cooldown in seconds until the item can be used (0 if ready). */
    public int getRemainingCooldownSeconds(Player player, MobaItem item) {
        // Mirrors the check in tryActivate and, as a side effect, prunes expired charge entries.
        // It returns 0 while at least one charge is free.
        if (item.getCharges() > 1) {
            EnumMap<MobaItem, Deque<Long>> perItem = chargeCooldowns.get(player.getUniqueId());
            if (perItem == null) {
                return 0;
            }
            Deque<Long> queue = perItem.get(item);
            if (queue == null) {
                return 0;
            }
            long now = System.currentTimeMillis();
            queue.removeIf(expiry -> expiry <= now);
            if (queue.size() < item.getCharges()) {
                return 0;
            }
            long soonest = queue.stream().min(Long::compare).orElse(now);
            // The queue is non-empty here because its size is at least the charge count, which is
            // above 1, so orElse is never used. The same ceiling rounding as in tryActivate
            // applies.
            return (int) ((soonest - now + 999) / 1000);
        }
        Map<MobaItem, Long> playerCooldowns = cooldowns.get(player.getUniqueId());
        if (playerCooldowns == null) {
            return 0;
        }
        long readyAt = playerCooldowns.getOrDefault(item, 0L);
        long left = readyAt - System.currentTimeMillis();
        // Example: 2500 ms left gives (2500 + 999) / 1000 = 3. Zero or negative time left returns
        // 0.
        return left <= 0 ? 0 : (int) ((left + 999) / 1000);
    }

    /**
     * Drops both cooldown models for every player. Item states are reset separately by
     * resetItemStates.
     */
    public void clearAll() {
        cooldowns.clear();
        chargeCooldowns.clear();
    }
}
