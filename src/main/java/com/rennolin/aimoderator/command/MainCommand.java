/*
 * Dispatches the aimoderator subcommands: reloading configuration, showing the configured AI
 * provider and storage type, and opening the review GUI. It also confirms or rejects staff actions
 * by incident UUID, approves or denies AI-suggested commands, and sends free-form prompts to the
 * technical AI service. onCommand lowercases the first argument, checks that subcommand's
 * permission, then hands the work to the matching service reached through the plugin. Anything
 * unrecognised, or no argument at all, shows the help text, and onTabComplete supplies the
 * first-argument choices.
 */
package com.rennolin.aimoderator.command;

import com.rennolin.aimoderator.AIModerator;
import com.rennolin.aimoderator.gui.ReviewGUI;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

public class MainCommand implements CommandExecutor, TabCompleter {

    private final AIModerator plugin;
    private final MiniMessage mm = MiniMessage.miniMessage();

    public MainCommand(AIModerator plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, @NotNull String[] args) {
        if (args.length == 0) {
            sendHelp(sender);
            return true;
        }

        // Matching ignores case only for the subcommand name; later arguments are passed on as
        // typed.
        switch (args[0].toLowerCase()) {
            case "reload" -> {
                // reload, stats and techai take their denial text from messages.yml as ampersand
                // colour codes, while review, confirm and reject use a fixed MiniMessage reply.
                if (!sender.hasPermission("aimoderator.admin")) {
                    String noPermMsg = plugin.getConfigManager().getConfig("messages.yml").getString("general.no-permission", "&cYou do not have permission.");
                    sender.sendMessage(LegacyComponentSerializer.legacyAmpersand().deserialize(noPermMsg));
                    return true;
                }
                plugin.getConfigManager().reloadConfigs();
                sender.sendMessage(mm.deserialize("<green>[AI-Mod] Configurations reloaded!</green>"));
            }
            case "stats" -> {
                if (!sender.hasPermission("aimoderator.stats")) {
                    String noPermMsg = plugin.getConfigManager().getConfig("messages.yml").getString("general.no-permission", "&cYou do not have permission.");
                    sender.sendMessage(LegacyComponentSerializer.legacyAmpersand().deserialize(noPermMsg));
                    return true;
                }
                sender.sendMessage(mm.deserialize("<gradient:blue:aqua>--- AI-Moderator Stats ---</gradient>"));
                // Provider and storage type are read afresh from ai.yml and config.yml on each
                // call, so a reload is reflected at once.
                sender.sendMessage(mm.deserialize("<gray>AI Provider: <white>" + plugin.getConfigManager().getConfig("ai.yml").getString("provider") + "</white></gray>"));
                sender.sendMessage(mm.deserialize("<gray>Storage: <white>" + plugin.getConfigManager().getConfig("config.yml").getString("storage.type") + "</white></gray>"));
            }
            case "review" -> {
                if (sender instanceof Player player) {
                    if (!player.hasPermission("aimoderator.review")) {
                        player.sendMessage(mm.deserialize("<red>No permission.</red>"));
                        return true;
                    }
                    // Each opening builds a new ReviewGUI, separate from the instance AIModerator
                    // registers as a listener.
                    new ReviewGUI(plugin).open(player);
                } else sender.sendMessage(mm.deserialize("<red>Player only.</red>"));
            }
            case "confirm" -> {
                if (sender instanceof Player player) {
                    if (!player.hasPermission("aimoderator.review")) {
                        player.sendMessage(mm.deserialize("<red>No permission.</red>"));
                        return true;
                    }
                    // With no id the command ends without a message. With a malformed id,
                    // UUID.fromString throws IllegalArgumentException, which is caught below, so
                    // /aimod confirm abc reports an invalid incident ID.
                    if (args.length < 2) return true;
                    try {
                        UUID id = UUID.fromString(args[1]);
                        // Staff actions are reached through the moderation service, since the
                        // plugin exposes no direct getter for them.
                        plugin.getModerationService().getStaffActionManager().confirm(player, id);
                    } catch (IllegalArgumentException e) {
                        player.sendMessage(mm.deserialize("<red>Invalid Incident ID.</red>"));
                    }
                } else sender.sendMessage(mm.deserialize("<red>Player only.</red>"));
            }
            case "reject" -> {
                if (sender instanceof Player player) {
                    if (!player.hasPermission("aimoderator.review")) {
                        player.sendMessage(mm.deserialize("<red>No permission.</red>"));
                        return true;
                    }
                    // reject follows the same id rules as confirm and differs only in the manager
                    // call.
                    if (args.length < 2) return true;
                    try {
                        UUID id = UUID.fromString(args[1]);
                        plugin.getModerationService().getStaffActionManager().reject(player, id);
                    } catch (IllegalArgumentException e) {
                        player.sendMessage(mm.deserialize("<red>Invalid Incident ID.</red>"));
                    }
                } else sender.sendMessage(mm.deserialize("<red>Player only.</red>"));
            }
            case "approvecmd" -> {
                if (sender instanceof Player player) {
                    // approvecmd and denycmd reply nothing on missing permission or a missing id.
                    // A malformed id is reported as an invalid incident ID.
                    // Non-player senders also get no reply.
                    if (!player.hasPermission("aimoderator.admin")) return true;
                    if (args.length < 2) return true;
                    try {
                        UUID id = UUID.fromString(args[1]);
                        plugin.getCommandApprovalManager().approve(player, id);
                    } catch (IllegalArgumentException e) {
                        player.sendMessage(mm.deserialize("<red>Invalid Incident ID.</red>"));
                    }
                }
            }
            case "denycmd" -> {
                if (sender instanceof Player player) {
                    // denycmd mirrors approvecmd, passing the parsed id to deny instead.
                    if (!player.hasPermission("aimoderator.admin")) return true;
                    if (args.length < 2) return true;
                    try {
                        UUID id = UUID.fromString(args[1]);
                        plugin.getCommandApprovalManager().deny(player, id);
                    } catch (IllegalArgumentException e) {
                        player.sendMessage(mm.deserialize("<red>Invalid Incident ID.</red>"));
                    }
                }
            }
            case "techai" -> {
                // A console sender gets no reply, as this check has no else branch.
                if (sender instanceof Player player) {
                    if (!player.hasPermission("aimoderator.admin")) {
                        String noPermMsg = plugin.getConfigManager().getConfig("messages.yml").getString("general.no-permission", "&cYou do not have permission.");
                        player.sendMessage(LegacyComponentSerializer.legacyAmpersand().deserialize(noPermMsg));
                        return true;
                    }
                    if (args.length < 2) {
                        player.sendMessage(mm.deserialize("<red>Usage: /aimod techai <prompt></red>"));
                        return true;
                    }
                    // Everything after the subcommand forms the prompt, so /aimod techai check tps
                    // sends "check tps".
                    String prompt = String.join(" ", Arrays.copyOfRange(args, 1, args.length));
                    plugin.getTechnicalAIService().executeTechnicalRequest(player, prompt);
                }
            }
            // Unknown subcommands fall through to help rather than an error.
            default -> sendHelp(sender);
        }

        // Always returning true keeps Bukkit from printing the command's usage text after any
        // branch.
        return true;
    }

