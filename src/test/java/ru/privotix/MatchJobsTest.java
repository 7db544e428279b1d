/*
 * Drives whole match scenarios end to end through a StandIn rooted in a JUnit temp directory.
 * Players join, run /moba commands, click menus, hit entities and advance ticks; the tests then
 * read chat, sidebar lines, inventories, worlds, entity names and files under plugins/MobaPlugin.
 * Most tests first call buildArena to place and save fountains, towers and a camp with the editor
 * stick, so a later start has points to bind. pickHeroes, kill and startWithHeroes chain the
 * common draft and combat steps, while named, sidebar and title read state with colour codes
 * stripped. Some tests open a second StandIn on the same directory to check that saved state
 * carries over.
 */
package ru.privotix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.bukkit.ChatColor;
import org.bukkit.GameMode;
import org.bukkit.GameRule;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scoreboard.Team;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs 1, 8-10, 22, 23 and 30 (issue 11) and the README's example session (issue 3). */
class MatchJobsTest {
    /**
     * A fresh directory per test; every StandIn a test opens is rooted here, so points.yml,
     * config.yml and stats written by one instance are what the next instance reads.
     */
    @TempDir File dir;

    // Slots of the editor stick's point-type menu (MapPointType order).
    private static final int FOUNTAIN_OW = 0, FOUNTAIN_NETHER = 1, T1_OW = 2, T3_OW = 4, T3_NETHER = 7, CAMP_OW = 8;

    // --- issue 3 -----------------------------------------------------------------------------

    @Test
    void readmeExampleSession() throws Exception {
        StandIn s = new StandIn(dir);
        // The second argument marks operators: Alice (true) can run /moba start, while Bob (false)
        // gets the operators-only reply elsewhere.
        Player alice = s.join("Alice", true), bob = s.join("Bob", false);
        s.tick(1);
        // After one tick the teamless Bob has been told he has no team, and hotbar slot 4 holds
        // the language item.
        assertTrue(StandIn.last(bob).contains("don't have a team yet"));
        assertTrue(bob.getInventory().getItem(4).toString().contains("Language"));
        s.cmd(alice, "/moba team otherworld");
        s.cmd(bob, "/moba team nether");
        s.cmd(alice, "/moba start");
        assertTrue(StandIn.last(alice).startsWith("Match started!"));
        // No fountain point set: both go to the arena's spawn.
        assertEquals("mobaworld", bob.getWorld().getName());
        // Without a saved fountain point both teams land on mobaworld's own spawn location.
        assertEquals(s.host.world("mobaworld").getSpawnLocation(), alice.getLocation());
        // Forty ticks later the draft menu is open for Bob, read through its stripped title.
        s.tick(40);
        assertTrue(title(bob).startsWith("Draft"));
        s.cmd(alice, "/moba stop");
        // Stopping prints the results block in Bob's default English and sends him back to
        // "world".
        assertTrue(StandIn.chat(bob).contains("======== MATCH RESULTS ========"));
        assertEquals("world", bob.getWorld().getName());
        s.close();
    }

    // --- job 1: enable / disable ---------------------------------------------------------------

    @Test
    void enableLoadsAndBindsTheSavedPointsAndLobby() throws Exception {
        StandIn first = new StandIn(dir);
        Player alice = first.join("Alice", true);
        buildArena(first, alice);
        // The two lobby corners come from Alice's position when each command runs, spanning
        // (-5,64,-5) to (5,70,5).
        first.host.move(alice, new org.bukkit.Location(first.host.world("world"), -5, 64, -5));
        first.cmd(alice, "/moba lobby pos1");
        first.host.move(alice, new org.bukkit.Location(first.host.world("world"), 5, 70, 5));
        first.cmd(alice, "/moba lobby pos2");
        first.close();
        // After the first instance closes, points.yml on disk holds the Nether T3 point placed by
        // buildArena.
        assertTrue(Files.readString(new File(dir, "plugins/MobaPlugin/points.yml").toPath()).contains("TOWER_3_NETHER"));

        // A second instance on the same directory must reload both the points and the lobby zone.
        StandIn s = new StandIn(dir);
        alice = s.join("Alice", true);
        s.cmd(alice, "/moba lobby info");
        assertTrue(StandIn.chat(alice).contains("Lobby zone: активна"));
        s.cmd(alice, "/moba team otherworld");
        s.cmd(alice, "/moba start");
        // The loaded points are bound: the fountain receives the team, the towers and the camp spawn.
        assertEquals(-39.5, alice.getLocation().getX());
        assertNotNull(named(s, "NETHER Elder Ifrit"));
        assertNotNull(named(s, "OTHERWORLD Lesser Ifrit"));
        assertNotNull(named(s, "Creep ("));
        s.close();
    }

