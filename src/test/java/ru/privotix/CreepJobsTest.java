/*
 * Drives the plugin's jungle camps and lane waves through a StandIn instance, acting only as
 * players would: joining, typing commands, hitting mobs and letting server ticks pass. The start
 * helper builds a fresh arena for each test. It places fountains at x 0 and 60 with the editor
 * stick, puts both players on opposite teams, starts the match, and closes the menu that opens.
 * The jungle and lane helpers then find live creeps by their colour-stripped custom names. Each
 * test checks rewards through the chat and action-bar lines recorded for a player. It also checks
 * targets, positions and health on the mobs themselves.
 */
package ru.privotix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.entity.Entity;
import org.bukkit.entity.MagmaCube;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.persistence.PersistentDataType;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs 16 (jungle camps) and 17 (lane waves), driven through MobaPlugin as a player would. */
class CreepJobsTest {
    // Slots of the editor stick's point-type menu (MapPointType order).
    private static final int FOUNTAIN_OW = 0, FOUNTAIN_NETHER = 1, TOWER_1_OW = 2, CAMP_SMALL_OW = 8, CAMP_MEDIUM_NETHER = 12;

    /**
     * JUnit gives each test a new temporary directory, and each StandIn runs its plugin files from
     * it, so no points or timers carry over between tests.
     */
    @TempDir File dir;
    private StandIn s;
    private Player alice, bob;
    private World moba;

    /**
     * s stays null if a test fails before start creates it, so the guard keeps that failure from
     * being hidden by a NullPointerException.
     */
    @AfterEach void close() { if (s != null) s.close(); }

    // ---------- jobs ----------

    @Test
    void campSpawnsItsTierAggroesThePackPaysAndRespawns() throws Exception {
        // The camp is clicked on block (30, 63, 20), so its point and its creeps sit one block up,
        // at the block centre (30.5, 64, 20.5).
        start(new int[][] {{CAMP_SMALL_OW, 30, 20}});
        List<Mob> pack = jungle();
        // The creep count is random, so only the range is asserted; the zombie/skeleton check
        // below likewise accepts either kind for each creep.
        assertTrue(pack.size() >= 2 && pack.size() <= 4, "small camp: 2-4 creeps, got " + pack.size());
        for (Mob m : pack) {
            assertTrue(name(m).matches("Creep \\((Zombie|Skeleton)\\)"), name(m));
            assertTrue(m.getLocation().distance(new Location(moba, 30.5, 64, 20.5)) < 1.5);
            assertFalse(m.hasAI(), "camp creeps stand idle");
        }
        // Alice stands about 3.5 blocks from the camp centre, inside the small camp's leash radius
        // of 5. Otherwise the pack would reset instead of chasing.
        alice.teleport(new Location(moba, 30, 64, 17));
        // A single 1-damage hit on one creep is enough; the assertion below shows the aggro
        // spreads to every creep in the pack.
        s.host.hit(alice, pack.get(0), 1.0);
        for (Mob m : pack) assertSame(alice, m.getTarget(), "the whole pack targets the hitter");

        // Each 100-damage hit kills one creep, and each kill writes its own "+16 gold" line. So
        // the count of such lines must equal the pack size. With the match timer at zero minutes,
        // 16 is the jungle base reward.
        for (Mob m : pack) s.host.hit(alice, m, 100.0);
        assertEquals(pack.size(), StandIn.chat(alice).stream().filter(l -> l.startsWith("+16 gold")).count());
        assertTrue(alice.received.contains("actionbar: §b+24 XP §8(jungle creep)"));
        // 100 ticks is 5 s, enough for the creep task to notice the empty camp and report the
        // respawn countdown on Alice's action bar.
        s.tick(100);
        assertTrue(alice.received.stream().anyMatch(l -> l.startsWith("actionbar: ") && l.contains("Camp cleared - respawn in")));
        assertTrue(jungle().isEmpty());
        // 1200 more ticks is 60 s, the respawn delay named in the message.
        s.tick(1200);
        assertTrue(jungle().size() >= 2, "the empty camp respawns after 60 s");
    }

