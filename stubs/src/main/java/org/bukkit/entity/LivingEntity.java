// Stand-in for the Paper server's API: an entity with health, potion effects and a killer.
package org.bukkit.entity;

import java.util.Collection;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

/**
 * The maximum health is fixed at 20, and every attribute reads it, unlike Paper, where each
 * attribute has its own value.
 */
public class LivingEntity extends Entity {
    private final double maxHealth = 20.0;
    private final Map<PotionEffectType, PotionEffect> effects = new EnumMap<>(PotionEffectType.class);
    private double health = maxHealth;
    private Player killer;

    public LivingEntity(String name, Location location) {
        super(name, location);
    }

    public double getHealth() {
        return health;
    }

    public void setHealth(double health) {
        // Any value is kept, even a negative one or one above 20, where Paper throws an
        // IllegalArgumentException.
        this.health = health;
        print("health " + Server.format(health));
    }

    public AttributeInstance getAttribute(Attribute attribute) {
        return () -> maxHealth;
    }

    public void addPotionEffect(PotionEffect effect) {
        effects.put(effect.getType(), effect);
        print("gains " + effect);
    }

    public Collection<PotionEffect> getActivePotionEffects() {
        return List.copyOf(effects.values());
    }

    public void removePotionEffect(PotionEffectType type) {
        if (effects.remove(type) != null) {
            print("loses " + type);
        }
    }

    /** Hurts this entity as the source's hit would, through the damage event. */
    public void damage(double amount, Entity source) {
        getWorld().getServer().damage(source, this, amount);
    }

    public Player getKiller() {
        return killer;
    }

    public void setKiller(Player killer) {
        this.killer = killer;
    }
}
