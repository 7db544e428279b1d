/*
 * Plays the hero draft, the nine heroes' abilities, levels and talents through a StandIn instance.
 * The start helper joins Alice (op, Otherworld), Bob (Nether) and, if asked, Carol (Otherworld),
 * then starts the match, which opens the draft grid. pickAll clicks each player's hero over
 * several rounds, because the turn order is random and out-of-turn clicks are refused. match then
 * places the three players in a fixed layout, so range and direction checks line up. Abilities sit
 * in hotbar slots 0 to 3 and are cast by selecting the slot and right-clicking. Results are read
 * from health, potion effects, inventory items, the world's effect log and the chat and action-bar
 * lines each player received.
 */
package ru.privotix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.Arrow;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs 11-13: the hero draft, the nine heroes' abilities, levels and talents. */
class HeroJobsTest {
    // Hero icons in the draft grid.
    private static final int WARLORD = 10, STORMCALLER = 11, GUARDIAN = 12, HUNTER = 13,
            BERSERK = 28, PRIEST = 29, DIGGER = 30, PLAGUE_DOCTOR = 31, WITHER = 46;

    /**
     * Each test gets a new temporary directory, so the stats report is always game1.txt.
     */
    @TempDir File dir;
    /**
     * The helpers create s and the players lazily, so a test may set some of them up itself first.
     */
    private StandIn s;
    private Player alice, bob, carol;
    private World arena;

    /**
     * Closing only happens if a StandIn was created.
     */
    @AfterEach void stop() { if (s != null) s.close(); }

    // ---------------------------------------------------------------- draft (job 11)

    @Test
    void draftAlternatesTurnsPicksHeroesAndReportsThem() throws Exception {
        start(false);
        // The draft order is random, so the first picker is whoever was told "Your turn".
        Player first = StandIn.chat(alice).stream().anyMatch(l -> l.contains("Your turn")) ? alice : bob;
        Player second = first == alice ? bob : alice;
        // The second player's open grid shows the status panes: slot 6 names the current picker,
        // with its timer in the lore, and slot 17 shows who is next.
        Inventory grid = second.getOpenInventory().getTopInventory();
        assertEquals(first.getName(), name(grid.getItem(6)));
        assertTrue(lore(grid.getItem(6)).contains("Picking now - 45 sec."));
        assertTrue(lore(grid.getItem(17)).contains("Next up"));

        click(second, WARLORD);
        assertTrue(StandIn.last(second).contains("not your turn"));
        // After the refused click, slot 0 still holds the blaze powder that ability() treats as no
        // hero.
        assertEquals(Material.BLAZE_POWDER, second.getInventory().getItem(0).getType());

        click(first, WARLORD);
        assertEquals(List.of("Dash", "War Cry", "Relentless Onslaught", "Furious Roar"), hotbarNames(first));
        assertTrue(StandIn.chat(second).contains("► " + first.getName() + " (" + teamOf(first) + ") picked a hero: Warlord"));
        assertTrue(StandIn.chat(second).stream().anyMatch(l -> l.startsWith("Your turn!")));
        // After the pick, the pane next to the picker's name shows the chosen hero's icon.
        assertEquals(Material.IRON_AXE, grid.getItem(6 + 1).getType());     // the status pane shows the hero

        click(first, STORMCALLER);
        assertTrue(StandIn.last(first).contains("not your turn"));

        // The second player is on the other team, so the hero just taken can still be picked here.
        click(second, WARLORD);                       // a hero is taken in its own team only (issue 36, find 3)
        assertEquals("Dash", hotbarNames(second).get(0));
        assertTrue(StandIn.chat(first).contains("Draft complete. Go!"));
        assertFalse(first.hasOpenMenu());

        s.cmd(alice, "/moba stop");
        // Stopping the match writes the report; split with limit -1 keeps trailing empty parts, so
        // length - 1 counts every occurrence of the hero label.
        String report = Files.readString(new File(dir, "plugins/MobaPlugin/stats/game1.txt").toPath());
        assertEquals(2, report.split("герой: Воин", -1).length - 1, report);
    }

