/*
 * Exercises the map editor against a StandIn instance. It covers placing points with the stick,
 * removing them with shift and left-click, persistence to points.yml across a restart, map edit
 * mode and its save, and the two-step clearobject command with its undo. The place helper hands
 * the operator the stick if needed, right-clicks a block and picks a type slot from the menu. The
 * named helper then counts marker and spawned entities by the text in their colour-stripped names.
 * Each test checks the player's last chat line, entities in mobaworld or the file contents.
 */
package ru.privotix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Map editor stick, map points (MapPoint), map edit mode, clearobject and undo (jobs 27-28). */
class EditorJobsTest {
    /**
     * The first test closes one StandIn and opens another over this same directory, which is how
     * the reload from points.yml is checked.
     */
    @TempDir File dir;

    // Slots of the point-type menu (MapPointType order).
    private static final int FOUNTAIN_OTHERWORLD = 0, TOWER_1_OTHERWORLD = 2, CAMP_SMALL_OTHERWORLD = 8, MIDBOSS = 14;

    /** Gives the op the stick, holds it and picks a type on the block (x, y, z) of the arena. */
    private static void place(StandIn s, Player op, int x, int y, int z, int typeSlot) {
        World arena = s.host.server.getWorld("mobaworld");
        // Players start outside the arena, so the op is moved to mobaworld first; the clicked
        // block must belong to it.
        if (op.getWorld() != arena) op.teleport(new Location(arena, 0.5, 64, 0.5));
        int stick = stickSlot(op);
        // The stick is only given once; later calls find it in the hotbar and select it again.
        if (stick < 0) {
            s.cmd(op, "/moba stick");
            stick = stickSlot(op);
        }
        s.host.select(op, stick);
        s.host.rightClickBlock(op, x, y, z);
        s.host.click(op, true, typeSlot, ClickType.LEFT, -1);
    }

    private static int stickSlot(Player p) {
        // Only the hotbar (slots 0 to 8) is searched, and a blaze rod counts as the stick; -1
        // means no stick was found.
        for (int i = 0; i < 9; i++) {
            if (p.getInventory().getItem(i) != null && p.getInventory().getItem(i).getType() == Material.BLAZE_ROD) return i;
        }
        return -1;
    }

    private static List<Entity> named(StandIn s, String part) {
        // Both a point's marker and what spawns on it are matched by substring, so one call can
        // count either, depending on the text given.
        return s.host.server.getWorld("mobaworld").getEntities().stream()
                .filter(e -> e.getCustomName() != null && ChatColor.stripColor(e.getCustomName()).contains(part)).toList();
    }

    private String pointsYml() throws Exception {
        // Read from disk on each call, so it shows what was last written, not what the plugin
        // holds in memory.
        return Files.readString(new File(dir, "plugins/MobaPlugin/points.yml").toPath());
    }

    @Test
    void stickPlacesPointWithMarkerSavesAndLoadsAfterRestart() throws Exception {
        StandIn s = new StandIn(dir);
        Player alice = s.join("Alice", true);
        // The block is at y 63, so the point is expected one block up, at the block's centre.
        place(s, alice, 10, 63, 10, TOWER_1_OTHERWORLD);
        assertTrue(StandIn.last(alice).startsWith("Placed: Башня I Otherworld"));
        assertFalse(alice.hasOpenMenu());
        // The point is one block above the clicked block, in the block's centre, with its marker.
        List<Entity> marker = named(s, "Башня I Otherworld");
        assertEquals(1, marker.size());
        assertTrue(marker.get(0) instanceof ArmorStand);
        assertEquals(new Location(s.host.server.getWorld("mobaworld"), 10.5, 64, 10.5), marker.get(0).getLocation());
        assertTrue(pointsYml().contains("type: TOWER_1_OTHERWORLD"));
        // Closing saves the points; the new StandIn below loads them from the same directory.
        s.close();

        StandIn again = new StandIn(dir);
        // Exactly one marker after the reload shows that the restart neither lost nor duplicated
        // it.
        assertEquals(1, named(again, "Башня I Otherworld").size());
        Player alice2 = again.join("Alice", true);
        again.cmd(alice2, "/moba team otherworld");
        again.cmd(alice2, "/moba start");
        // Loaded and bound again: the tower's guardian stands on the point.
        assertTrue(named(again, "OTHERWORLD Lesser Ifrit").stream().anyMatch(e -> e instanceof LivingEntity
                && e.getLocation().distance(new Location(e.getWorld(), 10.5, 64, 10.5)) < 1));
        again.close();
    }

