/*
 * Exercises the combat, death, respawn, fountain and map-protection rules by driving a running
 * plug-in through StandIn: most tests call start, which joins four players, splits them into two
 * teams, places both fountains with the stick and starts a match, then move players, deal hits,
 * advance ticks and check chat lines, health and positions. Alice and Carol are on team
 * otherworld, Bob and Dave on nether, and the helpers enemyOf and allyOf rely on that split. The
 * fields are filled by start in each test and released by stop afterwards. Two tests check Knockup
 * and PlagueDotManager directly, and only one of them creates a StandIn.
 */
package ru.privotix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Zombie;
import org.bukkit.event.entity.CreatureSpawnEvent.SpawnReason;
import org.bukkit.event.entity.EntityRegainHealthEvent.RegainReason;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.potion.PotionEffectType;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ru.privotix.combat.Knockup;
import ru.privotix.combat.PlagueDotManager;

/** Jobs 20, 21, 25 and 26 (combat, death and respawn, fountains, protection) and issue 9. */
class CombatJobsTest {
    /**
     * JUnit gives each test a fresh temporary folder, which each new StandIn receives.
     */
    @TempDir File dir;
    private StandIn s;
    private World arena, lobby;
    private Player alice, bob, carol, dave;

    /**
     * The Knockup test never creates s, so the null check keeps this from failing there.
     */
    @AfterEach void stop() { if (s != null) s.close(); }

    // --- jobs through the running plug-in ---

    @Test
    void playerKillPaysKillerFirstBloodAndAssistsTakesFromVictimAndTeammatesCannotHurt() throws Exception {
        start();
        // Carol is Alice's teammate; Bob and Dave are her enemies.
        at(alice, 50, 0); at(bob, 51, 0); at(dave, 49, 0); at(carol, 50, 1);
        s.cmd(alice, "/moba gold 400");
        // A teammate's hit does no damage, so Alice keeps all 20 health.
        s.host.hit(carol, alice, 5.0);
        assertEquals(20, alice.getHealth(), 1e-9);
        // Dave's earlier hit is what makes him an assist on the kill.
        s.host.hit(dave, alice, 5.0);
        // 30 damage is more than Alice's 20 health, so this hit kills her.
        s.host.hit(bob, alice, 30.0);
        // 400 * 25 % + 40 + first blood 100 = 240; the victim loses a quarter of it; assists 15 %.
        assertTrue(StandIn.chat(bob).contains("+240 gold (240)"));
        // Alice pays a quarter of the 240 reward: 400 - 60 = 340.
        assertTrue(StandIn.chat(alice).contains("-60 gold (340)"));
        // 15 % of 240 is 36.
        assertTrue(StandIn.chat(dave).contains("+36 gold (36)"));
        assertTrue(StandIn.chat(carol).contains("ПЕРВАЯ КРОВЬ! Bob убивает Alice!"));
        // Carol hit Alice too, but a teammate's hit earns no assist gold.
        assertFalse(StandIn.chat(carol).stream().anyMatch(l -> l.contains("gold")));
    }

    @Test
    void deadPlayerIsAGhostWithCorpseAndAllyHeadMenuThenRespawnsAtTeamSpawn() throws Exception {
        start();
        at(alice, 50, 0); at(bob, 51, 0); at(carol, 20, 5);
        ItemStack ability = alice.getInventory().getItem(0);
        s.host.hit(bob, alice, 30.0);
        s.tick(1);
        assertTrue(alice.isInvulnerable() && alice.isFlying() && alice.hasPotionEffect(PotionEffectType.INVISIBILITY));
        assertEquals("You're a ghost. Respawning in 5 sec.", StandIn.last(alice));
        assertNotNull(corpse("Alice"));
        double bobHealth = bob.getHealth();
        // As a ghost Alice cannot hurt Bob.
        s.host.hit(alice, bob, 5.0);
        assertEquals(bobHealth, bob.getHealth(), 1e-9);

        // Issue 9: the head stays in slot 0, its menu lists the online teammates, a click goes there.
        ItemStack head = alice.getInventory().getItem(0);
        assertEquals(Material.PLAYER_HEAD, head.getType());
        s.host.select(alice, 0);
        s.host.rightClick(alice);
        Inventory menu = alice.getOpenInventory().getTopInventory();
        // Only Carol is listed: Bob and Dave are enemies and Alice is excluded.
        assertEquals(List.of("Carol"), headOwners(menu));
        s.host.click(alice, true, 0, ClickType.LEFT, -1);
        assertEquals(20, alice.getLocation().getX(), 1e-9);
        assertEquals(5, alice.getLocation().getZ(), 1e-9);
        assertEquals("Teleported to Carol.", StandIn.last(alice));

        // 120 ticks is six seconds, past the five-second timer.
        s.tick(120);
        assertTrue(StandIn.chat(alice).contains("You have respawned!"));
        // 0.5 is the centre of the block at x 0 z 0 where Alice's team fountain was placed.
        assertEquals(0.5, alice.getLocation().getX(), 1e-9);
        assertEquals(0.5, alice.getLocation().getZ(), 1e-9);
        assertFalse(alice.isInvulnerable() || alice.isFlying() || alice.hasPotionEffect(PotionEffectType.INVISIBILITY));
        // The ability item returns to slot 0 in place of the head.
        assertEquals(ability, alice.getInventory().getItem(0));
        assertNull(corpse("Alice"));
    }

