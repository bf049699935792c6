// Stand-in for the Paper API: an online player, an Adventure Audience through CommandSender.
package org.bukkit.entity;

import java.util.UUID;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;

public interface Player extends CommandSender, OfflinePlayer, HumanEntity {
    UUID getUniqueId();
    boolean isOnline();
}
