// Stand-in for the Paper server's API: the potion effects that the plug-in gives or clears.
package org.bukkit.potion;

public enum PotionEffectType {
    SPEED,
    SLOWNESS,
    MINING_FATIGUE,
    NAUSEA,
    BLINDNESS,
    HUNGER,
    WEAKNESS,
    POISON,
    WITHER,
    UNLUCK
}
