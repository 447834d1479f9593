// Stand-in for org.bukkit.event.block.BlockEvent (Spigot 1.20.4 API): a cancellable event about a block.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

/**
 * Every block event is cancellable here; in Bukkit only some of them are.
 */
public abstract class BlockEvent extends Event implements Cancellable {
    protected final Block block;
    private boolean cancelled;

    protected BlockEvent(Block block) {
        this.block = block;
    }

    public Block getBlock() {
        return block;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public void setCancelled(boolean cancel) {
        cancelled = cancel;
    }
}
