/*
 * Checks vision in a running match: the arena clock, fog of war, wards and health bars. Each test
 * builds a StandIn on the temporary folder, joins Alice (op, Otherworld) and Bob (Nether) through
 * match, and starts with /moba start. It then moves players, advances ticks and checks canSee,
 * world time, chat lines or the TextDisplay entities in the mobaworld arena, closing the StandIn
 * at the end. Map points are placed with place before the match starts, and buyWard expects the
 * buyer at their own fountain with gold, so the ward test places both fountains first.
 */
package ru.privotix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.TextDisplay;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Vision during a match (job 24): day/night, fog of war, wards, health bars. */
class VisionJobsTest {
    @TempDir File dir;

    // Slots of the point-type menu (MapPointType order).
    private static final int FOUNTAIN_OTHERWORLD = 0, FOUNTAIN_NETHER = 1, TOWER_1_OTHERWORLD = 2, TOWER_1_NETHER = 5, MIDBOSS = 14;

    /** Places a map point with the editor stick, as an op does, on the block (x, 63, z) of the arena. */
    private static void place(StandIn s, Player op, int x, int z, int typeSlot) {
        op.teleport(new Location(arena(s), 0.5, 64, 0.5));
        s.cmd(op, "/moba stick");
        // Scans the nine hotbar slots for the blaze rod given by /moba stick and selects it; if
        // several match, the last one found stays selected, and if none does, nothing is selected.
        for (int i = 0; i < 9; i++) {
            ItemStack it = op.getInventory().getItem(i);
            if (it != null && it.getType() == Material.BLAZE_ROD) s.host.select(op, i);
        }
        // y 63 is the block under the feet of players standing at y 64, as everywhere in these
        // tests.
        s.host.rightClickBlock(op, x, 63, z);
        s.host.click(op, true, typeSlot, ClickType.LEFT, -1);
    }

    private static World arena(StandIn s) { return s.host.server.getWorld("mobaworld"); }

    private static void tp(StandIn s, Player p, double x, double z) { p.teleport(new Location(arena(s), x, 64, z)); }

    /** Alice (Otherworld, op) and Bob (Nether) in a running match. */
    private static Player[] match(StandIn s) {
        Player alice = s.join("Alice", true);
        Player bob = s.join("Bob", false);
        s.cmd(alice, "/moba team otherworld");
        s.cmd(bob, "/moba team nether");
        return new Player[]{alice, bob};
    }

    private static void wall(StandIn s, int x, Material m) {
        // Three blocks wide (z -1..1) and two high (y 64..65) at column x, so it stands between
        // players kept at z 0.5, y 64.
        for (int z = -1; z <= 1; z++) for (int y = 64; y <= 65; y++) arena(s).setTypeAt(x, y, z, m);
    }

    /**
     * Returns the first slot in from..to, both inclusive, whose colour-stripped display name
     * contains part, or -1 when none does.
     */
    private static int slotNamed(Inventory inv, int from, int to, String part) {
        for (int i = from; i <= to; i++) {
            ItemStack it = inv.getItem(i);
            if (it != null && it.hasItemMeta() && ChatColor.stripColor(it.getItemMeta().getDisplayName()).contains(part)) return i;
        }
        return -1;
    }

    /** At the own fountain: opens the shop with the opener in hotbar 8 and buys a ward on the Utility tab. */
    private static void buyWard(StandIn s, Player p) {
        s.host.select(p, 8);
        s.host.rightClick(p);
        Inventory shop = p.getOpenInventory().getTopInventory();
        // Tabs are looked up in the top row 0-8 and goods in 9-53; the top inventory is read again
        // after the tab click so the goods search sees what is open then.
        s.host.click(p, true, slotNamed(shop, 0, 8, "Utility"), ClickType.LEFT, -1);
        shop = p.getOpenInventory().getTopInventory();
        s.host.click(p, true, slotNamed(shop, 9, 53, "Ward"), ClickType.LEFT, -1);
        s.host.closeInventory(p);
    }

    /** Right-clicks the ward's hotbar mirror (hotbar 4-7). */
    private static void useWard(StandIn s, Player p) {
        // Each call advances 20 ticks, one second, which is why the ward test's countdowns read
        // 35, 34, then 33.
        s.tick(20);
        s.host.select(p, slotNamed(p.getInventory(), 4, 7, "Ward"));
        s.host.rightClick(p);
    }

    private static List<TextDisplay> bars(StandIn s) {
        return arena(s).getEntities().stream().filter(e -> e instanceof TextDisplay).map(e -> (TextDisplay) e).toList();
    }

