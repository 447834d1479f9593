// Stand-in for org.bukkit.inventory.ItemFlag (Spigot 1.20.4 API).
package org.bukkit.inventory;

public enum ItemFlag {
    /**
     * Spigot has more flags.
     */
    HIDE_ENCHANTS, HIDE_ATTRIBUTES
}
