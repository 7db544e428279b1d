/*
 * Turns player-versus-player damage and deaths during a running match into gold, experience and
 * match statistics. onDamage records each player attacker, direct or by projectile, in the shared
 * DamageTracker. onDeath pays the killer from the victim's balance, charges the victim, pays any
 * first-blood bonus, then splits an assist pool among tracked attackers and clears the tracker for
 * that victim. The setter-injected managers are null-checked at each use, so the listener runs
 * without them. The first-blood flag lives in this instance until resetFirstBlood is called.
 */
package ru.privotix.combat;

import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.HoverEvent;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.projectiles.ProjectileSource;

import ru.privotix.economy.Economy;
import ru.privotix.heroes.HeroManager;
import ru.privotix.items.RevivalStarManager;
import ru.privotix.lang.Lang;
import ru.privotix.levels.ExperienceManager;
import ru.privotix.match.MatchManager;
import ru.privotix.match.MatchStats;

/**
 * Отслеживает убийства игроков: начисляет убийце долю от текущего баланса жертвы,
 * раздаёт ассистам их долю и снимает с жертвы часть награды за убийство
 * (кроме смерти через звезду возрождения).
 */
public class PlayerCombatListener implements Listener {

    /**
     * Optional collaborators set after construction; every use is guarded by a null check.
     */
    private ExperienceManager experienceManager;
    private HeroManager heroManager;
    private MatchStats matchStats;

    /** Убийство: 25% от баланса жертвы + 40 золота. */
    private static final double KILL_PERCENT_OF_VICTIM_BALANCE = 0.25;
    private static final int KILL_FLAT_BONUS = 40;
    /** Доля награды за убийство, которую теряет жертва (не ниже нуля баланса). */
    private static final double VICTIM_LOSS_PERCENT_OF_KILL_REWARD = 0.25;
    /** Ассисты — доля от общей награды за убийство, делится поровну. */
    private static final double ASSIST_POOL_PERCENT_OF_KILL_REWARD = 0.15;
    /** Первая кровь — единоразовый бонус сверху обычной награды. */
    private static final int FIRST_BLOOD_BONUS = 100;

    public void setExperienceManager(ExperienceManager experienceManager) {
        this.experienceManager = experienceManager;
    }

    public void setHeroManager(HeroManager heroManager) {
        this.heroManager = heroManager;
    }

    public void setMatchStats(MatchStats matchStats) {
        this.matchStats = matchStats;
    }

    /** First blood belongs to a match: it is free again once the match stops. */
    public void resetFirstBlood() {
        firstBloodClaimed = false;
    }

    private final Economy economy;
    private final DamageTracker damageTracker;
    private final RevivalStarManager starManager;
    private final MatchManager matchManager;

    /**
     * Once set, no first-blood bonus is paid until the match stops.
     */
    private boolean firstBloodClaimed = false;

    public PlayerCombatListener(Economy economy,
                                DamageTracker damageTracker,
                                RevivalStarManager starManager,
                                MatchManager matchManager) {
        this.economy = economy;
        this.damageTracker = damageTracker;
        this.starManager = starManager;
        this.matchManager = matchManager;
    }

    /**
     * Запоминает, кто из игроков бил жертву-игрока (напрямую или снарядом), для ассистов.
     */
    @EventHandler(ignoreCancelled = true)
    public void onDamage(EntityDamageByEntityEvent event) {
        // Only damage during a running match is recorded toward assists.
        if (!matchManager.isRunning()) return;

        Entity victim = event.getEntity();
        if (!(victim instanceof Player playerVictim)) return;

        // Projectile hits are credited to the player who shot them; other damagers give null and
        // are ignored.
        Player attacker = resolveAttackingPlayer(event.getDamager());
        if (attacker == null) return;
        // Self-damage, such as one's own arrow, never counts toward assists.
        if (attacker.getUniqueId().equals(playerVictim.getUniqueId())) return;

        damageTracker.recordDamage(playerVictim.getUniqueId(), attacker.getUniqueId());
    }

