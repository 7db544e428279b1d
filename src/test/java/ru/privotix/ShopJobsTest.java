package ru.privotix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityRegainHealthEvent.RegainReason;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffectType;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ru.privotix.items.FreezeManager;

/** Jobs 14 (shop) and 15 (items), with the freeze of issue 5, driven as players would. */
class ShopJobsTest {
    @TempDir File dir;
    private StandIn s;
    private Player alice, bob;
    private World moba;

    @AfterEach void stop() { if (s != null) s.close(); }

    // ---------------------------------------------------------------- helpers

    /**
     * A running match: fountains placed with the editor stick (Otherworld at 0 63 0, Nether at
     * 100 63 0, and the midboss at 50 63 50 when asked), heroes picked, one second played so that
     * both stand at their fountains with the shop opener in hotbar 8.
     */
    private void match(boolean midboss) throws Exception {
        s = new StandIn(dir);
        alice = s.join("Alice", true);
        bob = s.join("Bob", true);
        s.cmd(alice, "/moba team otherworld");
        s.cmd(bob, "/moba team nether");
        moba = s.host.world("mobaworld");
        s.cmd(alice, "/moba stick");
        alice.teleport(new Location(moba, 0, 64, 0));
        for (int i = 0; i < 9; i++) if (alice.getInventory().getItem(i) != null) s.host.select(alice, i); // the stick
        place(0, 0, "Fountain (Otherworld)");
        place(100, 0, "Fountain (Nether)");
        if (midboss) place(50, 50, "Midboss");
        s.cmd(alice, "/moba start");
        // The draft order is random: a refused click is simply made again.
        clickTop(alice, "Warlord");
        clickTop(bob, "Hunter");
        clickTop(alice, "Warlord");
        s.tick(20);
    }

    private void place(int x, int z, String type) {
        s.host.rightClickBlock(alice, x, 63, z);
        int slot = find(alice.getOpenInventory().getTopInventory().getContents(), type);
        s.host.click(alice, true, slot, ClickType.LEFT, -1);
    }

    private static String name(ItemStack i) {
        return i == null || !i.hasItemMeta() ? "" : ChatColor.stripColor(i.getItemMeta().getDisplayName());
    }

    /** The first slot whose item name starts with the text (the editor menu's names are Russian, so "Fountain" is matched loosely). */
    private static int find(ItemStack[] slots, String start) {
        String ru = start.replace("Fountain", "Фонтан").replace("Midboss", "Мидбосс");
        for (int i = 0; i < slots.length; i++) {
            String n = name(slots[i]);
            if (!n.isEmpty() && (n.startsWith(start) || n.startsWith(ru))) return i;
        }
        return -1;
    }

    private void clickTop(Player p, String start) {
        int slot = find(p.getOpenInventory().getTopInventory().getContents(), start);
        if (slot >= 0) s.host.click(p, true, slot, ClickType.LEFT, -1);
    }

    private void clickInv(Player p, int slot, ClickType type) { s.host.click(p, false, slot, type, -1); }

    /** The slot among 9-35 (the mirrors and the opener in the hotbar left out). */
    private int invSlot(Player p, String start) {
        int i = find(java.util.Arrays.copyOfRange(p.getInventory().getContents(), 9, 36), start);
        return i < 0 ? -1 : i + 9;
    }

    private void openShop(Player p) {
        s.host.select(p, 8);
        s.host.rightClick(p);
    }

    /** Opens the shop, buys each item from its tab ("Tab/Item"), and closes it. */
    private void buy(Player p, String... tabAndItems) {
        openShop(p);
        for (String ti : tabAndItems) {
            String[] a = ti.split("/");
            clickTop(p, a[0]);
            clickTop(p, a[1] + " (");
        }
        p.closeInventory();
    }

    private void gold(Player p, int n) { s.cmd(p, "/moba gold " + n); }

    /** The balance as "/moba gold 0" reports it. */
    private int balance(Player p) {
        gold(p, 0);
        String l = StandIn.last(p);
        return Integer.parseInt(l.substring(l.indexOf("Balance: ") + 9, l.length() - 1));
    }

    /** Right-clicks the item's mirror in hotbar 4-7. */
    private void use(Player p, String item) {
        s.host.select(p, mirror(p, item));
        s.host.rightClick(p);
    }

