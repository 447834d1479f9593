// Stand-in for org.spigotmc.event.entity.EntityDismountEvent (Spigot 1.20.4 API): an entity gets off another.
package org.spigotmc.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.entity.CancellableEntityEvent;

public class EntityDismountEvent extends CancellableEntityEvent {
    private final Entity dismounted;

    public EntityDismountEvent(Entity what, Entity dismounted) {
        super(what);
        this.dismounted = dismounted;
    }

    public Entity getDismounted() {
        return dismounted;
    }
}