    @Test
    void draftTimeOutPicksAFreeHeroAtRandom() throws Exception {
        start(false);
        // 45 s of pick time plus one more second, so the first turn's timer has surely run out.
        s.tick(45 * 20 + 20);
        Player first = StandIn.chat(alice).stream().anyMatch(l -> l.startsWith("Time's up")) ? alice : bob;
        assertTrue(StandIn.chat(first).stream().anyMatch(l -> l.startsWith("Time's up - a hero was picked for you: ")));
        assertNotNull(ability(first, 0));
        // The second turn runs out the same way; ability slot 3 is then filled for both players.
        s.tick(45 * 20 + 20);
        assertTrue(StandIn.chat(alice).contains("Draft complete. Go!"));
        assertNotNull(ability(alice, 3));
        assertNotNull(ability(bob, 3));
    }

    @Test
    void heroCommandAndAdminSlotOpenTheGridOutsideTheDraft() throws Exception {
        s = new StandIn(dir);
        Player dan = s.join("Dan", true);
        // Before any match, the hero command is refused.
        s.cmd(dan, "/moba hero");
        assertTrue(StandIn.last(dan).contains("only be picked during a match"));
        start(false);
        // -1 makes pickAll skip Carol, who was not asked for.
        pickAll(WARLORD, HUNTER, -1);

        s.cmd(dan, "/moba");
        // Slot 32 of the /moba toolkit joins the Nether team during the match.
        click(dan, 32);                               // toolkit: join Nether during the match
        s.cmd(dan, "/moba hero");
        assertTrue(dan.getOpenInventory().getTitle().contains("Draft"), dan.getOpenInventory().getTitle());
        s.host.closeInventory(dan);
        // One tick lets the close take effect; outside the draft, the grid stays closed.
        s.tick(1);
        assertFalse(dan.hasOpenMenu());               // outside the draft the grid may be closed
        s.cmd(dan, "/moba");
        click(dan, 21);                               // toolkit: my hero
        assertTrue(dan.getOpenInventory().getTitle().contains("Draft"), dan.getOpenInventory().getTitle());
        // Hunter is already Bob's in the Nether team, which Dan has just joined, so the pick is
        // refused.
        click(dan, HUNTER);
        assertTrue(StandIn.last(dan).contains("is already taken"));
        click(dan, GUARDIAN);
        assertEquals("Shield Bash", hotbarNames(dan).get(0));
        assertFalse(dan.hasOpenMenu());

        // Once Dan has a hero, both the command and the toolkit slot refuse to open the grid
        // again.
        s.cmd(dan, "/moba hero");
        assertTrue(StandIn.last(dan).startsWith("Your hero is already picked: "));
        s.cmd(dan, "/moba");
        click(dan, 21);
        assertTrue(StandIn.last(dan).startsWith("Hero already picked: "));
    }

    // ---------------------------------------------------------------- abilities (job 12)

    @Test
    void warlordAbilities() throws Exception {
        // Alice faces +z with Bob 4 blocks ahead as the enemy and Carol 3 blocks to her side as an
        // ally.
        match(WARLORD, HUNTER, GUARDIAN);
        cast(alice, 1);                                                       // War Cry
        assertTrue(bob.getHealth() < 20);
        assertNotNull(bob.getPotionEffect(PotionEffectType.WEAKNESS));
        assertNotNull(alice.getPotionEffect(PotionEffectType.STRENGTH));
        // Carol keeps full health, so War Cry touched only the enemy.
        assertEquals(20, carol.getHealth());
        cast(alice, 2);
        assertTrue(StandIn.last(alice).contains("passive ability, no casting needed"));
        cast(alice, 3);                                                       // Furious Roar: knockup level 3
        s.tick(5);
        // Bob starts at y 64; after 5 ticks he is more than 4 blocks up.
        assertTrue(bob.getLocation().getY() > 68, bob.getLocation().toString());
        s.tick(60);
        // After 60 ticks he has landed; an amplifier of 1 is Slowness II.
        assertEquals(1, bob.getPotionEffect(PotionEffectType.SLOWNESS).getAmplifier());   // slowed on landing
        cast(alice, 0);                                                       // Dash
        s.tick(10);
        // Dash moves Alice more than 5 blocks along +z in 10 ticks.
        assertTrue(alice.getLocation().getZ() > 6, alice.getLocation().toString());
        cast(alice, 0);
        // The second Dash, cast straight away, is refused, and the cooldown is shown on the action
        // bar.
        assertTrue(bar(alice).startsWith("Dash on cooldown: "), bar(alice));
    }

