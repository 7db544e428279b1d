// Part of the stand-in for the Paper server (stubs/): only what the plug-in calls, in its simplest form.
package org.bukkit.command;

import java.util.List;

/** A command declared in plugin.yml, with the executor and tab completer the plug-in sets. */
public class PluginCommand extends Command {
    private CommandExecutor executor;
    private TabCompleter completer;

    public PluginCommand(String name, String usage, List<String> aliases) { super(name, usage, aliases); }

    public void setExecutor(CommandExecutor e) { executor = e; }
    public CommandExecutor getExecutor() { return executor; }
    public void setTabCompleter(TabCompleter c) { completer = c; }

    /** Runs the executor; false shows the usage, with &lt;command&gt; replaced by the label. */
    public boolean execute(CommandSender sender, String label, String[] args) {
        if (executor == null) { sender.sendMessage("Unknown command. Type \"/help\" for help."); return false; }
        boolean ok = executor.onCommand(sender, this, label, args);
        if (!ok && getUsage() != null && !getUsage().isEmpty())
            for (String line : getUsage().replace("<command>", label).split("\n")) sender.sendMessage(line);
        return ok;
    }

    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        List<String> r = completer == null ? null : completer.onTabComplete(sender, this, alias, args);
        return r == null ? List.of() : r;
    }
}
