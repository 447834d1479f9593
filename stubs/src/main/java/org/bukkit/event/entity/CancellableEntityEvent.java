// Stand-in helper for the cancellable entity events of the Spigot 1.20.4 API.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;

public abstract class CancellableEntityEvent extends EntityEvent implements Cancellable {
    private boolean cancelled;

    protected CancellableEntityEvent(Entity entity) {
        super(entity);
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public void setCancelled(boolean cancel) {
        cancelled = cancel;
    }
}
