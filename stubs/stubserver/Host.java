// Part of the stand-in for the Paper server (stubs/): the host's part, so that the plug-in can run here.
package stubserver;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent.DamageCause;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerItemConsumeEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerSwapHandItemsEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

/**
 * The host: loads the plug-in named by plugin.yml on the class path, gives it its data folder
 * (plugins/NAME under the working folder) and enables it; each method is something a player or the
 * console does, with the events the host fires for it. {@link #stop()} disables the plug-in.
 */
public class Host {
    public final Server server;
    public final JavaPlugin plugin;

    public Host(File workDir, Consumer<String> out) throws Exception {
        server = new Server(out);
        Bukkit.setServer(server);
        Map<String, Object> desc;
        java.net.URL yml = Host.class.getClassLoader().getResource("plugin.yml");
        if (yml == null) throw new IllegalStateException("plugin.yml is not on the class path");
        try (InputStream in = yml.openStream()) {
            desc = new Yaml().load(in);
        }
        // The plug-in's classes lie beside its plugin.yml.
        ClassLoader loader = new PluginClassLoader(new java.net.URL(yml.toString().substring(0, yml.toString().length() - "plugin.yml".length())),
                Host.class.getClassLoader());
        String name = String.valueOf(desc.get("name"));
        Map<String, PluginCommand> commands = new LinkedHashMap<>();
        if (desc.get("commands") instanceof Map<?, ?> cmds) {
            for (Map.Entry<?, ?> e : cmds.entrySet()) {
                Map<?, ?> c = e.getValue() instanceof Map<?, ?> m ? m : Map.of();
                List<String> aliases = new ArrayList<>();
                if (c.get("aliases") instanceof List<?> l) l.forEach(a -> aliases.add(String.valueOf(a).toLowerCase()));
                String cmdName = String.valueOf(e.getKey()).toLowerCase();
                commands.put(cmdName, new PluginCommand(cmdName, c.get("usage") == null ? null : String.valueOf(c.get("usage")), aliases));
            }
        }
        commands.values().forEach(server::addCommand);
        // The server's own worlds exist before any plug-in: the first is where players spawn.
        new org.bukkit.WorldCreator("world").createWorld();
        plugin = (JavaPlugin) Class.forName(String.valueOf(desc.get("main")), true, loader).getDeclaredConstructor().newInstance();
        plugin.init(name, new File(workDir, "plugins/" + name), commands);
        server.getPluginManager().addPlugin(plugin);
        server.output("[INFO] Enabling " + name + " v" + desc.get("version"));
        plugin.onEnable();
        plugin.setEnabledInternal(true);
    }

    public void stop() {
        if (!plugin.isEnabled()) return;
        server.output("[INFO] Disabling " + plugin.getName());
        plugin.onDisable();
        plugin.setEnabledInternal(false);
        server.getScheduler().cancelTasks(plugin);
    }

    public void tick(int n) { for (int i = 0; i < n; i++) { Clock.tick(); server.tick(); } }

    public World world(String name) { return name == null ? server.getWorlds().get(0) : server.getWorld(name); }

    // --- players coming and going ---
    public Player join(String name, boolean op) {
        Player p = server.addPlayer(name, op);
        p.getWorld().addEntity(p);
        server.getPluginManager().callEvent(new PlayerJoinEvent(p));
        return p;
    }

    public void quit(Player p) {
        p.closeInventory();
        server.getPluginManager().callEvent(new PlayerQuitEvent(p));
        server.removePlayer(p);
    }

    // --- commands ---
    public boolean command(CommandSender sender, String line) {
        return server.dispatchCommand(sender, line.startsWith("/") ? line.substring(1) : line);
    }

    /** What tab completion offers for the last word of the line. */
    public List<String> tabComplete(CommandSender sender, String line) {
        String body = line.startsWith("/") ? line.substring(1) : line;
        String[] parts = body.split(" ", -1);
        PluginCommand cmd = server.getPluginCommand(parts[0]);
        if (cmd == null || parts.length < 2) return List.of();
        return cmd.tabComplete(sender, parts[0], java.util.Arrays.copyOfRange(parts, 1, parts.length));
    }

    // --- hands and clicks ---
    public void select(Player p, int slot) { p.getInventory().setHeldItemSlot(slot); }

