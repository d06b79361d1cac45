// Stand-in for the Paper server's API: a task that the server runs on its ticks, once or repeatedly.
package org.bukkit.scheduler;

import org.bukkit.plugin.java.JavaPlugin;

public abstract class BukkitRunnable implements Runnable {
    private long nextTick;
    private long period;
    private boolean cancelled;

    public void runTaskTimer(JavaPlugin plugin, long delay, long period) {
        this.period = period;
        // A delay of 0 runs on the next tick.
        nextTick = plugin.getServer().getCurrentTick() + Math.max(1, delay);
        plugin.getServer().schedule(this);
    }

    public void runTaskLater(JavaPlugin plugin, long delay) {
        runTaskTimer(plugin, delay, 0);
    }

    public void cancel() {
        cancelled = true;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    /** Called by the server on each tick: runs the task when it is due. */
    public void tick(long currentTick) {
        if (cancelled || currentTick < nextTick) {
            return;
        }
        run();
        nextTick = currentTick + period;
        cancelled |= period <= 0;
    }
}
