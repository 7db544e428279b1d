// Part of the stand-in for the Paper server (stubs/): only what the plug-in calls, in its simplest form.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

/** A plug-in main class: its name, data folder, config.yml (jar defaults under the file), logger and commands. */
public abstract class JavaPlugin implements Plugin {
    private String name;
    private File dataFolder;
    private Map<String, PluginCommand> commands;
    private FileConfiguration config;
    private Logger logger;
    private boolean enabled;

    /** Host use: what the loader gives the plug-in before onEnable. */
    public final void init(String name, File dataFolder, Map<String, PluginCommand> commands) {
        this.name = name;
        this.dataFolder = dataFolder;
        this.commands = commands;
        this.logger = Logger.getLogger(name + "@" + System.identityHashCode(this));
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override public void publish(LogRecord r) {
                // Drops the record's exception and parameters, which the server log would print.
                Bukkit.getServer().output("[" + (r.getLevel() == Level.INFO ? "INFO" : r.getLevel().getName()) + "] [" + name + "] " + r.getMessage());
            }
            @Override public void flush() { }
            @Override public void close() { }
        });
    }

    /** Host use. */
    public final void setEnabledInternal(boolean b) { enabled = b; }

    @Override public String getName() { return name; }
    @Override public File getDataFolder() { return dataFolder; }
    @Override public Logger getLogger() { return logger; }
    @Override public Server getServer() { return Bukkit.getServer(); }
    @Override public boolean isEnabled() { return enabled; }
    @Override public void onEnable() { }
    @Override public void onDisable() { }

    /**
     * Looks only in the map from init; Bukkit also retries "<plugin name>:<name>" when the plain
     * name is missing or belongs to another plug-in.
     */
    public PluginCommand getCommand(String name) { return commands.get(name.toLowerCase()); }

    @Override public InputStream getResource(String file) { return getClass().getClassLoader().getResourceAsStream(file); }

    @Override public FileConfiguration getConfig() {
        if (config == null) reloadConfig();
        return config;
    }

    @Override public void reloadConfig() {
        config = YamlConfiguration.loadConfiguration(new File(dataFolder, "config.yml"));
        InputStream def = getResource("config.yml");
        if (def != null) config.setDefaults(YamlConfiguration.loadConfiguration(new InputStreamReader(def, StandardCharsets.UTF_8)));
    }

    @Override public void saveConfig() {
        try {
            getConfig().save(new File(dataFolder, "config.yml"));
        } catch (IOException e) {
            logger.log(Level.SEVERE, "Could not save config.yml", e);
        }
    }

    @Override public void saveDefaultConfig() {
        File f = new File(dataFolder, "config.yml");
        if (f.exists()) return;
        try (InputStream in = getResource("config.yml")) {
            if (in == null) throw new IllegalArgumentException("The embedded resource config.yml cannot be found");
            dataFolder.mkdirs();
            Files.copy(in, f.toPath());
        } catch (IOException e) {
            // An IOException is thrown here, while Bukkit's saveResource logs it at SEVERE and
            // goes on.
            throw new IllegalStateException(e);
        }
    }
}