    private static String barAbove(StandIn s, Entity target) {
        for (TextDisplay d : bars(s)) {
            Location l = d.getLocation();
            // A display counts as this target's bar when it is within 0.01 of its x and z and
            // higher than its feet; the first such display wins, and null comes back if there is
            // none.
            if (Math.abs(l.getX() - target.getX()) < 0.01 && Math.abs(l.getZ() - target.getZ()) < 0.01 && l.getY() > target.getY())
                return ChatColor.stripColor(d.getText());
        }
        return null;
    }

    private static LivingEntity mob(StandIn s, String namePart) {
        for (Entity e : arena(s).getEntities()) {
            if (e instanceof LivingEntity le && !(e instanceof Player) && e.getCustomName() != null
                    && ChatColor.stripColor(e.getCustomName()).contains(namePart)) return le;
        }
        return null;
    }

    @Test
    void arenaTimeMovesFromDayToNightAndBackInFiveMinutePhases() throws Exception {
        StandIn s = new StandIn(dir);
        Player alice = match(s)[0];
        // Night is set first so the check below shows that /moba start sets the time rather than
        // keeping it.
        arena(s).setTime(18000);
        s.cmd(alice, "/moba start");
        assertEquals(1000, arena(s).getTime());
        s.tick(150 * 20);
        // 150 s is 3000 ticks and moves the time by 6000, i.e. 2 per tick or 40 per second; 13000
        // is reached after the full five minutes.
        assertEquals(7000, arena(s).getTime());
        s.tick(150 * 20);
        assertEquals(13000, arena(s).getTime());
        // The next phase turns back toward day: 12000 ticks of time over 5 minutes, 40 a second.
        s.tick(20);
        // One second back toward day: 13000 - 40 = 12960.
        assertEquals(12960, arena(s).getTime());
        // Outside a match the time stays where it was.
        s.cmd(alice, "/moba stop");
        s.tick(100);
        assertEquals(12960, arena(s).getTime());
        s.close();
    }

    @Test
    void fogOfWarHidesEnemiesByDistanceWallsAndTallGrassAndShowsAllAfterTheMatch() throws Exception {
        StandIn s = new StandIn(dir);
        Player[] ab = match(s);
        Player alice = ab[0], bob = ab[1];
        Player carl = s.join("Carl", false);
        s.cmd(carl, "/moba team otherworld");
        s.cmd(alice, "/moba start");
        tp(s, alice, 0.5, 0.5);

        tp(s, bob, 80.5, 0.5);
        s.tick(10);
        // 80 blocks apart along x is too far to see.
        assertFalse(alice.canSee(bob));
        tp(s, bob, 20.5, 0.5);
        s.tick(10);
        assertTrue(alice.canSee(bob));
        // Behind solid blocks: hidden, but not within 3 blocks.
        wall(s, 10, Material.STONE);
        s.tick(10);
        // The wall at x 10 lies between Alice at 0.5 and Bob at 20.5.
        assertFalse(alice.canSee(bob));
        tp(s, alice, 8.5, 0.5);
        tp(s, bob, 11.0, 0.5);
        s.tick(10);
        // Now 2.5 blocks apart, inside 3, so the wall no longer hides Bob.
        assertTrue(alice.canSee(bob));
        // In tall grass an enemy is hidden beyond 5 blocks; a teammate there is not.
        wall(s, 10, Material.TALL_GRASS);
        tp(s, alice, 0.5, 0.5);
        tp(s, bob, 10.5, 0.5);
        tp(s, carl, 10.5, 0.5);
        s.tick(10);
        // Bob in the grass is 10 blocks away, beyond 5, so he is hidden; Carl at the same spot is
        // on Alice's team and stays visible.
        assertFalse(alice.canSee(bob));
        assertTrue(alice.canSee(carl));
        tp(s, alice, 6.5, 0.5);
        s.tick(10);
        // Now 4 blocks apart, inside 5.
        assertTrue(alice.canSee(bob));

        tp(s, alice, 0.5, 0.5);
        tp(s, bob, 90.5, 0.5);
        s.tick(10);
        assertFalse(alice.canSee(bob));
        s.cmd(alice, "/moba stop");
        s.tick(10);
        // Once the match stops, Bob at 90 blocks is shown again.
        assertTrue(alice.canSee(bob));
        s.close();
    }