    @Test
    void laneWavesSpawnAtFountainsMarchAndPayTheEnemy() throws Exception {
        // No extra points are placed, so only the two fountains exist and the lanes run between x
        // 0 and x 60.
        start(new int[0][]);
        // Setting the timer 2 s short of one minute makes the first waves spawn within the next
        // 100 ticks (5 s), as the wave-clock test also shows.
        s.cmd(alice, "/moba timer 0:58");
        s.tick(100);
        List<Mob> ow = lane("Otherworld"), nether = lane("Nether");
        assertEquals(4, ow.size());
        assertEquals(4, nether.size());
        for (Mob m : ow) {
            assertTrue(m.getLocation().distance(new Location(moba, 0.5, 64, 0.5)) < 3);
            // The Otherworld wave heads for the Nether fountain, placed at block x 60, so its
            // centre is x 60.5.
            assertEquals(60.5, m.getPathfinder().getDestination().getX(), 1e-9, "walks toward the enemy fountain");
        }
        // 40 ticks is 2 s; the first creep must gain more than 5 blocks in x, which shows it walks
        // on its own.
        double x = ow.get(0).getX();
        s.tick(40);
        assertTrue(ow.get(0).getX() > x + 5, "the wave marches");

        // Alice is Otherworld, so a Nether creep is an enemy and her kill pays the full lane
        // reward.
        s.host.hit(alice, nether.get(0), 100.0);
        assertTrue(StandIn.last(alice).startsWith("+15 gold"), StandIn.last(alice)); // 14 + 1 minute
        assertTrue(alice.received.contains("actionbar: §b+30 XP §8(creep)"));
    }

    // ---------- rules and error paths ----------

    @Test
    void jungleRewardGrowsWithMinutesAndIsSplitAmongRecentAttackersOnly() throws Exception {
        start(new int[][] {{CAMP_SMALL_OW, 30, 20}});
        // At minute 5 the jungle reward is 16 + 5 = 21 gold, the value both halves of this test
        // start from.
        s.cmd(alice, "/moba timer 5:00");
        List<Mob> pack = jungle();
        // Bob's hit is older than the 5 s window: Alice alone gets 16 + 5.
        s.host.hit(bob, pack.get(0), 1.0);
        // 120 ticks is 6 s, so Bob's hit falls outside the 5 s attacker window before Alice lands
        // the kill.
        s.tick(120);
        // The size of Bob's chat is recorded so the later equality shows that no reward line
        // reached him.
        int bobLines = StandIn.chat(bob).size();
        s.host.hit(alice, pack.get(0), 100.0);
        assertTrue(StandIn.last(alice).startsWith("+21 gold"), StandIn.last(alice));
        assertEquals(bobLines, StandIn.chat(bob).size());
        // Both hit within the window: 21 / 2 = 10 each (the remainder is dropped), XP in full.
        s.host.hit(bob, pack.get(1), 1.0);
        s.host.hit(alice, pack.get(1), 100.0);
        assertTrue(StandIn.last(alice).startsWith("+10 gold"), StandIn.last(alice));
        assertTrue(StandIn.last(bob).startsWith("+10 gold"), StandIn.last(bob));
        // Exactly one XP line for Bob: this kill gave him XP, and the earlier kill gave him none.
        assertEquals(1, bob.received.stream().filter(l -> l.equals("actionbar: §b+24 XP §8(jungle creep)")).count());
    }

    @Test
    void campCreepsGoHomeAndHealPastTheLeashOrAfterEightSecondsWithoutAHit() throws Exception {
        start(new int[][] {{CAMP_SMALL_OW, 30, 20}});
        Mob m = jungle().get(0);
        // The creep's spawn spot is kept as home; the reset is checked to land within 0.01 of it.
        Location home = m.getLocation();
        // The maximum health is read up front because the heal on reset is a fraction of it, not
        // of current health.
        double max = m.getAttribute(Attribute.MAX_HEALTH).getValue();
        alice.teleport(new Location(moba, 30, 64, 17));

        // Past the leash radius (5 for a small camp): teleported home, healed by 20 % of max, idle.
        s.host.hit(alice, m, 8.0);
        double hurt = m.getHealth();
        // Alice moves to z 5, about 15.5 blocks from the camp centre at z 20.5, well past the
        // radius of 5. The 30 ticks that follow give the creep task time to run.
        alice.teleport(new Location(moba, 30, 64, 5));
        s.tick(30);
        assertTrue(m.getLocation().distance(home) < 0.01);
        // The heal is capped at max; for example, with max 20 and 12 left, it gives min(20, 12 +
        // 4) = 16.
        assertEquals(Math.min(max, hurt + 0.2 * max), m.getHealth(), 1e-9);
        assertNull(m.getTarget());
        assertFalse(m.hasAI());

        // Within the radius: a hit 5 s ago keeps the aggro, 8 s without a hit sends it home.
        alice.teleport(new Location(moba, 30, 64, 17));
        s.host.hit(alice, m, 1.0);
        // 100 ticks (5 s) after the hit, the 8 s timeout has not run out, so the creep still
        // chases Alice with its AI on.
        s.tick(100);
        assertSame(alice, m.getTarget());
        assertTrue(m.hasAI());
        // 80 more ticks puts the hit 9 s back, past the 8 s limit, so the creep resets, loses its
        // target and turns its AI off again.
        s.tick(80);
        assertNull(m.getTarget());
        assertFalse(m.hasAI());
        assertTrue(m.getLocation().distance(home) < 0.01);
    }