    /** The hotbar slot (4-7) of the item's mirror. */
    private int mirror(Player p, String item) {
        int slot = -1;
        for (int i = 4; i <= 7; i++) if (name(p.getInventory().getItem(i)).equals(item)) slot = i;
        assertTrue(slot >= 0, item + " has no mirror");
        return slot;
    }

    private boolean walk(Player p, double x, double z) { return s.host.move(p, new Location(p.getWorld(), x, 64, z)); }

    private boolean saw(Player p, String text) { return p.received.stream().anyMatch(l -> ChatColor.stripColor(l).contains(text)); }

    /** Ticks until a PlayerConditionTask beat (every 80 ticks) has just run, so a 20-tick window holds one regen tick only. */
    private void alignTo80() {
        while (s.host.server.getScheduler().getCurrentTick() % 80 != 0) s.tick(1);
    }

    /** A melee hit with an empty hand (a free hotbar slot among 4-8). */
    private void hit(Player attacker, LivingEntity victim, double dmg) {
        int free = 4;
        while (attacker.getInventory().getItem(free) != null) free++;
        s.host.select(attacker, free);
        s.host.hit(attacker, victim, dmg);
    }

    /** Hits the Ice Will holder every 5 s until the attacker is told of the freeze (the pseudo-random chance reaches 1 by the 7th roll). */
    private void hitUntilFrozen(Player attacker, Player holder) {
        for (int i = 0; i < 8; i++) {
            int before = attacker.received.size();
            hit(attacker, holder, 1);
            if (attacker.received.subList(before, attacker.received.size()).stream().anyMatch(l -> l.contains("Will of Ice"))) return;
            s.tick(101);
        }
        throw new AssertionError("Ice Will never froze the attacker");
    }

    // ---------------------------------------------------------------- jobs

    @Test
    void shopOpensAtTheOwnFountainOnRecommendedSwitchesTabsAndBuys() throws Exception {
        match(false);
        assertEquals("Shop", name(alice.getInventory().getItem(8)));
        openShop(alice);
        String title = ChatColor.stripColor(alice.getOpenInventory().getTopInventory().getTitle());
        assertEquals("Shop - Recommended", title);
        clickTop(alice, "Offense");
        assertEquals("Shop - Offense", ChatColor.stripColor(alice.getOpenInventory().getTopInventory().getTitle()));
        gold(alice, 1000);
        int before = balance(alice);
        clickTop(alice, "Whetstone (");
        assertTrue(StandIn.last(alice).startsWith("Bought: Whetstone (-190 gold"));
        assertEquals(before - 190, balance(alice));
        int slot = invSlot(alice, "Whetstone");
        assertTrue(slot >= 18 && slot <= 26, "a passive goes to the passive slots first");
        // Leaving the fountain takes the opener away.
        alice.closeInventory();
        walk(alice, 20, 0);
        s.tick(20);
        assertNull(alice.getInventory().getItem(8));
        // Issue 32: Bob stood at his fountain when the match stopped; the next match gives him the opener at once.
        s.cmd(alice, "/moba stop");
        s.cmd(alice, "/moba team otherworld");
        s.cmd(bob, "/moba team nether");
        s.cmd(alice, "/moba start");
        s.tick(20);
        assertEquals("Shop", name(bob.getInventory().getItem(8)));
    }

    @Test
    void purchasesAreRefusedWithoutGoldSlotsCopiesOrFountain() throws Exception {
        match(false);
        openShop(alice);
        clickTop(alice, "Offense");
        clickTop(alice, "Whetstone (");
        assertTrue(StandIn.last(alice).startsWith("Not enough gold: need 190"));
        gold(alice, 5000);
        for (int i = 0; i < 4; i++) clickTop(alice, "Whetstone (");
        assertEquals("You already have the max (3) copies of Whetstone.", StandIn.last(alice));
        alice.closeInventory();
        buy(alice, "Utility/Healing Flask", "Utility/Purify Charm", "Mobility/Speed Scroll", "Mobility/Smoke Bomb");
        int gold = balance(alice);
        buy(alice, "Defense/Bulwark");
        assertEquals("No free active slot (only 4 total).", StandIn.last(alice));
        assertEquals(gold, balance(alice));
        // The opener carried out of slot 8 and away from the fountain opens nothing.
        clickInv(alice, 8, ClickType.LEFT);
        clickInv(alice, 5, ClickType.LEFT);
        walk(alice, 20, 0);
        s.tick(20);
        s.host.select(alice, 5);
        s.host.rightClick(alice);
        assertEquals("The shop only works at your own fountain.", StandIn.last(alice));
        assertFalse(alice.hasOpenMenu());
    }

