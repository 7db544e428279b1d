package ru.privotix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Player;
import org.bukkit.entity.TextDisplay;
import org.bukkit.entity.Wither;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs 18 (towers, victory) and 19 (midboss, portals, /moba portalinfo). */
class TowerJobsTest {
    @TempDir File dir;

    private StandIn s;
    private Player alice, bob;
    private World w;

    @AfterEach
    void stop() { if (s != null) s.close(); }

    // Type menu slots of the editor stick (the order of MapPointType).
    private static final int FOUNTAIN_OW = 0, FOUNTAIN_NETHER = 1, T1_OW = 2, T2_OW = 3, T3_OW = 4,
            T1_NETHER = 5, T2_NETHER = 6, T3_NETHER = 7, MIDBOSS = 14, PORTAL_A = 15, PORTAL_B = 16,
            EXIT_WEST = 17, EXIT_EAST = 18;

    /** Alice (op) and Bob join; Alice takes the editor stick in mobaworld. */
    private void server() throws Exception {
        if (s == null) s = new StandIn(dir);
        alice = s.join("Alice", true);
        bob = s.join("Bob", false);
        w = s.host.world("mobaworld");
        s.cmd(alice, "/moba map edit");
        s.cmd(alice, "/moba stick");
        for (int i = 0; i < 9; i++) {
            ItemStack it = alice.getInventory().getItem(i);
            if (it != null && it.getType() == Material.BLAZE_ROD) s.host.select(alice, i);
        }
    }

    /** A point of the menu slot's type on the block above x y z, placed with the stick. */
    private void place(int x, int y, int z, int typeSlot) {
        s.host.rightClickBlock(alice, x, y, z);
        s.host.click(alice, true, typeSlot, ClickType.LEFT, -1);
    }

    /**
     * The lane runs along z 0 from the Otherworld fountain (x 0) to the Nether one (x 100); the
     * Otherworld T2 stands in the middle where the waves meet. Alice is Otherworld, Bob Nether.
     */
    private void match() throws Exception {
        server();
        place(0, 63, 0, FOUNTAIN_OW);
        place(100, 63, 0, FOUNTAIN_NETHER);
        place(10, 63, 0, T3_OW);
        place(20, 63, 0, T1_OW);
        place(52, 63, 0, T2_OW);
        place(70, 63, 0, T2_NETHER);
        place(80, 63, 0, T1_NETHER);
        place(90, 63, 0, T3_NETHER);
        place(50, 63, 50, MIDBOSS);
        place(50, 63, 20, PORTAL_A);
        place(50, 63, 80, PORTAL_B);
        place(40, 30, 50, EXIT_WEST);
        place(60, 30, 50, EXIT_EAST);
        s.cmd(alice, "/moba map save");
        s.cmd(alice, "/moba team otherworld");
        s.cmd(bob, "/moba team nether");
        s.cmd(alice, "/moba start");
        s.tick(20);
    }

    private List<Mob> guardians() {
        return w.getEntities().stream().filter(e -> e instanceof Mob && e.getCustomName() != null
                && e.getCustomName().contains("Ifrit")).map(e -> (Mob) e).toList();
    }

    /** The guardian of the tower placed above block x (all towers stand on z 0). */
    private Mob guardian(int x) {
        return guardians().stream().filter(m -> m.getLocation().getX() == x + 0.5).findFirst().orElseThrow();
    }

    private String bar(LivingEntity target) {
        return w.getEntitiesByClass(TextDisplay.class).stream()
                .filter(d -> d.getLocation().getX() == target.getLocation().getX()
                        && d.getLocation().getZ() == target.getLocation().getZ())
                .map(TextDisplay::getText).findFirst().orElse(null);
    }

    private static String sidebar(Player p, String start) {
        for (String l : p.getScoreboard().sidebarLines()) {
            String c = ChatColor.stripColor(l);
            if (c.startsWith(start)) return c;
        }
        return null;
    }

    private Wither boss() {
        return w.getEntities().stream().filter(e -> e instanceof Wither && !e.isDead())
                .map(e -> (Wither) e).findFirst().orElse(null);
    }

