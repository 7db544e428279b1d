package ru.privotix;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.entity.Player;

import stubserver.Host;

/** The stand-in server with MobaPlugin enabled in a fresh folder; every output line is kept. */
final class StandIn implements AutoCloseable {
    final List<String> out = new ArrayList<>();
    final File dir;
    final Host host;

    StandIn(File dir) throws Exception {
        this.dir = dir;
        this.host = new Host(dir, out::add);
    }

    Player join(String name, boolean op) { return host.join(name, op); }

    void cmd(Player p, String line) { host.command(p, line); }

    void tick(int n) { host.tick(n); }

    /** The chat lines the player got, colour codes removed. */
    static List<String> chat(Player p) {
        List<String> r = new ArrayList<>();
        for (String s : p.received) if (s.startsWith("chat: ")) r.add(org.bukkit.ChatColor.stripColor(s.substring(6)));
        return r;
    }

    static String last(Player p) {
        List<String> c = chat(p);
        return c.isEmpty() ? "" : c.get(c.size() - 1);
    }

    @Override public void close() { host.stop(); }
}
