/*
 * Stores the AI's flags in the aimod_logs table for a review panel, where they can be listed
 * newest first and deleted by id. Every database call runs on the common async pool. SQL errors
 * are logged and swallowed, so callers see either nothing written or an empty or partial list,
 * never an exception.
 */
package com.rennolin.aimoderator.service;

import com.rennolin.aimoderator.AIModerator;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.bukkit.entity.Player;

public class ReviewService {
    private final AIModerator plugin;

    public ReviewService(AIModerator plugin) {
        this.plugin = plugin;
    }

    /**
     * Fire-and-forget: nothing is returned, so a caller can't tell when the row is written or
     * whether the write worked.
     */
    public void logFlag(Player player, String message, String category, double score, String reason) {
        CompletableFuture.runAsync(() -> {
            try (Connection conn = plugin.getDatabaseService().getConnection();
                 PreparedStatement ps = conn.prepareStatement("INSERT INTO aimod_logs (uuid, category, message, score, reason) VALUES (?, ?, ?, ?, ?)")) {
                ps.setString(1, player.getUniqueId().toString());
                ps.setString(2, category);
                ps.setString(3, message);
                ps.setDouble(4, score);
                ps.setString(5, reason);
                ps.executeUpdate();
            } catch (SQLException e) {
                plugin.getLogger().severe("Error logging flag: " + e.getMessage());
            }
        });
    }

    /**
     * Rows are ordered by timestamp, newest first, up to the given limit. If the query fails
     * partway, whatever rows were collected before the error are returned.
     */
    public CompletableFuture<List<LogEntry>> getRecentLogs(int limit) {
        return CompletableFuture.supplyAsync(() -> {
            List<LogEntry> logs = new ArrayList<>();
            try (Connection conn = plugin.getDatabaseService().getConnection();
                 PreparedStatement ps = conn.prepareStatement("SELECT * FROM aimod_logs ORDER BY timestamp DESC LIMIT ?")) {
                ps.setInt(1, limit);
                ResultSet rs = ps.executeQuery();
                while (rs.next()) {
                    logs.add(new LogEntry(
                            rs.getInt("id"),
                            UUID.fromString(rs.getString("uuid")),
                            rs.getString("category"),
                            rs.getString("message"),
                            rs.getDouble("score"),
                            rs.getString("reason"),
                            rs.getTimestamp("timestamp")
                    ));
                }
            } catch (SQLException e) {
                plugin.getLogger().severe("Error fetching logs: " + e.getMessage());
            }
            return logs;
        });
    }

    /**
     * Deleting an id that doesn't exist changes nothing and reports no error.
     */
    public void deleteLog(int id) {
        CompletableFuture.runAsync(() -> {
            try (Connection conn = plugin.getDatabaseService().getConnection();
                 PreparedStatement ps = conn.prepareStatement("DELETE FROM aimod_logs WHERE id = ?")) {
                ps.setInt(1, id);
                ps.executeUpdate();
            } catch (SQLException e) {
                plugin.getLogger().severe("Error deleting log: " + e.getMessage());
            }
        });
    }

    /**
     * One row of aimod_logs, with fields in the same order as the columns read in getRecentLogs.
     */
    public record LogEntry(int id, UUID uuid, String category, String message, double score, String reason, Timestamp timestamp) {}
}