    // --- job 8: match start ----------------------------------------------------------------------

    @Test
    void startTeleportsTeamsToTheirFountainsAndSetsUpTheArena() throws Exception {
        StandIn s = new StandIn(dir);
        Player alice = s.join("Alice", true), bob = s.join("Bob", false), carol = s.join("Carol", false);
        buildArena(s, alice);
        s.cmd(alice, "/moba team otherworld");
        s.cmd(bob, "/moba team nether");
        s.cmd(bob, "/moba start");
        // Bob is not an operator, so his start is refused and the match only begins with Alice's
        // command.
        assertEquals("This command is for operators only.", StandIn.last(bob));
        s.cmd(alice, "/moba start");
        // A second start while the match runs is refused with its own message.
        s.cmd(alice, "/moba start");
        assertEquals("The match is already running.", StandIn.last(alice));

        // Own fountain point (placed on the block at y 63, so the point is at y 64) plus one.
        assertEquals(List.of(-39.5, 65.0, 0.5), List.of(alice.getLocation().getX(), alice.getLocation().getY(), alice.getLocation().getZ()));
        // The Nether fountain sits at block x 40, so Bob stands at 40 + 0.5 = 40.5.
        assertEquals(40.5, bob.getLocation().getX());
        // Carol has no team, so she stays in "world" and gets no draft menu.
        assertEquals("world", carol.getWorld().getName());
        assertTrue(alice.getInventory().getItem(0).toString().contains("Способность 1"));
        assertTrue(alice.getInventory().getItem(3).toString().contains("Ультимейт"));
        assertTrue(title(alice).startsWith("Draft") && title(bob).startsWith("Draft"));
        assertFalse(carol.hasOpenMenu());
        assertNotNull(named(s, "OTHERWORLD Lesser Ifrit"));
        assertNotNull(named(s, "Creep ("));
        // Starting sets immediate respawn on the arena world.
        assertEquals(true, s.host.world("mobaworld").getGameRuleValue(GameRule.DO_IMMEDIATE_RESPAWN));
        s.tick(20);
        assertTrue(sidebar(alice).contains("Time: 00:00"));
        // The timer takes a bare number here; 20 ticks after setting it to 10 the sidebar reads
        // 00:10.
        s.cmd(alice, "/moba timer 10");
        s.tick(20);
        assertTrue(sidebar(alice).contains("Time: 00:10"), sidebar(alice).toString());
        s.close();
    }

    // --- job 9: stop and report --------------------------------------------------------------------

    @Test
    void stopCleansesEveryoneSummarisesPerLanguageAndWritesTheReport() throws Exception {
        StandIn s = new StandIn(dir);
        Player alice = s.join("Alice", true), bob = s.join("Bob", false);
        buildArena(s, alice);
        s.tick(1);
        // Alice switches to Russian with the language item.
        s.host.select(alice, 4);
        s.host.rightClick(alice);
        s.cmd(alice, "/moba team otherworld");
        s.cmd(bob, "/moba team nether");
        s.cmd(alice, "/moba start");
        pickHeroes(s, alice, bob);
        // A talent and a purchase for the report.
        s.cmd(alice, "/moba gold 500");
        s.cmd(alice, "/moba level set 5");
        s.tick(20);
        s.host.click(alice, false, 9, ClickType.LEFT, -1);
        s.tick(1);
        s.host.click(alice, true, 11, ClickType.LEFT, -1);
        s.tick(1);
        // The item in slot 8 opens the menu where the purchase listed in the report is made.
        s.host.select(alice, 8);
        s.host.rightClick(alice);
        s.host.click(alice, true, 9, ClickType.LEFT, -1);
        s.host.closeInventory(alice);
        // Alice kills Bob once, giving the 1/0/0 and 0/1/0 lines below.
        kill(s, alice, bob);
        s.tick(1);
        // The effect and the raised max health are set just before stop, so the loop below proves
        // stop clears them.
        alice.addPotionEffect(new PotionEffect(PotionEffectType.SPEED, 600, 1));
        assertTrue(alice.getMaxHealth() > 20);

        s.cmd(alice, "/moba stop");
        for (Player p : List.of(alice, bob)) {
            // Every inventory slot must be empty after stop, not just the hotbar.
            assertTrue(java.util.Arrays.stream(p.getInventory().getContents()).allMatch(i -> i == null), p.getName());
            assertTrue(p.getActivePotionEffects().isEmpty());
            assertEquals(0, p.getLevel());
            assertEquals(20.0, p.getMaxHealth());
            assertEquals(GameMode.ADVENTURE, p.getGameMode());
            assertEquals("world", p.getWorld().getName());
        }
        assertTrue(StandIn.chat(alice).contains("======== ИТОГИ МАТЧА ========"));
        assertTrue(StandIn.chat(bob).contains("======== MATCH RESULTS ========"));
        // Alice's line is matched by prefix only; the rest of it is left unchecked.
        assertTrue(StandIn.chat(bob).stream().anyMatch(l -> l.startsWith(" Alice  1/0/0   0   0   ")), StandIn.chat(bob).toString());
        assertTrue(StandIn.chat(bob).contains(" Bob  0/1/0   0   0   0"));
        assertTrue(StandIn.chat(bob).contains("MVP: Alice (1/0/0)"));

        // The first report is game1.txt, read as UTF-8 because it holds Cyrillic text.
        String report = Files.readString(new File(dir, "plugins/MobaPlugin/stats/game1.txt").toPath(), StandardCharsets.UTF_8);
        assertTrue(report.contains("Alice   команда: OTHERWORLD   герой: Воин"), report);
        assertTrue(report.contains("Bob   команда: NETHER   герой: Штормовик"), report);
        assertTrue(report.contains("ТАЛАНТЫ (1):") && report.contains("ур.5  Острота"), report);
        assertTrue(report.contains("ПОКУПКИ (1):") && report.contains("Точильный камень  (190 зол.)"), report);
        s.close();
    }