    @Test
    void ownFountainHealsWithinFiveBlocksAndEnemyFountainHurtsWithinEight() throws Exception {
        start();
        at(alice, 50, 0); at(bob, 51, 0);
        s.host.hit(bob, alice, 15.0);
        at(alice, 4, 3);                      // 4.3 blocks from her fountain at 0.5 0.5
        s.tick(20);
        // One second next to her fountain restores all 15 lost health.
        assertEquals(20, alice.getHealth(), 1e-9);
        at(alice, 6, 0);                      // 5.5 blocks: only the 0.5 a second of match regen
        s.host.hit(bob, alice, 10.0);
        double before = alice.getHealth();
        s.tick(20);
        assertTrue(alice.getHealth() < before + 3.6);  // at most regen and the 4 s top-up

        at(bob, 9, 0);                        // 8.5 blocks from the enemy fountain
        s.tick(20);
        // Outside eight blocks the enemy fountain does no damage at all.
        assertEquals(bob.getMaxHealth(), bob.getHealth(), 1e-9);
        at(bob, 4, 0);                        // 3.5 blocks: 2.8 five times a second
        double full = bob.getHealth();
        s.tick(20);
        assertTrue(full - bob.getHealth() >= 14 - 3.5, "" + bob.getHealth());  // 14, less regen and top-up
    }

    @Test
    void arenaBlocksAreProtectedNaturalSpawnsCancelledHungerFullAndRegenReplaced() throws Exception {
        start();
        at(alice, 50, 0);
        // The grass block under Alice in the arena cannot be broken during a match.
        assertFalse(s.host.breakBlock(alice, 50, 63, 0));
        assertEquals("The mobaworld map is protected. To edit it: /moba map edit (operators only).", StandIn.last(alice));
        assertFalse(s.host.placeBlock(alice, 50, 64, 1, Material.STONE));
        assertEquals(Material.GRASS_BLOCK, arena.getBlockAt(50, 63, 0).getType());
        assertEquals(Material.AIR, arena.getBlockAt(50, 64, 1).getType());
        alice.teleport(new Location(lobby, 3, 64, 3));
        // Blocks in the lobby world are not protected.
        assertTrue(s.host.breakBlock(alice, 3, 63, 3));

        for (World w : List.of(arena, lobby)) {
            // A naturally spawned zombie that never appears in the world's entities means the
            // spawn was cancelled, in both worlds.
            Zombie natural = w.spawn(new Location(w, 30, 64, 30), Zombie.class, null, SpawnReason.NATURAL);
            assertFalse(w.getEntities().contains(natural));
        }

        at(alice, 50, 0); at(bob, 51, 0);
        s.host.hit(bob, alice, 10.0);
        double before = alice.getHealth();
        // The vanilla satiated heal is cancelled and restores nothing.
        assertEquals(0, alice.heal(1, RegainReason.SATIATED), 1e-9);
        // 80 ticks is four seconds.
        s.tick(80);
        // Four seconds: 0.5 a second of match regen and one 3 HP top-up; vanilla's +1 is cancelled.
        assertEquals(before + 5, alice.getHealth(), 1e-9);
        // 600 ticks is thirty seconds, after which hunger is still full.
        s.tick(600);
        assertEquals(20, alice.getFoodLevel());

        s.cmd(alice, "/moba stop");
        at(bob, 50, 2);
        // The arena stays protected after the match stops.
        assertFalse(s.host.breakBlock(bob, 50, 63, 2));
        // Alice, joined with the flag set to true, turns on map editing and can then break the
        // block.
        s.cmd(alice, "/moba map edit");
        at(alice, 50, 0);
        assertTrue(s.host.breakBlock(alice, 50, 63, 0));
    }

