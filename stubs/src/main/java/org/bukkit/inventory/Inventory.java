// Stand-in for org.bukkit.inventory.Inventory (Spigot 1.20.4 API): numbered slots of item stacks.
package org.bukkit.inventory;

import java.util.HashMap;

public class Inventory {
    private final ItemStack[] slots;

    public Inventory(int size) {
        slots = new ItemStack[size];
    }

    public int getSize() {
        return slots.length;
    }

    /** The stack in the slot; one used up to nothing leaves the slot empty, as in Bukkit. */
    public ItemStack getItem(int index) {
        if (slots[index] != null && slots[index].getAmount() <= 0) {
            slots[index] = null;
        }
        return slots[index];
    }

    public void setItem(int index, ItemStack item) {
        slots[index] = item == null || item.getType().isAir() ? null : item;
    }

    public ItemStack[] getContents() {
        for (int i = 0; i < slots.length; i++) {
            getItem(i);
        }
        return slots.clone();
    }

    public int firstEmpty() {
        for (int i = 0; i < slots.length; i++) {
            if (getItem(i) == null) {
                return i;
            }
        }
        return -1;
    }

    /** Fills similar stacks first, then empty slots; returns what did not fit, by argument index. */
    public HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> leftover = new HashMap<>();
        for (int i = 0; i < items.length; i++) {
            // A null argument fails here with NullPointerException; Bukkit rejects it with
            // IllegalArgumentException.
            ItemStack item = items[i].clone();
            int left = item.getAmount();
            for (int s = 0; s < slots.length && left > 0; s++) {
                if (slots[s] != null && slots[s].isSimilar(item)) {
                    int moved = Math.min(left, slots[s].getMaxStackSize() - slots[s].getAmount());
                    if (moved > 0) {
                        slots[s].setAmount(slots[s].getAmount() + moved);
                        left -= moved;
                    }
                }
            }
            for (int s = 0; s < slots.length && left > 0; s++) {
                if (slots[s] == null) {
                    int moved = Math.min(left, item.getMaxStackSize());
                    ItemStack stack = item.clone();
                    stack.setAmount(moved);
                    slots[s] = stack;
                    left -= moved;
                }
            }
            if (left > 0) {
                item.setAmount(left);
                leftover.put(i, item);
            }
        }
        return leftover;
    }

    public void clear() {
        java.util.Arrays.fill(slots, null);
    }
}