    @Test
    void stormcallerAbilities() throws Exception {
        match(STORMCALLER, HUNTER, GUARDIAN);
        cast(alice, 0);                                                       // Bolt: 7 (x0.75 on players)
        // 7 damage times 0.75 on players is 5.25, so 20 - 5.25 = 14.75.
        assertEquals(14.75, bob.getHealth(), 0.01);
        cast(alice, 1);                                                       // Storm Cloud
        assertEquals(1, bob.getPotionEffect(PotionEffectType.SLOWNESS).getAmplifier());
        cast(alice, 3);                                                       // Wrath: lightning, Slowness III to both
        assertTrue(arena.effects.contains("lightning @ 0 64 4"));
        assertEquals(2, bob.getPotionEffect(PotionEffectType.SLOWNESS).getAmplifier());
        assertEquals(2, alice.getPotionEffect(PotionEffectType.SLOWNESS).getAmplifier());
        assertEquals(20, carol.getHealth());
        // A 90 s cooldown does not fit a stack, so the item shows 64.
        assertEquals(64, alice.getInventory().getItem(3).getAmount());        // 90 s shown as 64
        cast(alice, 2);
        assertTrue(StandIn.last(alice).contains("passive ability"));
        // Strikes are counted before the wait, so a larger count after 100 ticks shows the passive
        // fired without a cast.
        long strikes = arena.effects.stream().filter(e -> e.equals("particle CRIT @ 0 65 4")).count();
        s.tick(100);                                                          // Storm Charge strikes on its own
        assertTrue(arena.effects.stream().filter(e -> e.equals("particle CRIT @ 0 65 4")).count() > strikes);
    }

    @Test
    void guardianAbilities() throws Exception {
        match(GUARDIAN, HUNTER, PRIEST);
        // Bob selects hotbar slot 8 before his melee hits here and in the following tests.
        s.host.select(bob, 8);
        s.host.hit(bob, carol, 12.0);
        // 12 damage times 0.75 on players is 9, and the aura's 15 % cut leaves 7.65, so Carol
        // keeps 12.35.
        assertEquals(20 - 12 * 0.75 * 0.85, carol.getHealth(), 0.01);         // the aura: -15 % near the Guardian
        cast(alice, 0);                                                       // Shield Bash
        assertEquals(20 - 4.5, bob.getHealth(), 0.01);
        assertEquals(1, alice.getPotionEffect(PotionEffectType.ABSORPTION).getAmplifier());
        // Absorption II here gives 8 absorption points.
        assertEquals(8, alice.getAbsorptionAmount(), 0.01);
        s.tick(10);
        assertTrue(bob.getLocation().getZ() > 6, bob.getLocation().toString());   // pushed back
        cast(alice, 1);                                                       // Healing Wave: +3 hearts
        // Healing Wave adds 6 health (3 hearts) to Carol's 12.35, giving 18.35.
        assertEquals(20 - 12 * 0.75 * 0.85 + 6, carol.getHealth(), 0.01);
        // Bob was pushed away by Shield Bash, so he is put back 4 blocks ahead for Shackles.
        bob.teleport(new Location(arena, 0.5, 64, 4.5));
        cast(alice, 2);                                                       // Shackles
        assertEquals(2, bob.getPotionEffect(PotionEffectType.SLOWNESS).getAmplifier());
        cast(alice, 3);
        assertTrue(StandIn.last(alice).contains("passive ability"));
    }

    @Test
    void hunterAbilities() throws Exception {
        match(HUNTER, WARLORD, GUARDIAN);
        cast(alice, 0);                                                       // Snare Web, 14 blocks ahead
        // The web is a 3 by 3 square around x 0 at z 13 to 15, about 14 blocks ahead of Alice at z
        // 0.5.
        for (int x = -1; x <= 1; x++) for (int z = 13; z <= 15; z++) assertEquals(Material.COBWEB, arena.getTypeAt(x, 64, z));
        s.tick(100);
        // After 100 ticks (5 s) the web is gone.
        assertEquals(Material.AIR, arena.getTypeAt(0, 64, 14));
        cast(alice, 1);                                                       // Precise Shot
        assertEquals(1, arena.getEntitiesByClass(Arrow.class).size());
        s.tick(5);
        // Bob is 4 blocks away, so the shot deals more than 10.
        assertTrue(bob.getHealth() < 20 - 10, "" + bob.getHealth());          // 10 + 1 per block flown
        cast(alice, 3);                                                       // Diamond Eye
        assertTrue(StandIn.last(alice).startsWith("Diamond Eye!"));
        cast(alice, 2);
        assertTrue(StandIn.last(alice).contains("passive ability"));
        cast(alice, 1);
        assertTrue(bar(alice).contains("on cooldown"));
    }