    // --- rules and error paths ---

    @Test
    void firstBloodPaysOnceAndAnAssistNeedsAHitWithinTenSeconds() throws Exception {
        start();
        at(alice, 50, 0); at(bob, 51, 0); at(dave, 49, 0); at(carol, 50, 2);
        // Carol starts with no gold, so Bob earns 0 + 40 + first blood 100 = 140, and the quarter
        // of 35 she owes clamps at 0.
        s.host.hit(bob, carol, 30.0);
        assertTrue(StandIn.chat(bob).contains("+140 gold (140)"));
        assertTrue(StandIn.chat(carol).contains("-35 gold (0)"));  // not below zero
        s.host.hit(dave, alice, 5.0);
        // 220 ticks is eleven seconds, so Dave's hit falls outside the assist window.
        s.tick(220);
        s.host.hit(bob, alice, 30.0);
        String reward = StandIn.chat(bob).stream().filter(l -> l.contains(" gold (")).reduce((a, b) -> b).orElseThrow();
        // The amount sits between the leading sign and the first space.
        int paid = Integer.parseInt(reward.substring(1, reward.indexOf(' ')));
        assertTrue(paid >= 40 && paid < 100, reward);   // 25 % of a few seconds' income + 40, no bonus
        assertFalse(StandIn.chat(dave).stream().anyMatch(l -> l.contains(" gold (")));
        // Only one broadcast so far: first blood is announced once in a match.
        assertEquals(1, s.out.stream().filter(l -> l.startsWith("[broadcast]")).count());
        // Issue 23: the next match has a first blood of its own.
        s.tick(1);
        s.cmd(alice, "/moba stop");
        // Teams are chosen again before the second match starts.
        s.cmd(alice, "/moba team otherworld");
        s.cmd(bob, "/moba team nether");
        s.cmd(alice, "/moba start");
        s.tick(2);
        at(alice, 50, 0); at(bob, 51, 0);
        s.host.hit(bob, alice, 30.0);
        // A second identical line shows the bonus paid again and Bob's balance starting afresh.
        assertEquals(2, StandIn.chat(bob).stream().filter(l -> l.equals("+140 gold (140)")).count());
        assertEquals(2, s.out.stream().filter(l -> l.startsWith("[broadcast]")).count());
    }

    @Test
    void respawnTimerGrowsWithMatchTimeUpToThirtySeconds() throws Exception {
        start();
        at(alice, 50, 0); at(bob, 51, 0); at(carol, 50, 2);
        // With the match clock at 7:00 the respawn wait is 18 seconds.
        s.cmd(alice, "/moba timer 7:00");
        s.host.hit(bob, alice, 30.0);
        s.tick(1);
        assertEquals("You're a ghost. Respawning in 18 sec.", StandIn.last(alice));
        // At 20:00 the wait is capped at 30 seconds.
        s.cmd(alice, "/moba timer 20:00");
        s.host.hit(bob, carol, 30.0);
        s.tick(1);
        assertEquals("You're a ghost. Respawning in 30 sec.", StandIn.last(carol));
    }

