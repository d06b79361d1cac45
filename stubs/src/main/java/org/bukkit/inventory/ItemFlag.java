// Stand-in for the Paper server's API: the parts of an item's tooltip that the plug-in hides.
package org.bukkit.inventory;

public enum ItemFlag {
    HIDE_ATTRIBUTES,
    HIDE_ENCHANTS
}
