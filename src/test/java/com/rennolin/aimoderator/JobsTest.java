/*
 * Tests the plugin's features that need no AI verdict: startup files and shutdown, heuristic
 * blocking and punishment, filter scoring, point thresholds, help, reload, stats and bad incident
 * ids. Every test starts the plugin with Alice as staff and Bob as an ordinary player and feeds
 * lines through server.input.
 */
package com.rennolin.aimoderator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.sql.SQLException;
import java.util.List;
import java.util.UUID;

import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

/** The jobs that need no AI verdict. */
class JobsTest extends PluginTest {

    /**
     * Startup writes all five configs and the SQLite file under plugins/AI-Moderator; after
     * disable the pool is closed, so getConnection throws.
     */
    @Test
    void startWritesConfigsAndRegistersEverythingAndStopClosesTheDatabase() throws Exception {
        start();
        for (String file : List.of("config.yml", "ai.yml", "messages.yml", "filters.yml", "punishments.yml", "database.db")) {
            assertTrue(Files.exists(root.resolve("plugins/AI-Moderator/" + file)), file);
        }
        assertTrue(LOG.contains("AI-Moderator has been enabled!"));
        server.input("Alice: /aimod stats");
        server.input("Bob: /ai");
        assertTrue(heard("Alice", "Storage: SQLITE"));
        assertTrue(heard("Bob", "Usage: /ai <question>"));
        server.disable();
        assertThrows(SQLException.class, () -> plugin.getDatabaseService().getConnection());
        server = null;
    }

    /**
     * A message the heuristic filter rates severe is never broadcast, Bob is kicked and 20 points
     * are stored, while the harmless message before it is shown.
     */
    @Test
    void severeMessageIsBlockedAndPunished() throws Exception {
        start();
        server.input("Bob: hello all");
        server.input("Bob: KYS now");
        assertTrue(heard("Alice", "<Bob> hello all"));
        assertFalse(heard("Alice", "KYS"));
        await(() -> server.dispatched.contains("kick Bob Severe Heuristic Filter Violation"));
        await(() -> heard("Bob", "You have been kicked: Severe Heuristic Filter Violation"));
        assertEquals(20, plugin.getPunishmentService().getViolationPoints(server.player("Bob").getUniqueId()).get());
    }

    @Test
    void heuristicScoresEachRuleOnceByWholeWords() throws Exception {
        start();
        Player bob = server.player("Bob");
        var filter = plugin.getModerationService().getHeuristicFilter();
        // Matching ignores case, so "IDIOT" counts.
        assertEquals(8, filter.calculateSuspicion(bob, "You IDIOT, free op here!"));
        assertEquals(3, filter.calculateSuspicion(bob, "stupid idiot"));
        // "idiotic" holds "idiot" only inside a longer word, which the word boundaries reject.
        assertEquals(0, filter.calculateSuspicion(bob, "idiotic trashcan"));
    }

    /**
     * 7 points reach the warn threshold. 5 more make 12, which reaches the mute threshold, and
     * only that highest template runs for the second violation.
     */
    @Test
    void pointsAddUpAndTheHighestThresholdMetRunsItsTemplate() throws Exception {
        start();
        UUID bob = server.player("Bob").getUniqueId();
        plugin.getPunishmentService().addViolation(bob, 7, "Spam");
        await(() -> server.dispatched.contains("warn Bob Spam"));
        plugin.getPunishmentService().addViolation(bob, 5, "Abuse");
        await(() -> server.dispatched.contains("mute Bob 10m Abuse"));
        assertEquals(List.of("warn Bob Spam", "mute Bob 10m Abuse"), server.dispatched);
        assertTrue(heard("Bob").contains("You have been muted for 10 minutes: Abuse"));
        assertEquals(12, plugin.getPunishmentService().getViolationPoints(bob).get());
    }

    /**
     * An unknown subcommand and a bare /aimod both show help. Bob's help leaves out techai, but
     * tab completion still offers it, and techai is off in the default ai.yml.
     */
    @Test
    void helpShowsTechaiToAdminsOnlyAndTabCompletes() throws Exception {
        start();
        server.input("Alice: /aimod nothing");
        server.input("Bob: /aimod");
        assertTrue(heard("Alice", "--- AI-Moderator Help ---") && heard("Alice", "/aimod techai <prompt>"));
        assertTrue(heard("Bob", "/aimod review - Open review GUI"));
        assertFalse(heard("Bob", "techai"));
        assertEquals(List.of("reload", "stats", "review", "techai"), server.tabComplete(server.player("Bob"), "aimod "));
        assertEquals(List.of(), server.tabComplete(server.player("Bob"), "aimod stats "));
        server.input("Alice: /aimod techai run say hi");
        assertTrue(heard("Alice", "Technical AI is disabled in config."));
    }

    /**
     * edit changes ai.yml on disk. Bob is refused a reload, and after Alice's reload, stats
     * reports the new provider.
     */
    @Test
    void reloadRereadsConfigsForAdminsOnly() throws Exception {
        start();
        edit("ai.yml", "provider: OLLAMA", "provider: GEMINI");
        server.input("Bob: /aimod reload");
        assertTrue(heard("Bob", "You do not have permission."));
        server.input("Alice: /aimod reload");
        server.input("Alice: /aimod stats");
        assertTrue(heard("Alice", "[AI-Mod] Configurations reloaded!"));
        assertTrue(heard("Alice", "AI Provider: GEMINI"));
    }

    /**
     * Bob hears nothing but the permission refusal.
     */
    @Test
    void statsShowProviderAndStorageToPermittedOnly() throws Exception {
        start("ai.yml", "provider: OLLAMA", "provider: OPENAI");
        server.input("Alice: /aimod stats");
        server.input("Bob: /aimod stats");
        assertTrue(heard("Alice", "AI Provider: OPENAI") && heard("Alice", "Storage: SQLITE"));
        assertEquals(List.of("You do not have permission."), heard("Bob"));
    }

    /**
     * Text that is not a UUID is rejected as invalid; a well-formed but unknown id gets a
     * different reply from confirm than from reject.
     */
    @Test
    void confirmAndRejectTellUnknownAndMalformedIds() throws Exception {
        start();
        server.input("Alice: /aimod confirm nonsense");
        server.input("Alice: /aimod reject 12-x");
        server.input("Alice: /aimod confirm " + UUID.randomUUID());
        server.input("Alice: /aimod reject " + UUID.randomUUID());
        assertEquals(List.of("Invalid Incident ID.", "Invalid Incident ID.", "Incident not found or already processed.", "Incident not found."),
                heard("Alice"));
    }
}
