// Stand-in for org.bukkit.event.block.BlockGrowEvent (Spigot 1.20.4 API): a crop grows.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.block.BlockState;

/**
 * Not cancellable here, unlike Bukkit's BlockGrowEvent.
 */
public class BlockGrowEvent extends BlockEvent {
    private final BlockState newState;

    public BlockGrowEvent(Block block, BlockState newState) {
        super(block);
        this.newState = newState;
    }

    public BlockState getNewState() {
        return newState;
    }
}
