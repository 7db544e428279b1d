/*
 * Tests the lobby side of the plugin. Each test opens a StandIn on the JUnit temp directory, joins
 * players, runs commands, clicks and moves through its host, and advances the server with tick. It
 * then checks chat, inventories, scoreboards, worlds and particle effects. Tests that open a
 * second StandIn on the same directory check that lobby corners and language choices survive a
 * restart. The later tests drive LobbyManager and LobbyVisualTask directly, or write lobby.yml and
 * languages.yml before the plugin starts. The helpers at the end set a zone from an op's position,
 * report whether a block click was cancelled, and read slots, UUIDs and plain titles.
 */
package ru.privotix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Player;
import org.bukkit.event.block.Action;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ru.privotix.lobby.LobbyManager;
import ru.privotix.lobby.LobbyVisualTask;

/** Jobs 2-7 and 29 (join, language, teams, lobby zone, seats, /moba menus, spectating). */
class LobbyJobsTest {
    /**
     * JUnit gives each test a fresh directory, but both StandIn blocks inside one test share it,
     * which is what lets the restart checks see saved data.
     */
    @TempDir File dir;

    // ---------------------------------------------------------------- jobs through the plug-in

    @Test
    void joinTeleportsToSpawnShowsSidebarAndGivesLobbyItemsInsideTheZone() throws Exception {
        // Alice joins as op so she can set the zone. The spawn is moved afterwards, so only
        // players joining later are placed against it.
        try (StandIn s = new StandIn(dir)) {
            Player alice = s.join("Alice", true);
            zone(s, alice, -5, 60, -5, 5, 70, 5);
            s.tick(1);
            World world = s.host.world("world");
            world.setSpawnLocation(new Location(world, 2.5, 64, 2.5));
            Player bob = s.join("Bob", false);
            s.tick(1);
            // Spawn 2.5,64,2.5 lies inside the -5..5 zone, so Bob gets all three lobby items:
            // banner in slot 0, language item in slot 4, eye in slot 8.
            assertEquals(world.getSpawnLocation(), bob.getLocation());
            assertFalse(bob.getScoreboard().sidebarLines().isEmpty());
            assertTrue(StandIn.last(bob).startsWith("You don't have a team yet"));
            assertEquals(Material.RED_BANNER, type(bob, 0));
            assertEquals(Material.BLAZE_POWDER, type(bob, 4));
            assertEquals(Material.ENDER_EYE, type(bob, 8));

            // Outside the zone only the language item is given.
            world.setSpawnLocation(new Location(world, 50.5, 64, 50.5));
            Player carl = s.join("Carl", false);
            s.tick(1);
            assertNull(carl.getInventory().getItem(0));
            assertEquals(Material.BLAZE_POWDER, type(carl, 4));
            assertNull(carl.getInventory().getItem(8));

            // A team member is told his team on join.
            s.cmd(carl, "/moba team nether");
            s.host.quit(carl);
            s.join("Carl", false);
            // The join message is read through the earlier carl reference. The team chosen before
            // quitting is remembered across the rejoin.
            assertTrue(StandIn.last(carl).startsWith("You're on team Nether"));
        }
    }

    /**
     * Bob joins a team, Alice starts a match, and Bob picks a hero so that an ability item lands
     * in slot 0. The match is then stopped while he is offline.
     */
    @Test
    void joinStripsAbilityItemsLeftFromAMatchThatStoppedWhileAway() throws Exception {
        try (StandIn s = new StandIn(dir)) {
            Player alice = s.join("Alice", true);
            Player bob = s.join("Bob", false);
            s.cmd(bob, "/moba team nether");
            s.cmd(alice, "/moba start");
            s.tick(2);
            s.host.click(bob, true, 10, ClickType.LEFT, -1); // Bob picks a hero in the draft
            s.tick(2);
            ItemStack ability = bob.getInventory().getItem(0);
            assertNotNull(ability);
            s.host.quit(bob);
            s.cmd(alice, "/moba stop");
            s.join("Bob", false);
            // Slots 0 and 3 must both be empty after the rejoin, even though the stop happened
            // while Bob was not online to be cleaned up.
            assertNull(bob.getInventory().getItem(0));
            assertNull(bob.getInventory().getItem(3));
        }
    }

