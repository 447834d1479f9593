// Stand-in for org.bukkit.inventory.EntityEquipment (Spigot 1.20.4 API): what a mob wears and holds.
package org.bukkit.inventory;

import java.util.EnumMap;
import java.util.Map;

import org.bukkit.Material;

public class EntityEquipment {
    private final Map<EquipmentSlot, ItemStack> items = new EnumMap<>(EquipmentSlot.class);
    private final Map<EquipmentSlot, Float> dropChances = new EnumMap<>(EquipmentSlot.class);

    /**
     * Hands back the stored stack itself, so changing the result changes the equipment; the
     * server's getItem returns a copy.
     */
    public ItemStack getItem(EquipmentSlot slot) {
        return items.getOrDefault(slot, new ItemStack(Material.AIR));
    }

    public void setItem(EquipmentSlot slot, ItemStack item) {
        if (item == null || item.getType().isAir()) {
            items.remove(slot);
        } else {
            items.put(slot, item.clone());
        }
    }

    public ItemStack getItemInMainHand() {
        return getItem(EquipmentSlot.HAND);
    }

    public void setItemInMainHand(ItemStack item) {
        setItem(EquipmentSlot.HAND, item);
    }

    public void setItemInMainHandDropChance(float chance) {
        dropChances.put(EquipmentSlot.HAND, chance);
    }

    public ItemStack getHelmet() {
        return getItem(EquipmentSlot.HEAD);
    }

    public void setHelmet(ItemStack item) {
        setItem(EquipmentSlot.HEAD, item);
    }

    public ItemStack getChestplate() {
        return getItem(EquipmentSlot.CHEST);
    }

    public void setChestplate(ItemStack item) {
        setItem(EquipmentSlot.CHEST, item);
    }

    public ItemStack getLeggings() {
        return getItem(EquipmentSlot.LEGS);
    }

    public void setLeggings(ItemStack item) {
        setItem(EquipmentSlot.LEGS, item);
    }

    public ItemStack getBoots() {
        return getItem(EquipmentSlot.FEET);
    }

    public void setBoots(ItemStack item) {
        setItem(EquipmentSlot.FEET, item);
    }

    public void clear() {
        items.clear();
    }
}
