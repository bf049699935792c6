/*
 * Formats a violation as a Discord webhook message and sends it without waiting. The URL and
 * enabled flag are reread from config.yml on every alert, and the request's outcome is only
 * logged, never reported to the caller.
 */
package com.rennolin.aimoderator.service;

import com.rennolin.aimoderator.AIModerator;
import com.rennolin.aimoderator.libs.gson.JsonObject;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.bukkit.configuration.file.FileConfiguration;

/**
 * Posts violation alerts to the Discord webhook in config.yml when "discord.enabled" is true.
 */
public class DiscordService {

    private final AIModerator plugin;
    private final HttpClient httpClient = HttpClient.newHttpClient();

    public DiscordService(AIModerator plugin) {
        this.plugin = plugin;
    }

    public void sendViolationAlert(String playerName, String message, String category, double score, String reason) {
        FileConfiguration config = plugin.getConfigManager().getConfig("config.yml");
        String url = config.getString("discord.webhook-url", "");
        // Nothing is sent unless the feature is enabled and a URL is set.
        if (!config.getBoolean("discord.enabled", false) || url.isEmpty()) return;

        JsonObject body = new JsonObject();
        body.addProperty("username", "AI-Moderator");
        // Building the body through JsonObject escapes quotes and newlines from the player's
        // message.
        body.addProperty("content", "**" + playerName + "** flagged for **" + category + "** (score " + score + ")\n"
                + "Message: " + message + "\nReason: " + reason);

        HttpRequest request = HttpRequest.newBuilder(URI.create(url))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(body.toString()))
                .build();
        // sendAsync returns at once, so this method finishes before the request does.
        httpClient.sendAsync(request, HttpResponse.BodyHandlers.ofString())
                .thenAccept(response -> {
                    // Any status of 300 or above is logged with the response body; 2xx responses
                    // pass silently.
                    if (response.statusCode() >= 300) {
                        plugin.getLogger().warning("[Discord] Webhook HTTP " + response.statusCode() + ": " + response.body());
                    }
                })
                .exceptionally(ex -> {
                    // Connection failures arrive here; returning null completes the chain so the
                    // error goes no further.
                    plugin.getLogger().warning("[Discord] Webhook failed: " + ex.getMessage());
                    return null;
                });
    }
}
