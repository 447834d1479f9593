// Stand-in for org.bukkit.block.BlockState (Spigot 1.20.4 API): the state kept with a block; changes are live,
// so update() has nothing left to write.
package org.bukkit.block;

import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;
import org.bukkit.persistence.PersistentDataContainer;

public class BlockState {
    private final Block block;
    private final PersistentDataContainer data = new PersistentDataContainer();
    private BlockData blockData;

    public BlockState(Block block) {
        this.block = block;
        this.blockData = block.getBlockData();
    }

    /** The data this state was made with, or set to (a grown crop's new age, say). */
    public BlockData getBlockData() {
        return blockData.clone();
    }

    public void setBlockData(BlockData blockData) {
        this.blockData = blockData.clone();
    }

    public Block getBlock() {
        return block;
    }

    public Material getType() {
        return block.getType();
    }

    public Location getLocation() {
        return block.getLocation();
    }

    public World getWorld() {
        return block.getWorld();
    }

    public Chunk getChunk() {
        return block.getChunk();
    }

    public int getX() {
        return block.getX();
    }

    public int getY() {
        return block.getY();
    }

    public int getZ() {
        return block.getZ();
    }

    /** Tile data (signs, containers). */
    public PersistentDataContainer getPersistentDataContainer() {
        return data;
    }

    /**
     * Real update() writes this state's data to the block; setBlockData here never reaches it.
     */
    public boolean update() {
        return true;
    }
}
