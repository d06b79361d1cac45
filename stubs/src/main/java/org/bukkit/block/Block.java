// Stand-in for the Paper server's API: a block position in a world, equal by world and position; its
// material lives in the world.
package org.bukkit.block;

import org.bukkit.Material;
import org.bukkit.World;

public record Block(World world, int x, int y, int z) {
    public Material getType() {
        return world.getType(this);
    }

    public void setType(Material type) {
        world.setType(this, type);
    }

    public Block getRelative(BlockFace face) {
        return new Block(world, x + face.getModX(), y + face.getModY(), z + face.getModZ());
    }

    /** Breaks the block without raising a BlockBreakEvent. */
    public boolean breakNaturally() {
        Material type = getType();
        if (type == Material.AIR) {
            return false;
        }
        setType(Material.AIR);
        world.getServer().print(this + " " + type + " broken");
        return true;
    }

    @Override
    public String toString() {
        return "block " + x + " " + y + " " + z;
    }
}
