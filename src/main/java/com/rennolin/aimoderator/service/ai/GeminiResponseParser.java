/*
 * Turns a raw Gemini response body into one string. It checks, in order, for unparsable JSON, an
 * error object, a blocked prompt, missing candidates and missing content before reading any text.
 * Only the first candidate is read, and its text parts are joined.
 */
package com.rennolin.aimoderator.service.ai;

import com.rennolin.aimoderator.libs.gson.JsonArray;
import com.rennolin.aimoderator.libs.gson.JsonObject;
import com.rennolin.aimoderator.libs.gson.JsonParser;

/**
 * Reads the text of a Gemini generateContent response. Anything but text comes back as a message
 * starting with one of the prefixes that GeminiProvider treats as an error.
 */
public final class GeminiResponseParser {

    private GeminiResponseParser() {}

    public static String parseGeminiResponse(String body) {
        JsonObject json;
        try {
            json = JsonParser.parseString(body).getAsJsonObject();
        } catch (RuntimeException e) {
            return "JSON parse error: " + e.getMessage();
        }
        if (json.has("error")) {
            JsonObject error = json.getAsJsonObject("error");
            // Without a message field, the whole error object is printed as JSON.
            return "Gemini API Error: " + (error.has("message") ? error.get("message").getAsString() : error);
        }
        if (json.has("promptFeedback") && json.getAsJsonObject("promptFeedback").has("blockReason")) {
            return "Blocked: " + json.getAsJsonObject("promptFeedback").get("blockReason").getAsString();
        }
        JsonArray candidates = json.getAsJsonArray("candidates");
        // getAsJsonArray yields null when the key is absent, so both an absent list and an empty
        // list end here.
        if (candidates == null || candidates.isEmpty()) {
            return "Content unavailable: no candidates";
        }
        JsonObject candidate = candidates.get(0).getAsJsonObject();
        String finishReason = candidate.has("finishReason") ? candidate.get("finishReason").getAsString() : "";
        JsonObject content = candidate.getAsJsonObject("content");
        if (content == null || !content.has("parts")) {
            // finishReason SAFETY gives "Blocked: SAFETY", MAX_TOKENS gives "Generation
            // interrupted: MAX_TOKENS", and a missing reason leaves nothing after the colon.
            return finishReason.equals("SAFETY") ? "Blocked: SAFETY" : "Generation interrupted: " + finishReason;
        }
        StringBuilder text = new StringBuilder();
        for (var part : content.getAsJsonArray("parts")) {
            JsonObject partObject = part.getAsJsonObject();
            // Parts without text are skipped; if no part has text, the result is an empty string.
            if (partObject.has("text")) text.append(partObject.get("text").getAsString());
        }
        return text.toString();
    }
}
