package com.rennolin.aimoderator.model;

import com.rennolin.aimoderator.libs.gson.JsonObject;
import com.rennolin.aimoderator.libs.gson.JsonParser;

/**
 * The AI's verdict on one message: a category, a score from 0 to 10 and a reason.
 */
public record AIResult(String category, double score, String reason) {

    public static AIResult clean() {
        return new AIResult("NONE", 0.0, "No violation");
    }

    /**
     * Reads {"category":...,"score":...,"reason":...} from the model's text, which may wrap it in
     * ```json fences. Text that holds no such object counts as clean.
     */
    public static AIResult parseFromJson(String modelText) {
        try {
            String json = modelText.replace("```json", "").replace("```", "").trim();
            JsonObject object = JsonParser.parseString(json).getAsJsonObject();
            return new AIResult(
                    object.has("category") ? object.get("category").getAsString() : "UNKNOWN",
                    object.has("score") ? object.get("score").getAsDouble() : 0.0,
                    object.has("reason") ? object.get("reason").getAsString() : "");
        } catch (RuntimeException e) {
            return clean();
        }
    }

    public boolean isViolation(double threshold) {
        return score >= threshold;
    }
}