    @Test
    void ownLaneCreepIsSparedAbove30PercentDeniedBelowForHalfAndItsTeamIsLeftOutOfTheSplit() throws Exception {
        start(new int[0][]);
        s.cmd(alice, "/moba timer 0:58");
        // The 100 ticks after 0:58 cross the first wave spawn, so four creeps per team exist from
        // here on.
        s.tick(100);
        List<Mob> nether = lane("Nether");
        Mob a = nether.get(0), b = nether.get(1);

        // Bob is Nether and this creep is his own team's at full health (30), so the hit must do
        // nothing.
        s.host.hit(bob, a, 5.0);
        assertEquals(30, a.getHealth(), 1e-9, "no friendly fire on a healthy own creep");
        // The same rule is checked the other way round, with Otherworld Alice hitting an
        // Otherworld creep.
        s.host.hit(alice, lane("Otherworld").get(0), 5.0);
        assertEquals(30, lane("Otherworld").get(0).getHealth(), 1e-9);

        // Deny: Alice brings it to 25 %, Bob's hit goes through and pays him 15 / 2 = 7, no XP.
        s.host.hit(alice, a, 30.0);
        // 9 is 30 % of the 30 maximum, so the creep is now below the deny threshold.
        assertTrue(a.getHealth() < 9);
        // Bob's hit now lands and kills it, giving him the half reward of a deny.
        s.host.hit(bob, a, 100.0);
        assertTrue(a.isDead());
        assertTrue(StandIn.last(bob).startsWith("+7 gold"), StandIn.last(bob));
        // A deny pays gold but no XP, and Alice, who did not kill it, is told nothing.
        assertFalse(bob.received.stream().anyMatch(l -> l.contains("XP")));
        assertFalse(StandIn.chat(alice).stream().anyMatch(l -> l.startsWith("+")));
        // Bob is the killer of a creep from his own team, yet no Nether creep turns on him.
        for (Mob m : lane("Nether")) assertNotSame(bob, m.getTarget(), "own creeps do not aggro the denier");

        // Bob hits below 30 % too, but Alice's kill pays only the enemy team: Alice gets all 15.
        s.host.hit(alice, b, 30.0);
        s.host.hit(bob, b, 1.0);
        // Bob's chat size is taken just before the kill, so the equality below proves the kill
        // sent him no gold line.
        int bobLines = StandIn.chat(bob).size();
        s.host.hit(alice, b, 100.0);
        assertTrue(StandIn.last(alice).startsWith("+15 gold"), StandIn.last(alice));
        assertEquals(bobLines, StandIn.chat(bob).size());
    }