    /**
     * Slot 4 holds the language item. Two StandIn blocks on the same directory prove the Russian
     * choice is saved and reloaded.
     */
    @Test
    void languageItemFlipsTextsAndTheChoiceIsKeptAfterARestart() throws Exception {
        try (StandIn s = new StandIn(dir)) {
            Player bob = s.join("Bob", false);
            s.tick(1);
            s.host.select(bob, 4);
            s.host.rightClick(bob);
            assertEquals("[RU] Язык переключён: Русский", StandIn.last(bob));
            // The item's own display name is rewritten in the new language, not only the chat
            // texts.
            assertTrue(bob.getInventory().getItem(4).getItemMeta().getDisplayName().contains("Язык: Русский"));
            s.cmd(bob, "/moba team");
            assertTrue(StandIn.chat(bob).contains("Твоя команда: нет команды"));
        }
        try (StandIn s = new StandIn(dir)) {
            Player bob = s.join("Bob", false);
            // After the restart Bob's first join message is already Russian, before he touches the
            // item.
            assertTrue(StandIn.last(bob).startsWith("У тебя пока нет команды"));
            s.tick(1);
            s.host.select(bob, 4);
            // A single block click must flip the language exactly once. Russian goes back to
            // English, so a double flip would leave Russian showing.
            s.host.rightClickBlock(bob, 0, 63, 0);                          // flips once a click, not once a hand
            assertEquals("[EN] Language switched: English", StandIn.last(bob));
        }
    }

    /**
     * In the player menu, slot 11 joins Otherworld, slot 15 joins Nether and slot 13 leaves. The
     * counts are shown out of a team size of 3.
     */
    @Test
    void teamCommandAndPlayerMenuJoinLeaveAndCount() throws Exception {
        try (StandIn s = new StandIn(dir)) {
            Player alice = s.join("Alice", false);
            Player bob = s.join("Bob", false);
            s.cmd(alice, "/moba team otherworld");
            assertEquals("You joined Otherworld!", StandIn.last(alice));
            s.cmd(bob, "/moba");
            s.host.click(bob, true, 15, ClickType.LEFT, -1);
            assertEquals("You joined Nether!", StandIn.last(bob));
            s.cmd(bob, "/moba team");
            assertTrue(StandIn.chat(bob).contains("Otherworld: 1/3  Nether: 1/3"));
            // Clicking the other team moves Bob straight across without leaving first, so Nether
            // drops back to 0 and Otherworld reaches 1, then 2.
            s.host.click(bob, true, 11, ClickType.LEFT, -1);
            assertEquals("You joined Otherworld!", StandIn.last(bob));
            s.host.click(bob, true, 13, ClickType.LEFT, -1);
            assertEquals("You left your team.", StandIn.last(bob));
            // After leaving, the prefix other players see for Bob must be empty, not his old team
            // name.
            assertEquals("", alice.getScoreboard().getEntryTeam("Bob").getPrefix());   // issue 26
            s.cmd(bob, "/moba team");
            assertTrue(StandIn.chat(bob).contains("Otherworld: 1/3  Nether: 0/3"));
        }
    }

