// Stand-in for the server API (org.bukkit), written for the console host in stubs/: not the real server.
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;

public class InventoryClickEvent extends InventoryInteractEvent {
    public InventoryClickEvent(HumanEntity whoClicked) {
        super(whoClicked);
    }
}