    @Test
    void berserkAbilities() throws Exception {
        match(BERSERK, HUNTER, GUARDIAN);
        cast(alice, 0);
        // Retribution needs a charge, and Alice has not been hit yet.
        assertTrue(StandIn.last(alice).startsWith("No charge yet"));
        s.host.select(bob, 8);
        s.host.hit(bob, alice, 8.0);                                          // Retribution charges from the hit
        cast(alice, 0);
        // Bob's 8-damage hit charged Retribution with 6.
        assertTrue(StandIn.chat(alice).contains("RETRIBUTION! Damage: 6"), StandIn.chat(alice).toString());
        assertTrue(bob.getHealth() < 20);
        cast(alice, 1);                                                       // Terrifying Roar
        assertEquals(1, bob.getPotionEffect(PotionEffectType.WEAKNESS).getAmplifier());
        assertEquals(1, bob.getPotionEffect(PotionEffectType.SLOWNESS).getAmplifier());
        s.tick(3);
        // The roar lifts Bob above y 65 within 3 ticks.
        assertTrue(bob.getLocation().getY() > 65);
        cast(alice, 3);
        assertTrue(StandIn.last(alice).startsWith("RAMPAGE!"));
        cast(alice, 2);
        assertTrue(StandIn.last(alice).contains("passive ability"));
        // Counterstrike deals back the hit as it landed, without Alice's own hit modifiers (issue 36, find 6).
        s.tick(20 * 7);
        s.host.select(alice, 8);
        long strikes = StandIn.chat(alice).stream().filter(l -> l.startsWith("Counterstrike!")).count();
        // Counterstrike does not fire on every hit, so Bob hits up to 40 times, with both players
        // healed each time, until a new "Counterstrike!" line appears.
        for (int i = 0; i < 40 && StandIn.chat(alice).stream().filter(l -> l.startsWith("Counterstrike!")).count() == strikes; i++) {
            alice.setHealth(20);
            bob.setHealth(20);
            s.host.hit(bob, alice, 8.0);
        }
        assertEquals("Counterstrike! 8", StandIn.last(alice));
        // 20 - 7.5 = 12.5 is where the returned hit must leave Bob.
        assertEquals(20 - 7.5, bob.getHealth(), 0.01);                      // his hit before Alice's reductions
    }

    @Test
    void priestAbilities() throws Exception {
        match(PRIEST, HUNTER, WARLORD);
        s.host.select(bob, 8);
        // Carol takes 16 times 0.75 = 12, and Alice takes 4 times 0.75 = 3, so Carol is the more
        // wounded.
        s.host.hit(bob, carol, 16.0);
        s.host.hit(bob, alice, 4.0);
        cast(alice, 0);                                                       // Healing Word: the most wounded ally
        // Healing Word gives Carol 8, from 8 to 16, and leaves Alice at 17.
        assertEquals(20 - 16 * 0.75 + 8, carol.getHealth(), 0.01);
        assertEquals(17, alice.getHealth(), 0.01);
        cast(alice, 1);                                                       // Smite: 7 to Bob, +2 to herself
        assertEquals(20 - 7 * 0.75, bob.getHealth(), 0.01);
        // Smite deals 7 times 0.75 = 5.25 to Bob and heals Alice by 2, from 17 to 19.
        assertEquals(19, alice.getHealth(), 0.01);
        cast(alice, 2);
        assertTrue(StandIn.last(alice).contains("passive ability"));
        s.host.hit(bob, alice, 100.0);                                        // Reincarnation on death
        // Two ticks let the death be handled before the Reincarnation line is checked.
        s.tick(2);
        assertTrue(StandIn.chat(alice).stream().anyMatch(l -> l.startsWith("Реинкарнация!")));
    }

