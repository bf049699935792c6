/*
 * Holds AI-flagged incidents that are waiting for a staff decision, each under a random incident
 * id. An alert with clickable YES and NO buttons is sent to online players who have
 * aimoderator.review. The buttons run "/aimod confirm <id>" or "/aimod reject <id>". Confirming
 * removes the incident and adds its score as violation points through the PunishmentService, while
 * rejecting only removes it. Incidents live only in memory and leave the map only through confirm
 * or reject.
 */
package com.rennolin.aimoderator.service;

import com.rennolin.aimoderator.AIModerator;
import com.rennolin.aimoderator.model.FlaggedIncident;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.event.HoverEvent;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public class StaffActionManager {
    private final AIModerator plugin;
    /**
     * Filled from the AI future callback in ModerationService and emptied from staff commands, so
     * it is shared across threads.
     */
    private final Map<UUID, FlaggedIncident> pendingIncidents = new ConcurrentHashMap<>();
    private final MiniMessage mm = MiniMessage.miniMessage();

    public StaffActionManager(AIModerator plugin) {
        this.plugin = plugin;
    }

    public void sendApprovalRequest(Player flaggedPlayer, String message, String category, double score, String reason) {
        // The random id lets the same player have several pending incidents, each with its own
        // buttons.
        UUID incidentId = UUID.randomUUID();
        pendingIncidents.put(incidentId, new FlaggedIncident(
                flaggedPlayer.getUniqueId(),
                flaggedPlayer.getName(),
                message,
                category,
                score,
                reason
        ));

        // Category and reason are escaped so any angle-bracket text in them is shown literally
        // instead of being read as MiniMessage tags.
        Component alertMessage = mm.deserialize(
                "<gradient:blue:aqua>[AI-Mod]</gradient> <yellow>" + flaggedPlayer.getName() + " flagged for " + mm.escapeTags(category) + "</yellow>\n" +
                "<gray>Reason: " + mm.escapeTags(reason) + "</gray>\n"
        );

        Component buttons = Component.text()
                .append(Component.text("[YES] ", NamedTextColor.GREEN)
                        .clickEvent(ClickEvent.runCommand("/aimod confirm " + incidentId))
                        .hoverEvent(HoverEvent.showText(Component.text("Click to punish"))))
                .append(Component.text("[NO]", NamedTextColor.RED)
                        .clickEvent(ClickEvent.runCommand("/aimod reject " + incidentId))
                        .hoverEvent(HoverEvent.showText(Component.text("Click to ignore"))))
                .build();

        // If no player with the permission is online, nobody sees the alert, but the incident
        // still stays pending.
        for (Player p : Bukkit.getOnlinePlayers()) {
            if (p.hasPermission("aimoderator.review")) {
                p.sendMessage(alertMessage.append(buttons));
            }
        }
    }

    public void confirm(Player staff, UUID incidentId) {
        // The removal is atomic, so when two staff members click YES on the same incident, only
        // the first adds points; the second gets "not found".
        FlaggedIncident incident = pendingIncidents.remove(incidentId);
        if (incident == null) {
            staff.sendMessage(mm.deserialize("<red>Incident not found or already processed.</red>"));
            return;
        }

        // The cast drops the fraction, so a score of 7.9 adds 7 points and a score below 1 adds 0.
        plugin.getPunishmentService().addViolation(incident.playerUuid(), (int) incident.score(), incident.reason());
        staff.sendMessage(mm.deserialize("<green>Punishment executed for " + incident.playerName() + ".</green>"));
    }

    public void reject(Player staff, UUID incidentId) {
        if (pendingIncidents.remove(incidentId) != null) {
            staff.sendMessage(mm.deserialize("<yellow>Flag rejected.</yellow>"));
        } else {
            staff.sendMessage(mm.deserialize("<red>Incident not found.</red>"));
        }
    }
}
