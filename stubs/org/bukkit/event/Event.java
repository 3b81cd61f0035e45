// Stand-in for the server API (org.bukkit), written for the console host in stubs/: not the real server.
package org.bukkit.event;

/**
 * Base of every event. The cancelled flag serves the events that implement Cancellable.
 */
public abstract class Event {
    private boolean cancelled;

    public boolean isCancelled() {
        return cancelled;
    }

    public void setCancelled(boolean cancel) {
        this.cancelled = cancel;
    }
}
