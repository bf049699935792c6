/*
 * Runs once per storage type, switching config.yml to that type with the aimod credentials. It
 * then checks through the plugin's services that violation points accumulate, and that a logged
 * flag is listed with its fields and disappears once deleted.
 */
package com.rennolin.aimoderator;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.rennolin.aimoderator.service.ReviewService;

import java.util.UUID;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/** Both storage types; MYSQL runs on the MariaDB that .ci/run starts. */
class StorageTest extends PluginTest {

    @ParameterizedTest
    @ValueSource(strings = {"SQLITE", "MYSQL"})
    void pointsAddUpAndFlagsAreListedUntilDeleted(String type) throws Exception {
        start("config.yml", "type: SQLITE", "type: " + type, "config.yml", "username: root", "username: aimod",
                "config.yml", "password: ''", "password: 'aimod'");
        UUID player = UUID.randomUUID();
        plugin.getPunishmentService().addViolation(player, 2, "Spam");
        // Writes finish later, so waiting for 2 before adding again makes 3 prove that points add
        // up rather than overwrite.
        await(() -> plugin.getPunishmentService().getViolationPoints(player).join() == 2);
        plugin.getPunishmentService().addViolation(player, 1, "Spam");
        await(() -> plugin.getPunishmentService().getViolationPoints(player).join() == 3);

        // A random UUID makes the message unique, so the filter skips any other rows already in
        // the log.
        String message = "flag " + player;
        ReviewService reviews = plugin.getModerationService().getReviewService();
        reviews.logFlag(server.player("Bob"), message, "SPAM", 5.5, "ads");
        await(() -> reviews.getRecentLogs(50).join().stream().anyMatch(log -> log.message().equals(message)));
        ReviewService.LogEntry entry = reviews.getRecentLogs(50).join().stream().filter(log -> log.message().equals(message)).findFirst().orElseThrow();
        assertEquals(server.player("Bob").getUniqueId(), entry.uuid());
        assertEquals("SPAM ads 5.5", entry.category() + " " + entry.reason() + " " + entry.score());
        reviews.deleteLog(entry.id());
        // Deletion is asynchronous too, so this polls until the entry is gone.
        await(() -> reviews.getRecentLogs(50).join().stream().noneMatch(log -> log.message().equals(message)));
    }
}
