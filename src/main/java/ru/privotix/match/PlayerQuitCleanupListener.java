/*
 * Removes match-related temporary effects and level stat modifiers from a player when they leave
 * the server.
 */
package ru.privotix.match;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;

import ru.privotix.levels.LevelManager;

/** Clears a player's temporary effects and stat modifiers when they log out. */
public class PlayerQuitCleanupListener implements Listener {

    private final MatchManager match;
    private final LevelManager levels;

    public PlayerQuitCleanupListener(MatchManager match, LevelManager levels) {
        this.match = match;
        this.levels = levels;
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        Player p = event.getPlayer();
        match.clearTemporaryEffects(p);
        // The level manager may be absent. In that case only the match cleanup runs.
        if (levels != null) levels.clearStatModifiers(p);
    }
}
