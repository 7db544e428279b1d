package ru.privotix.vision;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

import ru.privotix.team.MobaTeam;
import ru.privotix.team.TeamManager;

/**
 * Team vision wards. A placed ward reveals locations within
 * {@link #REVEAL_RADIUS} blocks to its own team for {@link #LIFETIME_SECONDS}
 * seconds.
 *
 * We keep a list of active wards and, in the periodic tick, show a short
 * particle burst around each ward to team members and drop expired wards.
 *
 * Charges: each team owns at most {@link #MAX_CHARGES} ward charges.
 * {@link #consumeCharge(MobaTeam)} burns one charge; while any charge is spent,
 * one charge recovers every {@link #RECHARGE_MILLIS}. The first spent charge
 * starts the countdown.
 */
public class WardManager {

    public static final int LIFETIME_SECONDS = 45;
    public static final double REVEAL_RADIUS = 12.0;
    public static final int MAX_CHARGES = 2;
    private static final long RECHARGE_MILLIS = 35_000;

    private final Plugin plugin;
    private final TeamManager teamManager;

    private final List<ActiveWard> activeWards = new ArrayList<>();
    private final Map<MobaTeam, ChargeState> charges = new EnumMap<>(MobaTeam.class);

    public WardManager(Plugin plugin, TeamManager teamManager) {
        this.plugin = plugin;
        this.teamManager = teamManager;
    }

    /** Charges a team has left right now. */
    public int getAvailableCharges(MobaTeam team) {
        if (team == null) return 0;
        ChargeState state = charges.get(team);
        // A team with no state has never spent a charge, so its pool is full.
        if (state == null) return MAX_CHARGES;
        return MAX_CHARGES - state.spent;
    }

    /** Seconds until the next charge becomes available - 0 if nothing is recharging. */
    public int getSecondsUntilNextCharge(MobaTeam team) {
        if (team == null) return 0;
        ChargeState state = charges.get(team);
        if (state == null || state.spent == 0) return 0;
        long left = state.nextRechargeAt - System.currentTimeMillis();
        if (left <= 0) return 0;
        // Rounds up so any remaining time shows at least 1 s. For example, 1500 ms left shows as 2
        // and 1 ms left shows as 1.
        return (int) Math.ceil(left / 1000.0);
    }

    /** Spends one charge for the given team. Returns false when no charge is left. */
    public boolean consumeCharge(MobaTeam team) {
        if (team == null) return false;
        // State is created on the first spend. The early return keeps spent within 0..MAX_CHARGES.
        ChargeState state = charges.computeIfAbsent(team, t -> new ChargeState());
        if (state.spent >= MAX_CHARGES) return false;
        // The countdown starts only when the pool was full. Spending a second charge leaves the
        // running timer alone, so both charges come back 35 s apart, counted from the first spend.
        boolean timerWasIdle = state.spent == 0;
        state.spent++;
        if (timerWasIdle) {
            state.nextRechargeAt = System.currentTimeMillis() + RECHARGE_MILLIS;
        }
        return true;
    }

    private void tickCharges() {
        long now = System.currentTimeMillis();
        for (Map.Entry<MobaTeam, ChargeState> e : charges.entrySet()) {
            ChargeState state = e.getValue();
            // Catches up on every recharge that fell due since the last tick, announcing each one.
            // Each later charge is scheduled from the previous due time rather than from now, so a
            // late tick does not stretch the interval.
            while (state.spent > 0 && now >= state.nextRechargeAt) {
                state.spent--;
                if (state.spent > 0) {
                    // Fill-the-next-charge countdown starts only after this one is done.
                    state.nextRechargeAt += RECHARGE_MILLIS;
                } else {
                    // Zero marks that no recharge is pending. The next consumeCharge restarts the
                    // timer from its own spend time.
                    state.nextRechargeAt = 0L;
                }
                announce(e.getKey(), ChatColor.DARK_AQUA + "Заряд варда восстановлен (" + (MAX_CHARGES - state.spent) + "/" + MAX_CHARGES + ").");
            }
        }
    }