    private static boolean hasStar(Player p) {
        for (ItemStack it : p.getInventory().getContents()) {
            if (it != null && it.getType() == Material.NETHER_STAR && it.hasItemMeta()
                    && it.getItemMeta().getDisplayName().contains("Звезда возрождения")) return true;
        }
        return false;
    }

    /** The damage of the last hit the player took, which must have come from the guardian. */
    private static double hitBy(Player p, Mob guardian) {
        EntityDamageByEntityEvent hit = (EntityDamageByEntityEvent) p.getLastDamageCause();
        assertSame(guardian, hit.getDamager());
        return hit.getFinalDamage();
    }

    private void tp(Player p, double x, double y, double z) { p.teleport(new Location(w, x, y, z)); }

    // --- job 18: towers ---

    @Test
    void towersGuardTheirPointsShootEnemiesAndPayForTheirFall() throws Exception {
        s = new StandIn(dir);
        Player carol = s.join("Carol", false);
        s.cmd(carol, "/moba team nether");
        match();
        // One guardian per tower point; the bar holds the tier's health (capped at 1024), the
        // sidebar the tower's own health.
        assertEquals(6, guardians().size());
        Mob t1 = guardian(20);
        assertEquals(400, t1.getMaxHealth());
        assertEquals(1024, guardian(10).getMaxHealth());
        assertEquals("T3: 1800❤ (1/1)", sidebar(alice, "T3"));

        // Bob walks up to the T1: it targets him and the whole pool (8 a second) is his, while a
        // Nether player in the lobby world is skipped (issue 21).
        s.host.quit(carol);
        s.join("Carol", false);                                               // back in the lobby world, still Nether
        tp(bob, 21.5, 64, 0.5);
        s.tick(40);
        assertSame(bob, t1.getTarget());
        assertEquals(8, hitBy(bob, t1), 0.01);

        // His hits come off the tower's health: the bar and the sidebar show the same.
        s.host.hit(bob, t1, 200.0);
        s.host.hit(bob, t1, 200.0);
        s.tick(20);
        assertEquals("T1: 100❤ (1/1)", sidebar(alice, "T1"));
        assertEquals(100, t1.getHealth());
        assertTrue(ChatColor.stripColor(bar(t1)).endsWith(" 100/400"), bar(t1));

        s.host.hit(bob, t1, 200.0);
        assertTrue(t1.isDead());
        assertTrue(StandIn.chat(bob).stream().anyMatch(l -> l.startsWith("+250 gold")));
        assertEquals(4, bob.getLevel());
        s.tick(20);
        assertEquals("T1: destroyed", sidebar(alice, "T1"));
        assertNotNull(sidebar(alice, "Time:"));
        assertFalse(StandIn.chat(alice).stream().anyMatch(l -> l.startsWith("+250")));
    }

    @Test
    void teammatesNeitherHurtNorGetHurtByTheirOwnTower() throws Exception {
        match();
        Mob t1 = guardian(20);
        tp(alice, 21.5, 64, 0.5);
        s.tick(60);
        assertNull(t1.getTarget());
        assertEquals(20, alice.getHealth());
        s.host.hit(alice, t1, 100.0);
        assertEquals(400, t1.getHealth());
        assertEquals("T1: 400❤ (1/1)", sidebar(alice, "T1"));
    }

    @Test
    void t2AndT3RefusePlayersWhileNoCreepHasBeenNearFor15Seconds() throws Exception {
        match();
        Mob t1 = guardian(20), t2 = guardian(52), t3 = guardian(10);
        s.tick(320);
        s.host.hit(bob, t2, 100.0);
        assertEquals(1000, t2.getHealth());
        assertEquals("Tower is backdoor-protected - no creeps nearby for 15+ sec.", StandIn.last(bob));
        s.host.hit(bob, t3, 100.0);
        assertEquals(1024, t3.getHealth());
        s.host.hit(bob, t1, 100.0);
        assertTrue(t1.getHealth() < 400);

        // The first waves meet at the middle T2: with creeps by it, Bob's hit lands.
        s.cmd(alice, "/moba timer 0:59");
        for (int i = 0; i < 60 && !creepNear(t2); i++) s.tick(20);
        assertTrue(creepNear(t2));
        s.tick(40);
        s.host.hit(bob, t2, 100.0);
        assertTrue(t2.getHealth() < 1000);
    }