    /**
     * Right-clicking the banner in slot 0 opens the "Team select" menu. Joining broadcasts to
     * Alice and sets the scoreboard prefix.
     */
    @Test
    void lobbyBannerMenuJoinsAndItsTenSecondCountdownStartsTheMatch() throws Exception {
        try (StandIn s = new StandIn(dir)) {
            Player alice = s.join("Alice", true);
            zone(s, alice, -5, 60, -5, 5, 70, 5);
            Player bob = s.join("Bob", false);
            s.tick(1);
            s.host.select(bob, 0);
            s.host.rightClick(bob);
            assertEquals("Team select", stripped(bob.getOpenInventory().getTitle()));
            s.host.click(bob, true, 11, ClickType.LEFT, -1);
            assertEquals("Bob joins Otherworld", StandIn.last(alice));
            assertEquals("OTHERWORLD ", stripped(alice.getScoreboard().getEntryTeam("Bob").getPrefix()));
            s.tick(1);
            // The countdown message appears only after a tick, not at the moment of joining.
            assertEquals("Match starts in 10...", StandIn.last(bob));
            // Leaving empties the teams and cancels it; joining again within that second starts a
            // new countdown (issue 36, find 8).
            s.host.move(bob, new Location(s.host.world("world"), 20, 64, 20));
            assertEquals("Countdown cancelled - no one left in the teams.", StandIn.last(bob));
            // Walking back in gives the banner again, so Bob can rejoin and start a fresh
            // countdown.
            s.host.move(bob, new Location(s.host.world("world"), 0, 64, 0));
            s.host.select(bob, 0);
            s.host.rightClick(bob);
            s.host.click(bob, true, 11, ClickType.LEFT, -1);
            s.tick(1);
            assertEquals("Match starts in 10...", StandIn.last(bob));
            // 199 ticks after the first message Bob is still in the spawn world, and two ticks
            // later he is in mobaworld. The switch lands near 200 ticks, ten seconds at 20 ticks a
            // second.
            s.tick(199);
            assertEquals("world", bob.getWorld().getName());
            s.tick(2);
            assertEquals("mobaworld", bob.getWorld().getName());
            // Twenty ticks into the match the sidebar has switched to match content with a
            // "Towers" line.
            s.tick(20);
            assertTrue(bob.getScoreboard().sidebarLines().stream().anyMatch(l -> stripped(l).equals("Towers")));
        }
    }

    /**
     * The zone spans 10,60,10 to 20,70,20. Bob at 15,64,15 is inside it and at 30,64,30 is
     * outside.
     */
    @Test
    void lobbyZoneCornersInfoEnterLeaveDrawingClearUndoAndRestart() throws Exception {
        try (StandIn s = new StandIn(dir)) {
            Player alice = s.join("Alice", true);
            Player bob = s.join("Bob", false);
            World world = s.host.world("world");
            s.cmd(bob, "/moba lobby pos1");
            // Lobby layout commands check op status before anything else.
            assertEquals("Only ops can change the lobby layout.", StandIn.last(bob));
            zone(s, alice, 10, 60, 10, 20, 70, 20);
            s.cmd(bob, "/moba lobby info");
            assertTrue(StandIn.chat(bob).contains("Lobby zone: активна"));

            // Walking in gives the items and opens the menu.
            s.host.move(bob, new Location(world, 15, 64, 15));
            s.tick(1);
            assertEquals(Material.RED_BANNER, type(bob, 0));
            // Entering the zone both fills the lobby slots and opens the team menu by itself.
            assertEquals("MOBA - team select", stripped(bob.getOpenInventory().getTitle()));

            // Walking out before a match drops the team and, with both teams empty, the countdown.
            s.host.select(bob, 0);
            s.host.rightClick(bob);
            s.host.click(bob, true, 15, ClickType.LEFT, -1);
            s.tick(1);
            s.host.move(bob, new Location(world, 30, 64, 30));
            assertTrue(StandIn.chat(bob).contains("You left the lobby and your team."));
            assertEquals("", alice.getScoreboard().getEntryTeam("Bob").getPrefix());
            assertEquals("Countdown cancelled - no one left in the teams.", StandIn.last(alice));
            assertNull(bob.getInventory().getItem(0));
            // 220 ticks is past the 200-tick countdown, so Bob staying in the spawn world shows
            // the cancellation held.
            s.tick(220);
            assertEquals("world", bob.getWorld().getName());

            // The zone is drawn while defined, not after it is cleared; undo brings it back.
            int before = world.effects.size();
            s.tick(10);
            // The lower corner 10,60,10 is among the drawn END_ROD points.
            assertTrue(world.effects.subList(before, world.effects.size()).contains("particle END_ROD @ 10 60 10"));
            s.cmd(alice, "/moba clearobject lobby");
            // The zone is cleared twice, yet the single undo further down still restores it.
            s.cmd(alice, "/moba clearobject lobby");
            before = world.effects.size();
            s.tick(20);
            // With the zone cleared, twenty ticks add no effects at all.
            assertEquals(before, world.effects.size());
            s.cmd(alice, "/moba clearobject undo");
            s.cmd(alice, "/moba lobby info");
            assertTrue(StandIn.chat(alice).contains("Lobby zone: активна"));
        }
        // The corners are kept after a restart.
        try (StandIn s = new StandIn(dir)) {
            // A fresh StandIn on the same directory reloads the corners saved by the previous run.
            Player alice = s.join("Alice", true);
            s.cmd(alice, "/moba lobby info");
            assertTrue(StandIn.chat(alice).contains("Lobby zone: активна"));
        }
    }

