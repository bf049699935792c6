/*
 * Base for end-to-end tests that run the AI-Moderator plugin inside ConsoleServer. startStandIn
 * starts one AIStandIn per JVM and routes root-logger messages into LOG. start copies ai.yml and
 * config.yml from the test classpath into a fresh folder, rewrites them with edit, then loads and
 * enables the plugin. Tests poll what players received through heard, clickId and await.
 */
package com.rennolin.aimoderator;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.io.TempDir;

import standin.AIStandIn;
import standin.ConsoleServer;

/**
 * Runs the plugin in the stand-in server as it enables it, in a fresh folder, with Alice (op) and
 * Bob (no permissions) online, and the AI stand-in on loopback.
 */
abstract class PluginTest {
    /**
     * Shared by every test class in the JVM; it is started once and never stopped here.
     */
    static AIStandIn ai;
    static final List<String> LOG = new CopyOnWriteArrayList<>();

    @TempDir
    Path root;
    ConsoleServer server;
    AIModerator plugin;

    @BeforeAll
    static void startStandIn() throws Exception {
        // @BeforeAll runs once per test class, so this check keeps later classes from binding the
        // same ports again and adding another log handler.
        if (ai != null) return;
        ai = new AIStandIn();
        ai.start(new File(System.getProperty("javax.net.ssl.trustStore")));
        Logger.getLogger("").addHandler(new Handler() {
            public void publish(LogRecord record) { LOG.add(record.getMessage()); }
            public void flush() {}
            public void close() {}
        });
    }

    /** Writes ai.yml and config.yml pointed at the stand-in, then each edit (file, from, to), then enables. */
    void start(String... edits) throws Exception {
        Path data = Files.createDirectories(root.resolve("plugins/AI-Moderator"));
        // Triples of file, text and replacement. They send Gemini calls and the webhook to the
        // local HTTP port, set a non-empty API key, and change every "enabled: false" in
        // config.yml.
        String[] standIn = {"ai.yml", "https://generativelanguage.googleapis.com", "http://localhost:11434", "ai.yml", "api-key: ''", "api-key: 'test-key'",
                "config.yml", "enabled: false", "enabled: true", "config.yml", "webhook-url: ''", "webhook-url: 'http://localhost:11434/api/webhooks/1/t'"};
        for (String file : List.of("ai.yml", "config.yml")) {
            try (InputStream in = getClass().getClassLoader().getResourceAsStream(file)) {
                Files.write(data.resolve(file), in.readAllBytes());
            }
        }
        // The fixed edits run before the caller's, so a caller's "from" text must match the file
        // as already rewritten.
        edit(standIn);
        edit(edits);
        server = new ConsoleServer(root.toFile());
        plugin = (AIModerator) server.load(getClass().getClassLoader());
        server.enable();
        server.input("join Alice op");
        server.input("join Bob");
    }

    void edit(String... edits) throws Exception {
        // Any length that is not a multiple of three throws ArrayIndexOutOfBoundsException.
        // String.replace changes every match, and text that is absent leaves the file unchanged
        // without an error.
        for (int i = 0; i < edits.length; i += 3) {
            Path file = root.resolve("plugins/AI-Moderator").resolve(edits[i]);
            Files.writeString(file, Files.readString(file).replace(edits[i + 1], edits[i + 2]), StandardCharsets.UTF_8);
        }
    }

    @AfterEach
    void stop() {
        if (server != null) server.disable();
    }

    List<String> heard(String player) {
        return server.player(player).received;
    }

    boolean heard(String player, String text) {
        return heard(player).stream().anyMatch(line -> line.contains(text));
    }

    /** The id behind the first clickable command of that form that the player got. */
    String clickId(String player, String command) {
        await(() -> heard(player, command));
        String line = heard(player).stream().filter(l -> l.contains(command)).findFirst().orElseThrow();
        // Takes the 36 characters after the command text, the length of a dashed UUID, from the
        // first matching line; a shorter tail throws StringIndexOutOfBoundsException.
        return line.substring(line.indexOf(command) + command.length(), line.indexOf(command) + command.length() + 36);
    }

    static void await(BooleanSupplier condition) {
        for (long end = System.currentTimeMillis() + 10_000; System.currentTimeMillis() < end; ) {
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        fail("Timed out waiting");
    }
}
