// Stand-in for the Paper API: a chest-like grid of item slots with a title.
package org.bukkit.inventory;

import net.kyori.adventure.text.Component;

public class Inventory {
    private final ItemStack[] items;
    private final Component title;

    public Inventory(InventoryHolder owner, int size, Component title) {
        this.items = new ItemStack[size];
        this.title = title;
    }

    public int getSize() { return items.length; }
    public Component getTitle() { return title; }
    public ItemStack getItem(int slot) { return items[slot]; }
    public void setItem(int slot, ItemStack item) { items[slot] = item; }
}
