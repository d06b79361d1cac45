// Stand-in for the Paper server's API: a named thing in the world, with a location, a velocity and metadata.
// There is no physics: a velocity is kept and printed, and nothing moves by itself.
package org.bukkit.entity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.metadata.FixedMetadataValue;
import org.bukkit.util.Vector;

public class Entity {
    private final String name;
    private final UUID uniqueId = UUID.randomUUID();
    private final Map<String, FixedMetadataValue> metadata = new HashMap<>();
    private Location location;
    private Vector velocity = new Vector(0, 0, 0);
    private boolean dead;

    public Entity(String name, Location location) {
        this.name = name;
        this.location = location;
    }

    public String getName() {
        return name;
    }

    public UUID getUniqueId() {
        return uniqueId;
    }

    public World getWorld() {
        return location.getWorld();
    }

    public Location getLocation() {
        return location;
    }

    public void teleport(Location location) {
        this.location = location;
        print("is at " + location);
    }

    public Vector getVelocity() {
        return velocity.clone();
    }

    public void setVelocity(Vector velocity) {
        this.velocity = velocity.clone();
        print("velocity " + velocity);
    }

    /** The entities in a box around this one, this one left out. */
    public List<Entity> getNearbyEntities(double x, double y, double z) {
        List<Entity> nearby = getWorld().getNearbyEntities(location, x, y, z);
        nearby.remove(this);
        return nearby;
    }

    /** With no physics nothing falls or jumps: an entity stays on the ground. */
    public boolean isOnGround() {
        return true;
    }

    public boolean isDead() {
        return dead;
    }

    public void remove() {
        dead = true;
    }

    public void setMetadata(String key, FixedMetadataValue value) {
        metadata.put(key, value);
    }

    public boolean hasMetadata(String key) {
        return metadata.containsKey(key);
    }

    /** Prints one line about this entity. */
    public void print(String what) {
        getWorld().getServer().print(name + " " + what);
    }
}
