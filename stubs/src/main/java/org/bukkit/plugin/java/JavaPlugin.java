// Stand-in for the Paper API: the base of a plugin's main class; the host calls init before onEnable.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Map;
import java.util.logging.Logger;
import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.Plugin;

public abstract class JavaPlugin implements Plugin {
    private Server server;
    private String name;
    private File dataFolder;
    private Map<String, PluginCommand> commands;

    public final void init(Server server, String name, File dataFolder, Map<String, PluginCommand> commands) {
        this.server = server;
        this.name = name;
        this.dataFolder = dataFolder;
        this.commands = commands;
    }

    public void onEnable() {}
    public void onDisable() {}

    @Override
    public String getName() { return name; }
    public Server getServer() { return server; }
    public File getDataFolder() { return dataFolder; }
    public Logger getLogger() { return Logger.getLogger(name); }
    public PluginCommand getCommand(String name) { return commands.get(name); }

    /** Copies a file of the plugin's jar into the data folder, as Paper does. */
    public void saveResource(String path, boolean replace) {
        File target = new File(dataFolder, path);
        try (InputStream in = getClass().getClassLoader().getResourceAsStream(path)) {
            if (in == null) throw new IllegalArgumentException("The jar holds no resource " + path);
            // An existing file is kept silently here, whereas Paper also logs a warning that it
            // already exists.
            if (target.exists() && !replace) return;
            target.getParentFile().mkdirs();
            Files.write(target.toPath(), in.readAllBytes());
        } catch (IOException e) {
            getLogger().severe("Could not save " + path + ": " + e.getMessage());
        }
    }
}
