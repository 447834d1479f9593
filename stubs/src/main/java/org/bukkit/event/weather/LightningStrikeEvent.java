// Stand-in for org.bukkit.event.weather.LightningStrikeEvent (Spigot 1.20.4 API): lightning strikes.
package org.bukkit.event.weather;

import org.bukkit.World;
import org.bukkit.entity.LightningStrike;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

public class LightningStrikeEvent extends Event implements Cancellable {
    private final World world;
    private final LightningStrike bolt;
    private boolean cancelled;

    public LightningStrikeEvent(World world, LightningStrike bolt) {
        this.world = world;
        this.bolt = bolt;
    }

    public World getWorld() {
        return world;
    }

    /**
     * There is no getCause here, unlike Bukkit, which tells why the lightning struck.
     */
    public LightningStrike getLightning() {
        return bolt;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public void setCancelled(boolean cancel) {
        cancelled = cancel;
    }
}