    private boolean creepNear(Mob guardian) {
        return !laneCreeps("Otherworld", guardian).isEmpty() || !laneCreeps("Nether", guardian).isEmpty();
    }

    @Test
    void thePoolIsSplitBetweenEnemyPlayersAndEnemyCreepsInRange() throws Exception {
        match();
        Mob t2 = guardian(52);
        s.cmd(alice, "/moba timer 0:59");
        for (int i = 0; i < 60 && laneCreeps("Nether", t2).size() < 2; i++) s.tick(20);
        // Bob steps in: at the next damage second the T2's 13 are shared out equally between him
        // and the Nether creeps by it.
        tp(bob, 53.5, 64, 0.5);
        List<LivingEntity> creeps = laneCreeps("Nether", t2);
        double creepBefore = creeps.get(0).getHealth();
        for (int i = 0; i < 20 && creeps.get(0).getHealth() == creepBefore; i++) s.tick(1);
        double share = 13.0 / (1 + laneCreeps("Nether", t2).size());
        assertEquals(share, creepBefore - creeps.get(0).getHealth(), 0.01);
        assertEquals(share, hitBy(bob, t2), 0.01);
        // Its own team's creeps beside them are left alone.
        assertFalse(laneCreeps("Otherworld", t2).isEmpty());
        assertTrue(laneCreeps("Otherworld", t2).stream().allMatch(c -> c.getHealth() == 30));
    }

    /** The team's lane creeps in the 3-block box round the guardian where its damage reaches. */
    private List<LivingEntity> laneCreeps(String team, Mob guardian) {
        return w.getEntities().stream().filter(e -> e instanceof LivingEntity && !e.isDead()
                && e.getCustomName() != null
                && ChatColor.stripColor(e.getCustomName()).startsWith(team + " Lane Creep")
                && Math.abs(e.getLocation().getX() - guardian.getLocation().getX()) <= 3
                && Math.abs(e.getLocation().getZ() - guardian.getLocation().getZ()) <= 3)
                .map(e -> (LivingEntity) e).toList();
    }

    @Test
    void thePlagueDoctorsTowerTalentCountsOnlyLivingTowers() throws Exception {
        match();
        for (int round = 0; round < 2; round++)                               // the draft order is random
            for (Player p : List.of(alice, bob)) if (p.hasOpenMenu()) s.host.click(p, true, p == alice ? 31 : 10, ClickType.LEFT, -1);
        s.cmd(alice, "/moba level set 20");
        s.tick(20);
        s.host.click(alice, false, 15, ClickType.LEFT, -1);                   // the tier-4 talents
        s.tick(1);
        s.host.click(alice, true, 13, ClickType.LEFT, -1);                    // +10% spell damage per living tower
        alice.closeInventory();
        tp(alice, 30.5, 64, 30.5);
        tp(bob, 30.5, 64, 34.5);
        s.host.select(alice, 0);
        s.host.rightClick(alice);                                             // Rotten Bolt with three own towers
        double three = 20 - bob.getHealth();
        guardian(20).setHealth(0);                                            // the own T1 falls
        s.tick(200);
        bob.setHealth(20);
        s.host.rightClick(alice);
        assertEquals(three / 1.3 * 1.2, 20 - bob.getHealth(), 0.01);
    }

    @Test
    void aFallenT3NamesTheWinnerAndStopsTheMatch() throws Exception {
        match();
        Mob t3 = guardian(90);
        for (int i = 0; i < 3; i++) s.host.hit(alice, t3, 1000.0);
        assertTrue(t3.isDead());
        assertTrue(StandIn.chat(bob).contains("THE MAIN TOWER OF NETHER HAS FALLEN! VICTORY FOR TEAM OTHERWORLD!"));
        assertTrue(StandIn.chat(bob).contains("Victory: Otherworld"));
        assertEquals("world", alice.getWorld().getName());
        assertNotNull(sidebar(alice, "Match not started"));
    }

    // --- job 19: midboss ---