    @Test
    void diggerAbilities() throws Exception {
        match(DIGGER, HUNTER, GUARDIAN);
        cast(alice, 0);                                                       // Quake: knockup level 2
        // Quake deals 5 times 0.75 = 3.75.
        assertEquals(20 - 3.75, bob.getHealth(), 0.01);
        s.tick(3);
        assertTrue(bob.getLocation().getY() > 66);
        // 60 ticks let Bob land before he is put back 4 blocks ahead for the wall.
        s.tick(60);
        bob.teleport(new Location(arena, 0.5, 64, 4.5));
        cast(alice, 1);                                                       // Stone Wall 2.5 blocks ahead
        s.host.move(bob, new Location(arena, 0.5, 64, 3.2));
        s.tick(4);
        // Bob tries to walk to z 3.2 inside the wall and ends up pushed out at z 3.65.
        assertEquals(3.65, bob.getLocation().getZ(), 0.01);                   // pushed out of the wall
        s.tick(100);
        s.host.move(bob, new Location(arena, 0.5, 64, 3.2));
        s.tick(4);
        // 100 ticks (5 s) later the same move is no longer blocked.
        assertEquals(3.2, bob.getLocation().getZ(), 0.01);                    // the wall is gone after 5 s
        cast(alice, 3);                                                       // Collapse
        // An amplifier of 3 is Slowness IV.
        assertEquals(3, bob.getPotionEffect(PotionEffectType.SLOWNESS).getAmplifier());
        cast(alice, 2);
        assertTrue(StandIn.last(alice).contains("passive ability"));
    }

    @Test
    void plagueDoctorAbilities() throws Exception {
        match(PLAGUE_DOCTOR, HUNTER, GUARDIAN);
        cast(alice, 3);                                                       // Decay needs a target below 20 %
        assertTrue(bar(alice).startsWith("No target below 20% health"));
        cast(alice, 0);                                                       // Rotten Bolt
        assertEquals(17, bob.getHealth(), 0.01);
        assertEquals(1, bob.getPotionEffect(PotionEffectType.POISON).getAmplifier());
        cast(alice, 1);                                                       // Aura of Suffering
        assertTrue(StandIn.last(alice).startsWith("Aura of Suffering!"));
        // The poison is removed so any further loss over the next 20 ticks comes from the aura
        // alone.
        bob.removePotionEffect(PotionEffectType.POISON);
        double before = bob.getHealth();
        s.tick(20);
        assertTrue(bob.getHealth() < before, bob.getHealth() + " vs " + before);
        cast(alice, 2);
        assertTrue(StandIn.last(alice).contains("passive ability"));
        s.host.select(carol, 8);
        // Dividing by 0.75 cancels the player damage cut, so Bob lands at exactly 3 of 20 (15 %),
        // below Decay's 20 % limit.
        s.host.hit(carol, bob, (bob.getHealth() - 3) / 0.75);                 // Bob down to 3 of 20
        assertEquals(3, bob.getHealth(), 0.01);
        cast(alice, 3);                                                       // Decay executes
        assertTrue(StandIn.chat(alice).contains("DECAY! Spell power: +2%"));
        assertTrue(received(alice, "Rot Power: 3"));
        s.tick(20);
        // Level 3 adds 0.4 twice to the base 20, and each of the 3 Rot stacks adds 1, so 20 + 0.8
        // + 3 = 23.8.
        assertEquals(20 + 0.4 * 2 + 3, alice.getMaxHealth(), 0.01);          // level 3 and 3 Rot stacks
    }

    @Test
    void witherAbilities() throws Exception {
        match(WITHER, HUNTER, GUARDIAN);
        // Alice dashes from z 0.5 through Bob at z 4.5 to beyond z 6, dealing 5 times 0.75 = 3.75.
        cast(alice, 1);                                                       // Rotten Dash through Bob
        s.tick(12);
        assertTrue(alice.getLocation().getZ() > 6);
        assertEquals(20 - 3.75, bob.getHealth(), 0.01);
        cast(alice, 2);
        assertTrue(StandIn.last(alice).contains("passive ability"));
        // Alice is put back at the start, so the dart flies toward Bob again.
        alice.teleport(new Location(arena, 0.5, 64, 0.5));
        cast(alice, 0);                                                       // Cursed Dart
        assertEquals(1, arena.getEntitiesByClass(Arrow.class).size());
        s.tick(5);
        // The dart hits Bob, which removes the arrow, yet his health stays where the dash left it.
        assertEquals(20 - 3.75, bob.getHealth(), 0.01);                       // the dart hit deals no damage
        assertTrue(arena.getEntitiesByClass(Arrow.class).isEmpty());
        cast(alice, 3);                                                       // Withering Cloud, ability item in hand
        s.tick(80);
        // After 80 ticks the cloud has taken more than 5 more health.
        assertTrue(bob.getHealth() < 20 - 3.75 - 5, "" + bob.getHealth());    // the wither stacks' damage grows
    }

