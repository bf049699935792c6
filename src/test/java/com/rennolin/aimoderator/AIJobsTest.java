/*
 * Exercises the AI-backed features end to end: chat moderation with staff prompts, the review
 * inventory, /ai answers with proposed commands, admin approval, the technical AI and each
 * provider. Each test starts the plugin and feeds lines such as "Bob: text" or "click Alice 0" to
 * server.input. It then checks what players heard, which commands were dispatched and what was
 * stored. Alice acts as staff and Bob as an ordinary player throughout.
 */
package com.rennolin.aimoderator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rennolin.aimoderator.model.AIResult;

import java.nio.file.Files;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.junit.jupiter.params.provider.ValueSource;

/** The jobs that go through an AI provider, here the stand-in on loopback. */
class AIJobsTest extends PluginTest {

    /**
     * A 6.0 score for "you idiot" flags without blocking: staff get YES/NO buttons, the message
     * still reaches chat, Bob sees no buttons, and the alert reaches both the webhook and the log.
     */
    @Test
    void borderlineMessageIsFlaggedToStaffDiscordAndLog() throws Exception {
        start();
        server.input("Bob: you idiot");
        // clickId pulls out the incident id that follows the given click prefix in Alice's lines,
        // so the expected text can be rebuilt exactly.
        String id = clickId("Alice", "{click: /aimod confirm ");
        assertTrue(heard("Alice", "Bob flagged for TOXICITY\nReason: Insulting language: idiot\n[YES] {click: /aimod confirm " + id
                + "} [NO]{click: /aimod reject " + id + "}"));
        assertTrue(heard("Alice", "<Bob> you idiot"));
        assertFalse(heard("Bob", "[YES]"));
        await(() -> ai.webhookPosts.contains("**Bob** flagged for **TOXICITY** (score 6.0)\nMessage: you idiot\nReason: Insulting language: idiot"));
        assertTrue(LOG.contains("[AI-Mod] Player Bob flagged: TOXICITY (Score: 6.0)"));
        // The reason's tags must appear as literal text rather than as bold formatting.
        plugin.getModerationService().getStaffActionManager().sendApprovalRequest(server.player("Bob"), "hi <bold>all</bold>", "SPAM", 4, "Quoted <bold>all</bold>");
        assertTrue(heard("Alice", "Reason: Quoted <bold>all</bold>\n"));
    }

    /**
     * Each incident resolves once: confirming the first punishes, rejecting the second dismisses
     * it, and a repeated confirm finds nothing.
     */
    @Test
    void staffConfirmsOneIncidentAndRejectsAnother() throws Exception {
        start();
        server.input("Bob: you idiot");
        String first = clickId("Alice", "{click: /aimod confirm ");
        // Clearing Alice's lines makes the next clickId find the second incident's id instead of
        // the first.
        heard("Alice").clear();
        server.input("Bob: stupid noob");
        String second = clickId("Alice", "{click: /aimod reject ");
        server.input("Alice: /aimod confirm " + first);
        server.input("Alice: /aimod reject " + second);
        server.input("Alice: /aimod confirm " + first);
        assertTrue(heard("Alice", "Punishment executed for Bob.") && heard("Alice", "Flag rejected."));
        assertTrue(heard("Alice", "Incident not found or already processed."));
        await(() -> server.dispatched.contains("warn Bob Insulting language: idiot"));
        // Only the confirmed 6.0 incident adds points; the rejected one adds none.
        assertEquals(6, plugin.getPunishmentService().getViolationPoints(server.player("Bob").getUniqueId()).get());
    }

    /**
     * Two flags appear in the review; a left click punishes one, a right click dismisses the
     * other, and both log entries are then gone.
     */
    @Test
    void reviewListsFlagsAndClicksPunishOrDismiss() throws Exception {
        start();
        server.input("Bob: you idiot");
        await(() -> heard("Alice", "[YES]"));
        server.input("Bob: dumb moron");
        // Waits until both flags are stored, so the review lists two entries.
        await(() -> plugin.getModerationService().getReviewService().getRecentLogs(10).join().size() == 2);
        server.input("Alice: /aimod review");
        await(() -> heard("Alice", "slot 1: Bob - TOXICITY"));
        assertTrue(heard("Alice", "Bob - TOXICITY\n      Score: 9.0\n      Message: dumb moron\n      Reason: Insulting language: dumb, moron"));
        // Both flags share a second, so either may come first.
        int idiot = heard("Alice", "slot 0: Bob - TOXICITY\n      Score: 6.0") ? 0 : 1;
        // A left click punishes the 6.0 flag and a right click dismisses the other; the last click
        // lands on the emptied slot.
        server.input("click Alice " + idiot);
        server.input("click Alice " + (1 - idiot) + " right");
        server.input("click Alice " + (1 - idiot));
        assertTrue(heard("Alice", "Punishment executed for Bob.") && heard("Alice", "Flag dismissed."));
        await(() -> server.dispatched.contains("warn Bob Insulting language: idiot"));
        await(() -> plugin.getModerationService().getReviewService().getRecentLogs(10).join().isEmpty());
        // Exactly 6 points show that only the punished flag counted and that the click on the
        // dismissed slot punished nothing.
        assertEquals(6, plugin.getPunishmentService().getViolationPoints(server.player("Bob").getUniqueId()).get());
    }

