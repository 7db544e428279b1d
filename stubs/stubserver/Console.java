// Part of the stand-in for the Paper server (stubs/): the console on which the jobs are run by hand.
package stubserver;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;

/**
 * Reads one line at a time from standard input and plays it on the {@link Host}: what the console
 * and the players do, and what they see. Typed at a terminal the server ticks 20 times a second;
 * from a file (or a pipe) it ticks only on "tick N", so a session always plays out the same.
 * "help" lists the lines.
 */
public class Console {
    private static final String HELP = """
            console <command>              a console command, e.g. console moba start
            join <player> [op]             a player joins (op: an operator)
            quit <player>                  a player leaves
            cmd <player> <command>         a player types a command, e.g. cmd Alice /moba team nether
            tab <player> <partial command> tab completion, e.g. tab Alice /moba te
            slot <player> <0-8>            chooses the hotbar slot
            right <player> [x y z | #id]   right-click with the held item: air, a block, an entity
            left <player> [x y z | #id]    left-click: air, a block, or a hit on an entity
            sneak <player> on|off          sneaks
            click <player> top|inv <slot> [left|right|shift-left|shift-right|key <0-8>|drop]
                                           clicks a slot of the open menu or of the own inventory (0-40)
            drag <player> <raw slot>...    drags the cursor stack over slots of the open view
            close <player>                 closes the open menu
            drop <player>                  drops the held item
            swap <player>                  swaps main and off hand
            eat <player>                   eats or drinks the held item
            move <player> <x y z> [world]  walks there (PlayerMoveEvent)
            tp <player> <x y z> [world]    teleports there
            hit <attacker> <victim> [dmg]  a melee hit; a player name or #id for a mob
            setblock <x y z> <MATERIAL> [world]   sets a block (as a builder would)
            break <player> <x y z>         breaks a block;  place <player> <x y z> <MATERIAL> places one
            tick [n]                       advances n ticks (20 = one second)
            show <player>                  inventory, open menu, health, food, level, mode, effects, world time, hidden, sidebar, name tags
            entities [world] [x y z r]     the entities (name, type, health, position, target)
            blocks [world]                 the blocks set in a world
            effects [world]                the last particles and sounds
            stop                           disables the plug-in and ends""";

    private final Host host;

    public Console(Host host) { this.host = host; }

