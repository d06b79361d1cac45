// Stand-in for the Paper server's API: an item of one material, with meta once it is set.
package org.bukkit.inventory;

import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.inventory.meta.ItemMeta;

public class ItemStack {
    private final Material type;
    private ItemMeta meta;

    public ItemStack(Material type) {
        this.type = type;
    }

    public Material getType() {
        return type;
    }

    public boolean hasItemMeta() {
        return meta != null;
    }

    public ItemMeta getItemMeta() {
        return meta != null ? meta : new ItemMeta();
    }

    public void setItemMeta(ItemMeta meta) {
        this.meta = meta;
    }

    /** Its display name, or its material where it has none. */
    @Override
    public String toString() {
        return meta != null && meta.displayName() != null ? Server.plain(meta.displayName()) : type.name();
    }
}