    @Test
    void ghostsCanNeitherBuyNorUseItems() throws Exception {
        match(false);
        gold(alice, 5000);
        buy(alice, "Mobility/Speed Scroll");
        s.tick(20);
        hit(bob, alice, 100);
        s.tick(1);
        use(alice, "Speed Scroll");
        assertTrue(saw(alice, "You can't use items while a ghost."));
        // Out of the fountain and back: the ghost gets the opener again but cannot buy.
        walk(alice, 20, 0);
        s.tick(20);
        walk(alice, 1, 0);
        s.tick(20);
        openShop(alice);
        clickTop(alice, "Offense");
        clickTop(alice, "Whetstone (");
        assertEquals("You can't buy items while a ghost.", StandIn.last(alice));
    }

    @Test
    void combinedItemTakesTheOwnedComponentsAndCostsTheRest() throws Exception {
        match(false);
        gold(alice, 5000);
        buy(alice, "Offense/Flame Blade", "Offense/Frost Blade");
        openShop(alice);
        clickTop(alice, "Combos");
        ItemStack[] top = alice.getOpenInventory().getTopInventory().getContents();
        assertEquals("Blade of Two Elements (300g)", name(top[find(top, "Blade of Two Elements")]));
        int before = balance(alice);
        clickTop(alice, "Blade of Two Elements (");
        assertEquals(before - 300, balance(alice));
        assertTrue(invSlot(alice, "Blade of Two Elements") >= 0);
        assertEquals(-1, invSlot(alice, "Flame Blade"));
        assertEquals(-1, invSlot(alice, "Frost Blade"));
        // Its components are no longer for sale.
        clickTop(alice, "Offense");
        clickTop(alice, "Flame Blade (");
        assertTrue(StandIn.last(alice).startsWith("You've already assembled"));
    }

    @Test
    void droppingAtTheFountainSellsFullWithinTenSecondsUnusedElseSixtyPercent() throws Exception {
        match(false);
        gold(alice, 5000);
        buy(alice, "Utility/Healing Flask", "Mobility/Speed Scroll");
        int g = balance(alice);
        clickInv(alice, invSlot(alice, "Healing Flask"), ClickType.DROP);
        assertTrue(StandIn.last(alice).contains("full refund"));
        assertEquals(g + 160, balance(alice));
        assertEquals(-1, invSlot(alice, "Healing Flask"));
        // Used within the window: 60 % (140 * 0.6 = 84).
        s.tick(20);
        use(alice, "Speed Scroll");
        g = balance(alice);
        clickInv(alice, invSlot(alice, "Speed Scroll"), ClickType.DROP);
        assertEquals(g + 84, balance(alice));
        // Unused but after 10 s: 60 % (160 * 0.6 = 96).
        buy(alice, "Utility/Healing Flask");
        s.tick(201);
        g = balance(alice);
        clickInv(alice, invSlot(alice, "Healing Flask"), ClickType.DROP);
        assertEquals(g + 96, balance(alice));
        // Away from the fountain the drop is refused and the item stays in its slot.
        buy(alice, "Utility/Life Bloom");
        int slot = invSlot(alice, "Life Bloom");
        walk(alice, 20, 0);
        s.tick(20);
        g = balance(alice);
        clickInv(alice, slot, ClickType.DROP);
        assertEquals("Life Bloom", name(alice.getInventory().getItem(slot)));
        assertEquals(g, balance(alice));
        assertTrue(saw(alice, "You can't drop MOBA items."));
    }

