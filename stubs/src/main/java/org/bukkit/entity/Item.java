// Stand-in for org.bukkit.entity.Item (Spigot 1.20.4 API): a dropped item.
package org.bukkit.entity;

import org.bukkit.inventory.ItemStack;

public class Item extends Entity {
    private ItemStack itemStack;

    /**
     * Null until set here; a real dropped item always holds a stack.
     */
    public ItemStack getItemStack() {
        return itemStack;
    }

    public void setItemStack(ItemStack itemStack) {
        this.itemStack = itemStack;
    }
}
