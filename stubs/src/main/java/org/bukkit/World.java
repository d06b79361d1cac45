// Stand-in for the Paper server's API: the one world: its entities, blocks and dropped items.
package org.bukkit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.inventory.ItemStack;

public class World {
    private final Server server;
    private final List<Entity> entities = new ArrayList<>();
    private final Map<Block, Material> blocks = new HashMap<>();
    final Map<ItemStack, Location> droppedItems = new LinkedHashMap<>();

    World(Server server) {
        this.server = server;
    }

    public Server getServer() {
        return server;
    }

    void addEntity(Entity entity) {
        entities.add(entity);
    }

    /** The entity by that name that is still alive, if any. */
    public Entity getEntity(String name) {
        return entities.stream().filter(entity -> !entity.isDead() && entity.getName().equals(name)).findFirst().orElse(null);
    }

    public List<Entity> getEntities() {
        return entities.stream().filter(entity -> !entity.isDead()).toList();
    }

    /** The entities still alive whose location is within x, y and z of this location. */
    public List<Entity> getNearbyEntities(Location location, double x, double y, double z) {
        // Only each entity's location point is tested against the box. Paper instead tests whether
        // entity bounding boxes overlap it.
        return new ArrayList<>(getEntities().stream().filter(entity -> Math.abs(entity.getLocation().x() - location.x()) <= x
                && Math.abs(entity.getLocation().y() - location.y()) <= y
                && Math.abs(entity.getLocation().z() - location.z()) <= z).toList());
    }

    public Block getBlockAt(int x, int y, int z) {
        return new Block(this, x, y, z);
    }

    public Material getType(Block block) {
        return blocks.getOrDefault(block, Material.AIR);
    }

    public void setType(Block block, Material type) {
        if (type == Material.AIR) {
            blocks.remove(block);
        } else {
            blocks.put(block, type);
        }
    }

    /**
     * The item lands exactly here and nothing is returned. Paper scatters it slightly and returns
     * the dropped Item.
     */
    public void dropItemNaturally(Location location, ItemStack item) {
        droppedItems.put(item, location);
        server.print(item + " dropped at " + location);
    }

    public void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY, double offsetZ, double extra) {
        server.print(count + " " + particle + " particles at " + location);
    }
}