    @Test
    void itemsStayInTheirWorkingSlotsAndMarkersCannotBeTaken() throws Exception {
        match(false);
        gold(alice, 5000);
        buy(alice, "Utility/Healing Flask");
        int from = invSlot(alice, "Healing Flask");
        assertTrue(List.of(10, 12, 14, 16).contains(from));
        // A marker is never picked up.
        int marker = from == 10 ? 12 : 10;
        ItemStack markerStack = alice.getInventory().getItem(marker);
        clickInv(alice, marker, ClickType.LEFT);
        assertTrue(alice.getItemOnCursor().getType().isAir());
        assertEquals(markerStack, alice.getInventory().getItem(marker));
        // Picked up, the active item is refused on a passive slot and outside the working slots,
        // and goes down on an orange one.
        clickInv(alice, from, ClickType.LEFT);
        s.tick(1);
        clickInv(alice, 18, ClickType.LEFT);
        assertEquals("Active items can only go in orange slots.", StandIn.last(alice));
        clickInv(alice, 30, ClickType.LEFT);
        assertTrue(StandIn.last(alice).startsWith("Items only work in their own slots"));
        assertNull(alice.getInventory().getItem(30));
        int to = from == 16 ? 14 : 16;
        clickInv(alice, to, ClickType.LEFT);
        assertEquals("Healing Flask", name(alice.getInventory().getItem(to)));
        assertTrue(alice.getItemOnCursor().getType().isAir());
        // Shift-click moves it to the first free marker in the order 10, 12, 14, 16.
        clickInv(alice, to, ClickType.SHIFT_LEFT);
        assertEquals("Healing Flask", name(alice.getInventory().getItem(10)));
        assertEquals("Активный слот", name(alice.getInventory().getItem(to)), "its marker is back");
        // With a chest open, a drag is judged by the slots it covers, not by raw numbers (issue 36, find 5).
        org.bukkit.inventory.Inventory chest = org.bukkit.Bukkit.createInventory(null, 27, "Chest");
        alice.openInventory(chest);
        alice.setItemOnCursor(new ItemStack(org.bukkit.Material.STICK, 2));
        s.host.drag(alice, List.of(27 + to - 9));
        assertEquals("Активный слот", name(alice.getInventory().getItem(to)));
        s.host.drag(alice, List.of(10));
        assertEquals(org.bukkit.Material.STICK, chest.getItem(10).getType());
    }

    @Test
    void mirrorFiresTheActiveItemWithCooldownAndCharges() throws Exception {
        match(false);
        gold(alice, 5000);
        buy(alice, "Mobility/Speed Scroll", "Utility/Healing Flask");
        walk(alice, 20, 0);
        s.tick(20);
        use(alice, "Speed Scroll");
        assertTrue(alice.hasPotionEffect(PotionEffectType.SPEED));
        assertTrue(StandIn.last(alice).startsWith("Used: "));
        s.tick(1);
        assertEquals(45, alice.getInventory().getItem(alice.getInventory().getHeldItemSlot()).getAmount());
        use(alice, "Speed Scroll");
        assertTrue(alice.received.get(alice.received.size() - 1).startsWith("actionbar: §cNot ready"));
        // The flask has two charges, each on its own cooldown.
        hit(bob, alice, 20);
        double h = alice.getHealth();
        s.host.select(alice, mirror(alice, "Healing Flask"));
        s.host.rightClickBlock(alice, 20, 63, 0);                          // one charge a click, not one a hand (issue 36, find 4)
        assertEquals(h + 9.5, alice.getHealth(), 0.01);
        use(alice, "Healing Flask");
        use(alice, "Healing Flask");
        assertTrue(alice.received.get(alice.received.size() - 1).startsWith("actionbar: §cNo charges"));
    }

    @Test
    void activeItemsDoTheirEffects() throws Exception {
        match(false);
        gold(alice, 5000);
        buy(alice, "Combos/Cleansing Rain", "Combos/Meteor Shard", "Defense/Bulwark", "Mobility/Void Anchor");
        walk(alice, 20, 0);
        walk(bob, 23, 0);
        s.tick(20);
        // Cleansing Rain hurts an enemy within 5 blocks with its item damage (3, melee-scaled).
        double b = bob.getHealth();
        use(alice, "Cleansing Rain");
        assertEquals(b - 2.25, bob.getHealth(), 0.01);
        // Meteor Shard: the next hit deals +8 (after a pause that ends Warlord's hit streak).
        s.tick(61);
        use(alice, "Meteor Shard");
        b = bob.getHealth();
        s.host.hit(alice, bob, 1.0);
        assertEquals(b - 6.75, bob.getHealth(), 0.01);
        // Bulwark: no physical damage either way.
        use(alice, "Bulwark");
        double a = alice.getHealth();
        b = bob.getHealth();
        hit(bob, alice, 8);
        hit(alice, bob, 8);
        assertEquals(a, alice.getHealth());
        assertEquals(b, bob.getHealth());
        // Void Anchor pulls back after 12 s.
        use(alice, "Void Anchor");
        walk(alice, 30, 0);
        s.tick(241);
        assertEquals(20, alice.getLocation().getX(), 0.01);
    }

