/*
 * Builds a review chest from the most recent flagged log entries and turns clicks in it into
 * punish or dismiss actions. open fetches the entries asynchronously, fills one paper item per
 * entry in slot order and records the list under the inventory in OPEN. onClick ignores any
 * inventory missing from OPEN, and for a tracked one maps the clicked raw slot back to its entry.
 * A slot is acted on at most once because its list element is set to null before anything else
 * happens.
 */
package com.rennolin.aimoderator.gui;

import com.rennolin.aimoderator.AIModerator;
import com.rennolin.aimoderator.service.ReviewService;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * The review inventory: one item per recent flagged message. A left click punishes as
 * /aimod confirm does, a right click dismisses; either way the log entry is deleted. One instance
 * is registered as the listener in onEnable.
 */
public class ReviewGUI implements Listener {

    /**
     * Six rows of nine, the largest chest; it is also the number of entries requested, so every
     * entry gets its own slot.
     */
    private static final int SIZE = 54;
    /** The entries behind each open review inventory, by slot; a handled slot holds null. */
    private static final Map<Inventory, List<ReviewService.LogEntry>> OPEN = Collections.synchronizedMap(new WeakHashMap<>());

    private final AIModerator plugin;

    public ReviewGUI(AIModerator plugin) {
        this.plugin = plugin;
    }

    public void open(Player player) {
        // The log query completes off the main thread; runTask moves building and opening the
        // inventory back onto the server thread.
        plugin.getModerationService().getReviewService().getRecentLogs(SIZE).thenAccept(logs -> Bukkit.getScheduler().runTask(plugin, () -> {
            Inventory inventory = Bukkit.createInventory(null, SIZE, Component.text("AI-Mod Review (" + logs.size() + ")", NamedTextColor.DARK_AQUA));
            for (int slot = 0; slot < logs.size(); slot++) {
                ReviewService.LogEntry log = logs.get(slot);
                // A player the server has never seen may have no stored name, so the UUID is shown
                // instead.
                String name = Bukkit.getOfflinePlayer(log.uuid()).getName();
                ItemStack item = new ItemStack(Material.PAPER);
                ItemMeta meta = item.getItemMeta();
                meta.displayName(Component.text((name != null ? name : log.uuid().toString()) + " - " + log.category(), NamedTextColor.YELLOW));
                meta.lore(List.of(
                        Component.text("Score: " + log.score(), NamedTextColor.GRAY),
                        Component.text("Message: " + log.message(), NamedTextColor.WHITE),
                        Component.text("Reason: " + log.reason(), NamedTextColor.GRAY),
                        Component.text("Time: " + log.timestamp(), NamedTextColor.GRAY),
                        Component.text("Left-click: punish, right-click: dismiss", NamedTextColor.DARK_GRAY)));
                item.setItemMeta(meta);
                inventory.setItem(slot, item);
            }
            // Registered before the player opens it, so the very first click already finds its
            // entries.
            OPEN.put(inventory, logs);
            player.openInventory(inventory);
        }));
    }

    @EventHandler
    public void onClick(InventoryClickEvent event) {
        List<ReviewService.LogEntry> logs = OPEN.get(event.getInventory());
        if (logs == null) return;
        // Every click in a tracked inventory is cancelled, including clicks on the player's own
        // inventory below it, so no item can be taken out.
        event.setCancelled(true);
        int slot = event.getRawSlot();
        // Raw slots 0 to 53 are the chest. A slot past the last entry, an already handled slot or
        // a non-player clicker stops here; with 2 entries, a click on slot 5 returns.
        if (slot < 0 || slot >= logs.size() || logs.get(slot) == null || !(event.getWhoClicked() instanceof Player staff)) return;

        // set hands back the entry and leaves null in its place, so a second click on the same
        // slot stops at the check above.
        ReviewService.LogEntry log = logs.set(slot, null);
        event.getInventory().setItem(slot, null);
        if (event.isRightClick()) {
            staff.sendMessage(Component.text("Flag dismissed.", NamedTextColor.YELLOW));
        } else {
            // The score is cut to whole points: 6.0 adds 6, and 6.9 would also add 6.
            plugin.getPunishmentService().addViolation(log.uuid(), (int) log.score(), log.reason());
            staff.sendMessage(Component.text("Punishment executed for " + Bukkit.getOfflinePlayer(log.uuid()).getName() + ".", NamedTextColor.GREEN));
        }
        // The log entry is deleted whichever button was used.
        plugin.getModerationService().getReviewService().deleteLog(log.id());
    }
}