    @Test
    void laneCreepsEngageEnemiesIgnorePlayersWhoDidNotHitThemAndMarchOnWhenTheTargetIsLost() throws Exception {
        // An Otherworld tower next to the Nether fountain: the Nether wave meets the guardian at once.
        start(new int[][] {{TOWER_1_OW, 50, 0}});
        Mob guardian = null;
        // The guardian is found by the team name in its custom name. If more than one matched, the
        // loop would keep the last one.
        for (Entity e : moba.getEntities()) if (e instanceof Mob m && name(m).contains("OTHERWORLD")) guardian = m;
        assertNotNull(guardian);
        s.cmd(alice, "/moba timer 0:58");
        // 140 ticks (7 s) after 0:58 covers the wave spawn plus a few creep-task pulses.
        s.tick(140);
        for (Mob m : lane("Nether")) assertSame(guardian, m.getTarget(), "an enemy guardian in range is engaged");

        // The host's AI picks Bob for an Otherworld creep he never hit: the creep drops him.
        Mob c = lane("Otherworld").get(0);
        bob.teleport(c.getLocation());
        // Setting the target by hand stands in for the host's own AI choosing Bob.
        c.setTarget(bob);
        assertSame(bob, c.getTarget());
        // 10 ticks is enough for the creep task to check the target and drop Bob, who never hit
        // this creep.
        s.tick(10);
        assertNull(c.getTarget());

        // Bob hits it: it fights him; when he turns ghost it forgets him and marches on.
        s.host.hit(bob, c, 1.0);
        assertSame(bob, c.getTarget());
        // The creep hits Bob for 100, enough to turn him into a ghost; the 20 ticks that follow
        // let the task see this.
        s.host.hit(c, bob, 100.0);
        s.tick(20);
        assertNull(c.getTarget());
        // The x position is taken after the target is cleared, so the following check measures
        // only the march.
        double x = c.getX();
        s.tick(20);
        assertTrue(c.getX() > x + 2, "the creep walks on toward the enemy fountain");

        // The waves meet in the middle and fight each other.
        s.tick(200);
        Mob o = lane("Otherworld").get(1);
        assertNotNull(o.getTarget());
        // name() strips colours and the health counter, so the target's name still contains its
        // team and "Lane Creep".
        assertTrue(name(o.getTarget()).contains("Nether Lane Creep"), name(o.getTarget()));
    }

    @Test
    void theWaveClockFollowsTheMatchTimer() throws Exception {
        start(new int[0][]);
        // 0:30 plus 200 ticks reaches only 0:40, still before the first wave, so no lane creeps
        // exist yet.
        s.cmd(alice, "/moba timer 0:30");
        s.tick(200);
        assertEquals(0, waves());
        // 0:58 plus 100 ticks crosses the one-minute mark, so both teams spawn one wave.
        s.cmd(alice, "/moba timer 0:58");
        s.tick(100);
        assertEquals(2, waves()); // one wave per team
        // 800 ticks (40 s) brings the clock to about 1:43, before the next wave, so the count
        // stays at 2.
        s.tick(800);
        assertEquals(2, waves());
        s.tick(100);
        assertEquals(4, waves(), "the next waves 45 s later");
    }

    @Test
    void aLargeMagmaCubeSplitsIntoTwoToFourChildrenThatPayNothingAndDoNotSplitAgain() throws Exception {
        // Three medium Nether camps per start raise the odds that at least one spawns a large
        // magma cube.
        start(new int[][] {{CAMP_MEDIUM_NETHER, 20, 20}, {CAMP_MEDIUM_NETHER, 30, 20}, {CAMP_MEDIUM_NETHER, 40, 20}});
        MagmaCube big = null;
        // Up to 40 tries; each try that finds none stops the match, rejoins both teams and
        // restarts it, so the camps spawn again.
        for (int tries = 0; big == null && tries < 40; tries++) {
            for (Mob m : jungle()) if (name(m).equals("Creep (Magma Cube, large)")) big = (MagmaCube) m;
            // "/moba stop" clears the teams and sends everyone to the lobby: join again, or Alice stays out of mobaworld.
            if (big == null) { s.cmd(alice, "/moba stop"); s.cmd(alice, "/moba team otherworld"); s.cmd(bob, "/moba team nether"); s.cmd(alice, "/moba start"); s.tick(2); }
        }
        assertNotNull(big, "no large magma cube in 40 medium nether camps");
        // Size 4 marks the large variant; the children are expected to have size 2 below.
        assertEquals(4, big.getSize());
        double parentMax = big.getAttribute(Attribute.MAX_HEALTH).getValue();
        // The creeps are recorded before the kill, so removing them afterwards leaves only the
        // newly spawned children.
        List<Mob> before = jungle();

        s.host.hit(alice, big, 1000.0);
        // Only the parent pays, 30 gold; the children tested below pay nothing.
        assertTrue(StandIn.last(alice).startsWith("+30 gold"), "the parent pays: " + StandIn.last(alice));
        List<Mob> children = jungle();
        children.removeAll(before);
        assertTrue(children.size() >= 2 && children.size() <= 4, "children: " + children.size());
        // The children are marked with a byte of 1 under this plugin-scoped key, which is how one
        // is told apart from a fresh creep.
        NamespacedKey splitChild = new NamespacedKey(s.host.plugin, "split_child");
        // The size, health and attribute checks are made after one pulse, since the task that
        // reshapes children may run only then.
        s.tick(20); // a pulse of the creep task
        for (Mob child : children) {
            assertEquals(2, ((MagmaCube) child).getSize());
            assertEquals(parentMax / 2, child.getMaxHealth(), 1e-9);
            // The resize keeps the camp's scaled damage (issue 36, find 1).
            assertEquals(big.getAttribute(Attribute.ATTACK_DAMAGE).getValue(), child.getAttribute(Attribute.ATTACK_DAMAGE).getValue(), 1e-9);
            assertEquals((byte) 1, child.getPersistentDataContainer().get(splitChild, PersistentDataType.BYTE));
            assertSame(alice, child.getTarget(), "children take over the parent's aggro");
        }
        // Alice's chat size is recorded before the child dies, so the equality shows no reward
        // line was added.
        int aliceLines = StandIn.chat(alice).size();
        List<Mob> left = jungle();
        s.host.hit(alice, children.get(0), 1000.0);
        assertEquals(aliceLines, StandIn.chat(alice).size(), "a split child pays nothing");
        left.remove(children.get(0));
        // The list comparison depends on getEntities keeping the same order, and it proves the
        // dying child added no new mobs.
        assertEquals(left, jungle(), "a child does not split again");
    }