    @Test
    void castRulesCooldownPassiveAndGhost() throws Exception {
        match(STORMCALLER, HUNTER, GUARDIAN);
        s.host.select(alice, 1);
        // Right-clicking a block with the item must cast once, not once per hand, so a second cast
        // would show a cooldown message.
        s.host.rightClickBlock(alice, 0, 63, 0);                              // one cast a click, not one a hand (issue 36, find 2)
        assertFalse(bar(alice).contains("on cooldown"), bar(alice));
        // The item's stack size shows the 20 s cooldown in seconds.
        assertEquals(20, alice.getInventory().getItem(1).getAmount());        // the cooldown on the item
        s.tick(20 * 5);
        cast(alice, 1);
        // After 5 of the 20 s, 15 s remain.
        assertEquals("Storm Cloud on cooldown: 15 sec.", bar(alice));
        s.tick(20 * 15);
        double before = bob.getHealth();
        cast(alice, 1);
        // The full 20 s have passed, so the cast lands.
        assertTrue(bob.getHealth() < before);                                 // ready again
        s.host.select(alice, 8);
        // Alice kills Bob; two ticks later he is a ghost and may not cast.
        s.host.hit(alice, bob, 100.0);
        s.tick(2);
        cast(bob, 1);
        assertEquals("Ghosts can't cast abilities.", StandIn.last(bob));
        cast(alice, 2);
        assertEquals("Storm Charge - passive ability, no casting needed, always active.", StandIn.last(alice));
    }

    // ---------------------------------------------------------------- levels and talents (job 13)

    @Test
    void experienceFromCreepsTowersAndKillsRaisesLevelsWithStats() throws Exception {
        s = new StandIn(dir);
        alice = s.join("Alice", true);
        bob = s.join("Bob", false);
        arena = s.host.world("mobaworld");
        s.cmd(alice, "/moba stick");
        alice.teleport(new Location(arena, 0.5, 64, 0.5));
        s.host.select(alice, 0);
        // The points are placed by hand here, because this test needs a small Nether camp (slot
        // 11) and a Nether T1 tower (slot 5), which are enemies of Otherworld Alice.
        s.host.rightClickBlock(alice, 10, 63, 12);
        click(alice, 11);                                                     // small Nether camp
        s.host.rightClickBlock(alice, -10, 63, 12);
        click(alice, 5);                                                      // Nether T1 tower
        s.cmd(alice, "/moba team otherworld");
        s.cmd(bob, "/moba team nether");
        s.cmd(alice, "/moba start");
        pickAll(WARLORD, HUNTER, -1);
        s.host.select(alice, 8);

        LivingEntity creep = mob(e -> e.getCustomName() != null && e.getCustomName().contains("Creep"));
        // 60 damage kills the creep for 24 XP.
        s.host.hit(alice, creep, 60.0);
        assertTrue(received(alice, "+24 XP"));
        LivingEntity guardian = mob(e -> e.getType() == org.bukkit.entity.EntityType.BLAZE);
        s.host.hit(alice, guardian, 10.0);
        // A 10-damage hit and then a 600-damage hit kill the blaze guardian.
        s.host.hit(alice, guardian, 600.0);
        // 24 + 220 = 244 XP; levels 2, 3 and 4 cost 55 + 64 + 73 = 192, which leaves 52.
        assertTrue(StandIn.chat(alice).contains("Your level: 4"));            // 24 + 220 XP: 55 + 64 + 73 spent
        assertEquals(4, alice.getLevel());
        // Each level above 1 adds 0.4 maximum health: 3 levels give 21.2.
        assertEquals(20 + 0.4 * 3, alice.getMaxHealth(), 0.01);
        // The hero kill adds 140 XP to the 52 left over, which is enough for two more levels.
        s.host.hit(alice, bob, 100.0);                                        // +140 XP
        assertTrue(StandIn.chat(alice).contains("Your level: 6"));
        assertEquals(20 + 0.4 * 5, alice.getMaxHealth(), 0.01);
        // Armour grows by 0.25 per level above 1: 5 levels give 1.25.
        assertEquals(0.25 * 5, alice.getAttribute(org.bukkit.attribute.Attribute.ARMOR).getValue(), 0.01);
    }

