// Stand-in for org.bukkit.entity.Enderman (Spigot 1.20.4 API): an enderman.
package org.bukkit.entity;

import org.bukkit.block.data.BlockData;

public class Enderman extends Monster {
    private BlockData carriedBlock;

    public void setCarriedBlock(BlockData carriedBlock) {
        this.carriedBlock = carriedBlock;
    }
}
