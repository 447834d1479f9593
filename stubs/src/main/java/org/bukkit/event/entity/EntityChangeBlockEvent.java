// Stand-in for org.bukkit.event.entity.EntityChangeBlockEvent (Spigot 1.20.4 API): an entity changes a block.
package org.bukkit.event.entity;

import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Entity;

public class EntityChangeBlockEvent extends CancellableEntityEvent {
    private final Block block;
    private final BlockData to;

    public EntityChangeBlockEvent(Entity what, Block block, BlockData to) {
        super(what);
        this.block = block;
        this.to = to;
    }

    public Block getBlock() {
        return block;
    }

    /**
     * Bukkit also has getTo, which gives the material; this stub does not.
     */
    public BlockData getBlockData() {
        return to;
    }
}
