// Stand-in for org.bukkit.entity.ThrownPotion (Spigot 1.20.4 API): a thrown potion and its effects.
package org.bukkit.entity;

import java.util.ArrayList;
import java.util.Collection;
import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;

public class ThrownPotion extends Projectile {
    private final Collection<PotionEffect> effects = new ArrayList<>();
    private final ItemStack item = new ItemStack(Material.SPLASH_POTION);

    public ItemStack getItem() {
        return item;
    }

    /**
     * Starts empty and ignores the item, unlike Bukkit, which reads effects from the potion item.
     */
    public Collection<PotionEffect> getEffects() {
        return effects;
    }
}
