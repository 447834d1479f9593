// Stand-in for org.bukkit.block.data.type.SculkShrieker (Spigot 1.20.4 API).
package org.bukkit.block.data.type;

import org.bukkit.Material;
import org.bukkit.block.data.BlockData;

public class SculkShrieker extends BlockData {
    private boolean canSummon;

    public SculkShrieker(Material material) {
        super(material);
    }

    /**
     * There is no isCanSummon getter, unlike Spigot.
     */
    public void setCanSummon(boolean canSummon) {
        this.canSummon = canSummon;
    }
}