    @Test
    void pickedCampTowerAndMidbossPointsAreBoundAndShiftLeftRemovesTheNearest() throws Exception {
        StandIn s = new StandIn(dir);
        Player alice = s.join("Alice", true);
        place(s, alice, 20, 63, 20, CAMP_SMALL_OTHERWORLD);
        place(s, alice, 10, 63, 10, TOWER_1_OTHERWORLD);
        // The fountain is 2 blocks from the tower, so both are inside the 2.5-block removal radius
        // when the tower's block is clicked.
        place(s, alice, 12, 63, 10, FOUNTAIN_OTHERWORLD);
        place(s, alice, 40, 63, 40, MIDBOSS);

        // Shift+left-click: nothing within 2.5 blocks, then the nearest of two close points.
        s.host.sneak(alice, true);
        // (30, 30) is more than 2.5 blocks from every placed point, so nothing is removed.
        s.host.leftClickBlock(alice, 30, 63, 30);
        assertEquals("No points nearby to remove.", StandIn.last(alice));
        // The tower sits directly on the clicked block, so it is the nearer of the two and is the
        // one removed.
        s.host.leftClickBlock(alice, 10, 63, 10);
        assertTrue(StandIn.last(alice).startsWith("Removed: Башня I Otherworld"));
        assertEquals(0, named(s, "Башня I Otherworld").size());
        assertEquals(1, named(s, "Фонтан (Otherworld)").size());
        // Removing the point rewrites points.yml at once, without waiting for the plugin to close.
        assertFalse(pointsYml().contains("TOWER_1_OTHERWORLD"));
        // A plain left-click (not sneaking) removes nothing.
        s.host.sneak(alice, false);
        // Without sneaking, the same click on the fountain's block leaves the fountain in place.
        s.host.leftClickBlock(alice, 12, 63, 10);
        assertEquals(1, named(s, "Фонтан (Otherworld)").size());

        s.cmd(alice, "/moba team otherworld");
        s.cmd(alice, "/moba start");
        // The camp is bound (its creeps spawn), the removed tower is unbound (no guardian).
        assertTrue(named(s, "Creep").size() > 0);
        assertEquals(0, named(s, "Lesser Ifrit").size());
        s.cmd(alice, "/moba portalinfo");
        // The midboss point clicked at (40, 63, 40) is reported one block up, at y 64.
        assertTrue(StandIn.chat(alice).contains("Точка мидбосса: 40, 64, 40"));
        s.close();
    }

    @Test
    void stickIsForOpsOutsideAMatchOnly() throws Exception {
        StandIn s = new StandIn(dir);
        Player alice = s.join("Alice", true);
        Player bob = s.join("Bob", false);
        // Bob is not an operator, so he is refused and gets no stick.
        s.cmd(bob, "/moba stick");
        assertEquals("This command is for operators only.", StandIn.last(bob));
        assertEquals(-1, stickSlot(bob));
        s.cmd(alice, "/moba team otherworld");
        s.cmd(alice, "/moba start");
        // Even an operator is refused the stick once a match runs.
        s.cmd(alice, "/moba stick");
        assertEquals("Not allowed during a match. Use /moba stop first.", StandIn.last(alice));
        assertEquals(-1, stickSlot(alice));
        s.close();
    }

    @Test
    void mapEditLetsEditorsBuildInTheArenaAndSaveSendsThemAllBack() throws Exception {
        StandIn s = new StandIn(dir);
        Player alice = s.join("Alice", true);
        Player carl = s.join("Carl", true);
        Player bob = s.join("Bob", false);
        World arena = s.host.server.getWorld("mobaworld");

        // Saving while nobody edits is refused.
        s.cmd(alice, "/moba map save");
        assertEquals("Nobody is editing the map right now.", StandIn.last(alice));
        s.cmd(bob, "/moba map edit");
        assertEquals("This command is for operators only.", StandIn.last(bob));
        alice.teleport(new Location(arena, 3, 64, 3));
        // Outside edit mode, even an operator cannot break blocks in the arena.
        assertFalse(s.host.breakBlock(alice, 5, 63, 5));

        s.cmd(alice, "/moba map edit");
        // Entering edit mode moves Carl into the arena, as the next line checks; two editors may
        // work at once.
        s.cmd(carl, "/moba map edit");
        assertEquals(arena, carl.getWorld());
        assertTrue(s.host.breakBlock(alice, 5, 63, 5));
        assertTrue(s.host.placeBlock(carl, 6, 64, 6, Material.STONE));
        assertEquals(Material.STONE, arena.getTypeAt(6, 64, 6));

        s.cmd(carl, "/moba map save");
        // One save by Carl ends editing for both and sends both of them back to "world"; the
        // message counts the players moved.
        assertEquals("Map saved, players moved out of mobaworld: 2.", StandIn.last(carl));
        assertEquals("world", alice.getWorld().getName());
        assertEquals("world", carl.getWorld().getName());
        alice.teleport(new Location(arena, 3, 64, 3));
        // After the save, breaking is refused again, so the block Carl placed stays.
        assertFalse(s.host.breakBlock(alice, 6, 64, 6));

        s.cmd(alice, "/moba team otherworld");
        s.cmd(alice, "/moba start");
        s.cmd(alice, "/moba map edit");
        assertEquals("Not allowed during a match. Use /moba stop first.", StandIn.last(alice));
        s.close();
    }

