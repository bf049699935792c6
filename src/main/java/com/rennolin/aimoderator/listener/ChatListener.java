/*
 * Sends each chat message from the asynchronous chat event to the moderation service, so
 * processMessage may run off the server's main thread.
 */
package com.rennolin.aimoderator.listener;

import com.rennolin.aimoderator.AIModerator;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;

/**
 * Hands every chat message to moderation and cancels the ones it blocks.
 */
public class ChatListener implements Listener {

    private final AIModerator plugin;

    public ChatListener(AIModerator plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onChat(AsyncPlayerChatEvent event) {
        // A true result means blocked; cancelling keeps the message from being broadcast.
        if (plugin.getModerationService().processMessage(event.getPlayer(), event.getMessage())) {
            event.setCancelled(true);
        }
    }
}
