// Part of the stand-in for the Paper server (stubs/): only what the plug-in calls, in its simplest form.
package org.bukkit;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scoreboard.ScoreboardManager;

/**
 * The host: worlds, online players, plug-ins, commands and the scheduler. {@link #tick()} runs one
 * server tick; {@link #output} is where the log and what players are sent go.
 */
public class Server {
    private final Map<String, World> worlds = new LinkedHashMap<>();
    private final Map<UUID, Player> players = new LinkedHashMap<>();
    private final Map<UUID, Player> known = new LinkedHashMap<>();
    private final PluginManager pluginManager = new PluginManager();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final ScoreboardManager scoreboardManager = new ScoreboardManager();
    private final Map<String, PluginCommand> commands = new LinkedHashMap<>();
    private final List<Runnable> nextTick = new ArrayList<>();
    private Consumer<String> out;
    private final CommandSender console = new CommandSender() {
        @Override public void sendMessage(String m) { output("[console] " + m); }
        @Override public String getName() { return "CONSOLE"; }
        @Override public boolean isOp() { return true; }
    };

    public Server(Consumer<String> out) { this.out = out; }

    public void output(String line) { out.accept(line); }

    public String getName() { return "Stand-in"; }
    public PluginManager getPluginManager() { return pluginManager; }
    public BukkitScheduler getScheduler() { return scheduler; }
    public ScoreboardManager getScoreboardManager() { return scoreboardManager; }
    public CommandSender getConsoleSender() { return console; }
    public java.util.logging.Logger getLogger() { return java.util.logging.Logger.getLogger("Server"); }

    public World getWorld(String name) { return worlds.get(name); }
    public World getWorld(UUID id) {
        for (World w : worlds.values()) if (w.getUID().equals(id)) return w;
        return null;
    }
    public List<World> getWorlds() { return new ArrayList<>(worlds.values()); }
    /** Host use: WorldCreator adds the world it made. */
    public void addWorld(World w) { worlds.put(w.getName(), w); }

    public Collection<Player> getOnlinePlayers() { return new ArrayList<>(players.values()); }
    public Player getPlayer(UUID id) { return players.get(id); }
    public Player getPlayer(String name) {
        Player exact = getPlayerExact(name);
        if (exact != null) return exact;
        for (Player p : players.values()) if (p.getName().toLowerCase().startsWith(name.toLowerCase())) return p;
        return null;
    }
    public Player getPlayerExact(String name) {
        for (Player p : players.values()) if (p.getName().equalsIgnoreCase(name)) return p;
        return null;
    }
    public OfflinePlayer getOfflinePlayer(UUID id) {
        Player p = known.get(id);
        if (p != null) return p;
        return new OfflinePlayer() {
            public UUID getUniqueId() { return id; }
            public String getName() { return null; }
            public boolean isOnline() { return false; }
            public Player getPlayer() { return null; }
        };
    }
    /** Host use: a player comes online (the same object again if he was here before). */
    public Player addPlayer(String name, boolean op) {
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes());
        Player p = known.computeIfAbsent(id, k -> new Player(name, op));
        p.setOp(op);
        p.setOnlineInternal(true);
        players.put(id, p);
        return p;
    }
    public void removePlayer(Player p) { players.remove(p.getUniqueId()); p.setOnlineInternal(false); p.getWorld().removeEntity(p); }

    public Entity getEntity(UUID id) {
        for (World w : worlds.values()) for (Entity e : w.getEntities()) if (e.getUniqueId().equals(id)) return e;
        return null;
    }

    /** Host use: a command from plugin.yml. */
    public void addCommand(PluginCommand c) { commands.put(c.getName(), c); }

    public PluginCommand getPluginCommand(String name) { return commands.get(name.toLowerCase()); }

    /** Runs a command line (without the slash) as the sender; an executor returning false shows the usage. */
    public boolean dispatchCommand(CommandSender sender, String line) {
        String[] parts = line.trim().split("\\s+");
        String label = parts[0].toLowerCase();
        PluginCommand cmd = commands.get(label);
        if (cmd == null) for (PluginCommand c : commands.values()) if (c.getAliases().contains(label)) cmd = c;
        if (cmd == null) { sender.sendMessage("Unknown command. Type \"/help\" for help."); return false; }
        String[] args = java.util.Arrays.copyOfRange(parts, 1, parts.length);
        return cmd.execute(sender, label, args);
    }

    public boolean dispatchCommand(CommandSender sender, String line, boolean unused) { return dispatchCommand(sender, line); }

    public void broadcastMessage(String m) { for (Player p : getOnlinePlayers()) p.sendMessage(m); output("[broadcast] " + m); }

    public int broadcast(net.kyori.adventure.text.Component c) {
        broadcastMessage(net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer.legacySection().serialize(c));
        return getOnlinePlayers().size();
    }

    /** Host use: runs once at the start of the next tick. */
    public void runNextTick(Runnable r) { nextTick.add(r); }

    /** One server tick: due tasks, then every entity of every world, then the players' hunger and regeneration. */
    public void tick() {
        List<Runnable> now = new ArrayList<>(nextTick);
        nextTick.clear();
        now.forEach(Runnable::run);
        scheduler.tick();
        for (World w : getWorlds()) w.tick();
    }
}