    @Test
    void allyMenuWithoutAlliesAllyGoneAndUnstuck() throws Exception {
        start();
        s.cmd(bob, "/moba unstuck");
        // Bob is alive and free, so unstuck refuses.
        assertTrue(StandIn.last(bob).startsWith("You're not stuck"));

        at(dave, 40, 0); at(alice, 41, 0);
        s.host.hit(alice, dave, 30.0);              // Bob's only ally is a ghost (issue 27)
        at(bob, 50, 0); at(alice, 51, 0);
        s.host.hit(alice, bob, 30.0);
        s.tick(1);
        s.host.select(bob, 0);
        s.host.rightClick(bob);
        // With Dave a ghost, the menu does not open and a message is shown instead.
        assertEquals("No living allies online to teleport to.", StandIn.last(bob));
        s.cmd(bob, "/moba unstuck");
        // Unstuck revives the ghost at the arena's world spawn and removes his corpse.
        assertEquals("Emergency respawn - something went wrong, but you're back in the game.", StandIn.last(bob));
        assertFalse(bob.isInvulnerable() || bob.isFlying());
        assertEquals(arena.getSpawnLocation().getX(), bob.getLocation().getX(), 1e-9);
        assertNull(corpse("Bob"));

        at(alice, 60, 0); at(bob, 61, 0);
        s.host.hit(bob, alice, 30.0);
        s.tick(1);
        s.host.select(alice, 0);
        s.host.rightClick(alice);
        // Carol logs out while Alice's menu still shows her head.
        s.host.quit(carol);
        s.host.click(alice, true, 0, ClickType.LEFT, -1);
        assertEquals("That ally is no longer online.", StandIn.last(alice));

        s.host.quit(alice);                         // a ghost logs out and back in (issue 36, find 12)
        s.tick(20);
        alice = s.join("Alice", true);
        // After rejoining Alice is neither invulnerable nor allowed to fly, and she has no corpse
        // and no head item.
        assertFalse(alice.isInvulnerable() || alice.getAllowFlight());
        assertNull(corpse("Alice"));
        assertFalse(alice.getInventory().contains(Material.PLAYER_HEAD));
    }

    @Test
    void fallingBelowSixtyInTheArenaKillsAndRespawnsAtTheTeamSpawn() throws Exception {
        start();
        bob.teleport(new Location(lobby, 50, 64, 0));
        // A drop below 60 in the lobby world has no effect.
        s.host.move(bob, new Location(lobby, 50, 55, 0));
        assertFalse(bob.isInvulnerable());

        at(alice, 50, 0);
        s.host.move(alice, new Location(arena, 50, 55, 0));
        s.tick(1);
        assertEquals(64, alice.getLocation().getY(), 1e-9);  // lifted above the top block first
        s.tick(2);
        // Two ticks later Alice is a ghost with the normal five-second wait.
        assertEquals("You're a ghost. Respawning in 5 sec.", StandIn.last(alice));
        s.tick(110);
        assertEquals(0.5, alice.getLocation().getX(), 1e-9);
        // A fall pays and takes no gold, since nobody made the kill.
        assertFalse(StandIn.chat(alice).stream().anyMatch(l -> l.contains("gold")));
    }

    @Test
    void revivalStarRespawnsAtTheDeathSpotAfterFiveSecondsWithoutGoldLoss() throws Exception {
        start(() -> place(50, 30, 14));        // midboss point
        // The clock is set two seconds short of 9:58 plus 100 ticks, that is five seconds, so the
        // wither midboss appears before the loop looks for it.
        s.cmd(alice, "/moba timer 9:58");
        s.tick(100);
        LivingEntity boss = null;
        for (Entity e : arena.getEntities()) if (e.getType() == EntityType.WITHER) boss = (LivingEntity) e;
        // 5000 damage kills the boss, and the killer gets the revival star.
        s.host.hit(alice, boss, 5000.0);
        assertTrue(hasStar(alice));

        at(alice, 50, 0); at(bob, 51, 0);
        s.host.hit(bob, alice, 30.0);
        // Dying uses up the star.
        assertFalse(hasStar(alice));
        assertTrue(StandIn.chat(bob).stream().anyMatch(l -> l.startsWith("+") && l.contains(" gold ")));
        // Bob is still paid, but Alice loses no gold.
        assertFalse(StandIn.chat(alice).stream().anyMatch(l -> l.startsWith("-")));
        s.tick(1);
        assertEquals("You're a ghost. Respawning in 5 sec.", StandIn.last(alice));  // not the 10-minute 23 s
        s.tick(110);
        assertTrue(StandIn.chat(alice).contains("You have respawned!"));
        // She comes back at x 50, where she died, not at the team spawn.
        assertEquals(50, alice.getLocation().getX(), 1e-9);
    }

