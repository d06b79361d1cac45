// Stand-in for the Paper server's API: the game modes that the plug-in tells apart.
package org.bukkit;

public enum GameMode {
    SURVIVAL,
    CREATIVE,
    SPECTATOR
}
