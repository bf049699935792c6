package com.rennolin.aimoderator.service.ai;

import com.rennolin.aimoderator.model.AIResult;

import java.util.concurrent.CompletableFuture;

/**
 * Common interface for all AI providers.
 */
public interface AIProvider {
    
    /**
     * Sends a chat message text to the AI provider, using the specialized system prompt
     * designated for checking moderation rules and extracting structured JSON.
     * 
     * @param prompt the user's chat message.
     * @return future containing the parsed AIResult.
     */
    CompletableFuture<AIResult> analyze(String prompt);

    /**
     * Sends an ad-hoc request from a moderator using the generic system prompt.
     * 
     * @param question the moderator's question.
     * @return future containing the raw AI response text.
     */
    CompletableFuture<String> ask(String question);

    /**
     * Sends an ad-hoc request with a custom system prompt.
     *
     * @param systemPrompt the system instructions.
     * @param question the user's question.
     * @return future containing the raw AI response text.
     */
    default CompletableFuture<String> ask(String systemPrompt, String question) {
        // The providers shown override this overload so the system prompt goes into the API's own
        // system field. This default only flattens both parts into one text passed to the
        // one-argument ask, so an implementation must not route that overload back here.
        return ask("System Instruction: " + systemPrompt + "\nUser Request: " + question);
    }
}
