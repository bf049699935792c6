// Stand-in for the Paper API: a player's body, which can have an inventory open.
package org.bukkit.entity;

import org.bukkit.inventory.Inventory;

public interface HumanEntity {
    void openInventory(Inventory inventory);
}
