// Stand-in for the server API (org.bukkit), written for the console host in stubs/: not the real server.
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;

public class InventoryDragEvent extends InventoryInteractEvent {
    public InventoryDragEvent(HumanEntity whoClicked) {
        super(whoClicked);
    }
}
