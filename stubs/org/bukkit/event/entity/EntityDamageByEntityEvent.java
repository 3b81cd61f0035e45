// Stand-in for the server API (org.bukkit), written for the console host in stubs/: not the real server.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;

public class EntityDamageByEntityEvent extends EntityDamageEvent {
    private final Entity damager;

    public EntityDamageByEntityEvent(Entity damager, Entity entity) {
        super(entity);
        this.damager = damager;
    }

    public Entity getDamager() {
        return damager;
    }
}
