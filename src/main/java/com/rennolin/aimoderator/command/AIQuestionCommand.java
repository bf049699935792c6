/*
 * Handles the ai command by joining the arguments into one question and acknowledging it at once.
 * When the AI service's future completes, it sends back the answer with Markdown turned into
 * MiniMessage styles taken from messages.yml. A command embedded in the answer is cut from the
 * shown text and passed to the command approval manager, for player senders only.
 */
package com.rennolin.aimoderator.command;

import com.rennolin.aimoderator.AIModerator;

import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

public class AIQuestionCommand implements CommandExecutor {

    private final AIModerator plugin;
    private final MiniMessage mm = MiniMessage.miniMessage();

    public AIQuestionCommand(AIModerator plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, @NotNull String[] args) {
        FileConfiguration msgConfig = plugin.getConfigManager().getConfig("messages.yml");

        if (args.length == 0) {
            sender.sendMessage(mm.deserialize(msgConfig.getString("ai-assistant.usage", "<gradient:red:gold>Usage: /ai <question></gradient>")));
            return true;
        }

        String question = String.join(" ", args);
        sender.sendMessage(mm.deserialize(msgConfig.getString("ai-assistant.thinking", "<yellow>Thinking... 🤖</yellow>")));

        plugin.getAiService().askQuestion(question).thenAccept(answer -> {
            String extractedCommand = null;
            String processedAnswer = answer;
            
            // A trailing "[COMMAND:...]" marker is split off and sent for staff approval
            if (answer.contains("[COMMAND:")) {
                // Nine is the length of the marker text. For "Sure [COMMAND: spawn]" this yields
                // "spawn" as the command and "Sure" as the answer. A marker with no closing
                // bracket after it, or an empty one, leaves the answer whole and extracts nothing.
                int start = answer.indexOf("[COMMAND:") + 9;
                int end = answer.indexOf("]", start);
                if (end > start) {
                    extractedCommand = answer.substring(start, end).trim();
                    processedAnswer = answer.substring(0, answer.indexOf("[COMMAND:")).trim();
                }
            }
            
            // Tags in the answer text are escaped before the formatting tags are inserted, so only
            // the styles added below are parsed.
            String safeAnswer = mm.escapeTags(processedAnswer);
            
            // The {text} placeholder becomes $1 so that each replaceAll puts the captured span
            // inside the configured style.
            String boldFormat = msgConfig.getString("ai-assistant.format-bold", "<bold><gold>{text}</gold></bold>").replace("{text}", "$1");
            String italicFormat = msgConfig.getString("ai-assistant.format-italic", "<italic><yellow>{text}</yellow></italic>").replace("{text}", "$1");
            String codeFormat = msgConfig.getString("ai-assistant.format-code", "<gray>{text}</gray>").replace("{text}", "$1");
            
            // Convert Markdown bold, italic and inline code into MiniMessage tags
            safeAnswer = safeAnswer.replaceAll("\\*\\*(.*?)\\*\\*", boldFormat);
            // Bold must run before this step, because on **hi** the single-star pattern would
            // match the empty pairs around hi.
            safeAnswer = safeAnswer.replaceAll("\\*(.*?)\\*", italicFormat);
            safeAnswer = safeAnswer.replaceAll("`(.*?)`", codeFormat);
            
            String prefixFormat = msgConfig.getString("ai-assistant.prefix", "<gradient:blue:aqua>AI Assistant:</gradient> <white>{response}</white>");
            sender.sendMessage(mm.deserialize(prefixFormat.replace("{response}", safeAnswer)));

            // A console sender sees the answer, but any extracted command is dropped.
            if (extractedCommand != null && sender instanceof Player player) {
                plugin.getCommandApprovalManager().requestCommandApproval(player, extractedCommand);
                sender.sendMessage(mm.deserialize(msgConfig.getString("ai-assistant.command-pending", "<yellow><i>A staff member must approve your action before it takes effect.</i></yellow>")));
            }
        });

        // Returns before the answer arrives; the reply is sent from the future's callback.
        return true;
    }
}