    @Test
    void priestReincarnatesAtTheDeathSpotAfterThreeSecondsOncePerCooldown() throws Exception {
        start();
        // Grid slot 29 is the priest hero, as the reincarnation message below shows.
        Player priest = pick(29);
        Player enemy = enemyOf(priest);
        at(priest, 50, 0); at(enemy, 51, 0);
        s.host.hit(enemy, priest, 30.0);
        s.tick(1);
        assertTrue(StandIn.chat(priest).contains("Реинкарнация! Возрождение на месте гибели через 3 сек."));
        assertEquals("You're a ghost. Respawning in 3 sec.", StandIn.last(priest));
        // 70 ticks is 3.5 seconds, just past the three-second wait.
        s.tick(70);
        assertTrue(StandIn.chat(priest).contains("You have respawned!"));
        assertEquals(50, priest.getLocation().getX(), 1e-9);

        // A second death during the cooldown gives the ordinary five-second wait.
        s.host.hit(enemy, priest, 30.0);
        s.tick(1);
        assertEquals("You're a ghost. Respawning in 5 sec.", StandIn.last(priest));
    }

    @Test
    void warlordRoarKnocksEnemiesUpAndSlowsThemOnLanding() throws Exception {
        start();
        Player warlord = pick(10);
        Player enemy = enemyOf(warlord), ally = allyOf(warlord);
        at(warlord, 50, 0); at(enemy, 52, 0); at(ally, 49, 0);
        s.host.select(warlord, 3);
        s.host.rightClick(warlord);
        double top = 0;
        // The enemy's height is sampled over three seconds to find the top of the launch.
        for (int i = 0; i < 60; i++) { s.tick(1); top = Math.max(top, enemy.getLocation().getY()); }
        assertTrue(top > 75, "top " + top);   // about 12 blocks up
        // The enemy has landed back on the surface at y 64 and is slowed.
        assertEquals(64, enemy.getLocation().getY(), 1e-9);
        assertTrue(enemy.hasPotionEffect(PotionEffectType.SLOWNESS));
        // The ally beside the warlord is neither lifted nor slowed.
        assertEquals(64, ally.getLocation().getY(), 1e-9);
        assertFalse(ally.hasPotionEffect(PotionEffectType.SLOWNESS));
    }

    @Test
    void knockupLevelsClampAndGiveTheirHeight() {
        // Level 0 clamps up to LEVEL_1 and level 7 down to LEVEL_3.
        assertEquals(Knockup.LEVEL_1, Knockup.ofLevel(0));
        assertEquals(Knockup.LEVEL_3, Knockup.ofLevel(7));
        assertEquals(0.8, Knockup.LEVEL_1.launchVelocity(), 1e-9);
    }

    @Test
    void plagueBoltPoisonOnAnUndeadCreepIsThePluginsDot() throws Exception {
        start(() -> place(50, 12, 8));         // small Otherworld camp: zombies and skeletons
        Player doctor = pick(31);
        at(doctor, 50, 10);
        s.host.select(doctor, 0);
        s.host.rightClick(doctor);
        s.host.select(doctor, 8);
        LivingEntity creep = null;
        for (Entity e : arena.getEntities())
            if (e instanceof LivingEntity le && !(e instanceof Player) && !(e instanceof ArmorStand) && le.getHealth() < le.getMaxHealth()) creep = le;
        assertNotNull(creep);
        // No vanilla poison is on the creep; the loss comes from the plug-in's own DoT.
        assertFalse(creep.hasPotionEffect(PotionEffectType.POISON));
        double before = creep.getHealth();
        s.tick(20);
        assertEquals(before - 1.6, creep.getHealth(), 1e-6);  // 0.8 x (amplifier 1 + 1) a second
    }

    @Test
    void dotManagerRules() throws Exception {
        // Only a server and the arena world are created; no match runs.
        s = new StandIn(dir);
        arena = s.host.world("mobaworld");
        PlagueDotManager dots = new PlagueDotManager();
        Zombie zombie = arena.spawn(new Location(arena, 10, 64, 10), Zombie.class);
        LivingEntity witherSkeleton = arena.spawn(new Location(arena, 12, 64, 10), EntityType.WitherSkeleton.class);
        Player pat = s.join("Pat", false);
        dots.applyPoison(zombie, null, 100, 1);
        dots.applyPoison(zombie, null, 200, 1);       // same strength: one DoT, only longer
        dots.applyPoison(zombie, null, 100, 0);       // another strength adds up
        dots.applyWither(witherSkeleton, null, 100, 1);
        dots.applyPoison(pat, null, 100, 0);
        // Undead creeps get no potion effect, but the player does.
        assertFalse(zombie.hasPotionEffect(PotionEffectType.POISON));
        assertFalse(witherSkeleton.hasPotionEffect(PotionEffectType.WITHER));
        assertTrue(pat.hasPotionEffect(PotionEffectType.POISON));
        dots.tick(s.host.server);
        // 0.8 × (1 + 1) + 0.8 × (0 + 1) = 2.4: both poison strengths land in a single tick.
        assertEquals(20 - 2.4, zombie.getHealth(), 1e-9);
        assertEquals(20 - 1.0, witherSkeleton.getHealth(), 1e-9);
        dots.clearAll();
        // After clearAll a further tick deals no damage.
        dots.tick(s.host.server);
        assertEquals(20 - 2.4, zombie.getHealth(), 1e-9);
    }