    /**
     * /ai without a question prints usage. An answer that proposes a command is shown to Bob
     * without the command marker, and the command goes to Alice for approval.
     */
    @Test
    void aiAnswersInColourAndSendsAProposedCommandToAdmins() throws Exception {
        start();
        server.input("Bob: /ai");
        server.input("Bob: /ai what is a creeper");
        await(() -> heard("Bob", "AI Assistant: You asked: what is a creeper. In game, /help lists the commands."));
        assertTrue(heard("Bob", "Usage: /ai <question>"));
        server.input("Bob: /ai please run /give Bob diamond");
        await(() -> heard("Bob", "A staff member must approve your action before it takes effect."));
        assertTrue(heard("Bob", "You asked: please run /give Bob diamond. In game, /help lists the commands. Staff can run it for you."));
        // The [COMMAND: marker from the answer never reaches Bob.
        assertFalse(heard("Bob", "[COMMAND:"));
        String id = clickId("Alice", "{click: /aimod approvecmd ");
        assertTrue(heard("Alice", "The AI proposes a command for Bob: /give Bob diamond\n[APPROVE] {click: /aimod approvecmd " + id
                + "} [DENY]{click: /aimod denycmd " + id + "}"));
    }

    /**
     * Bob's approval attempt has no effect, the give command runs once on approval, and the kill
     * request cannot be approved after it is denied.
     */
    @Test
    void adminApprovesOneProposedCommandAndDeniesAnother() throws Exception {
        start();
        server.input("Bob: /ai please run /give Bob diamond");
        String give = clickId("Alice", "{click: /aimod approvecmd ");
        heard("Alice").clear();
        server.input("Bob: /ai now run /kill Alice");
        String kill = clickId("Alice", "{click: /aimod denycmd ");
        server.input("Bob: /aimod approvecmd " + kill);
        server.input("Alice: /aimod approvecmd " + give);
        server.input("Alice: /aimod denycmd " + kill);
        server.input("Alice: /aimod approvecmd " + kill);
        // Only one command ran, so neither Bob's approvecmd nor the approve after deny dispatched
        // anything.
        assertEquals(List.of("give Bob diamond"), server.dispatched);
        assertTrue(heard("Alice", "Command executed: /give Bob diamond") && heard("Alice", "Command denied: /kill Alice"));
        assertTrue(heard("Alice", "Command request not found or already handled."));
    }

    /**
     * Enables the technical AI by rewriting its flag in ai.yml, then sends five prompts as Alice:
     * a command, a write inside plugins, a write that leaves it, an unsupported delete and an
     * unknown request.
     */
    @Test
    void techaiRunsCommandsWritesInsidePluginsAndReportsBadAnswers() throws Exception {
        start("ai.yml", "    enabled: false", "    enabled: true");
        server.input("Bob: /aimod techai run say hi");
        assertTrue(heard("Bob", "You do not have permission."));
        for (String prompt : new String[]{"run say hi", "write notes.txt: hello", "write ../outside.txt: x", "delete notes.txt", "what now"}) {
            int before = heard("Alice").size();
            server.input("Alice: /aimod techai " + prompt);
            // Each prompt produces at least two lines for Alice, so the loop waits for them before
            // sending the next one.
            await(() -> heard("Alice").size() >= before + 2);
        }
        await(() -> heard("Alice", "Response: I can run a command or write a file; I do not know how to: what now"));
        assertEquals(List.of("say hi"), server.dispatched);
        assertTrue(heard("Alice", "Executed Command: /say hi") && heard("Alice", "Explanation: Runs /say hi as asked."));
        // Files written by the technical AI are resolved against the plugins folder under the test
        // root.
        assertEquals("hello", Files.readString(root.resolve("plugins/notes.txt")));
        assertTrue(heard("Alice", "Modified File: notes.txt"));
        assertTrue(heard("Alice", "Failed to write file: Path is outside the plugins folder: ../outside.txt"));
        // The refused write left nothing one level above the plugins folder.
        assertFalse(Files.exists(root.resolve("outside.txt")));
        assertTrue(heard("Alice", "Technical AI gave no usable answer: DELETE_FILE"));
    }

    /**
     * The same two checks and one question give identical results through each provider, so all
     * three read their responses into the same AIResult and text.
     */
    @ParameterizedTest
    @ValueSource(strings = {"OLLAMA", "GEMINI", "OPENAI"})
    void eachProviderModeratesAndAnswers(String provider) throws Exception {
        start("ai.yml", "provider: OLLAMA", "provider: " + provider);
        UUID bob = server.player("Bob").getUniqueId();
        assertEquals(new AIResult("TOXICITY", 6.0, "Insulting language: idiot"), plugin.getAiService().analyzeMessage(bob, "you idiot").get());
        assertEquals(new AIResult("NONE", 0.0, "No rule broken"), plugin.getAiService().analyzeMessage(bob, "nice build").get());
        assertEquals("You asked: **hi**. In game, `/help` lists the commands.", plugin.getAiService().askQuestion("hi").get());
    }

    /**
     * Each row names a provider and a line of ai.yml to replace: an empty API key for Gemini and
     * OpenAI, or an Ollama URL cut short of its API path.
     */
    @ParameterizedTest
    @CsvSource({"GEMINI, api-key: 'test-key', api-key: ''", "OPENAI, api-key: 'test-key', api-key: ''",
            "OLLAMA, localhost:11434/api/generate, localhost:11434/"})
    void providerFailuresCountAsCleanAndAnswerWithError(String provider, String from, String to) throws Exception {
        start("ai.yml", "provider: OLLAMA", "provider: " + provider, "ai.yml", from, to);
        // A failed call counts as clean for moderation, while a question gets an answer starting
        // with Error.
        assertEquals(AIResult.clean(), plugin.getAiService().analyzeMessage(UUID.randomUUID(), "you idiot").get());
        assertTrue(plugin.getAiService().askQuestion("hi").get().startsWith("Error"));
    }
}
