// Stand-in for the Paper server's API: an arrow, with its shooter and how many entities it pierces.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.projectiles.ProjectileSource;

public class Arrow extends Entity {
    private final ProjectileSource shooter;
    private int pierceLevel;

    public Arrow(String name, Location location, ProjectileSource shooter) {
        super(name, location);
        this.shooter = shooter;
    }

    /** An arrow in flight never lands, with no physics to bring it down. */
    @Override
    public boolean isOnGround() {
        return false;
    }

    public ProjectileSource getShooter() {
        return shooter;
    }

    public int getPierceLevel() {
        return pierceLevel;
    }

    public void setPierceLevel(int pierceLevel) {
        this.pierceLevel = pierceLevel;
        print("pierce level " + pierceLevel);
    }
}