    @Test
    void levelCommandRules() throws Exception {
        s = new StandIn(dir);
        alice = s.join("Alice", true);
        bob = s.join("Bob", false);
        s.cmd(alice, "/moba level up");
        // Levels are refused before a match starts.
        assertEquals("Levels only exist during a match.", StandIn.last(alice));
        start(false);
        s.cmd(bob, "/moba level set 5");
        assertTrue(StandIn.last(bob).contains("operators only"));
        s.cmd(alice, "/moba level set abc");
        assertEquals("Not a number: abc", StandIn.last(alice));
        s.cmd(alice, "/moba level set 5 Nobody");
        assertEquals("Player not found: Nobody", StandIn.last(alice));
        s.cmd(alice, "/moba level up Nobody");
        assertEquals("Player not found: Nobody", StandIn.last(alice));
        s.cmd(alice, "/moba level down");
        assertTrue(StandIn.last(alice).startsWith("Usage: /moba level up"));
        s.cmd(alice, "/moba level set 40");
        // 40 is clamped to the level cap of 30, and max health follows: 20 + 0.4 × 29 = 31.6.
        assertEquals("Your level: 30", StandIn.last(alice));
        assertEquals(20 + 0.4 * 29, alice.getMaxHealth(), 0.01);
        // 0 is raised to the minimum level, 1.
        s.cmd(alice, "/moba level set 0 Bob");
        assertEquals("Your level: 1", StandIn.last(bob));
        s.cmd(alice, "/moba level up Bob");
        assertEquals("Your level: 2", StandIn.last(bob));
        // The target is told their new level, and the operator who typed the command gets a
        // confirmation.
        assertEquals("Level Bob: 2", StandIn.last(alice));
    }

    @Test
    void talentSlotsOpenEachTierReachedOnePickEachTakingEffect() throws Exception {
        start(false);
        pickAll(WARLORD, HUNTER, -1);
        s.cmd(alice, "/moba level set 20");
        s.tick(20);
        // At level 20, the slot-17 tier needs level 25, so it shows a grey pane, and clicking it
        // opens nothing.
        assertEquals(Material.GRAY_STAINED_GLASS_PANE, alice.getInventory().getItem(17).getType());   // level 25 not reached
        clickInv(alice, 17);
        s.tick(1);
        assertFalse(alice.hasOpenMenu());

        // Slot 9 of the player's own inventory opens the level-5 talent tier.
        clickInv(alice, 9);
        s.tick(1);
        assertEquals("Talent - level 5", ChatColor.stripColor(alice.getOpenInventory().getTitle()));
        double max = alice.getMaxHealth();
        click(alice, 13);                                                     // Vitality: +2 hearts
        // Vitality adds 2 hearts, that is 4 maximum health.
        assertEquals(max + 4, alice.getMaxHealth(), 0.01);
        s.tick(1);
        // After a pick, the next tier's menu opens at once.
        assertEquals("Talent - level 10", ChatColor.stripColor(alice.getOpenInventory().getTitle()));   // next tier
        s.host.closeInventory(alice);
        // The level-5 tier already has its pick, so clicking its slot again opens nothing.
        clickInv(alice, 9);                                                   // one pick per tier
        s.tick(1);
        assertFalse(alice.hasOpenMenu());

        clickInv(alice, 15);
        s.tick(1);
        Inventory menu = alice.getOpenInventory().getTopInventory();
        // This tier offers Warlord's own talents, matching the hero Alice picked.
        assertEquals(List.of("Double Dash", "Stunning Cry", "Unstoppable Onslaught"),
                List.of(name(menu.getItem(11)), name(menu.getItem(13)), name(menu.getItem(15))));   // Warlord's own
        click(alice, 11);
        s.host.closeInventory(alice);
        cast(alice, 0);
        cast(alice, 0);
        // Double Dash allows a second cast straight away; the third reports the 10 s cooldown cut
        // by 40 % to 6 s.
        assertEquals("Dash on cooldown: 6 sec.", bar(alice));                // 10 s less 40 %
        s.cmd(alice, "/moba stop");
        String report = Files.readString(new File(dir, "plugins/MobaPlugin/stats/game1.txt").toPath());
        // The report lists the two talents picked.
        assertTrue(report.contains("ТАЛАНТЫ (2)"), report);
    }