    private ItemStack held(Player p) { return p.getInventory().getItem(p.getInventory().getHeldItemSlot()); }

    /**
     * A click with the main hand. A right-click then comes again from the off hand, as the client
     * sends it for both hands: on a block always, in the air when the off hand holds something.
     * Returns the main hand's event.
     */
    public PlayerInteractEvent interact(Player p, Action action, Block block) {
        PlayerInteractEvent ev = new PlayerInteractEvent(p, action, held(p), block, EquipmentSlot.HAND);
        server.getPluginManager().callEvent(ev);
        ItemStack off = p.getInventory().getItem(40);
        if (action == Action.RIGHT_CLICK_BLOCK || (action == Action.RIGHT_CLICK_AIR && off != null))
            server.getPluginManager().callEvent(new PlayerInteractEvent(p, action, off, block, EquipmentSlot.OFF_HAND));
        return ev;
    }

    public void rightClick(Player p) { interact(p, Action.RIGHT_CLICK_AIR, null); }
    public void leftClick(Player p) { interact(p, Action.LEFT_CLICK_AIR, null); }
    public void rightClickBlock(Player p, int x, int y, int z) { interact(p, Action.RIGHT_CLICK_BLOCK, p.getWorld().getBlockAt(x, y, z)); }
    public void leftClickBlock(Player p, int x, int y, int z) { interact(p, Action.LEFT_CLICK_BLOCK, p.getWorld().getBlockAt(x, y, z)); }

    public void rightClickEntity(Player p, Entity e) { server.getPluginManager().callEvent(new PlayerInteractEntityEvent(p, e)); }

    /** Sneaking; a player riding something gets off when he starts to sneak. */
    public void sneak(Player p, boolean on) { p.setSneaking(on); if (on && p.isInsideVehicle()) p.leaveVehicle(); }

    /** Eating or drinking the held item: PlayerItemConsumeEvent, then one is used up. */
    public void consume(Player p) {
        ItemStack i = held(p);
        if (i == null) return;
        PlayerItemConsumeEvent ev = new PlayerItemConsumeEvent(p, i);
        server.getPluginManager().callEvent(ev);
        if (!ev.isCancelled()) { i.setAmount(i.getAmount() - 1); if (i.getAmount() <= 0) p.getInventory().setItem(p.getInventory().getHeldItemSlot(), null); }
    }

    /** Drops the held item (Q): PlayerDropItemEvent; unless cancelled the item lies in the world. */
    public void drop(Player p) {
        int slot = p.getInventory().getHeldItemSlot();
        ItemStack i = held(p);
        if (i == null) return;
        p.getInventory().setItem(slot, null);
        Item item = p.getWorld().spawn(p.getLocation(), Item.class, it -> it.setItemStack(i));
        PlayerDropItemEvent ev = new PlayerDropItemEvent(p, item);
        server.getPluginManager().callEvent(ev);
        if (ev.isCancelled()) { item.remove(); p.getInventory().setItem(slot, i); }
    }

    public void swapHands(Player p) {
        PlayerInventory inv = p.getInventory();
        ItemStack main = inv.getItemInMainHand(), off = inv.getItemInOffHand();
        PlayerSwapHandItemsEvent ev = new PlayerSwapHandItemsEvent(p, off, main);
        server.getPluginManager().callEvent(ev);
        if (!ev.isCancelled()) { inv.setItemInMainHand(off); inv.setItemInOffHand(main); }
    }

