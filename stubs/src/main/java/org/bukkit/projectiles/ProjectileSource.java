// Stand-in for the Paper server's API: what can shoot a projectile.
package org.bukkit.projectiles;

public interface ProjectileSource {
}