    // --- helpers ---

    private void start() throws Exception { start(() -> { }); }

    /** Four players on two teams, both fountains (and any extra point) placed with the stick, match started. */
    private void start(Runnable extraPoints) throws Exception {
        s = new StandIn(dir);
        arena = s.host.world("mobaworld");
        lobby = s.host.world("world");
        alice = s.join("Alice", true);
        bob = s.join("Bob", false);
        carol = s.join("Carol", false);
        dave = s.join("Dave", false);
        s.cmd(alice, "/moba team otherworld");
        s.cmd(carol, "/moba team otherworld");
        s.cmd(bob, "/moba team nether");
        s.cmd(dave, "/moba team nether");
        // Alice stands in the arena so the stick can place points there.
        alice.teleport(new Location(arena, 0, 64, 0));
        s.cmd(alice, "/moba stick");
        // Menu slot 0 puts Alice's team fountain at block x 0 z 0, and slot 1 the enemy fountain
        // at x 100 z 0.
        place(0, 0, 0);
        place(100, 0, 1);
        extraPoints.run();
        s.cmd(alice, "/moba start");
        // Two ticks let the match finish starting.
        s.tick(2);
    }

    /** The stick (slot 0) on the block at x 63 z, then the point type in the menu. */
    private void place(int x, int z, int typeSlot) {
        s.host.select(alice, 0);
        // y 63 is the top block the players stand on at y 64.
        s.host.rightClickBlock(alice, x, 63, z);
        s.host.click(alice, true, typeSlot, ClickType.LEFT, -1);
    }

    /** The first drafter (the order is random) picks the hero in the grid slot; all menus closed. */
    private Player pick(int gridSlot) {
        Player first = null;
        // Picks a player whose chat shows "Your turn!"; if several do, the last in list order
        // wins.
        for (Player p : List.of(alice, bob, carol, dave))
            if (StandIn.chat(p).stream().anyMatch(l -> l.startsWith("Your turn!"))) first = p;
        s.host.click(first, true, gridSlot, ClickType.LEFT, -1);
        // Closing every menu leaves the players free to act.
        for (Player p : List.of(alice, bob, carol, dave)) s.host.closeInventory(p);
        return first;
    }

    /**
     * Alice and Carol are on one team, so their enemy is Bob; everyone else's is Alice.
     */
    private Player enemyOf(Player p) { return p == alice || p == carol ? bob : alice; }

    /**
     * Pairs Alice with Carol and Bob with Dave.
     */
    private Player allyOf(Player p) { return p == alice ? carol : p == carol ? alice : p == bob ? dave : bob; }

    /**
     * y 64 is just above the top block at y 63.
     */
    private void at(Player p, double x, double z) { p.teleport(new Location(arena, x, 64, z)); }

    private ArmorStand corpse(String name) {
        // A corpse is an armor stand named after the dead player.
        for (Entity e : arena.getEntities()) if (e instanceof ArmorStand a && name.equals(a.getCustomName())) return a;
        return null;
    }

    private static List<String> headOwners(Inventory menu) {
        List<String> r = new ArrayList<>();
        for (ItemStack i : menu.getContents())
            if (i != null && i.getItemMeta() instanceof SkullMeta m) r.add(m.getOwningPlayer().getName());
        return r;
    }

    private static boolean hasStar(Player p) {
        for (ItemStack i : p.getInventory().getContents())
            if (i != null && i.hasItemMeta() && i.getItemMeta().getDisplayName().contains("Звезда возрождения")) return true;
        return false;
    }
}
