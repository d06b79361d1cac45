// Stand-in for the Paper server's API: the materials that the plug-in names, a log and a plain block.
package org.bukkit;

public enum Material {
    AIR,
    STONE,
    OAK_LOG,
    NETHERITE_SWORD,
    DIAMOND_SWORD,
    NETHERITE_AXE,
    DIAMOND_AXE,
    BOW,
    CROSSBOW,
    TRIDENT,
    ENCHANTED_BOOK
}
