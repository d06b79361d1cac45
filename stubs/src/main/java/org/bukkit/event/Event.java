// Stand-in for the Paper server's API: what the server hands to listeners. Every event carries the cancelled
// flag; the server honours it where Paper's event is cancellable.
package org.bukkit.event;

public abstract class Event {
    private boolean cancelled;

    public boolean isCancelled() {
        return cancelled;
    }

    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }
}