    /**
     * Four reports are written in turn. ".rotation" holds the number of the last file written: 1,
     * 2, 3, then back to 1, so at most game1 to game3 exist.
     */
    @Test
    void adminSlot3AndVictoryEndTheMatchAndReportsRotateThroughThreeFiles() throws Exception {
        StandIn s = new StandIn(dir);
        Player alice = s.join("Alice", true), bob = s.join("Bob", false);
        buildArena(s, alice);
        File stats = new File(dir, "plugins/MobaPlugin/stats");

        startWithHeroes(s, alice, bob);
        s.cmd(alice, "/moba");
        // /moba opens the admin menu, and its top-inventory slot 3 stops the match.
        s.host.click(alice, true, 3, ClickType.LEFT, -1);
        assertEquals("Match stopped.", StandIn.last(alice));
        assertEquals("1", Files.readString(new File(stats, ".rotation").toPath()));

        // Victory: the Otherworld T3 guardian falls to Bob's hits.
        startWithHeroes(s, alice, bob);
        LivingEntity t3 = named(s, "OTHERWORLD Elder Ifrit");
        // Up to 5000 hits of 10 damage until the guardian dies; its fall alone ends the match with
        // a Nether win.
        for (int i = 0; i < 5000 && !t3.isDead(); i++) s.host.hit(bob, t3, 10.0);
        assertTrue(StandIn.chat(alice).contains("THE MAIN TOWER OF OTHERWORLD HAS FALLEN! VICTORY FOR TEAM NETHER!"));
        assertTrue(StandIn.chat(alice).contains("Victory: Nether"));
        assertEquals("world", alice.getWorld().getName());
        // Victory writes a report like a stop, so the rotation moves on to 2.
        assertEquals("2", Files.readString(new File(stats, ".rotation").toPath()));

        startWithHeroes(s, alice, bob);
        s.cmd(alice, "/moba stop");
        startWithHeroes(s, alice, bob);
        s.cmd(alice, "/moba stop");
        // The fourth report wraps to game1, so the rotation is back at 1 and no game4.txt appears.
        assertEquals("1", Files.readString(new File(stats, ".rotation").toPath()));
        assertTrue(new File(stats, "game2.txt").exists() && new File(stats, "game3.txt").exists());
        assertFalse(new File(stats, "game4.txt").exists());

        // Stopping with no match running only cleans up: no report, the rotation stays.
        s.cmd(alice, "/moba stop");
        // Without a match, stop runs only the cleanup and leaves the rotation file untouched.
        assertEquals("Match wasn't running - forced cleanup of the arena and players done.", StandIn.last(alice));
        assertEquals("1", Files.readString(new File(stats, ".rotation").toPath()));
        s.close();
    }

