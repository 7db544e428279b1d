/*
 * Creating a StandIn enables the plugin. The test checks the game rules of the arena and main
 * worlds, both command executors and the startup log line. After close, it checks that points.yml
 * and lobby.yml exist, which shows that disabling writes them.
 */
package ru.privotix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.bukkit.GameRule;
import org.bukkit.World;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EnableTest {
    @TempDir File dir;

    @Test
    void enableCreatesWorldsRegistersCommandsAndDisableSaves() throws Exception {
        StandIn s = new StandIn(dir);
        World moba = s.host.server.getWorld("mobaworld");
        assertNotNull(moba);
        assertEquals(false, moba.getGameRuleValue(GameRule.DO_DAYLIGHT_CYCLE));
        assertEquals(true, moba.getGameRuleValue(GameRule.KEEP_INVENTORY));
        assertEquals(false, s.host.server.getWorld("world").getGameRuleValue(GameRule.DO_MOB_SPAWNING));
        assertNotNull(s.host.server.getPluginCommand("moba").getExecutor());
        assertNotNull(s.host.server.getPluginCommand("spec").getExecutor());
        assertTrue(s.out.stream().anyMatch(l -> l.contains("MobaPlugin включён")));
        // The two files are only checked after close, since writing them on disable is what this
        // test checks.
        s.close();
        assertTrue(new File(dir, "plugins/MobaPlugin/points.yml").exists());
        assertTrue(new File(dir, "plugins/MobaPlugin/lobby.yml").exists());
    }
}