    // --- inventories ---
    /**
     * A click on a slot of the open menu (top) or of the own inventory (0-40). Unless cancelled the
     * host carries it out: left/right swap cursor and slot, shift moves to the other side, a number
     * key swaps with that hotbar slot, drop throws the item away.
     */
    public InventoryClickEvent click(Player p, boolean top, int slot, ClickType type, int hotbarKey) {
        InventoryView view = p.getOpenInventory();
        Inventory inv = top ? view.getTopInventory() : p.getInventory();
        InventoryClickEvent ev = new InventoryClickEvent(view, inv, slot, type, hotbarKey);
        server.getPluginManager().callEvent(ev);
        if (ev.isCancelled()) return ev;
        ItemStack current = inv.getItem(slot);
        ItemStack cursor = p.getItemOnCursor().getType().isAir() ? null : p.getItemOnCursor();
        switch (type) {
            case LEFT, RIGHT -> { inv.setItem(slot, cursor); p.setItemOnCursor(current); }
            case SHIFT_LEFT, SHIFT_RIGHT -> {
                if (current == null) break;
                Inventory other = top || !p.hasOpenMenu() ? p.getInventory() : view.getTopInventory();
                if (other == inv) break;
                inv.setItem(slot, null);
                Map<Integer, ItemStack> left = other.addItem(current);
                if (!left.isEmpty()) inv.setItem(slot, left.values().iterator().next());
            }
            case NUMBER_KEY -> {
                ItemStack hot = p.getInventory().getItem(hotbarKey);
                p.getInventory().setItem(hotbarKey, current);
                inv.setItem(slot, hot);
            }
            case DROP -> {
                if (current == null) break;
                // Thrown out of the window as with Q: PlayerDropItemEvent; cancelled, it stays in the slot.
                inv.setItem(slot, null);
                Item item = p.getWorld().spawn(p.getLocation(), Item.class, it -> it.setItemStack(current));
                PlayerDropItemEvent dropEv = new PlayerDropItemEvent(p, item);
                server.getPluginManager().callEvent(dropEv);
                if (dropEv.isCancelled()) { item.remove(); inv.setItem(slot, current); }
            }
        }
        return ev;
    }

    /** Dragging the cursor stack over raw slots of the view: one item to each. */
    public void drag(Player p, List<Integer> rawSlots) {
        InventoryView view = p.getOpenInventory();
        ItemStack cursor = p.getItemOnCursor();
        if (cursor.getType().isAir()) return;
        Map<Integer, ItemStack> items = new LinkedHashMap<>();
        for (int raw : rawSlots) { ItemStack one = cursor.clone(); one.setAmount(1); items.put(raw, one); }
        InventoryDragEvent ev = new InventoryDragEvent(view, cursor.clone(), items);
        server.getPluginManager().callEvent(ev);
        if (ev.isCancelled()) return;
        boolean menu = p.hasOpenMenu();
        for (Map.Entry<Integer, ItemStack> e : items.entrySet()) {
            int raw = e.getKey();
            if (menu && raw < view.getTopInventory().getSize()) view.getTopInventory().setItem(raw, e.getValue());
            else p.getInventory().setItem(view.playerSlotOfRawSlot(raw), e.getValue());
        }
        cursor.setAmount(cursor.getAmount() - items.size());
        if (cursor.getAmount() <= 0) p.setItemOnCursor(null);
    }

    public void closeInventory(Player p) { p.closeInventory(); }

    // --- moving ---
    /** Walking to a place: PlayerMoveEvent; unless cancelled the player is there. */
    public boolean move(Player p, Location to) {
        PlayerMoveEvent ev = new PlayerMoveEvent(p, p.getLocation(), to);
        server.getPluginManager().callEvent(ev);
        if (ev.isCancelled()) return false;
        p.setLocationInternal(ev.getTo().clone(), ev.getTo().getWorld());
        return true;
    }

    // --- combat and blocks ---
    /** A melee hit: EntityDamageByEntityEvent with the attacker's damage (or the given amount). */
    public void hit(LivingEntity attacker, LivingEntity victim, Double amount) {
        double dmg = amount != null ? amount : attacker.getMeleeDamage();
        victim.applyDamage(new EntityDamageByEntityEvent(attacker, victim, DamageCause.ENTITY_ATTACK, dmg));
    }

    public boolean breakBlock(Player p, int x, int y, int z) {
        Block b = p.getWorld().getBlockAt(x, y, z);
        BlockBreakEvent ev = new BlockBreakEvent(b, p);
        server.getPluginManager().callEvent(ev);
        if (!ev.isCancelled()) b.setType(Material.AIR);
        return !ev.isCancelled();
    }

    public boolean placeBlock(Player p, int x, int y, int z, Material m) {
        Block b = p.getWorld().getBlockAt(x, y, z);
        Material before = b.getType();
        b.setType(m);
        BlockPlaceEvent ev = new BlockPlaceEvent(b, p);
        server.getPluginManager().callEvent(ev);
        if (ev.isCancelled()) b.setType(before);
        return !ev.isCancelled();
    }
}
