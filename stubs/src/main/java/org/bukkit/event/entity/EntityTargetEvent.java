// Stand-in for org.bukkit.event.entity.EntityTargetEvent (Spigot 1.20.4 API): an entity picks a target.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;

public class EntityTargetEvent extends CancellableEntityEvent {
    public enum TargetReason {
        CLOSEST_PLAYER, CLOSEST_ENTITY, TARGET_ATTACKED_ENTITY, TARGET_ATTACKED_NEARBY_ENTITY, CUSTOM, UNKNOWN
    }

    private final Entity target;

    /**
     * The reason is dropped; Bukkit keeps it for getReason.
     */
    public EntityTargetEvent(Entity entity, Entity target, TargetReason reason) {
        super(entity);
        this.target = target;
    }

    public Entity getTarget() {
        return target;
    }
}