    /**
     * Ground is at y 63, so blocks are set at y 64. Each rightClickBlock returns whether the event
     * was cancelled.
     */
    @Test
    void seatOnStairsWithEmptyHandInSpawnWorldAndInteractiveBlocksBlocked() throws Exception {
        try (StandIn s = new StandIn(dir)) {
            Player bob = s.join("Bob", false);
            s.tick(1);
            World world = s.host.world("world");
            world.setTypeAt(3, 64, 3, Material.OAK_STAIRS);
            world.setTypeAt(5, 64, 5, Material.OAK_DOOR);
            world.setTypeAt(6, 64, 6, Material.CHEST);
            s.host.select(bob, 4);
            assertTrue(rightClickBlock(s, bob, 3, 64, 3));
            // Slot 4 holds the language item. The stair click is still cancelled, but no seat is
            // created while the main hand holds something.
            assertNull(bob.getVehicle());                   // an item in the main hand: no seat
            s.host.select(bob, 1);
            // Slot 1 is empty, so the same stair click seats Bob on an ArmorStand.
            assertTrue(rightClickBlock(s, bob, 3, 64, 3));
            assertTrue(bob.getVehicle() instanceof ArmorStand);
            s.host.sneak(bob, true);
            // Sneaking dismounts Bob, and the seat entity is removed rather than left in the
            // world.
            assertNull(bob.getVehicle());
            assertTrue(world.getEntitiesByClass(ArmorStand.class).isEmpty());

            // Doors and chests in the spawn world are blocked too, while the grass block below is
            // not.
            assertTrue(rightClickBlock(s, bob, 5, 64, 5));
            assertTrue(rightClickBlock(s, bob, 6, 64, 6));
            assertFalse(rightClickBlock(s, bob, 7, 63, 7)); // plain grass is left alone
        }
    }