    @Test
    void bloodPactIsSealedOnceFromItsMirror() throws Exception {
        match(false);
        gold(alice, 5000);
        walk(alice, 20, 0);
        walk(bob, 23, 0);
        s.tick(61);
        double b = bob.getHealth();
        hit(alice, bob, 4);
        double plain = b - bob.getHealth();
        double max = alice.getMaxHealth();
        walk(alice, 0, 0);
        s.tick(20);
        buy(alice, "Offense/Blood Pact");
        int slot = invSlot(alice, "Blood Pact");
        assertTrue(slot >= 9 && slot <= 17, "an active slot: " + slot);
        walk(alice, 20, 0);
        s.tick(20);
        use(alice, "Blood Pact");
        assertTrue(saw(alice, "The pact is sealed."));
        assertEquals(-1, invSlot(alice, "Blood Pact"));
        s.tick(61);
        assertEquals(max * 0.85, alice.getMaxHealth(), 0.01);
        b = bob.getHealth();
        hit(alice, bob, 4);
        assertEquals(plain * 1.15, b - bob.getHealth(), 0.01);
        walk(alice, 0, 0);
        s.tick(20);
        buy(alice, "Offense/Blood Pact");
        assertEquals("The pact is already sealed - you can't sign it twice.", StandIn.last(alice));
    }

    @Test
    void frostDomeAndIceWillFreezeUntilTimePurifyOrMatchStop() throws Exception {
        match(false);
        gold(alice, 5000);
        gold(bob, 5000);
        buy(alice, "Defense/Frost Dome", "Utility/Purify Charm", "Combos/Will of Ice");
        buy(bob, "Utility/Purify Charm");
        walk(alice, 20, 0);
        walk(bob, 23, 0);
        s.tick(20);
        use(alice, "Frost Dome");
        assertEquals(-1, invSlot(alice, "Frost Dome"), "single use");
        assertFalse(walk(alice, 21, 0));
        Location look = alice.getLocation().clone();
        look.setYaw(90);
        assertTrue(s.host.move(alice, look), "looking around stays free");
        s.tick(60);
        assertFalse(walk(alice, 21, 0));
        use(alice, "Purify Charm");
        assertTrue(walk(alice, 21, 0), "Purify releases");
        // Ice Will freezes the melee attacker for 1.5 s, then the freeze ends by itself.
        hitUntilFrozen(bob, alice);
        assertFalse(walk(bob, 24, 0));
        s.tick(20);
        assertFalse(walk(bob, 24, 0));
        s.tick(10);
        assertTrue(walk(bob, 24, 0));
        // /moba stop clears every freeze.
        s.tick(101);
        hitUntilFrozen(bob, alice);
        s.cmd(alice, "/moba stop");
        assertTrue(walk(bob, 3, 3));
    }

    @Test
    void passiveItemsActOnHitsAndEachSecond() throws Exception {
        match(false);
        gold(alice, 5000);
        buy(alice, "Offense/Whetstone", "Offense/Vampire Blade", "Offense/Frost Blade", "Offense/Flame Blade",
                "Offense/Speedy Strike", "Defense/Giant's Heart", "Defense/Thorn Shell", "Utility/Life Bloom", "Spells/Magic Sensor");
        walk(alice, 20, 0);
        walk(bob, 23, 0);
        s.tick(60);
        assertEquals(25, alice.getMaxHealth(), 0.01, "Giant's Heart: +2.5 hearts");
        assertTrue(alice.getAbsorptionAmount() >= 1, "Life Bloom builds absorption");
        // Bob's hit: 8 * 0.75 = 6 taken, 20 % of it reflected by Thorn Shell.
        double b = bob.getHealth();
        hit(bob, alice, 8);
        assertEquals(b - 1.2, bob.getHealth(), 0.01);
        // Alice's hit: (4 + 0.75 Whetstone) * 0.75, 8 % lifesteal, burn, slow and poison.
        double a = alice.getHealth();
        b = bob.getHealth();
        hit(alice, bob, 4);
        assertEquals(b - 3.5625, bob.getHealth(), 0.01);
        assertEquals(a + 3.5625 * 0.08, alice.getHealth(), 0.01);
        assertTrue(bob.getFireTicks() >= 30);
        assertTrue(bob.hasPotionEffect(PotionEffectType.SLOWNESS));
        assertTrue(bob.hasPotionEffect(PotionEffectType.POISON));
        // The Magic Sensor adds its 2 blocks to Furious Roar's 8 once (issue 36, find 14).
        bob.teleport(new Location(moba, 29.5, 64, 0));
        s.host.select(alice, 3);
        s.host.rightClick(alice);
        s.tick(5);
        assertTrue(bob.getLocation().getY() > 64, "9.5 blocks away: knocked up");
        s.tick(20 * 100);
        bob.teleport(new Location(moba, 31, 64, 0));
        s.host.rightClick(alice);
        s.tick(5);
        assertEquals(64, bob.getLocation().getY(), 0.01, "11 blocks away: out of reach");
    }

