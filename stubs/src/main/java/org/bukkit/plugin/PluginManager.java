// Stand-in for the Paper API: event registration and plugin state.
package org.bukkit.plugin;

import org.bukkit.event.Listener;

public interface PluginManager {
    void registerEvents(Listener listener, Plugin plugin);
    void disablePlugin(Plugin plugin);
}