    @Test
    void wardRevealsEnemiesNearItToItsTeamFor45SecondsWithTwoChargesRecharging() throws Exception {
        StandIn s = new StandIn(dir);
        Player[] ab = match(s);
        Player alice = ab[0], bob = ab[1];
        // place leaves Alice at 0.5, 0.5, right beside her own fountain, which is where buyWard
        // needs her.
        place(s, alice, 0, 0, FOUNTAIN_OTHERWORLD);
        place(s, alice, 100, 0, FOUNTAIN_NETHER);
        s.cmd(alice, "/moba start");
        s.tick(40);
        s.cmd(alice, "/moba gold 500");

        buyWard(s, alice);
        assertTrue(StandIn.chat(alice).contains("Ward bought by Alice. Charges left: 1/2, next one in 35 sec."));
        wall(s, 15, Material.STONE);
        tp(s, bob, 20.5, 0.5);
        // At 10.5 Alice is 10 blocks from Bob with the x 15 wall between them, so she cannot see
        // him until the ward is used.
        s.host.move(alice, new Location(arena(s), 10.5, 64, 0.5));
        s.tick(10);
        assertFalse(alice.canSee(bob));
        useWard(s, alice);
        s.tick(10);
        assertTrue(alice.canSee(bob));
        // The ward keeps revealing after its owner walks away, and the enemy does not see through it.
        s.host.move(alice, new Location(arena(s), 0.5, 64, 0.5));
        s.tick(10);
        // Alice, back at 0.5, is 20 blocks off and behind the wall, yet still sees Bob while the
        // ward lasts.
        assertTrue(alice.canSee(bob));
        tp(s, bob, 16.5, 0.5);
        s.tick(10);
        // Bob at 16.5 is past the wall from Alice; the ward's sight goes only to Alice's team.
        assertFalse(bob.canSee(alice));
        s.tick(45 * 20);
        assertTrue(StandIn.chat(alice).contains("Вард истёк."));
        // After 45 s the ward is gone and the wall hides Bob again.
        assertFalse(alice.canSee(bob));

        // Two charges per team: the third ward within 35 s is refused, then one charge comes back.
        s.tick(40);
        buyWard(s, alice);
        useWard(s, alice);
        buyWard(s, alice);
        useWard(s, alice);
        // The second purchase comes one second (useWard's 20 ticks) after the first, so 35 - 1 =
        // 34.
        assertTrue(StandIn.chat(alice).contains("Ward bought by Alice. Charges left: 0/2, next one in 34 sec."));
        buyWard(s, alice);
        // The third try comes another second later: 33 s remain and no charge is left to spend.
        assertEquals("Out of ward charges - next one in 33 sec.", StandIn.last(alice));
        // 35 s covers the remaining 33, so one charge comes back.
        s.tick(35 * 20);
        assertTrue(StandIn.chat(alice).contains("Заряд варда восстановлен (1/2)."));
        s.close();
    }

    @Test
    void healthBarsOverTowerGuardiansAndALivingMidbossAreRemovedOutsideAMatch() throws Exception {
        StandIn s = new StandIn(dir);
        Player[] ab = match(s);
        Player alice = ab[0], bob = ab[1];
        place(s, alice, 10, 10, TOWER_1_OTHERWORLD);
        place(s, alice, 30, 30, TOWER_1_NETHER);
        place(s, alice, 40, -40, MIDBOSS);
        s.cmd(alice, "/moba start");
        s.tick(30);
        LivingEntity ours = mob(s, "OTHERWORLD Lesser Ifrit");
        // One bar per tower guardian; the midboss is not up yet.
        assertEquals(2, bars(s).size());
        assertTrue(barAbove(s, ours).endsWith("400/400"));
        assertTrue(barAbove(s, mob(s, "NETHER Lesser Ifrit")).startsWith("NETHER Lesser Ifrit\n"));

        tp(s, bob, 10.5, 12.5);
        s.host.hit(bob, ours, 50.0);
        s.tick(10);
        assertTrue(ours.getHealth() < 400);
        // The bar rounds health up, e.g. 349.5 health shows as 350/400.
        assertTrue(barAbove(s, ours).endsWith(" " + (int) Math.ceil(ours.getHealth()) + "/400"));

        s.cmd(alice, "/moba timer 9:58");
        // 100 ticks is 5 s after setting the timer, after which the midboss is looked up by name.
        s.tick(100);
        LivingEntity boss = mob(s, "Midboss");
        assertTrue(barAbove(s, boss).endsWith("500/1000"));
        // A dead midboss loses its bar.
        s.host.hit(alice, boss, 5000.0);
        assertTrue(boss.isDead());
        s.tick(10);
        // Only the two tower guardians' bars remain.
        assertEquals(2, bars(s).size());

        s.cmd(alice, "/moba stop");
        s.tick(10);
        // Stopping the match removes every bar.
        assertEquals(0, bars(s).size());
        s.close();
    }
}