    /**
     * A non-op gets the player menu from /moba, and an op gets the admin toolkit. The slot numbers
     * below are toolkit positions.
     */
    @Test
    void mobaMenuOpensPlayerMenuForNonOpAndToolkitSlotsWorkForOp() throws Exception {
        try (StandIn s = new StandIn(dir)) {
            Player alice = s.join("Alice", true);
            Player bob = s.join("Bob", false);
            s.cmd(bob, "/moba");
            assertEquals("MOBA - team select", stripped(bob.getOpenInventory().getTitle()));
            s.cmd(alice, "/moba");
            assertEquals("MOBA - admin toolkit", stripped(alice.getOpenInventory().getTitle()));

            s.host.click(alice, true, 12, ClickType.SHIFT_LEFT, -1);
            // Shift-left on slot 12 sets gold to 500, and a right click then takes 100 away,
            // giving 400.
            assertEquals("Gold: 500", StandIn.last(alice));
            s.host.click(alice, true, 12, ClickType.RIGHT, -1);
            assertEquals("Gold: 400", StandIn.last(alice));
            s.host.click(alice, true, 7, ClickType.LEFT, -1);
            assertEquals(Material.BLAZE_ROD, alice.getInventory().getItem(0).getType());
            s.host.click(alice, true, 16, ClickType.LEFT, -1);
            s.host.click(alice, true, 16, ClickType.RIGHT, -1);
            // Slot 16 clicked left then right leaves its lore ending in "set".
            assertTrue(alice.getOpenInventory().getTopInventory().getItem(16).getItemMeta().getLore().get(0).endsWith("set"));
            s.host.click(alice, true, 32, ClickType.LEFT, -1);
            assertEquals("You joined Nether!", StandIn.last(alice));
            // Slot 32 joins Nether and slot 30 leaves again, after which the prefix Bob sees for
            // Alice is empty.
            s.host.click(alice, true, 30, ClickType.LEFT, -1);
            assertEquals("", bob.getScoreboard().getEntryTeam("Alice").getPrefix());
            s.host.click(alice, true, 32, ClickType.LEFT, -1);
            s.cmd(bob, "/moba team otherworld");
            // Both teams now have a player, and slot 1 starts the match.
            s.host.click(alice, true, 1, ClickType.LEFT, -1);
            assertEquals("Match started.", StandIn.last(alice));
            s.cmd(bob, "/moba");
            // Slot 13 in Bob's player menu is the leave button, refused while the match runs.
            s.host.click(bob, true, 13, ClickType.LEFT, -1);          // no leaving mid-match (issue 36, find 11)
            assertEquals("You can't change teams during a match.", StandIn.last(bob));
            s.cmd(alice, "/moba");
            s.host.click(alice, true, 5, ClickType.SHIFT_LEFT, -1);
            // Shift-left on slot 5 sets the timer to five minutes, shown as 05:00.
            assertEquals("Timer: 05:00", StandIn.last(alice));
            s.host.click(alice, true, 3, ClickType.LEFT, -1);
            assertEquals("Match stopped.", StandIn.last(alice));
            // Slot 40 closes the toolkit.
            s.host.click(alice, true, 40, ClickType.LEFT, -1);
            assertFalse(alice.hasOpenMenu());

            // A player who is no longer op cannot use a toolkit left open.
            s.cmd(alice, "/moba");
            // The toolkit is opened while Alice is op, then op is removed. The click is checked
            // against her current status and the menu is closed.
            alice.setOp(false);
            s.host.click(alice, true, 12, ClickType.LEFT, -1);
            assertEquals("The toolkit is for ops only.", StandIn.last(alice));
            assertFalse(alice.hasOpenMenu());
        }
    }

    /**
     * /spec moves Bob to mobaworld in spectator mode, hidden from others. /spec back must restore
     * his mode, position, items and visibility.
     */
    @Test
    void specEntersHiddenSpectatorWithReadOnlyInspectAndBackRestores() throws Exception {
        try (StandIn s = new StandIn(dir)) {
            Player alice = s.join("Alice", false);
            Player bob = s.join("Bob", false);
            s.tick(1);
            Location before = bob.getLocation();
            Material languageItem = type(bob, 4);
            assertNotNull(languageItem);
            s.cmd(bob, "/spec");
            assertEquals(GameMode.SPECTATOR, bob.getGameMode());
            assertEquals("mobaworld", bob.getWorld().getName());
            assertFalse(alice.canSee(bob));

            // Right-clicking Alice opens a view of her inventory. Her language item in slot 4
            // shows there.
            s.host.rightClickEntity(bob, alice);
            assertEquals(Material.BLAZE_POWDER, bob.getOpenInventory().getTopInventory().getItem(4).getType());
            s.host.click(bob, true, 4, ClickType.LEFT, -1);
            assertEquals(Material.BLAZE_POWDER, bob.getOpenInventory().getTopInventory().getItem(4).getType());
            // Clicking that slot takes nothing: the item stays and the cursor stays empty.
            assertTrue(bob.getItemOnCursor().getType().isAir());

            s.cmd(bob, "/spec back");
            assertEquals(GameMode.SURVIVAL, bob.getGameMode());
            assertEquals(before, bob.getLocation());
            // The language item that was in slot 4 before /spec is back after /spec back.
            assertEquals(languageItem, type(bob, 4));   // issue 36, find 9
            assertTrue(alice.canSee(bob));
        }
    }

