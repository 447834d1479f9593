// Stand-in for org.bukkit.event.entity.EntityTeleportEvent (Spigot 1.20.4 API): an entity teleports itself.
package org.bukkit.event.entity;

import org.bukkit.Location;
import org.bukkit.entity.Entity;

public class EntityTeleportEvent extends CancellableEntityEvent {
    private final Location from;
    private final Location to;

    public EntityTeleportEvent(Entity what, Location from, Location to) {
        super(what);
        this.from = from;
        this.to = to;
    }

    public Location getFrom() {
        return from;
    }

    public Location getTo() {
        return to;
    }
}
