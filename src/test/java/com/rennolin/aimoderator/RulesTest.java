/*
 * Checks, without a server, how AIResult.parseFromJson and
 * GeminiResponseParser.parseGeminiResponse turn raw model output into results or messages.
 */
package com.rennolin.aimoderator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rennolin.aimoderator.model.AIResult;
import com.rennolin.aimoderator.service.ai.GeminiResponseParser;

import org.junit.jupiter.api.Test;

/** The parsing rules that the AI jobs rest on. */
class RulesTest {

    @Test
    void aiResultReadsFencedJsonAndCountsBadJsonAsClean() {
        // The JSON is wrapped in a markdown json fence and must still yield all three fields.
        AIResult fenced = AIResult.parseFromJson("```json\n{\"category\":\"SPAM\",\"score\":7.5,\"reason\":\"ads\"}\n```");
        assertEquals(new AIResult("SPAM", 7.5, "ads"), fenced);
        // The threshold is inclusive: a score of 7.5 is a violation at 7.5 but not at 8.
        assertTrue(fenced.isViolation(7.5));
        assertFalse(fenced.isViolation(8));
        // Text that is not JSON falls back to the clean result instead of throwing.
        assertEquals(AIResult.clean(), AIResult.parseFromJson("I think this is fine."));
        assertFalse(AIResult.clean().isViolation(5));
    }

    @Test
    void geminiParserGivesTextOrAnErrorPrefix() {
        assertEquals("hi there", GeminiResponseParser.parseGeminiResponse(
                "{\"candidates\":[{\"content\":{\"parts\":[{\"text\":\"hi \"},{\"text\":\"there\"}]},\"finishReason\":\"STOP\"}]}"));
        assertEquals("Gemini API Error: bad key", GeminiResponseParser.parseGeminiResponse("{\"error\":{\"code\":400,\"message\":\"bad key\"}}"));
        // A block may come as promptFeedback or as a candidate's finishReason, and both give the
        // same text.
        assertEquals("Blocked: SAFETY", GeminiResponseParser.parseGeminiResponse("{\"promptFeedback\":{\"blockReason\":\"SAFETY\"}}"));
        assertEquals("Blocked: SAFETY", GeminiResponseParser.parseGeminiResponse("{\"candidates\":[{\"finishReason\":\"SAFETY\"}]}"));
        assertEquals("Generation interrupted: MAX_TOKENS", GeminiResponseParser.parseGeminiResponse("{\"candidates\":[{\"finishReason\":\"MAX_TOKENS\"}]}"));
        assertEquals("Content unavailable: no candidates", GeminiResponseParser.parseGeminiResponse("{\"candidates\":[]}"));
        // Only the prefix is pinned for a body that is not JSON.
        assertTrue(GeminiResponseParser.parseGeminiResponse("<html>").startsWith("JSON"));
    }
}
