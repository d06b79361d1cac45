// Stand-in for the Paper server's API: the particle that the plug-in plays.
package org.bukkit;

public enum Particle {
    END_ROD
}
