/*
 * Chooses one AI provider when constructed and forwards moderation checks and questions to it.
 * addMessageToContext records each player's messages, trimmed to ai.yml context-size.
 * analyzeMessage turns that history plus the checked message into one prompt, so the provider sees
 * whatever was recorded before the call.
 */
package com.rennolin.aimoderator.service;

import com.rennolin.aimoderator.AIModerator;
import com.rennolin.aimoderator.model.AIResult;
import com.rennolin.aimoderator.service.ai.AIProvider;
import com.rennolin.aimoderator.service.ai.GeminiProvider;
import com.rennolin.aimoderator.service.ai.OllamaProvider;
import com.rennolin.aimoderator.service.ai.OpenAIProvider;

import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;

import org.bukkit.configuration.file.FileConfiguration;

/**
 * Builds the provider named by ai.yml "provider" and keeps each player's recent messages, which go
 * to the AI with the message that it checks.
 */
public class AIService {

    private final AIModerator plugin;
    private final AIProvider provider;
    private final Map<UUID, Deque<String>> recentMessages = new ConcurrentHashMap<>();

    public AIService(AIModerator plugin) {
        this.plugin = plugin;
        FileConfiguration config = plugin.getConfigManager().getConfig("ai.yml");
        // GEMINI or OPENAI in any case picks those providers; any other value or a missing key
        // picks Ollama. The choice is fixed for the life of this object.
        this.provider = switch (config.getString("provider", "OLLAMA").toUpperCase()) {
            case "GEMINI" -> new GeminiProvider(plugin, config);
            case "OPENAI" -> new OpenAIProvider(plugin, config);
            default -> new OllamaProvider(plugin, config);
        };
    }

    public AIProvider getProvider() {
        return provider;
    }

    public void addMessageToContext(UUID uuid, String message) {
        Deque<String> messages = recentMessages.computeIfAbsent(uuid, id -> new ConcurrentLinkedDeque<>());
        messages.addLast(message);
        // The limit is reread on every call. With context-size 5, a sixth message drops the
        // oldest, and a limit of 0 or less empties the deque.
        int size = plugin.getConfigManager().getConfig("ai.yml").getInt("context-size", 5);
        while (messages.size() > size) messages.pollFirst();
    }

    /**
     * The player's earlier messages come first; the message checked is always the last line.
     */
    public CompletableFuture<AIResult> analyzeMessage(UUID uuid, String message) {
        // A copy, so messages other threads add meanwhile do not change this prompt.
        List<String> context = new ArrayList<>(recentMessages.getOrDefault(uuid, new ConcurrentLinkedDeque<>()));
        // Drops one earlier copy of the same text so it is not listed twice. For example, history
        // [hi, you idiot] checked against "you idiot" lists only "- hi" before "Message to check:
        // you idiot".
        context.remove(message);
        StringBuilder prompt = new StringBuilder("Recent messages from this player:\n");
        context.forEach(line -> prompt.append("- ").append(line).append('\n'));
        prompt.append("Message to check: ").append(message);
        return provider.analyze(prompt.toString());
    }

    public CompletableFuture<String> askQuestion(String question) {
        return provider.ask(question);
    }

    public String buildAskSystemPrompt() {
        // Returns an empty string when the key is absent.
        return plugin.getConfigManager().getConfig("ai.yml").getString("ask-system-prompt", "");
    }
}
