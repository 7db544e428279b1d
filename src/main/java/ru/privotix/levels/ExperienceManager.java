/*
 * Tracks each player's leftover experience toward their next level and turns awarded experience
 * into level-ups through LevelManager. award adds the amount to the stored remainder and spends it
 * tier by tier using getRequiredExperience while the level stays below the cap. It then stores
 * what is left and either raises the level or shows an action-bar gain notice. awardTeam runs
 * award for each online player on the given team. The stored value is only the remainder inside
 * the current level, never a running total.
 */
package ru.privotix.levels;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.entity.Player;

import ru.privotix.lang.Lang;
import ru.privotix.team.MobaTeam;
import ru.privotix.team.TeamManager;

public class ExperienceManager {

    public static final int XP_LANE_CREEP = 42;
    public static final int XP_JUNGLE_CREEP = 34;
    public static final int XP_PLAYER_KILL = 190;
    public static final int XP_ASSIST = 95;
    public static final int XP_TOWER = 300;
    public static final int XP_MIDBOSS = 450;

    private static final int XP_BASE = 55;
    private static final int XP_STEP = 9;

    private final LevelManager levelManager;
    private final Map<UUID, Integer> experience = new HashMap<>();

    public ExperienceManager(LevelManager levelManager) {
        this.levelManager = levelManager;
    }

    /**
     * The cost grows linearly: level 1 needs 55, level 2 needs 64 and level 10 needs 55 + 9 * 9 =
     * 136. Levels below 1 are clamped, so they also cost 55.
     */
    public int getRequiredExperience(int levelFrom) {
        return XP_BASE + XP_STEP * Math.max(0, levelFrom - 1);
    }

    public int getExperience(UUID playerId) {
        return experience.getOrDefault(playerId, 0);
    }

    /**
     * The result is the share of the current level's cost already held. For example, 32 stored at
     * level 2 gives 32 / 64 = 0.5. At the level cap it is always 1.0.
     */
    public double getProgress(UUID playerId) {
        int level = levelManager.getLevel(playerId);
        if (level >= LevelManager.MAX_LEVEL) {
            return 1.0;
        }
        int need = getRequiredExperience(level);
        if (need <= 0) {
            return 0.0;
        }
        return Math.min(1.0, getExperience(playerId) / (double) need);
    }

    public void award(Player player, int amount, String reason) {
        if (amount <= 0) {
            return;
        }
        UUID id = player.getUniqueId();
        int level = levelManager.getLevel(id);
        if (level >= LevelManager.MAX_LEVEL) {
            return;
        }
        // Example: a player at level 1 holds 50 and is awarded 80, so current is 130. The loop
        // spends 55 (leaving 75) and then 64 (leaving 11), so gained is 2. Level 3 costs 73, which
        // is more than 11, so 11 is stored and the level becomes 3. The loop also stops at
        // MAX_LEVEL, so any surplus reached at the cap stays stored.
        int current = getExperience(id) + amount;
        int gained = 0;
        while (level + gained < LevelManager.MAX_LEVEL) {
            int need = getRequiredExperience(level + gained);
            if (current < need) {
                break;
            }
            current -= need;
            gained++;
        }
        experience.put(id, current);

        // On a level-up the action bar is skipped, because setLevel sends its own chat message.
        if (gained > 0) {
            levelManager.setLevel(player, level + gained);
            return;
        }
        // A null reason awards silently.
        if (reason != null) {
            player.sendActionBar(LegacyComponentSerializer.legacySection()
                    .deserialize(ChatColor.AQUA + "+" + amount + Lang.text(player, " опыта ", " XP ")
                            + ChatColor.DARK_GRAY + "(" + reason + ")"));
        }
    }

    public void awardTeam(TeamManager teams, MobaTeam team, int amount, String reason) {
        if (team == null) {
            return;
        }
        for (Player online : Bukkit.getOnlinePlayers()) {
            // Teams are compared by reference, so only the exact team instance matches.
            if (teams.getTeam(online.getUniqueId()) == team) {
                award(online, amount, reason);
            }
        }
    }

    public void clearAll() {
        experience.clear();
    }
}
