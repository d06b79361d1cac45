// Stand-in for the Paper server's API: an item's name, lore, model data, flags and data container.
package org.bukkit.inventory.meta;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import net.kyori.adventure.text.Component;

import org.bukkit.inventory.ItemFlag;
import org.bukkit.persistence.PersistentDataContainer;

public class ItemMeta {
    private final PersistentDataContainer container = new PersistentDataContainer();
    private final Set<ItemFlag> flags = EnumSet.noneOf(ItemFlag.class);
    private Component displayName;
    private List<Component> lore = List.of();
    private int customModelData;

    public Component displayName() {
        return displayName;
    }

    public void displayName(Component displayName) {
        this.displayName = displayName;
    }

    /**
     * Null throws here, where Paper takes null to clear the lore.
     */
    public void lore(List<Component> lore) {
        this.lore = List.copyOf(lore);
    }

    public void setCustomModelData(int customModelData) {
        this.customModelData = customModelData;
    }

    public void addItemFlags(ItemFlag... flags) {
        this.flags.addAll(Arrays.asList(flags));
    }

    public PersistentDataContainer getPersistentDataContainer() {
        return container;
    }
}