    /**
     * Начисляет награду за убийство игрока, снимает золото с жертвы,
     * объявляет первую кровь и раздаёт ассисты.
     */
    @EventHandler
    public void onDeath(PlayerDeathEvent event) {
        if (!matchManager.isRunning()) return;

        Player victim = event.getEntity();
        Player killer = victim.getKiller();
        // Deaths without a killing player pay nothing but still reset the assist window and count
        // as deaths.
        if (killer == null) {
            damageTracker.clear(victim.getUniqueId());
            if (matchStats != null) matchStats.addDeath(victim.getUniqueId());
            return;
        }

        int victimBalance = economy.getBalance(victim.getUniqueId());
        // A victim balance of 300 gives round(75.0) + 40 = 115; a balance of 0 still gives 40.
        int killReward = (int) Math.round(victimBalance * KILL_PERCENT_OF_VICTIM_BALANCE) + KILL_FLAT_BONUS;

        // The flag is claimed on the first kill after a reset, so only one death gets the bonus;
        // the bonus is added to killReward, so it also raises the victim's loss and the assist
        // pool.
        boolean isFirstBlood = !firstBloodClaimed;
        if (isFirstBlood) {
            firstBloodClaimed = true;
            killReward += FIRST_BLOOD_BONUS;
        }

        // The returned value is the killer's new balance, shown in the message below.
        int killerBalance = economy.add(killer.getUniqueId(), killReward);

        if (experienceManager != null) {
            experienceManager.award(killer, 140, "убийство");
        }

        if (heroManager != null) heroManager.recordWitherKill(killer);

        if (heroManager != null) heroManager.recordRotKill(killer, true);

        if (matchStats != null) {
            matchStats.addKill(killer.getUniqueId());
            matchStats.addGold(killer.getUniqueId(), killReward);
            matchStats.addDeath(victim.getUniqueId());
        }

        killer.sendMessage(ChatColor.GOLD + "+" + killReward
            + Lang.text(killer, " золота ", " gold ") + ChatColor.GRAY
            + "(" + killerBalance + ")");

        // Loss uses the full reward including any first-blood bonus: a reward of 115 gives
        // round(28.75) = 29.
        int victimLoss = (int) Math.round(killReward * VICTIM_LOSS_PERCENT_OF_KILL_REWARD);
        // Deaths the star manager reports as revival deaths skip the charge and its message.
        if (!starManager.wasRevivalDeath(victim.getUniqueId())) {
            int victimBalanceAfter = economy.subtractClamped(victim.getUniqueId(), victimLoss);
            victim.sendMessage(ChatColor.RED + "-" + victimLoss
                + Lang.text(victim, " золота ", " gold ") + ChatColor.GRAY + "("
                + victimBalanceAfter + ")");
        }

        if (isFirstBlood) {
            Component announcement = Component.text("ПЕРВАЯ КРОВЬ! ", NamedTextColor.DARK_RED)
                .decorate(TextDecoration.BOLD)
                .append(
                    Component.text(killer.getName(), NamedTextColor.RED)
                        .hoverEvent(HoverEvent.showText(Component.text("+" + killReward + " золота")))
                )
                .append(Component.text(" убивает " + victim.getName() + "!", NamedTextColor.RED));
            // Sent to everyone on the server; the hover text on the killer's name shows the
            // reward.
            Bukkit.getServer().broadcast(announcement);
        }

        // The tracker is cleared only after assists are paid, because distributeAssists reads it.
        distributeAssists(victim.getUniqueId(), killer.getUniqueId(), killReward);
        damageTracker.clear(victim.getUniqueId());
    }

    private void distributeAssists(UUID victim, UUID killer, int killReward) {
        // The killer is excluded, and only attackers inside the tracker's time window are
        // returned.
        Set<UUID> assistants = damageTracker.getRecentAttackers(victim, killer);
        if (assistants.isEmpty()) return;

        // The pool is 15% of the reward split by integer division: a reward of 115 gives
        // round(17.25) = 17, so three assistants get 5 each and the remaining 2 is not paid.
        int assistPool = (int) Math.round(killReward * ASSIST_POOL_PERCENT_OF_KILL_REWARD);
        if (assistPool <= 0) return;

        int perAssistant = assistPool / assistants.size();
        if (perAssistant <= 0) return;

        for (UUID assistantId : assistants) {
            Player assistant = Bukkit.getPlayer(assistantId);
            // Offline assistants are skipped, and their share is not passed to the others, since
            // perAssistant was divided over all recorded attackers.
            if (assistant == null) continue;
            int newBalance = economy.add(assistantId, perAssistant);
            if (matchStats != null) matchStats.addAssist(assistantId);
            if (experienceManager != null) {
                experienceManager.award(assistant, 70, "ассист");
            }
            assistant.sendMessage(ChatColor.GOLD + "+" + perAssistant
                + Lang.text(assistant, " золота ", " gold ") + ChatColor.GRAY + "("
                + newBalance + ")");
        }
    }

    /**
     * Direct player hits and player-shot projectiles resolve to that player; anything else,
     * including a mob's arrow, returns null.
     */
    private Player resolveAttackingPlayer(Entity damager) {
        if (damager instanceof Player p) return p;
        if (damager instanceof Projectile projectile) {
            ProjectileSource shooter = projectile.getShooter();
            if (shooter instanceof Player p) return p;
        }
        return null;
    }
}
