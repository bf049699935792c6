// Stand-in for the Paper API: an item's name and lore as Adventure components.
package org.bukkit.inventory.meta;

import java.util.List;
import net.kyori.adventure.text.Component;

public class ItemMeta {
    private Component displayName;
    private List<Component> lore = List.of();

    public Component displayName() { return displayName; }
    public void displayName(Component displayName) { this.displayName = displayName; }
    public List<Component> lore() { return lore; }
    public void lore(List<Component> lore) { this.lore = lore; }
}
