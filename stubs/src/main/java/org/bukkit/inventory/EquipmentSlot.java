// Stand-in for the Paper server's API: the hands a click is made with.
package org.bukkit.inventory;

public enum EquipmentSlot {
    HAND,
    OFF_HAND
}
