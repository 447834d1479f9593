// Stand-in for org.bukkit.block.Container (Spigot 1.20.4 API): a chest or barrel with its inventory.
package org.bukkit.block;

import org.bukkit.inventory.Inventory;

public class Container extends BlockState {
    private final Inventory inventory = new Inventory(27);

    public Container(Block block) {
        super(block);
    }

    public Inventory getInventory() {
        return inventory;
    }
}
