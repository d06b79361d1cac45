// Stand-in for the Paper server's API: a position in a world, with the way it faces.
package org.bukkit;

import org.bukkit.util.Vector;

public record Location(World world, double x, double y, double z, float yaw, float pitch) {
    public World getWorld() {
        return world;
    }

    public double distance(Location other) {
        return toVector().subtract(other.toVector()).length();
    }

    /** The unit vector it faces: yaw 0 faces +Z, yaw 90 faces -X, pitch 90 faces down. */
    public Vector getDirection() {
        double horizontal = Math.cos(Math.toRadians(pitch));
        return new Vector(-horizontal * Math.sin(Math.toRadians(yaw)), -Math.sin(Math.toRadians(pitch)),
                horizontal * Math.cos(Math.toRadians(yaw)));
    }

    public Vector toVector() {
        return new Vector(x, y, z);
    }

    @Override
    public String toString() {
        return Server.format(x) + " " + Server.format(y) + " " + Server.format(z);
    }
}
