/*
 * Sends moderation checks and free-form questions to the Gemini generateContent REST endpoint, and
 * turns the replies into an AIResult or plain text. Both paths build the same JSON body with
 * buildRequestBody and send it asynchronously through one shared HttpClient. The response body
 * then goes through GeminiResponseParser, and isErrorResponse sorts the parsed text into usable
 * text or an error. Model, key, temperature and timeout are fixed when the provider is built,
 * while the endpoint template and the moderation system prompt are reread from ai.yml on every
 * request. Failures while sending or parsing resolve to AIResult.clean() or an "Error: ..." string
 * instead of failing the future.
 */
package com.rennolin.aimoderator.service.ai;

import com.rennolin.aimoderator.AIModerator;
import com.rennolin.aimoderator.libs.gson.JsonArray;
import com.rennolin.aimoderator.libs.gson.JsonObject;
import com.rennolin.aimoderator.model.AIResult;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.concurrent.CompletableFuture;

import org.bukkit.configuration.file.FileConfiguration;

/**
 * AI provider implementation for Google Gemini API.
 * Uses the Generative Language REST API.
 */
public class GeminiProvider implements AIProvider {

    private final AIModerator plugin;
    private final HttpClient httpClient;
    /**
     * Read once here, so a changed key only takes effect in a newly built provider, unlike the
     * endpoint template, which is reread per request.
     */
    private final String apiKey;
    private final String model;
    private final double temperature;
    /**
     * Used twice, as the client's connection timeout and as the whole-request timeout in analyze
     * and ask, so the default 10000 limits each of these to ten seconds.
     */
    private final int timeoutMs;

    public GeminiProvider(AIModerator plugin, FileConfiguration config) {
        this.plugin = plugin;
        this.apiKey = config.getString("providers.GEMINI.api-key", "");
        this.model = config.getString("providers.GEMINI.model", "gemini-2.0-flash");
        this.temperature = config.getDouble("providers.GEMINI.temperature", 0.2);
        this.timeoutMs = config.getInt("providers.GEMINI.timeout-ms", 10000);

        this.httpClient = HttpClient.newBuilder()
                .connectTimeout(Duration.ofMillis(timeoutMs))
                .build();
    }

    /**
     * Builds the endpoint URL from the configured template, forcing the v1beta API path
     * and filling in the model and API key.
     */
    private String buildEndpoint() {
        // The template comes from ai.yml at call time rather than from the constructor's config,
        // so an edited endpoint applies to the next request.
        FileConfiguration config = plugin.getConfigManager().getConfig("ai.yml");
        String template = config.getString("providers.GEMINI.endpoint",
                "https://generativelanguage.googleapis.com/v1beta/models/{model}:generateContent?key={api-key}");
        // A template on the v1 path is rewritten to v1beta, e.g.
        // "/v1/models/{model}:generateContent?key={api-key}" with model gemini-2.0-flash becomes
        // "/v1beta/models/gemini-2.0-flash:generateContent?key=" followed by the key; templates
        // without that exact segment pass through unchanged.
        template = template.replace("/v1/models/", "/v1beta/models/");
        // The key travels in the query string, which is why the request below carries no
        // Authorization header.
        return template.replace("{model}", model).replace("{api-key}", apiKey);
    }

    @Override
    public CompletableFuture<AIResult> analyze(String prompt) {
        // Read per call, so a reloaded ai.yml changes the moderation prompt without rebuilding the
        // provider; a missing key gives an empty system instruction.
        String systemPrompt = plugin.getConfigManager().getConfig("ai.yml").getString("system-prompt", "");
        JsonObject requestBody = buildRequestBody(systemPrompt, prompt);

        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(buildEndpoint()))
                .header("Content-Type", "application/json")
                .timeout(Duration.ofMillis(timeoutMs))
                .POST(HttpRequest.BodyPublishers.ofString(requestBody.toString()))
                .build();

