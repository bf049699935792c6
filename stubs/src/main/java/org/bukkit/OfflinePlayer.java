// Stand-in for the Paper API: a player known to the server, online or not.
package org.bukkit;

public interface OfflinePlayer {
    /** Null for a player that the server has never seen. */
    String getName();
}
