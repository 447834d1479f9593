// Stand-in for org.bukkit.event.entity.EntityCombustEvent (Spigot 1.20.4 API): an entity catches fire.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;

public class EntityCombustEvent extends CancellableEntityEvent {
    private int duration;

    public EntityCombustEvent(Entity combustee, int duration) {
        super(combustee);
        this.duration = duration;
    }

    public int getDuration() {
        return duration;
    }
}
