/*
 * Sends moderation checks and free-form questions to an Ollama generate endpoint and returns
 * either an AIResult or the reply text. callOllama builds and sends the request, and extractText
 * pulls the "response" field out of a 200 reply; parseAsAIResult reuses extractText for
 * moderation. Failures map to an "Error: ..." string on the ask path or to AIResult.clean() on the
 * analyze path, so callers get a normally completed future.
 */
package com.rennolin.aimoderator.service.ai;

import com.rennolin.aimoderator.AIModerator;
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
 * AI provider implementation for local Ollama instance.
 * Communicates via HTTP API on port 11434 (or custom endpoint).
 */
public class OllamaProvider implements AIProvider {

    private final AIModerator plugin;
    private final HttpClient httpClient;
    /**
     * Used as-is as the request URI and, unlike the Gemini endpoint, not reread from ai.yml after
     * construction.
     */
    private final String endpoint;
    private final String model;
    private final int timeoutMs;

    public OllamaProvider(AIModerator plugin, FileConfiguration config) {
        this.plugin = plugin;
        this.endpoint = config.getString("providers.OLLAMA.endpoint", "http://localhost:11434/api/generate");
        this.model = config.getString("providers.OLLAMA.model", "llama3");
        // Default 30000 ms, serving as both the connect timeout and the overall request timeout.
        this.timeoutMs = config.getInt("providers.OLLAMA.timeout-ms", 30000);

        this.httpClient = HttpClient.newBuilder()
                .connectTimeout(Duration.ofMillis(timeoutMs))
                .build();
    }

    @Override
    public CompletableFuture<AIResult> analyze(String prompt) {
        // Reread on each call so edits to ai.yml apply immediately; a missing key sends an empty
        // system field.
        String systemPrompt = plugin.getConfigManager().getConfig("ai.yml").getString("system-prompt", "");
        return callOllama(systemPrompt, prompt)
                .thenApply(this::parseAsAIResult)
                .exceptionally(ex -> {
                    plugin.getLogger().warning("[Ollama] Analyze failed: " + ex.getMessage());
                    return AIResult.clean();
                });
    }

    @Override
    public CompletableFuture<String> ask(String question) {
        // Use the default system prompt for ask requests
        String systemPrompt = plugin.getAiService().buildAskSystemPrompt();
        return ask(systemPrompt, question);
    }

    @Override
    public CompletableFuture<String> ask(String systemPrompt, String question) {
        return callOllama(systemPrompt, question)
                .thenApply(this::extractText)
                .exceptionally(ex -> {
                    plugin.getLogger().warning("[Ollama] Ask failed: " + ex.getMessage());
                    return "Error: failed to connect to Ollama.";
                });
    }

    // ──────────── Internal ────────────

    private CompletableFuture<HttpResponse<String>> callOllama(String systemPrompt, String userContent) {
        // The system prompt travels in its own "system" field instead of being prepended to the
        // prompt text.
        JsonObject body = new JsonObject();
        body.addProperty("model", model);
        body.addProperty("prompt", userContent);
        body.addProperty("system", systemPrompt);
        // With streaming off, Ollama answers with a single JSON object, which is what extractText
        // parses; a streamed reply would arrive as many JSON lines and fail to parse.
        body.addProperty("stream", false);

        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(endpoint))
                .header("Content-Type", "application/json")
                .timeout(Duration.ofMillis(timeoutMs))
                .POST(HttpRequest.BodyPublishers.ofString(body.toString()))
                .build();

        // Returns the raw response; status checks happen later in extractText.
        return httpClient.sendAsync(request, HttpResponse.BodyHandlers.ofString());
    }

    private String extractText(HttpResponse<String> response) {
        // Check HTTP status code before parsing
        if (response.statusCode() != 200) {
            plugin.getLogger().warning("[Ollama] HTTP " + response.statusCode() + ": " + response.body());
            return "Error: Ollama returned an error (HTTP " + response.statusCode() + ")";
        }
        try {
            JsonObject json = JsonParser.parseString(response.body()).getAsJsonObject();
            // A 200 reply without a "response" field yields an error string rather than an
            // exception.
            return json.has("response") ? json.get("response").getAsString() : "Error: empty response from Ollama.";
        } catch (Exception e) {
            // Also reached when the body is not a JSON object, since getAsJsonObject throws on it.
            plugin.getLogger().warning("[Ollama] Parse error: " + response.body());
            return "Error: failed to parse response.";
        }
    }

    private AIResult parseAsAIResult(HttpResponse<String> response) {
        String text = extractText(response);
        // Every failure string from extractText begins with "Error", so this one prefix test
        // catches them all; a model reply that itself starts with "Error" is treated the same way
        // and gives AIResult.clean().
        if (text.startsWith("Error")) return AIResult.clean();
        return AIResult.parseFromJson(text);
    }
}
