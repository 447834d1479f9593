// Stand-in for org.bukkit.inventory.PlayerInventory (Spigot 1.20.4 API): 36 slots (hotbar 0-8), armour and
// off hand; the held slot is 0.
package org.bukkit.inventory;

import org.bukkit.Material;

public class PlayerInventory extends Inventory {
    private int heldItemSlot;
    private final ItemStack[] equipment = new ItemStack[EquipmentSlot.values().length];

    public PlayerInventory() {
        // Bukkit reports 41 slots, counting armour and off hand; here getSize gives 36.
        super(36);
    }

    /**
     * Accepts any slot; Bukkit throws IllegalArgumentException outside 0 to 8.
     */
    public void setHeldItemSlot(int slot) {
        heldItemSlot = slot;
    }

    public ItemStack getItemInMainHand() {
        ItemStack item = getItem(heldItemSlot);
        return item == null ? new ItemStack(Material.AIR) : item;
    }

    public void setItemInMainHand(ItemStack item) {
        setItem(heldItemSlot, item);
    }

    public ItemStack getItemInOffHand() {
        return getItem(EquipmentSlot.OFF_HAND);
    }

    public void setItemInOffHand(ItemStack item) {
        setItem(EquipmentSlot.OFF_HAND, item);
    }

    public ItemStack getItem(EquipmentSlot slot) {
        if (slot == EquipmentSlot.HAND) {
            return getItemInMainHand();
        }
        ItemStack item = equipment[slot.ordinal()];
        return item == null ? new ItemStack(Material.AIR) : item;
    }

    public void setItem(EquipmentSlot slot, ItemStack item) {
        if (slot == EquipmentSlot.HAND) {
            setItemInMainHand(item);
        } else {
            equipment[slot.ordinal()] = item == null || item.getType().isAir() ? null : item;
        }
    }

    public ItemStack getHelmet() {
        return equipment[EquipmentSlot.HEAD.ordinal()];
    }
}
