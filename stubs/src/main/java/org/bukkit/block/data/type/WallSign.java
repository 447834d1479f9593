// Stand-in for org.bukkit.block.data.type.WallSign (Spigot 1.20.4 API): a wall sign faces one way.
package org.bukkit.block.data.type;

import org.bukkit.Material;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.BlockData;

public class WallSign extends BlockData {
    private BlockFace facing = BlockFace.NORTH;

    public WallSign(Material material) {
        super(material);
    }

    public void setFacing(BlockFace facing) {
        this.facing = facing;
    }
}
