/*
 * Screens each chat message in two stages. The message is first added to the player's AI context
 * and scored by the heuristic filter. A score at or above the immediate threshold queues a
 * violation on the main thread and returns true to block the message. A score between the triage
 * and immediate thresholds sends the message to the AI in the background and returns false at
 * once, so the message goes through. When the AI confirms a violation, the flag is logged for
 * review, sent to staff for approval and posted to Discord, but no points are added until staff
 * confirm.
 */
package com.rennolin.aimoderator.service;

import com.rennolin.aimoderator.AIModerator;
import com.rennolin.aimoderator.model.AIResult;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;

/**
 * Holds no mutable state of its own; every collaborator except the heuristic filter is injected,
 * and the filter is built here from the plugin.
 */
public class ModerationService {
    private final AIModerator plugin;
    private final HeuristicFilter heuristicFilter;
    private final AIService aiService;
    private final PunishmentService punishmentService;
    private final DiscordService discordService;
    private final ReviewService reviewService;
    private final StaffActionManager staffActionManager;

    public ModerationService(AIModerator plugin, AIService aiService,
                             PunishmentService punishmentService, DiscordService discordService,
                             ReviewService reviewService, StaffActionManager staffActionManager) {
        this.plugin = plugin;
        this.aiService = aiService;
        this.punishmentService = punishmentService;
        this.discordService = discordService;
        this.reviewService = reviewService;
        this.staffActionManager = staffActionManager;
        this.heuristicFilter = new HeuristicFilter(plugin);
    }

    public boolean processMessage(Player player, String message) {
        // Runs before scoring, so even messages that are then blocked become part of the player's
        // AI context.
        aiService.addMessageToContext(player.getUniqueId(), message);

        int suspicionPoints = heuristicFilter.calculateSuspicion(player, message);
        FileConfiguration filtersConfig = plugin.getConfigManager().getConfig("filters.yml");
        // With the defaults of 20 and 3, a score of 25 is punished at once, a score of 5 goes to
        // the AI, and a score of 2 is ignored.
        int immediateThreshold = filtersConfig.getInt("immediate-action-threshold", 20);
        int triageThreshold = plugin.getConfigManager().getConfig("ai.yml").getInt("triage-threshold", 3);

        if (suspicionPoints >= immediateThreshold) {
            // The violation is deferred to the next main-thread tick, so the caller gets its
            // answer without waiting for the database work.
            Bukkit.getScheduler().runTask(plugin, () ->
                    punishmentService.addViolation(player.getUniqueId(), suspicionPoints, "Severe Heuristic Filter Violation"));
            return true; // Block
        } else if (suspicionPoints >= triageThreshold) {
            // Asynchronous: this method has already returned false by the time the AI answers, so
            // an AI-flagged message is never blocked.
            aiService.analyzeMessage(player.getUniqueId(), message).thenAccept(result -> {
                // Read inside the callback, so a reloaded ai.yml applies to analyses that are
                // still pending.
                double aiThreshold = plugin.getConfigManager().getConfig("ai.yml").getDouble("violation-threshold", 5.0);
                if (result.isViolation(aiThreshold)) {
                    handleAIResult(player, message, result);
                }
            });
        }
        return false;
    }

    /**
     * Runs on whatever thread completes the AI future, not necessarily the server thread. It only
     * reports the flag; points are added later, if staff confirm through StaffActionManager.
     */
    private void handleAIResult(Player player, String message, AIResult result) {
        // Log flag for review panel
        reviewService.logFlag(player, message, result.category(), result.score(), result.reason());

        // Notify Staff in-game
        staffActionManager.sendApprovalRequest(player, message, result.category(), result.score(), result.reason());

        // Notify Discord
        discordService.sendViolationAlert(player.getName(), message, result.category(), result.score(), result.reason());

        plugin.getLogger().info("[AI-Mod] Player " + player.getName() + " flagged: " + result.category() + " (Score: " + result.score() + ")");
    }

    public HeuristicFilter getHeuristicFilter() { return heuristicFilter; }
    public StaffActionManager getStaffActionManager() { return staffActionManager; }
    public ReviewService getReviewService() { return reviewService; }
}
