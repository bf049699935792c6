// Stand-in for the Paper API: the server as the plugin sees it; standin.ConsoleServer implements it.
package org.bukkit;

import java.util.Collection;
import java.util.UUID;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public interface Server {
    PluginManager getPluginManager();
    BukkitScheduler getScheduler();
    Collection<? extends Player> getOnlinePlayers();
    Player getPlayer(UUID id);
    OfflinePlayer getOfflinePlayer(UUID id);
    CommandSender getConsoleSender();
    boolean dispatchCommand(CommandSender sender, String commandLine);
}