    /**
     * Lists only the reload, stats, review and techai subcommands, the last one only for holders
     * of aimoderator.admin; confirm, reject, approvecmd and denycmd are not shown.
     */
    private void sendHelp(CommandSender sender) {
        sender.sendMessage(mm.deserialize("<gradient:blue:aqua>--- AI-Moderator Help ---</gradient>"));
        sender.sendMessage(mm.deserialize("<white>/aimod reload</white> <gray>- Reload configs</gray>"));
        sender.sendMessage(mm.deserialize("<white>/aimod stats</white> <gray>- View plugin stats</gray>"));
        sender.sendMessage(mm.deserialize("<white>/aimod review</white> <gray>- Open review GUI</gray>"));
        if (sender.hasPermission("aimoderator.admin")) {
            sender.sendMessage(mm.deserialize("<white>/aimod techai <prompt></white> <gray>- (Experimental) Tech AI</gray>"));
        }
    }

    @Override
    public List<String> onTabComplete(@NotNull CommandSender sender, @NotNull Command command, @NotNull String alias, @NotNull String[] args) {
        // Suggestions come only for the first argument and are not filtered by what the sender has
        // typed or by permission. Later arguments get an empty list rather than null, which in
        // Bukkit would fall back to player names.
        if (args.length == 1) {
            return List.of("reload", "stats", "review", "techai");
        }
        return new ArrayList<>();
    }
}