    // ---------------------------------------------------------------- helpers

    /** Alice (op, Otherworld) and Bob (Nether), with Carol (Otherworld) if asked; the match starts. */
    private void start(boolean withCarol) throws Exception {
        // Lazy creation lets a test join extra players or check refusals first, then call start.
        if (s == null) s = new StandIn(dir);
        if (alice == null) alice = s.join("Alice", true);
        if (bob == null) bob = s.join("Bob", false);
        if (withCarol) carol = s.join("Carol", false);
        arena = s.host.world("mobaworld");
        s.cmd(alice, "/moba team otherworld");
        s.cmd(bob, "/moba team nether");
        if (withCarol) s.cmd(carol, "/moba team otherworld");
        s.cmd(alice, "/moba start");
    }

    /** Each clicks its hero whenever its turn comes (the draft order is random). */
    private void pickAll(int a, int b, int c) {
        // Three rounds cover every possible random order of up to three pickers, since click()
        // skips a player whose menu is closed and out-of-turn clicks are refused.
        for (int round = 0; round < 3; round++) {
            click(alice, a);
            click(bob, b);
            if (c >= 0) click(carol, c);
        }
        // One tick lets the draft finish before the test goes on.
        s.tick(1);
    }

    /** A match with the heroes picked; Alice at 0.5 64 0.5 facing +z, Bob 4 blocks ahead, Carol 3 to her side. */
    private void match(int a, int b, int c) throws Exception {
        start(true);
        pickAll(a, b, c);
        alice.teleport(new Location(arena, 0.5, 64, 0.5));
        bob.teleport(new Location(arena, 0.5, 64, 4.5));
        carol.teleport(new Location(arena, 3.5, 64, 0.5));
    }

    private void click(Player p, int slot) {
        // A player whose menu is closed is skipped, which makes pickAll's extra rounds harmless.
        if (p.hasOpenMenu()) s.host.click(p, true, slot, ClickType.LEFT, -1);
    }

    /**
     * false targets the player's own inventory, not an open menu, as the talent slots need.
     */
    private void clickInv(Player p, int slot) { s.host.click(p, false, slot, ClickType.LEFT, -1); }

    private void cast(Player p, int slot) {
        s.host.select(p, slot);
        s.host.rightClick(p);
    }

    private LivingEntity mob(java.util.function.Predicate<Entity> which) {
        for (Entity e : arena.getEntities()) if (e instanceof LivingEntity le && which.test(e)) return le;
        // The error lists the world's entities so a failed lookup shows what was there.
        throw new AssertionError("no such mob in " + arena.getEntities());
    }

    private static String ability(Player p, int slot) {
        ItemStack i = p.getInventory().getItem(slot);
        // Blaze powder fills ability slots before a hero is picked, so it counts as no ability.
        return i == null || i.getType() == Material.BLAZE_POWDER ? null : name(i);
    }

    private static List<String> hotbarNames(Player p) {
        return List.of(ability(p, 0), ability(p, 1), ability(p, 2), ability(p, 3));
    }

    private static String name(ItemStack i) { return ChatColor.stripColor(i.getItemMeta().getDisplayName()); }

    private static String lore(ItemStack i) { return ChatColor.stripColor(String.join(" / ", i.getItemMeta().getLore())); }

    /**
     * The team is decided by the player's name, which matches how start() assigns teams.
     */
    private static String teamOf(Player p) { return p.getName().equals("Bob") ? "Nether" : "Otherworld"; }

    /** The last action bar text the player got, colour codes removed. */
    private static String bar(Player p) {
        // The lines are scanned from the end, so the newest action-bar line wins; 11 is the length
        // of the "actionbar: " prefix.
        for (int i = p.received.size() - 1; i >= 0; i--)
            if (p.received.get(i).startsWith("actionbar: ")) return ChatColor.stripColor(p.received.get(i).substring(11));
        return "";
    }

    private static boolean received(Player p, String text) {
        // Colour codes are stripped from each received line before the substring test.
        return p.received.stream().anyMatch(l -> ChatColor.stripColor(l).contains(text));
    }
}