    // ---------------------------------------------------------------- rules and error paths

    @Test
    void teamIsFullAtThreeAndUnknownNamesAreRefused() throws Exception {
        // Three players fill Nether. The fourth is refused both by command and by menu slot 15,
        // with the full count in the message.
        try (StandIn s = new StandIn(dir)) {
            Player[] p = new Player[4];
            for (int i = 0; i < 4; i++) p[i] = s.join("P" + i, false);
            for (int i = 0; i < 3; i++) s.cmd(p[i], "/moba team nether");
            s.cmd(p[3], "/moba team nether");
            assertTrue(StandIn.last(p[3]).startsWith("Team Nether"));
            assertTrue(StandIn.last(p[3]).contains("3/3"));
            s.cmd(p[3], "/moba");
            s.host.click(p[3], true, 15, ClickType.LEFT, -1);
            assertEquals("Team Nether is already full.", StandIn.last(p[3]));
            // Joining the team a player is already in still counts as a success, not as a
            // full-team refusal.
            s.cmd(p[0], "/moba team nether"); // already in it: still a success
            assertEquals("You joined Nether!", StandIn.last(p[0]));
            s.cmd(p[3], "/moba team hell");
            // Unknown team names are refused with a list of the valid names.
            assertEquals("Team not found. Options: otherworld, nether", StandIn.last(p[3]));
            s.cmd(p[3], "/moba team");
            assertTrue(StandIn.chat(p[3]).contains("Otherworld: 0/3  Nether: 3/3"));
        }
    }

    @Test
    void consoleSenderIsRefusedByMobaAndSpec() throws Exception {
        // s.out collects the server output. Each of the three console commands must add one
        // refusal line.
        try (StandIn s = new StandIn(dir)) {
            s.host.command(s.host.server.getConsoleSender(), "spec");
            s.host.command(s.host.server.getConsoleSender(), "spec back");
            s.host.command(s.host.server.getConsoleSender(), "moba");
            assertEquals(3, s.out.stream().filter(l -> l.contains("Only players can use this.")).count());
        }
    }

    @Test
    void zoneNeedsBothCornersInOneWorldAndContainsBlocksInclusive() throws Exception {
        // The manager is built straight on the plugin, so its rules are tested without commands.
        try (StandIn s = new StandIn(dir)) {
            World world = s.host.world("world");
            World moba = s.host.world("mobaworld");
            LobbyManager lobby = new LobbyManager(s.host.plugin);
            // Corner1 10.7,64,-3.2 and corner2 5,66,0 span blocks x 5..10, y 64..66, z -4..0.
            lobby.setCorner1(new Location(world, 10.7, 64, -3.2));
            // A single corner, or two corners in different worlds, leaves the zone undefined.
            assertFalse(lobby.isZoneDefined());
            assertFalse(lobby.contains(new Location(world, 10, 64, -3)));
            lobby.setCorner2(new Location(moba, 5, 66, 0));
            assertFalse(lobby.isZoneDefined());

            Location corner2 = new Location(world, 5, 66, 0);
            lobby.setCorner2(corner2);
            // Changing the caller's Location after setCorner2 must not move the stored corner.
            corner2.setX(100); // the manager keeps its own copy
            assertTrue(lobby.isZoneDefined());
            // 10.9,64,-3.9 falls in block 10,64,-4, so it is inside. The fractions count as part
            // of the corner block.
            assertTrue(lobby.contains(new Location(world, 10.9, 64, -3.9))); // corner blocks inclusive
            assertTrue(lobby.contains(new Location(world, 5, 66.9, 0.9)));
            // x 11 and x 4.9 (block 4) fall just outside the span. A location in another world or
            // null is never contained.
            assertFalse(lobby.contains(new Location(world, 11, 64, 0)));
            assertFalse(lobby.contains(new Location(world, 4.9, 65, 0)));
            assertFalse(lobby.contains(new Location(moba, 7, 65, -1)));
            assertFalse(lobby.contains(null));

            // Drawn only while defined.
            LobbyVisualTask task = new LobbyVisualTask(null, lobby);
            int drawn = world.effects.size();
            task.run();
            assertTrue(world.effects.size() > drawn);
            lobby.setCorner2(new Location(moba, 5, 66, 0));
            drawn = world.effects.size();
            int mobaDrawn = moba.effects.size();
            task.run();
            assertEquals(drawn, world.effects.size());
            assertEquals(mobaDrawn, moba.effects.size());
            lobby.clear();
            assertNull(lobby.getCorner1());
            task.run();
            assertEquals(drawn, world.effects.size());
        }
    }