    // ---------- helpers ----------

    /** Alice (op, otherworld) and Bob (nether); fountains at x 0 and 60 and the given {slot, x, z} points; match started. */
    private void start(int[][] points) throws Exception {
        // A new StandIn per test, over the test's own temporary directory; Alice is joined as an
        // operator and Bob is not.
        s = new StandIn(dir);
        alice = s.join("Alice", true);
        bob = s.join("Bob", false);
        moba = s.host.server.getWorld("mobaworld");
        alice.teleport(new Location(moba, 0, 64, 0));
        // The stick goes to hotbar slot 0, which is then selected so the block clicks in place()
        // use it.
        s.cmd(alice, "/moba stick");
        s.host.select(alice, 0);
        place(FOUNTAIN_OW, 0, 0);
        place(FOUNTAIN_NETHER, 60, 0);
        for (int[] p : points) place(p[0], p[1], p[2]);
        s.cmd(alice, "/moba team otherworld");
        s.cmd(bob, "/moba team nether");
        s.cmd(alice, "/moba start");
        // Two ticks let the match start run before the teams' menus are closed.
        s.tick(2);
        // Each player's open menu is closed and hotbar slot 6 is selected so later hits are not
        // made with the stick.
        for (Player p : List.of(alice, bob)) { s.host.closeInventory(p); s.host.select(p, 6); }
    }

    private void place(int slot, int x, int z) {
        // The block clicked is at y 63, so every point, and what spawns on it, stands at y 64.
        s.host.rightClickBlock(alice, x, 63, z);
        // The slot clicked in the type menu picks the point type, using the constants above.
        s.host.click(alice, true, slot, ClickType.LEFT, -1);
    }

    /**
     * For example, a name of "Creep (Zombie) 12/20" becomes "Creep (Zombie)"; an entity with no
     * custom name gives "", which matches no prefix.
     */
    private static String name(Entity e) { return e.getCustomName() == null ? "" : ChatColor.stripColor(e.getCustomName()).replaceAll(" \\d+/\\d+$", ""); }

    private List<Mob> jungle() {
        List<Mob> r = new ArrayList<>();
        // Dead mobs are skipped because killed entities can still be listed. The "Creep (" prefix
        // excludes lane creeps, whose names begin with the team.
        for (Entity e : moba.getEntities()) if (e instanceof Mob m && !m.isDead() && name(m).startsWith("Creep (")) r.add(m);
        return r;
    }

    private List<Mob> lane(String team) {
        List<Mob> r = new ArrayList<>();
        // An empty team string matches both teams, which is how waves() counts every lane creep.
        for (Entity e : moba.getEntities()) if (e instanceof Mob m && !m.isDead() && name(m).startsWith(team) && name(m).contains("Lane Creep")) r.add(m);
        return r;
    }

    /** Waves spawned so far (four creeps each; nobody fights in the test that counts them). */
    private long waves() { return lane("").size() / 4; }

}