    /**
     * Does not check or spend charges. It returns false only for a player without a team.
     */
    public boolean placeWard(Player player) {
        MobaTeam team = teamManager.getTeam(player.getUniqueId());
        if (team == null) return false;

        Location loc = player.getLocation().clone();
        // Expiry is in epoch millis, so 45 s becomes now + 45000.
        activeWards.add(new ActiveWard(loc, team, System.currentTimeMillis() + LIFETIME_SECONDS * 1000L));

        // One-time effects on placement.
        player.getWorld().spawnParticle(Particle.END_ROD, loc.clone().add(0, 1, 0), 30, 0.3, 0.6, 0.3, 0.01);
        player.playSound(loc, Sound.BLOCK_AMETHYST_BLOCK_CHIME, 1.0f, 1.4f);

        announce(team, ChatColor.AQUA + player.getName() + ChatColor.GRAY + " поставил вард " +
                ChatColor.DARK_GRAY + "(зрение сквозь блоки в радиусе " + (int) REVEAL_RADIUS + " на " + LIFETIME_SECONDS + " сек)");
        return true;
    }

    /** Convenience overload accepting a player - looks up the team and delegates. */
    public int getAvailableCharges(Player player) {
        return getAvailableCharges(teamManager.getTeam(player.getUniqueId()));
    }

    public int getSecondsUntilNextCharge(Player player) {
        return getSecondsUntilNextCharge(teamManager.getTeam(player.getUniqueId()));
    }

    /** Returns true if the given team currently has a ward near the given location. */
    public boolean isRevealed(Location location, MobaTeam viewerTeam) {
        if (location == null || viewerTeam == null) return false;
        long now = System.currentTimeMillis();
        for (ActiveWard w : activeWards) {
            // Expiry is checked here too because wards past their time stay in the list until the
            // next tick removes them. The squared distance avoids a square root: 12 blocks gives
            // 144.
            if (w.team == viewerTeam
                    && w.expiresAt > now
                    && w.location.getWorld() != null
                    && w.location.getWorld().equals(location.getWorld())
                    && w.location.distanceSquared(location) <= REVEAL_RADIUS * REVEAL_RADIUS) {
                return true;
            }
        }
        return false;
    }

    /** Periodic upkeep: drop expired wards and refresh their particle aura. */
    public void tick() {
        tickCharges();
        long now = System.currentTimeMillis();
        Iterator<ActiveWard> it = activeWards.iterator();
        while (it.hasNext()) {
            ActiveWard w = it.next();
            if (w.expiresAt <= now) {
                // Removing through the iterator lets the list shrink while it is being walked.
                it.remove();
                announce(w.team, ChatColor.DARK_GRAY + "Вард истёк.");
                continue;
            }
            // Keep showing the ward to teammates only.
            for (Player online : Bukkit.getOnlinePlayers()) {
                if (teamManager.getTeam(online.getUniqueId()) != w.team) continue;
                if (w.location.getWorld() == null || !online.getWorld().equals(w.location.getWorld())) continue;
                // Spawned per player rather than per world, so only teammates see the aura.
                online.spawnParticle(Particle.END_ROD, w.location.clone().add(0, 1.2, 0), 2, 0.1, 0.2, 0.1, 0.0);
            }
        }
    }

    private void announce(MobaTeam team, String message) {
        for (Player p : Bukkit.getOnlinePlayers()) {
            if (teamManager.getTeam(p.getUniqueId()) == team) {
                p.sendMessage(message);
            }
        }
    }

    public void clearAll() {
        activeWards.clear();
        // Also clears charge state, so every team reads as full again.
        charges.clear();
    }

    private record ActiveWard(Location location, MobaTeam team, long expiresAt) {}

    /** Per-team state for the shared charge pool. */
    private static final class ChargeState {
        /** Charges currently spent. {@code MAX_CHARGES - spent} can be used right now. */
        int spent;
        /** Epoch millis when the next charge becomes available. 0 if nothing is pending. */
        long nextRechargeAt;
    }
}
