/*
 * Lets a player hand a free-text request to the AI provider along with a configured system prompt,
 * then carries out the JSON reply. The reply is expected to hold action, target, content and
 * explanation fields. On the main thread, COMMAND dispatches target as a console command, and
 * WRITE_FILE overwrites the file at target, under the plugins folder, with content. The whole
 * feature is off unless experimental.technical-ai.enabled is true in ai.yml, and each reply shown
 * to the player can be changed in messages.yml.
 */
package com.rennolin.aimoderator.service;

import com.rennolin.aimoderator.AIModerator;
import com.rennolin.aimoderator.libs.gson.JsonObject;
import com.rennolin.aimoderator.libs.gson.JsonParser;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Path;

import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;

public class TechnicalAIService {
    private final AIModerator plugin;
    private final MiniMessage mm = MiniMessage.miniMessage();

    public TechnicalAIService(AIModerator plugin) {
        this.plugin = plugin;
    }

    public void executeTechnicalRequest(Player sender, String prompt) {
        FileConfiguration msgConfig = plugin.getConfigManager().getConfig("messages.yml");
        // Defaults to false, so the feature stays off unless it is turned on explicitly.
        if (!plugin.getConfigManager().getConfig("ai.yml").getBoolean("experimental.technical-ai.enabled", false)) {
            sender.sendMessage(mm.deserialize(msgConfig.getString("tech-ai.error-disabled", "<red>Technical AI is disabled in config.</red>")));
            return;
        }

        sender.sendMessage(mm.deserialize(msgConfig.getString("tech-ai.thinking", "<yellow>Technical AI is thinking... (This may take a moment)</yellow>")));

        String systemPrompt = plugin.getConfigManager().getConfig("ai.yml").getString("experimental.technical-ai.prompt", "");
        
        // Ask the provider directly for a raw JSON response
        plugin.getAiService().getProvider().ask(systemPrompt, prompt).thenAccept(response -> {
            try {
                // Clean markdown if AI returned it
                String cleanJson = response.replace("```json", "").replace("```", "").trim();
                // A reply that isn't a JSON object throws here and is reported by the catch below,
                // together with the raw response.
                JsonObject json = JsonParser.parseString(cleanJson).getAsJsonObject();
                // A missing field becomes an empty string; a missing explanation becomes "Done.".
                String action = json.has("action") ? json.get("action").getAsString() : "";
                String target = json.has("target") ? json.get("target").getAsString() : "";
                String content = json.has("content") ? json.get("content").getAsString() : "";
                String explanation = json.has("explanation") ? json.get("explanation").getAsString() : "Done.";

                // Server commands and file writes are moved to the main thread; the parsed values
                // are captured as effectively final locals.
                Bukkit.getScheduler().runTask(plugin, () -> {
                    if (action.equalsIgnoreCase("COMMAND")) {
                        // The target is dispatched as written, without a leading slash; the slash
                        // in the confirmation message is only for display.
                        Bukkit.dispatchCommand(Bukkit.getConsoleSender(), target);
                        sender.sendMessage(mm.deserialize(msgConfig.getString("tech-ai.cmd-executed", "<green>Executed Command:</green> <white>/{command}</white>").replace("{command}", target)));
                        sender.sendMessage(mm.deserialize(msgConfig.getString("tech-ai.explanation", "<gray>Explanation: {explanation}</gray>").replace("{explanation}", explanation)));
                    } else if (action.equalsIgnoreCase("WRITE_FILE")) {
                        // The parent of this plugin's data folder, which is the plugins directory.
                        File baseDir = plugin.getDataFolder().getParentFile();
                        // A leading "plugins/" is stripped, so "plugins/X/config.yml" and
                        // "X/config.yml" point to the same file.
                        File file = new File(baseDir, target.replaceFirst("^plugins/", ""));
                        try {
                            if (!isInsideDirectory(baseDir, file)) {
                                throw new IOException("Path is outside the plugins folder: " + target);
                            }
                            // Append is false, so the whole file is replaced with content. A
                            // parent folder that doesn't exist makes this throw an IOException,
                            // which is reported to the sender.
                            try (FileWriter writer = new FileWriter(file, false)) {
                                writer.write(content);
                                sender.sendMessage(mm.deserialize(msgConfig.getString("tech-ai.file-modified", "<green>Modified File:</green> <white>{file}</white>").replace("{file}", file.getName())));
                                sender.sendMessage(mm.deserialize(msgConfig.getString("tech-ai.explanation", "<gray>Explanation: {explanation}</gray>").replace("{explanation}", explanation)));
                            }
                        } catch (IOException e) {
                            sender.sendMessage(mm.deserialize("<red>Failed to write file: " + e.getMessage() + "</red>"));
                        }
                    } else {
                        // The raw action value is appended after the configured prefix.
                        sender.sendMessage(mm.deserialize(msgConfig.getString("tech-ai.error-invalid", "<red>Unknown action returned by AI: </red>") + action));
                    }
                });

            } catch (Exception e) {
                // Uses the same messages key as the unknown-action case, but with a different
                // default text.
                sender.sendMessage(mm.deserialize(msgConfig.getString("tech-ai.error-invalid", "<red>Tech AI failed to return valid JSON.</red>") + " Response: " + response));
            }
        });
    }

    /**
     * Canonical paths resolve ".." and symbolic links before the comparison. With base
     * /srv/plugins, "../server.properties" resolves to /srv/server.properties and is rejected. The
     * base folder itself is also rejected, so only paths strictly inside it pass.
     */
    private static boolean isInsideDirectory(File baseDir, File file) throws IOException {
        Path base = baseDir.getCanonicalFile().toPath();
        Path resolved = file.getCanonicalFile().toPath();
        return resolved.startsWith(base) && !resolved.equals(base);
    }
}
