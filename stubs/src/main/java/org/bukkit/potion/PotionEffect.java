// Stand-in for the Paper server's API: an effect with its length in ticks and its amplifier (0 is level I).
package org.bukkit.potion;

public record PotionEffect(PotionEffectType type, int duration, int amplifier) {
    public PotionEffectType getType() {
        return type;
    }

    @Override
    public String toString() {
        return type + " level " + (amplifier + 1) + " for " + duration + " ticks";
    }
}
