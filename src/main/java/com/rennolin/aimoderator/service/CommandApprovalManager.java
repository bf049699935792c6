/*
 * Keeps AI-proposed console commands in a map keyed by a random id until an admin acts on them.
 * requestCommandApproval stores the command and messages every online holder of aimoderator.admin.
 * The message has buttons that run /aimod approvecmd or denycmd with that id. approve and deny
 * both remove the id first, so a request is resolved at most once and later clicks report it as
 * not found.
 */
package com.rennolin.aimoderator.service;

import com.rennolin.aimoderator.AIModerator;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * Holds the commands that AI answers propose until an admin approves or denies them.
 */
public class CommandApprovalManager {

    private final AIModerator plugin;
    private final Map<UUID, String> pendingCommands = new ConcurrentHashMap<>();
    private final MiniMessage mm = MiniMessage.miniMessage();

    public CommandApprovalManager(AIModerator plugin) {
        this.plugin = plugin;
    }

    public void requestCommandApproval(Player player, String command) {
        // A fresh id per request, so the same command proposed twice gets two separate entries.
        UUID id = UUID.randomUUID();
        pendingCommands.put(id, command);
        // The command is appended as a plain text component, so any tag-like text in it is shown
        // as typed rather than parsed.
        Component request = mm.deserialize("<gradient:blue:aqua>[AI-Mod]</gradient> <yellow>The AI proposes a command for " + player.getName() + ": </yellow>")
                .append(Component.text("/" + command + "\n", NamedTextColor.WHITE))
                .append(Component.text("[APPROVE] ", NamedTextColor.GREEN).clickEvent(ClickEvent.runCommand("/aimod approvecmd " + id)))
                .append(Component.text("[DENY]", NamedTextColor.RED).clickEvent(ClickEvent.runCommand("/aimod denycmd " + id)));
        // Only online admins are told; if none are online, the command stays pending unseen.
        for (Player p : Bukkit.getOnlinePlayers()) {
            if (p.hasPermission("aimoderator.admin")) {
                p.sendMessage(request);
            }
        }
    }

    public void approve(Player staff, UUID id) {
        // remove both fetches and claims the entry, so two staff clicking at the same time cannot
        // both run it.
        String command = pendingCommands.remove(id);
        if (command == null) {
            staff.sendMessage(mm.deserialize("<red>Command request not found or already handled.</red>"));
            return;
        }
        // The command runs as the console sender, not as the approving staff member.
        Bukkit.dispatchCommand(Bukkit.getConsoleSender(), command);
        plugin.getLogger().info(staff.getName() + " approved AI command: /" + command);
        staff.sendMessage(mm.deserialize("<green>Command executed: </green>").append(Component.text("/" + command)));
    }

    public void deny(Player staff, UUID id) {
        String command = pendingCommands.remove(id);
        if (command == null) {
            staff.sendMessage(mm.deserialize("<red>Command request not found or already handled.</red>"));
            return;
        }
        staff.sendMessage(mm.deserialize("<yellow>Command denied: </yellow>").append(Component.text("/" + command)));
    }
}