    @Test
    void noReportWhileNobodyPickedAHero() throws Exception {
        // No hero is picked before stop, so no report is written and the stats directory is never
        // created.
        StandIn s = new StandIn(dir);
        Player alice = s.join("Alice", true);
        s.cmd(alice, "/moba team otherworld");
        s.cmd(alice, "/moba start");
        s.cmd(alice, "/moba stop");
        assertFalse(new File(dir, "plugins/MobaPlugin/stats").exists());
        s.close();
    }

    // --- job 10: timer -----------------------------------------------------------------------------

    @Test
    void timerMovesTheSidebarAndTheLaneClock() throws Exception {
        StandIn s = new StandIn(dir);
        Player alice = s.join("Alice", true), bob = s.join("Bob", false);
        buildArena(s, alice);
        s.cmd(alice, "/moba timer 5:00");
        // Before a match the timer is refused even for an operator.
        assertEquals("The timer can only be changed during a match.", StandIn.last(alice));
        s.cmd(alice, "/moba team otherworld");
        s.cmd(bob, "/moba team nether");
        s.cmd(alice, "/moba start");
        s.cmd(bob, "/moba timer 5:00");
        assertEquals("This command is for operators only.", StandIn.last(bob));
        // Rejected forms: seconds at 60, text, a negative value, a missing minute part and three
        // fields.
        for (String bad : List.of("5:60", "abc", "-5", ":30", "1:2:3")) {
            s.cmd(alice, "/moba timer " + bad);
            assertTrue(StandIn.last(alice).startsWith("Couldn't parse the time: " + bad), bad);
        }
        s.cmd(alice, "/moba timer");
        assertTrue(StandIn.last(alice).startsWith("Usage: /moba timer"));

        // 100 ticks is five seconds, still short of the lane creeps' first minute.
        s.tick(100);
        assertNull(named(s, "Lane Creep"));
        s.cmd(alice, "/moba timer 9:30");
        assertTrue(StandIn.last(alice).startsWith("Match timer set to 09:30"));
        s.tick(100);
        // The midboss countdown is ten minutes minus the shown time: 10:00 - 09:34 = 00:26.
        assertTrue(sidebar(alice).contains("Time: 09:34"), sidebar(alice).toString());
        assertTrue(sidebar(alice).contains("Midboss in: 00:26"));
        // Past minute 1 on the lane clock: the waves march.
        assertNotNull(named(s, "Otherworld Lane Creep"));
        // A bare 90 is read as seconds and shown as 01:30.
        s.cmd(alice, "/moba timer 90");
        s.tick(20);
        assertTrue(sidebar(alice).contains("Time: 01:30"), sidebar(alice).toString());
        s.close();
    }

    // --- job 22: economy ---------------------------------------------------------------------------

    @Test
    void teamPlayersEarnAGoldASecondAndOpsGrantGold() throws Exception {
        StandIn s = new StandIn(dir);
        Player alice = s.join("Alice", true), bob = s.join("Bob", false), carol = s.join("Carol", false);
        s.cmd(alice, "/moba team otherworld");
        s.cmd(bob, "/moba team nether");
        s.tick(40);
        // No gold is earned before the match starts: the 40 ticks leave the balance at 0.
        s.cmd(alice, "/moba gold 0");
        assertEquals("Gold granted: 0. Balance: 0.", StandIn.last(alice));

        s.cmd(alice, "/moba start");
        // 100 ticks is five seconds at one gold a second, so Alice has 5 and the grant of 50 makes
        // 55.
        s.tick(100);
        s.cmd(alice, "/moba gold 50");
        assertEquals("Gold granted: 50. Balance: 55.", StandIn.last(alice));
        s.tick(1);
        assertTrue(sidebar(alice).contains("Gold: 55"), sidebar(alice).toString());
        assertTrue(sidebar(bob).contains("Gold: 5"));
        // Carol has no team and earns nothing during the match.
        assertTrue(sidebar(carol).contains("Gold: 0"));
        s.cmd(alice, "/moba gold");
        // With no amount the grant is 1000: 55 + 1000 = 1055.
        assertEquals("Gold granted: 1000. Balance: 1055.", StandIn.last(alice));
        s.cmd(alice, "/moba gold lots");
        assertEquals("Not a number: lots", StandIn.last(alice));
        s.cmd(bob, "/moba gold 5");
        assertEquals("This command is for operators only.", StandIn.last(bob));
        s.close();
    }

    // --- job 23: sidebar and name tags ----------------------------------------------------------------

