// Stand-in for the Paper API: what owns an inventory (null for a plugin's menu).
package org.bukkit.inventory;

public interface InventoryHolder {}