    @Test
    void theMidbossComesAtMinute10ThroughPortalsAndRewardsItsKillersTeam() throws Exception {
        match();
        s.cmd(alice, "/moba timer 9:50");
        s.tick(40);
        assertTrue(bob.received.contains("title: §4§lСКОРО ОТКРОЕТСЯ ПОРТАЛ / §c§lНА РЕКЕ К МИДБОССУ"));
        assertNull(boss());
        s.tick(220);
        Wither boss = boss();
        assertNotNull(boss);
        assertEquals(new Location(w, 50.5, 66, 50.5), boss.getLocation());
        assertEquals(1000, boss.getMaxHealth());
        assertEquals(500, boss.getHealth());

        // One side opens at random: of a player on each river entrance, one lands in the arena
        // and goes back by stepping off the exit and on again.
        tp(alice, 50.5, 64, 20.5);
        tp(bob, 50.5, 64, 80.5);
        s.tick(20);
        Player in = alice.getLocation().getY() == 31 ? alice : bob;
        Player out = in == alice ? bob : alice;
        assertEquals(31, in.getLocation().getY());
        assertEquals(64, out.getLocation().getY());
        Location exit = in.getLocation();
        tp(in, exit.getX() + 5, 31, exit.getZ());
        s.tick(20);
        tp(in, exit.getX(), 31, exit.getZ());
        s.tick(20);
        assertEquals(64, in.getLocation().getY());

        s.host.hit(bob, boss, 10.0);
        assertSame(bob, boss.getTarget());
        s.host.hit(bob, boss, 1000.0);
        assertTrue(boss.isDead());
        assertTrue(hasStar(bob));
        assertFalse(hasStar(alice));
        assertTrue(StandIn.chat(bob).stream().anyMatch(l -> l.startsWith("+220 Gold")));
        assertEquals(5, bob.getLevel());
        assertTrue(StandIn.chat(alice).contains("Midboss defeated! Team Nether takes the reward."));

        // The portals are closed: nobody is sent through any more.
        tp(alice, 50.5, 64, 20.5);
        tp(bob, 50.5, 64, 80.5);
        s.tick(20);
        assertEquals(64, alice.getLocation().getY());
        assertEquals(64, bob.getLocation().getY());
    }

    @Test
    void theMidbossComesBackEvery5MinutesStrongerAndNotBefore() throws Exception {
        match();
        s.cmd(alice, "/moba timer 9:00");
        s.tick(60);
        assertNull(boss());
        s.cmd(alice, "/moba timer 9:59");
        s.tick(60);
        s.host.hit(bob, boss(), 1000.0);
        s.cmd(alice, "/moba timer 12:00");
        s.tick(60);
        assertNull(boss());
        s.cmd(alice, "/moba timer 14:59");
        s.tick(60);
        assertEquals(1250, boss().getMaxHealth());
        assertEquals(625, boss().getHealth());
    }

    @Test
    void portalInfoIsForOpsAndFlagsMissingPoints() throws Exception {
        server();
        s.cmd(bob, "/moba portalinfo");
        assertEquals("Operators only.", StandIn.last(bob));

        s.cmd(alice, "/moba portalinfo");
        List<String> info = StandIn.chat(alice);
        assertTrue(info.contains("Точка мидбосса: - <- НЕ ПОСТАВЛЕНА, всё остальное не работает"));
        assertTrue(info.contains("  вход (на реке): - <- не поставлен"));

        place(50, 63, 50, MIDBOSS);
        place(50, 63, 20, PORTAL_A);
        place(40, 63, 50, EXIT_WEST);
        alice.received.clear();
        s.cmd(alice, "/moba portalinfo");
        info = StandIn.chat(alice);
        assertTrue(info.contains("Точка мидбосса: 50, 64, 50"));
        assertTrue(info.contains("Центр арены (расчётный): 50, 30, 50 [config: center-y=30, radius=18]"));
        assertTrue(info.contains("  вход (на реке): 50, 64, 20"));
        assertTrue(info.contains("  ВНИМАНИЕ: выход выше сферы - похоже, точку поставили на поверхности,"));
        assertTrue(info.contains("  выход (палкой): - <- НЕ ПОСТАВЛЕН, эта сторона не работает"));
    }
}
