// Stand-in for the server API (org.bukkit), written for the console host in stubs/: not the real server.
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

public abstract class InventoryInteractEvent extends Event implements Cancellable {
    private final HumanEntity whoClicked;

    protected InventoryInteractEvent(HumanEntity whoClicked) {
        this.whoClicked = whoClicked;
    }

    public HumanEntity getWhoClicked() {
        return whoClicked;
    }
}
