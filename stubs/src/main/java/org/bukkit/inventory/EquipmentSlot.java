// Stand-in for org.bukkit.inventory.EquipmentSlot (Spigot 1.20.4 API).
package org.bukkit.inventory;

public enum EquipmentSlot {
    HAND, OFF_HAND, FEET, LEGS, CHEST, HEAD
}