    @Test
    void onEnableSkipsACornerInAnUnloadedWorldAndABadLanguageEntry() throws Exception {
        // Writes lobby.yml and languages.yml under plugins/MobaPlugin before the plugin starts, so
        // they are read on enable.
        File data = new File(dir, "plugins/MobaPlugin");
        data.mkdirs();
        Files.writeString(new File(data, "lobby.yml").toPath(),
                "corner1:\n  world: nowhere\n  x: 1.0\n  y: 2.0\n  z: 3.0\n"
                        + "corner2:\n  world: world\n  x: 3.0\n  y: 65.0\n  z: 4.0\n");
        // Bob's entry DE is not an accepted language and the third key is not a UUID. Neither
        // stops Carl's RU entry from loading.
        Files.writeString(new File(data, "languages.yml").toPath(), "players:\n  " + uuid("Bob") + ": DE\n  "
                + uuid("Carl") + ": RU\n  not-a-uuid: RU\n");
        try (StandIn s = new StandIn(dir)) {
            // The corner in the unloaded world "nowhere" is reported as a warning naming that
            // world, and the zone stays unset.
            assertTrue(s.out.stream().anyMatch(l -> l.startsWith("[WARNING]") && l.contains("'nowhere'")));
            Player alice = s.join("Alice", true);
            s.cmd(alice, "/moba lobby info");
            assertTrue(StandIn.chat(alice).get(1).startsWith("Lobby zone: не задана"));
            // Bob falls back to English, while Carl's saved Russian applies on join.
            assertTrue(StandIn.last(s.join("Bob", false)).startsWith("You don't have a team yet"));
            assertTrue(StandIn.last(s.join("Carl", false)).startsWith("У тебя пока нет команды"));
        }
    }

    // ---------------------------------------------------------------- helpers

    /** The op stands at each corner in the spawn world and sets it with /moba lobby. */
    private static void zone(StandIn s, Player op, double x1, double y1, double z1, double x2, double y2, double z2) {
        // Corners come from the op's own position, so the op is teleported to each one for pos1
        // and pos2. Afterwards the op returns to where he stood, so later steps are not affected
        // by the move.
        World world = s.host.world("world");
        Location back = op.getLocation();
        op.teleport(new Location(world, x1, y1, z1));
        s.cmd(op, "/moba lobby pos1");
        op.teleport(new Location(world, x2, y2, z2));
        s.cmd(op, "/moba lobby pos2");
        op.teleport(back);
    }

    /** True when the right-click on the block was cancelled. */
    private static boolean rightClickBlock(StandIn s, Player p, int x, int y, int z) {
        // The block is read from the player's current world.
        return s.host.interact(p, Action.RIGHT_CLICK_BLOCK, p.getWorld().getBlockAt(x, y, z)).isCancelled();
    }

    /**
     * Returns null for an empty slot, so tests can assertNull or compare Materials directly.
     */
    private static Material type(Player p, int slot) {
        ItemStack item = p.getInventory().getItem(slot);
        return item == null ? null : item.getType();
    }

    /**
     * A name-based UUID from "OfflinePlayer:" plus the name. The languages.yml test relies on Carl
     * joining under this same id, since his RU entry takes effect.
     */
    private static java.util.UUID uuid(String name) {
        return java.util.UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes());
    }

    /**
     * Removes colour codes so titles and prefixes compare as plain text.
     */
    private static String stripped(String s) { return org.bukkit.ChatColor.stripColor(s); }
}
