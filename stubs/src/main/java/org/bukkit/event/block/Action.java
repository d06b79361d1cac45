// Stand-in for the Paper server's API: the kinds of click that the plug-in reacts to.
package org.bukkit.event.block;

public enum Action {
    RIGHT_CLICK_AIR,
    RIGHT_CLICK_BLOCK
}
