// Stand-in for org.bukkit.event.entity.EntityTeleportEvent (Spigot 1.20.4 API): an entity teleports itself.
package org.bukkit.event.entity;

import org.bukkit.Location;
import org.bukkit.entity.Entity;

public class EntityTeleportEvent extends CancellableEntityEvent {
    public EntityTeleportEvent(Entity what, Location from, Location to) {
        super(what);
    }
}