    @Test
    void sidebarShowsOwnTowersMidbossAndGhostsAndNameTagsShowTeamAndHealth() throws Exception {
        StandIn s = new StandIn(dir);
        Player alice = s.join("Alice", true), bob = s.join("Bob", false);
        s.tick(1);
        // Before a start the sidebar only shows the title and the not-started line.
        assertEquals(List.of("MOBA WARS", "Match not started"), sidebar(alice).subList(0, 2));
        buildArena(s, alice);
        s.cmd(alice, "/moba team otherworld");
        s.cmd(bob, "/moba team nether");
        s.cmd(alice, "/moba start");
        pickHeroes(s, alice, bob);
        s.tick(10);
        kill(s, alice, bob);
        s.tick(20);
        List<String> side = sidebar(alice);
        assertEquals("MOBA WARS", side.get(0));
        // After 30 ticks, the midboss line reads 10:00 minus one second.
        assertTrue(side.contains("Midboss in: 09:59"), side.toString());
        // Otherworld has a T1 and a T3 tower, no T2.
        assertTrue(side.contains("T1: 400❤ (1/1)") && side.contains("T2: destroyed") && side.contains("T3: 1800❤ (1/1)"), side.toString());
        // Bob is dead, so Alice's sidebar lists him as a ghost with his seconds remaining, the
        // suffix being a Cyrillic letter.
        assertTrue(side.stream().anyMatch(l -> l.matches("☠ Bob \\(\\d+с\\)")), side.toString());
        // Nether only has a T3 point, so its T1 counts as destroyed.
        assertTrue(sidebar(bob).contains("T3: 1800❤ (1/1)") && sidebar(bob).contains("T1: destroyed"));

        // Name tags: on Alice's board Bob carries the Nether prefix and his health as suffix.
        Team bobTag = alice.getScoreboard().getEntryTeam("Bob");
        assertEquals("NETHER ", ChatColor.stripColor(bobTag.getPrefix()));
        assertEquals(" 20❤/20", ChatColor.stripColor(bobTag.getSuffix()));
        assertEquals("OTHERWORLD ", ChatColor.stripColor(bob.getScoreboard().getEntryTeam("Alice").getPrefix()));
        s.cmd(alice, "/moba stop");
        // Stop removes the tag teams and resets the sidebar.
        assertNull(alice.getScoreboard().getEntryTeam("Bob"));
        assertEquals("Match not started", sidebar(alice).get(1));
        s.close();
    }

    // --- job 30: log ----------------------------------------------------------------------------

    @Test
    void infoLinesOnlyWithVerboseLog() throws Exception {
        StandIn quiet = new StandIn(dir);
        Player alice = quiet.join("Alice", true);
        buildArena(quiet, alice);
        quiet.cmd(alice, "/moba team otherworld");
        quiet.cmd(alice, "/moba start");
        quiet.close();
        // With verbose-log off, only the enable, enabled and disable lines appear at INFO level.
        assertEquals(List.of("[INFO] Enabling MobaPlugin v1.0", "[INFO] [MobaPlugin] MobaPlugin включён.", "[INFO] Disabling MobaPlugin"),
                quiet.out.stream().filter(l -> l.startsWith("[INFO]")).toList());

        File config = new File(dir, "plugins/MobaPlugin/config.yml");
        // The config.yml written by the quiet instance is edited so the next instance starts with
        // verbose-log on.
        Files.writeString(config.toPath(), Files.readString(config.toPath()).replace("verbose-log: false", "verbose-log: true"));
        StandIn loud = new StandIn(dir);
        alice = loud.join("Alice", true);
        loud.cmd(alice, "/moba team otherworld");
        loud.cmd(alice, "/moba start");
        // With verbose-log on, the start logs that mobaworld is being created and each tower
        // placed.
        assertTrue(loud.out.contains("[INFO] [MobaPlugin] [MOBA] Мир 'mobaworld' не найден среди загруженных - создаю новый."));
        assertTrue(loud.out.stream().anyMatch(l -> l.startsWith("[INFO] [MobaPlugin] [MOBA] Башня ")), loud.out.toString());
        loud.close();
    }

