// Stand-in for org.bukkit.event.weather.ThunderChangeEvent (Spigot 1.20.4 API): thunder starts or stops.
package org.bukkit.event.weather;

import org.bukkit.World;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

public class ThunderChangeEvent extends Event implements Cancellable {
    private final World world;
    private final boolean to;
    private boolean cancelled;

    public ThunderChangeEvent(World world, boolean to) {
        this.world = world;
        this.to = to;
    }

    public World getWorld() {
        return world;
    }

    public boolean toThunderState() {
        return to;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public void setCancelled(boolean cancel) {
        cancelled = cancel;
    }
}