        // A non-200 status does not fail the future; parseAIResult handles it, while exceptionally
        // covers network errors, timeouts and anything thrown during parsing.
        return httpClient.sendAsync(request, HttpResponse.BodyHandlers.ofString())
                .thenApply(this::parseAIResult)
                .exceptionally(ex -> {
                    plugin.getLogger().warning("[Gemini] Analyze request failed: " + ex.getMessage());
                    return AIResult.clean(); // Fail open
                });
    }

    /**
     * Routes to the two-argument override below, so the interface default that folds the system
     * prompt into the user text is not used; the prompt goes into systemInstruction instead.
     */
    @Override
    public CompletableFuture<String> ask(String question) {
        // Use the default system prompt for ask requests
        return ask(plugin.getAiService().buildAskSystemPrompt(), question);
    }

    @Override
    public CompletableFuture<String> ask(String systemPrompt, String question) {
        JsonObject requestBody = buildRequestBody(systemPrompt, question);

        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(buildEndpoint()))
                .header("Content-Type", "application/json")
                .timeout(Duration.ofMillis(timeoutMs))
                .POST(HttpRequest.BodyPublishers.ofString(requestBody.toString()))
                .build();

        return httpClient.sendAsync(request, HttpResponse.BodyHandlers.ofString())
                .thenApply(response -> {
                    // Check HTTP status before parsing
                    if (response.statusCode() != 200) {
                        // The raw body goes only to the log; the caller gets a generic message
                        // with the status, e.g. "Error: API returned an error (HTTP 429)".
                        plugin.getLogger().warning("[Gemini] Ask HTTP " + response.statusCode() + ": " + response.body());
                        return "Error: API returned an error (HTTP " + response.statusCode() + ")";
                    }
                    String text = GeminiResponseParser.parseGeminiResponse(response.body());
                    // Detect known error messages returned by the parser
                    if (isErrorResponse(text)) {
                        plugin.getLogger().warning("[Gemini] Ask error: " + text);
                        return "Error: failed to get a response from AI.";
                    }
                    return text;
                })
                .exceptionally(ex -> {
                    plugin.getLogger().warning("[Gemini] Ask request failed: " + ex.getMessage());
                    return "Error: failed to connect to AI.";
                });
    }

    /**
     * Produces {systemInstruction:{parts:[{text}]}, contents:[{role:user, parts:[{text}]}],
     * generationConfig:{temperature}}; only a single user turn is sent, with no earlier
     * conversation.
     */
    private JsonObject buildRequestBody(String systemPrompt, String userContent) {
        // Build the REST API request payload
        JsonObject root = new JsonObject();

        JsonObject systemInstruction = new JsonObject();
        JsonArray sysParts = new JsonArray();
        JsonObject sysPart = new JsonObject();
        sysPart.addProperty("text", systemPrompt);
        sysParts.add(sysPart);
        systemInstruction.add("parts", sysParts);
        root.add("systemInstruction", systemInstruction);

        JsonObject content = new JsonObject();
        content.addProperty("role", "user");
        JsonArray parts = new JsonArray();
        JsonObject part = new JsonObject();
        part.addProperty("text", userContent);
        parts.add(part);
        content.add("parts", parts);

        JsonArray contents = new JsonArray();
        contents.add(content);
        root.add("contents", contents);

        JsonObject generationConfig = new JsonObject();
        generationConfig.addProperty("temperature", temperature);
        root.add("generationConfig", generationConfig);

        return root;
    }

    /**
     * Checks if the parsed response text is a known error message.
     */
    private boolean isErrorResponse(String text) {
        // Null or empty text counts as an error, so an empty reply never reaches
        // AIResult.parseFromJson or the moderator.
        if (text == null || text.isEmpty()) return true;
        // Matching is by prefix only, so any text starting with one of these words, including a
        // model reply that begins with "JSON", is treated as an error.
        return text.startsWith("Error") || 
               text.startsWith("Gemini API Error") ||
               text.startsWith("Blocked") ||
               text.startsWith("JSON") ||
               text.startsWith("Generation interrupted") ||
               text.startsWith("Content unavailable");
    }

    /**
     * Mirrors the ask path, but every failure becomes AIResult.clean() instead of a message; only
     * a 200 response whose parsed text passes isErrorResponse reaches AIResult.parseFromJson.
     */
    private AIResult parseAIResult(HttpResponse<String> response) {
        if (response.statusCode() != 200) {
            plugin.getLogger().warning("[Gemini] HTTP " + response.statusCode() + ": " + response.body());
            return AIResult.clean();
        }

        String text = GeminiResponseParser.parseGeminiResponse(response.body());
        if (isErrorResponse(text)) {
            plugin.getLogger().warning("[Gemini] API error: " + text);
            return AIResult.clean();
        }

        return AIResult.parseFromJson(text);
    }
}
