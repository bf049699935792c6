/*
 * Keeps a running violation-point total per player in the aimod_violations table and runs
 * configured punishments as the total grows. addViolation adds points off the main thread, reads
 * the new total back, and checks it against the numeric keys under "actions" in punishments.yml.
 * When some threshold is met, the highest one's action is scheduled on the main thread. That step
 * fills the command template from "commands.<action>", dispatches it as the console, and can also
 * message the player if they are online.
 */
package com.rennolin.aimoderator.service;

import com.rennolin.aimoderator.AIModerator;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;

public class PunishmentService {
    private final AIModerator plugin;

    public PunishmentService(AIModerator plugin) {
        this.plugin = plugin;
    }

    /**
     * Completes with 0 when the player has no row and also when the query fails, so callers cannot
     * tell the two cases apart.
     */
    public CompletableFuture<Integer> getViolationPoints(UUID uuid) {
        return CompletableFuture.supplyAsync(() -> {
            try (Connection conn = plugin.getDatabaseService().getConnection();
                 PreparedStatement ps = conn.prepareStatement("SELECT points FROM aimod_violations WHERE uuid = ?")) {
                ps.setString(1, uuid.toString());
                ResultSet rs = ps.executeQuery();
                if (rs.next()) return rs.getInt("points");
            } catch (SQLException e) {
                plugin.getLogger().severe("Error getting violation points: " + e.getMessage());
            }
            return 0;
        });
    }

    public void addViolation(UUID uuid, int points, String reason) {
        CompletableFuture.runAsync(() -> {
            try {
                updatePointsUniversal(uuid, points);
                // The total is read after the update has finished, and escalation runs in a
                // further async future once that read completes.
                getViolationPoints(uuid).thenAccept(total -> checkEscalation(uuid, total, reason));
            } catch (Exception e) {
                plugin.getLogger().severe("Error adding violation: " + e.getMessage());
            }
        });
    }

    /**
     * Synchronized on this instance, so two adds running at once can't both see "no row" and both
     * take the insert branch. Whichever branch runs, the result is the old total plus the given
     * points.
     */
    private synchronized void updatePointsUniversal(UUID uuid, int points) throws SQLException {
        try (Connection conn = plugin.getDatabaseService().getConnection()) {
            PreparedStatement check = conn.prepareStatement("SELECT points FROM aimod_violations WHERE uuid = ?");
            check.setString(1, uuid.toString());
            ResultSet rs = check.executeQuery();
            if (rs.next()) {
                PreparedStatement update = conn.prepareStatement("UPDATE aimod_violations SET points = points + ?, last_update = CURRENT_TIMESTAMP WHERE uuid = ?");
                update.setInt(1, points);
                update.setString(2, uuid.toString());
                update.executeUpdate();
            } else {
                PreparedStatement insert = conn.prepareStatement("INSERT INTO aimod_violations (uuid, points) VALUES (?, ?)");
                insert.setString(1, uuid.toString());
                insert.setInt(2, points);
                insert.executeUpdate();
            }
        }
    }

    private void checkEscalation(UUID uuid, int total, String reason) {
        FileConfiguration config = plugin.getConfigManager().getConfig("punishments.yml");
        ConfigurationSection actions = config.getConfigurationSection("actions");
        if (actions == null) return;
        
        // Stays -1 when no key is both numeric and at most the total; in that case nothing is
        // scheduled.
        int highestMet = -1;
        for (String key : actions.getKeys(false)) {
            try {
                int threshold = Integer.parseInt(key);
                // Example: keys "5", "10", "20" and a total of 12 give highestMet 10. Keys that
                // aren't numbers are skipped. The check runs on every violation, so a later
                // violation that keeps the total at or above 10 but below 20 runs the action for
                // 10 again.
                if (total >= threshold && threshold > highestMet) highestMet = threshold;
            } catch (NumberFormatException ignored) {}
        }
        
        if (highestMet != -1) {
            String action = actions.getString(highestMet + ".action");
            String duration = actions.getString(highestMet + ".duration", "");
            String message = actions.getString(highestMet + ".message", "");
            
            // Command dispatch and player messaging are moved to the server thread.
            Bukkit.getScheduler().runTask(plugin, () -> executeAction(uuid, action, duration, reason, message));
        }
    }

    private void executeAction(UUID uuid, String action, String duration, String reason, String message) {
        FileConfiguration config = plugin.getConfigManager().getConfig("punishments.yml");
        // When no template exists for the action, no command is sent, but the player message below
        // is still delivered.
        String cmdTemplate = config.getString("commands." + action);
        
        String playerName = Bukkit.getOfflinePlayer(uuid).getName();
        // Falls back to the UUID string when the server has no name on record for the player.
        if (playerName == null) playerName = uuid.toString();

        plugin.getLogger().info("Executing punishment: " + action + " for " + playerName + " with template: " + cmdTemplate);

        if (cmdTemplate != null) {
            // Example: "ban {player} {duration} {reason}" with Steve, 7d and "Spam" becomes "ban
            // Steve 7d Spam".
            String cmd = cmdTemplate.replace("{player}", playerName)
                    .replace("{duration}", duration)
                    .replace("{reason}", reason);
            plugin.getLogger().info("Executing command: " + cmd);
            Bukkit.dispatchCommand(Bukkit.getConsoleSender(), cmd);
        }

        if (message != null && !message.isEmpty()) {
            Player player = Bukkit.getPlayer(uuid);
            if (player != null && player.isOnline()) {
                // The message is parsed with "&" colour codes first and {reason} is replaced
                // afterwards as a literal, so the reason text is shown as written and never read
                // as colour codes.
                player.sendMessage(LegacyComponentSerializer.legacyAmpersand().deserialize(message)
                        .replaceText(b -> b.matchLiteral("{reason}").replacement(reason)));
            }
        }
    }
}