    @Test
    void aRepeatedWarningIsPrintedOncePer30Seconds() throws Exception {
        File data = new File(dir, "plugins/MobaPlugin");
        data.mkdirs();
        // Both saved points name a world 'gone' that is never loaded, so every undo hits the
        // skipped-point warning.
        Files.writeString(new File(data, "clear-backup.yml").toPath(),
                "target: map\npoints:\n- FOUNTAIN_NETHER;gone;1;64;1\n- FOUNTAIN_OTHERWORLD;gone;2;64;2\n");
        StandIn s = new StandIn(dir);
        Player alice = s.join("Alice", true);
        String warning = "[WARNING] [MobaPlugin] [MOBA] clear-backup.yml: мир 'gone' не загружен, точка пропущена.";
        s.cmd(alice, "/moba clearobject undo");
        s.cmd(alice, "/moba clearobject undo");
        assertEquals(1, s.out.stream().filter(warning::equals).count());
        // At 20 ticks a second, 590 ticks is still inside the 30-second window, so the third undo
        // stays silent.
        s.tick(590);
        s.cmd(alice, "/moba clearobject undo");
        assertEquals(1, s.out.stream().filter(warning::equals).count());
        // Ten more ticks make 600, which is 30 seconds, so the fourth undo prints the warning
        // again.
        s.tick(10);
        s.cmd(alice, "/moba clearobject undo");
        assertEquals(2, s.out.stream().filter(warning::equals).count());
        s.close();
    }

    // --- helpers --------------------------------------------------------------------------------

    /** The op places both fountains, towers and a camp with the editor stick, then leaves the editor. */
    private void buildArena(StandIn s, Player op) {
        // Editor mode and the stick must both be active before block right-clicks open the
        // point-type menu.
        s.cmd(op, "/moba map edit");
        s.cmd(op, "/moba stick");
        int stick = 0;
        while (op.getInventory().getItem(stick) == null || op.getInventory().getItem(stick).getType() != org.bukkit.Material.BLAZE_ROD) stick++;
        s.host.select(op, stick);
        place(s, op, -40, 0, FOUNTAIN_OW);
        place(s, op, 40, 0, FOUNTAIN_NETHER);
        place(s, op, -30, 0, T1_OW);
        place(s, op, -10, 0, T3_OW);
        place(s, op, 10, 0, T3_NETHER);
        place(s, op, -20, 20, CAMP_OW);
        // Saving writes the points to points.yml; the inventory is then cleared so the stick does
        // not linger.
        s.cmd(op, "/moba map save");
        op.getInventory().clear();
    }

    private void place(StandIn s, Player op, int x, int z, int typeSlot) {
        // Points go on blocks at y 63, so every saved point sits at y 64.
        s.host.rightClickBlock(op, x, 63, z);
        // The type slot picks the point kind in the menu opened by the right-click.
        s.host.click(op, true, typeSlot, ClickType.LEFT, -1);
        assertTrue(StandIn.last(op).startsWith("Placed: "));
    }

    private void startWithHeroes(StandIn s, Player alice, Player bob) {
        s.cmd(alice, "/moba team otherworld");
        s.cmd(bob, "/moba team nether");
        s.cmd(alice, "/moba start");
        pickHeroes(s, alice, bob);
    }

    /** Each player clicks his own hero in the draft grid until the draft is over (turn order is random). */
    private void pickHeroes(StandIn s, Player... players) {
        // Player i always clicks grid slot 10 + i, so Alice takes slot 10 and Bob slot 11; as many
        // rounds as players give each a pass whatever the turn order.
        for (int round = 0; round < players.length; round++)
            for (int i = 0; i < players.length; i++)
                if (players[i].hasOpenMenu()) s.host.click(players[i], true, 10 + i, ClickType.LEFT, -1);
        assertFalse(players[0].hasOpenMenu());
    }

    private void kill(StandIn s, Player killer, Player victim) {
        // Up to 200 hits of 20 damage, then the victim must be dead.
        for (int i = 0; i < 200 && !victim.isDead(); i++) s.host.hit(killer, victim, 20.0);
        assertTrue(victim.isDead());
    }

    private static String title(Player p) {
        // Returns an empty string without an open menu, so a startsWith("Draft") check fails
        // instead of throwing.
        return p.hasOpenMenu() ? ChatColor.stripColor(p.getOpenInventory().getTopInventory().getTitle()) : "";
    }

    private static List<String> sidebar(Player p) {
        return p.getScoreboard().sidebarLines().stream().map(ChatColor::stripColor).toList();
    }

    private static LivingEntity named(StandIn s, String part) {
        // Only mobaworld is searched; the first living, not dead entity whose stripped custom name
        // contains the text is returned, or null if none.
        World w = s.host.world("mobaworld");
        for (Entity e : w.getEntities())
            if (e instanceof LivingEntity le && !le.isDead() && e.getCustomName() != null && ChatColor.stripColor(e.getCustomName()).contains(part)) return le;
        return null;
    }
}