    public static void main(String[] args) throws Exception {
        Host host = new Host(new File("."), System.out::println);
        Console console = new Console(host);
        boolean live = System.console() != null;
        Object lock = new Object();
        if (live) {
            Thread ticker = new Thread(() -> {
                while (true) {
                    // Ticks only while the plug-in is enabled; a Paper server ticks its worlds
                    // whether or not a plug-in is.
                    synchronized (lock) { if (host.plugin.isEnabled()) host.tick(1); }
                    try { Thread.sleep(50); } catch (InterruptedException e) { return; }
                }
            });
            ticker.setDaemon(true);
            ticker.start();
            System.out.println("Stand-in server running, 20 ticks a second. Type help.");
        }
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            if (line.isBlank() || line.startsWith("#")) continue;
            if (!live) System.out.println("> " + line);
            synchronized (lock) {
                if (!console.run(line.trim())) break;
            }
        }
        synchronized (lock) { host.stop(); }
        System.exit(0);
    }

    /** Plays one line; false on "stop". Mistakes are printed, not thrown. */
    public boolean run(String line) {
        String[] a = line.split("\\s+");
        try {
            switch (a[0].toLowerCase(Locale.ROOT)) {
                case "help" -> print(HELP);
                case "stop" -> { return false; }
                case "tick" -> host.tick(a.length > 1 ? Integer.parseInt(a[1]) : 1);
                case "console" -> host.command(host.server.getConsoleSender(), rest(line, 1));
                case "join" -> host.join(a[1], a.length > 2 && a[2].equalsIgnoreCase("op"));
                case "quit" -> host.quit(player(a[1]));
                case "cmd" -> host.command(player(a[1]), rest(line, 2));
                case "tab" -> print("tab: " + host.tabComplete(player(a[1]), line.substring(line.indexOf(a[1]) + a[1].length() + 1)));
                case "slot" -> host.select(player(a[1]), Integer.parseInt(a[2]));
                case "right" -> {
                    Player p = player(a[1]);
                    if (a.length == 2) host.rightClick(p);
                    else if (a[2].startsWith("#")) host.rightClickEntity(p, entity(a[2]));
                    else if (host.interact(p, org.bukkit.event.block.Action.RIGHT_CLICK_BLOCK, p.getWorld().getBlockAt(Integer.parseInt(a[2]),
                            Integer.parseInt(a[3]), Integer.parseInt(a[4]))).isCancelled()) print("(the click was cancelled)");
                }
                case "left" -> {
                    Player p = player(a[1]);
                    if (a.length == 2) host.leftClick(p);
                    else if (a[2].startsWith("#")) host.hit(p, (LivingEntity) entity(a[2]), null);
                    else host.leftClickBlock(p, Integer.parseInt(a[2]), Integer.parseInt(a[3]), Integer.parseInt(a[4]));
                }
                case "sneak" -> host.sneak(player(a[1]), !a[2].equalsIgnoreCase("off"));
                case "click" -> {
                    ClickType type = a.length > 4 ? switch (a[4].toLowerCase(Locale.ROOT)) {
                        case "right" -> ClickType.RIGHT;
                        case "shift-left" -> ClickType.SHIFT_LEFT;
                        case "shift-right" -> ClickType.SHIFT_RIGHT;
                        case "key" -> ClickType.NUMBER_KEY;
                        case "drop" -> ClickType.DROP;
                        default -> ClickType.LEFT;
                    } : ClickType.LEFT;
                    host.click(player(a[1]), a[2].equalsIgnoreCase("top"), Integer.parseInt(a[3]), type,
                            type == ClickType.NUMBER_KEY ? Integer.parseInt(a[5]) : -1);
                }
                case "drag" -> {
                    List<Integer> slots = new ArrayList<>();
                    for (int i = 2; i < a.length; i++) slots.add(Integer.parseInt(a[i]));
                    host.drag(player(a[1]), slots);
                }
                case "close" -> host.closeInventory(player(a[1]));
                case "drop" -> host.drop(player(a[1]));
                case "swap" -> host.swapHands(player(a[1]));
                case "eat" -> host.consume(player(a[1]));
                case "move", "tp" -> {
                    Player p = player(a[1]);
                    World w = a.length > 5 ? world(a[5]) : p.getWorld();
                    Location to = new Location(w, Double.parseDouble(a[2]), Double.parseDouble(a[3]), Double.parseDouble(a[4]));
                    if (a[0].equalsIgnoreCase("tp")) p.teleport(to);
                    else if (!host.move(p, to)) print("(the move was cancelled)");
                }
                case "hit" -> host.hit(living(a[1]), living(a[2]), a.length > 3 ? Double.parseDouble(a[3]) : null);
                case "setblock" -> (a.length > 5 ? world(a[5]) : host.world(null))
                        .setTypeAt(Integer.parseInt(a[1]), Integer.parseInt(a[2]), Integer.parseInt(a[3]), Material.valueOf(a[4].toUpperCase(Locale.ROOT)));
                case "break" -> print(host.breakBlock(player(a[1]), Integer.parseInt(a[2]), Integer.parseInt(a[3]), Integer.parseInt(a[4])) ? "(broken)" : "(not broken)");
                case "place" -> print(host.placeBlock(player(a[1]), Integer.parseInt(a[2]), Integer.parseInt(a[3]), Integer.parseInt(a[4]),
                        Material.valueOf(a[5].toUpperCase(Locale.ROOT))) ? "(placed)" : "(not placed)");
                case "show" -> show(player(a[1]));
                case "entities" -> entities(a);
                case "blocks" -> { World w = a.length > 1 ? world(a[1]) : host.world(null); w.getChangedBlocks().forEach((k, v) -> print("  " + k + " " + v)); }
                case "effects" -> {
                    World w = a.length > 1 ? world(a[1]) : host.world(null);
                    List<String> e = w.effects;
                    e.subList(Math.max(0, e.size() - 20), e.size()).forEach(x -> print("  " + x));
                }
                default -> print("Unknown line; type help.");
            }
        } catch (RuntimeException e) {
            print("(could not do that: " + e + ")");
        }
        return true;
    }

    private static String rest(String line, int words) { return line.split("\\s+", words + 1).length > words ? line.split("\\s+", words + 1)[words] : ""; }

    private void print(String s) { host.server.output(s); }

    private Player player(String name) {
        Player p = host.server.getPlayerExact(name);
        if (p == null) throw new IllegalArgumentException("no player " + name + " online");
        return p;
    }

    private World world(String name) {
        World w = host.server.getWorld(name);
        if (w == null) throw new IllegalArgumentException("no world " + name);
        return w;
    }

    private Entity entity(String ref) {
        int id = Integer.parseInt(ref.substring(1));
        for (World w : host.server.getWorlds()) for (Entity e : w.getEntities()) if (e.getEntityId() == id) return e;
        throw new IllegalArgumentException("no entity " + ref);
    }

    private LivingEntity living(String ref) { return ref.startsWith("#") ? (LivingEntity) entity(ref) : player(ref); }

    private static String item(ItemStack i) {
        if (i == null) return "-";
        StringBuilder sb = new StringBuilder(ChatColor.stripColor(i.toString()));
        if (i.hasItemMeta() && i.getItemMeta().hasLore()) sb.append("  | ").append(ChatColor.stripColor(String.join(" / ", i.getItemMeta().getLore())));
        return sb.toString();
    }

    private void show(Player p) {
        print(p.getName() + ": " + p.getLocation() + ", health " + fmt(p.getHealth()) + "/" + fmt(p.getMaxHealth())
                + ", food " + p.getFoodLevel() + ", level " + p.getLevel() + ", " + p.getGameMode() + (p.isDead() ? ", dead" : "")
                + (p.isFlying() ? ", flying" : "") + (p.isInvulnerable() ? ", invulnerable" : ""));
        List<String> fx = new ArrayList<>();
        for (PotionEffect e : p.getActivePotionEffects()) fx.add(e.toString());
        if (!fx.isEmpty()) print("  effects: " + String.join(", ", fx));
        List<String> hid = new ArrayList<>();
        for (Entity e : p.getWorld().getEntities()) if (!p.canSee(e)) hid.add(e instanceof Player o ? o.getName() : "#" + e.getEntityId());
        print("  world time " + p.getWorld().getTime() + (hid.isEmpty() ? "" : ", does not see: " + String.join(" ", hid)));
        Inventory inv = p.getInventory();
        for (int s = 0; s < inv.getSize(); s++) if (inv.getItem(s) != null) print("  inv " + s + ": " + item(inv.getItem(s)));
        if (p.hasOpenMenu()) {
            Inventory top = p.getOpenInventory().getTopInventory();
            print("  menu \"" + ChatColor.stripColor(top.getTitle()) + "\" (" + top.getSize() + " slots)");
            for (int s = 0; s < top.getSize(); s++) if (top.getItem(s) != null) print("  top " + s + ": " + item(top.getItem(s)));
        }
        if (!p.getItemOnCursor().getType().isAir()) print("  cursor: " + item(p.getItemOnCursor()));
        for (String l : p.getScoreboard().sidebarLines()) print("  | " + ChatColor.stripColor(l));
        List<String> tags = new ArrayList<>();
        for (Player o : host.server.getOnlinePlayers()) {
            org.bukkit.scoreboard.Team t = p.getScoreboard().getEntryTeam(o.getName());
            if (t != null) tags.add(ChatColor.stripColor(t.getPrefix() + o.getName() + t.getSuffix()));
        }
        if (!tags.isEmpty()) print("  name tags: " + String.join(", ", tags));
    }

    private void entities(String[] a) {
        World w = a.length == 2 || a.length == 6 ? world(a[1]) : host.world(null);
        int o = a.length == 6 ? 2 : 1;
        Location c = a.length >= 5 ? new Location(w, Double.parseDouble(a[o]), Double.parseDouble(a[o + 1]), Double.parseDouble(a[o + 2])) : null;
        double r = a.length >= 5 ? Double.parseDouble(a[o + 3]) : 0;
        for (Entity e : w.getEntities()) {
            if (c != null && e.getLocation().distance(c) > r) continue;
            StringBuilder sb = new StringBuilder("  #" + e.getEntityId() + " " + e.getType());
            if (e.getCustomName() != null) sb.append(" \"").append(ChatColor.stripColor(e.getCustomName())).append('"');
            if (e instanceof Player p) sb.append(" ").append(p.getName());
            if (e instanceof org.bukkit.entity.TextDisplay td && td.getText() != null) sb.append(" text \"").append(ChatColor.stripColor(td.getText()).replace("\n", " / ")).append('"');
            if (e instanceof LivingEntity le) sb.append(" hp ").append(fmt(le.getHealth())).append('/').append(fmt(le.getMaxHealth()));
            sb.append(" at ").append(e.getLocation());
            if (e instanceof Mob m && m.getTarget() != null) sb.append(" -> ").append(m.getTarget() instanceof Player tp ? tp.getName() : "#" + m.getTarget().getEntityId());
            print(sb.toString());
        }
    }

    private static String fmt(double d) { return d == Math.rint(d) ? String.valueOf((long) d) : String.format(Locale.ROOT, "%.1f", d); }
}