    @Test
    void revivalStarFromTheMidbossRevivesInPlaceWithoutGoldLoss() throws Exception {
        match(true);
        s.cmd(alice, "/moba timer 9:58");
        s.tick(60);
        Entity boss = moba.getEntities().stream().filter(e -> e.getType() == EntityType.WITHER).findFirst().orElse(null);
        assertNotNull(boss);
        alice.teleport(new Location(moba, 50, 64, 48));
        hit(alice, (LivingEntity) boss, 2000);
        int star = invSlot(alice, "Звезда возрождения");
        assertTrue(star >= 18 && star <= 26, "the star takes a passive slot");
        alice.getInventory().getItem(star).setAmount(2);                   // two stars in one slot
        alice.teleport(new Location(moba, 30, 64, 30));
        s.tick(20);
        int g = balance(alice);
        hit(bob, alice, 100);
        s.tick(1);
        assertEquals(star, invSlot(alice, "Звезда возрождения"));           // one is used (issue 36, find 7)
        assertEquals(1, alice.getInventory().getItem(star).getAmount());
        s.tick(120);
        assertTrue(saw(alice, "You have respawned!"));
        assertEquals(30, alice.getLocation().getX(), 0.01);
        assertTrue(balance(alice) >= g, "no gold lost");
    }

    @Test
    void hungerStaysFullSwapIsBlockedAndRegenIsReplacedDebuffedAndBlocked() throws Exception {
        match(false);
        gold(alice, 5000);
        gold(bob, 5000);
        buy(alice, "Combos/Cleansing Rain");
        buy(bob, "Combos/Frost Rod");
        walk(alice, 20, 0);
        walk(bob, 23, 0);
        s.tick(601);
        assertEquals(20, alice.getFoodLevel());
        s.host.select(alice, 0);
        ItemStack held = alice.getInventory().getItemInMainHand();
        s.host.swapHands(alice);
        assertEquals(held, alice.getInventory().getItemInMainHand());
        // Cleansing Rain debuffs everyone it touches, the caster too (7 s of 60 % regeneration),
        // and Frost Rod's hit blocks regeneration for 4 s; the block wins.
        alignTo80();
        use(alice, "Cleansing Rain");
        hit(bob, alice, 20);
        double h = alice.getHealth();
        s.tick(20);
        assertEquals(h, alice.getHealth(), 0.01);
        s.tick(60);
        h = alice.getHealth();
        s.tick(20);
        assertEquals(h + 0.3, alice.getHealth(), 0.01);
        // Then natural regeneration stays cancelled and the plug-in's own gives 0.5 HP a second.
        s.tick(1);
        alignTo80();
        h = alice.getHealth();
        assertEquals(0, alice.heal(1, RegainReason.SATIATED));
        s.tick(20);
        assertEquals(h + 0.5, alice.getHealth(), 0.01);
        // Issue 29: the 3 HP top-up of every 4 s is blocked as well, and comes back after.
        hit(bob, alice, 1);
        h = alice.getHealth();
        s.tick(60);
        assertEquals(h, alice.getHealth(), 0.01);
        s.tick(80);
        assertEquals(h + 3 + 2, alice.getHealth(), 0.01);
    }

    // ---------------------------------------------------------------- rules

    @Test
    void aShorterFreezeDoesNotCutARunningOneAndReleaseOfAnUnfrozenPlayerDoesNothing() throws Exception {
        s = new StandIn(dir);
        FreezeManager freeze = new FreezeManager(null);
        Player p = s.join("P", false);
        World w = p.getWorld();
        freeze.release(p.getUniqueId());
        freeze.freeze(p, 60);
        freeze.freezeMillis(p, 1);
        PlayerMoveEvent ev = new PlayerMoveEvent(p, p.getLocation(), new Location(w, 1, 64, 0));
        freeze.onMove(ev);
        assertTrue(ev.isCancelled());
        freeze.clearAll();
        PlayerMoveEvent again = new PlayerMoveEvent(p, p.getLocation(), new Location(w, 1, 64, 0));
        freeze.onMove(again);
        assertFalse(again.isCancelled());
    }
}
