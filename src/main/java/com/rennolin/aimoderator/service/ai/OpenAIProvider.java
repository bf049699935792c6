/*
 * Sends moderation checks and free-form questions to the OpenAI chat completions endpoint and
 * returns an AIResult or the reply text. callOpenAI builds a two-message chat request, system then
 * user, and sends it through the shared HttpClient. extractTextContent reads the first choice's
 * message content, and parseAsAIResult feeds that text to AIResult.parseFromJson. Errors at any
 * stage become AIResult.clean() or an "Error: ..." string, so the returned futures complete
 * normally.
 */
package com.rennolin.aimoderator.service.ai;

import com.rennolin.aimoderator.AIModerator;
import com.rennolin.aimoderator.libs.gson.JsonArray;
import com.rennolin.aimoderator.libs.gson.JsonObject;
import com.rennolin.aimoderator.libs.gson.JsonParser;
import com.rennolin.aimoderator.model.AIResult;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.concurrent.CompletableFuture;

import org.bukkit.configuration.file.FileConfiguration;

/**
 * AI provider implementation for OpenAI API (GPT-4o-mini, etc.).
 */
public class OpenAIProvider implements AIProvider {

    private final AIModerator plugin;
    private final HttpClient httpClient;
    /**
     * Sent as a Bearer token in the Authorization header of every request.
     */
    private final String apiKey;
    private final String model;
    private final double temperature;
    private final int timeoutMs;

    public OpenAIProvider(AIModerator plugin, FileConfiguration config) {
        this.plugin = plugin;
        this.apiKey = config.getString("providers.OPENAI.api-key", "");
        this.model = config.getString("providers.OPENAI.model", "gpt-4o-mini");
        // Default 0.1, sent as the top-level temperature of each request.
        this.temperature = config.getDouble("providers.OPENAI.temperature", 0.1);
        this.timeoutMs = config.getInt("providers.OPENAI.timeout-ms", 10000);

        this.httpClient = HttpClient.newBuilder()
                .connectTimeout(Duration.ofMillis(timeoutMs))
                .build();
    }

    @Override
    public CompletableFuture<AIResult> analyze(String prompt) {
        // Read per call so a reloaded ai.yml changes the moderation prompt; a missing key sends an
        // empty system message.
        String systemPrompt = plugin.getConfigManager().getConfig("ai.yml").getString("system-prompt", "");
        return callOpenAI(systemPrompt, prompt)
                .thenApply(this::parseAsAIResult)
                .exceptionally(ex -> {
                    plugin.getLogger().warning("[OpenAI] Analyze failed: " + ex.getMessage());
                    return AIResult.clean();
                });
    }

    @Override
    public CompletableFuture<String> ask(String question) {
        // Use the default system prompt for ask requests
        String systemPrompt = plugin.getAiService().buildAskSystemPrompt();
        // Goes through the two-argument override below, so the prompt becomes a separate system
        // message instead of the interface default's concatenated text.
        return ask(systemPrompt, question);
    }

    @Override
    public CompletableFuture<String> ask(String systemPrompt, String question) {
        return callOpenAI(systemPrompt, question)
                .thenApply(this::extractTextContent)
                .exceptionally(ex -> {
                    plugin.getLogger().warning("[OpenAI] Ask failed: " + ex.getMessage());
                    return "Error: failed to connect to AI.";
                });
    }

    // ──────────── Internal ────────────

    private CompletableFuture<HttpResponse<String>> callOpenAI(String systemPrompt, String userContent) {
        // Fixed here, so unlike the model, key and temperature it cannot be changed through
        // config.
        String endpoint = "https://api.openai.com/v1/chat/completions";

        JsonObject body = new JsonObject();
        body.addProperty("model", model);
        body.addProperty("temperature", temperature);

        // The system message comes first, then the single user message; no earlier conversation is
        // included.
        JsonArray messages = new JsonArray();

        JsonObject systemMsg = new JsonObject();
        systemMsg.addProperty("role", "system");
        systemMsg.addProperty("content", systemPrompt);
        messages.add(systemMsg);

        JsonObject userMsg = new JsonObject();
        userMsg.addProperty("role", "user");
        userMsg.addProperty("content", userContent);
        messages.add(userMsg);

        body.add("messages", messages);

        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(endpoint))
                .header("Content-Type", "application/json")
                .header("Authorization", "Bearer " + apiKey)
                .timeout(Duration.ofMillis(timeoutMs))
                .POST(HttpRequest.BodyPublishers.ofString(body.toString()))
                .build();

        // Non-200 responses still complete normally here; extractTextContent decides what they
        // mean.
        return httpClient.sendAsync(request, HttpResponse.BodyHandlers.ofString());
    }

    private String extractTextContent(HttpResponse<String> response) {
        // Check HTTP status code before parsing
        if (response.statusCode() != 200) {
            plugin.getLogger().warning("[OpenAI] HTTP " + response.statusCode() + ": " + response.body());
            // For example, a 401 returns "Error: API returned an error (HTTP 401)", and the
            // response body goes only to the log.
            return "Error: API returned an error (HTTP " + response.statusCode() + ")";
        }
        try {
            JsonObject json = JsonParser.parseString(response.body()).getAsJsonObject();
            // Takes choices[0].message.content; a missing field or an empty choices array throws
            // and lands in the catch below.
            return json.getAsJsonArray("choices")
                       .get(0).getAsJsonObject()
                       .getAsJsonObject("message")
                       .get("content").getAsString();
        } catch (Exception e) {
            plugin.getLogger().warning("[OpenAI] Failed to extract text: " + response.body());
            return "Error: failed to parse AI response.";
        }
    }

    private AIResult parseAsAIResult(HttpResponse<String> response) {
        String text = extractTextContent(response);
        // Every failure string from extractTextContent starts with "Error", so this prefix test
        // catches them; a genuine reply beginning with "Error" also gives AIResult.clean().
        if (text.startsWith("Error")) return AIResult.clean();
        return AIResult.parseFromJson(text);
    }
}
