// Stand-in for the Paper server's API: a player double-taps jump where flight is allowed; uncancelled,
// flight toggles.
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;

public class PlayerToggleFlightEvent extends Event {
    private final Player player;

    public PlayerToggleFlightEvent(Player player) {
        this.player = player;
    }

    public Player getPlayer() {
        return player;
    }
}
