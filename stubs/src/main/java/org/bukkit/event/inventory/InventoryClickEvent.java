// Stand-in for the Paper API: a click on a slot of an open inventory.
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Event;
import org.bukkit.inventory.Inventory;

public class InventoryClickEvent extends Event {
    private final HumanEntity who;
    private final Inventory inventory;
    private final int slot;
    private final boolean rightClick;

    /**
     * Paper builds this event from an InventoryView and a ClickType instead.
     */
    public InventoryClickEvent(HumanEntity who, Inventory inventory, int slot, boolean rightClick) {
        this.who = who;
        this.inventory = inventory;
        this.slot = slot;
        this.rightClick = rightClick;
    }

    public HumanEntity getWhoClicked() { return who; }
    public Inventory getInventory() { return inventory; }
    public int getRawSlot() { return slot; }
    public boolean isRightClick() { return rightClick; }
}