    @Test
    void clearobjectAsksFirstThenBacksUpAndClearsAndUndoRestores() throws Exception {
        StandIn s = new StandIn(dir);
        Player alice = s.join("Alice", true);
        // This backup is written by a confirmed clear and deleted by a successful undo, so its
        // existence is checked at each step.
        File backup = new File(dir, "plugins/MobaPlugin/clear-backup.yml");
        alice.teleport(new Location(s.host.server.getWorld("world"), 3, 64, 3));
        // pos1 and pos2 set the lobby zone corners (3, 64, 3) and (13, 70, 13) in "world", so the
        // clear also has a lobby zone to remove.
        s.cmd(alice, "/moba lobby pos1");
        alice.teleport(new Location(s.host.server.getWorld("world"), 13, 70, 13));
        s.cmd(alice, "/moba lobby pos2");
        place(s, alice, 10, 63, 10, TOWER_1_OTHERWORLD);
        place(s, alice, 20, 63, 20, CAMP_SMALL_OTHERWORLD);

        s.cmd(alice, "/moba clearobject moba");
        assertEquals("Type /moba clearobject moba again within 15 sec to confirm.", StandIn.last(alice));
        // Another target asks again instead of confirming.
        s.cmd(alice, "/moba clearobject map");
        assertEquals("Type /moba clearobject map again within 15 sec to confirm.", StandIn.last(alice));
        s.cmd(alice, "/moba clearobject moba");
        assertTrue(StandIn.last(alice).contains("confirm"));
        // A repeat after 15 s asks again.
        s.tick(15 * 20);
        s.cmd(alice, "/moba clearobject moba");
        assertTrue(StandIn.last(alice).contains("confirm"));
        assertFalse(backup.exists());
        // Both placed points' markers have names containing "#"; nothing has been cleared yet.
        assertEquals(2, named(s, "#").size());

        // 280 ticks is 14 s, inside the 15 s window opened by the request above, so this repeat
        // confirms.
        s.tick(14 * 20);
        s.cmd(alice, "/moba clearobject moba");
        // The moba target removes the arena points and the lobby zone; the two markers disappear
        // and the backup is written.
        assertTrue(StandIn.chat(alice).contains("Arena points removed: 2 (fountains, towers, camps, midboss)."));
        assertTrue(backup.exists());
        assertEquals(0, named(s, "#").size());
        s.cmd(alice, "/moba lobby info");
        // The lobby info line that reports the zone's state is the second-to-last line of its
        // output.
        assertTrue(StandIn.chat(alice).get(StandIn.chat(alice).size() - 2).contains("не задана"));

        // Undo restores both points and the lobby zone and then deletes the backup.
        s.cmd(alice, "/moba clearobject undo");
        assertTrue(StandIn.chat(alice).contains("Arena points restored: 2."));
        assertEquals("Lobby zone restored.", StandIn.last(alice));
        assertFalse(backup.exists());
        assertEquals(1, named(s, "Башня I Otherworld").size());
        // The small camp is stored under the CREEP_SMALL_OTHERWORLD type name.
        assertTrue(pointsYml().contains("CREEP_SMALL_OTHERWORLD"));
        s.cmd(alice, "/moba lobby info");
        assertTrue(StandIn.chat(alice).get(StandIn.chat(alice).size() - 2).contains("активна"));
        s.close();
    }

    @Test
    void clearobjectRefusals() throws Exception {
        StandIn s = new StandIn(dir);
        Player alice = s.join("Alice", true);
        Player bob = s.join("Bob", false);
        s.cmd(bob, "/moba clearobject map");
        assertEquals("This command is for operators only.", StandIn.last(bob));
        s.cmd(alice, "/moba clearobject undo");
        // With no backup file, undo has nothing to restore.
        assertEquals("Nothing to undo - there's no saved reset.", StandIn.last(alice));
        s.cmd(alice, "/moba clearobject foo");
        assertEquals("Unknown target: foo. Options: map, lobby, moba, undo.", StandIn.last(alice));

        // Undo over points placed after the clear is refused and keeps the backup.
        place(s, alice, 10, 63, 10, TOWER_1_OTHERWORLD);
        // The second identical command, sent at once, confirms the clear and writes the backup.
        s.cmd(alice, "/moba clearobject map");
        s.cmd(alice, "/moba clearobject map");
        // A new point after the clear makes undo refuse, so the restored points would not mix with
        // new ones.
        place(s, alice, 30, 63, 30, FOUNTAIN_OTHERWORLD);
        s.cmd(alice, "/moba clearobject undo");
        assertTrue(StandIn.last(alice).startsWith("The map already has points"));
        // The refusal leaves the backup in place for a later undo, and the cleared tower stays
        // gone.
        assertTrue(new File(dir, "plugins/MobaPlugin/clear-backup.yml").exists());
        assertEquals(0, named(s, "Башня I Otherworld").size());

        s.cmd(alice, "/moba team otherworld");
        s.cmd(alice, "/moba start");
        s.cmd(alice, "/moba clearobject map");
        // clearobject is refused while a match runs, with a message different from the stick's.
        assertEquals("This command is unavailable during a match.", StandIn.last(alice));
        s.close();
    }
}
