// Stand-in for org.bukkit.enchantments.Enchantment (Spigot 1.20.4 API): the enchantments the plugin names.
package org.bukkit.enchantments;

public final class Enchantment {
    public static final Enchantment ARROW_FIRE = new Enchantment("flame");
    public static final Enchantment DURABILITY = new Enchantment("unbreaking");
    public static final Enchantment FIRE_ASPECT = new Enchantment("fire_aspect");
    public static final Enchantment PROTECTION_ENVIRONMENTAL = new Enchantment("protection");
    public static final Enchantment PROTECTION_EXPLOSIONS = new Enchantment("blast_protection");

    private final String name;

    private Enchantment(String name) {
        this.name = name;
    }

    /**
     * This returns the key path (flame), while Spigot's getName returns the constant name
     * (ARROW_FIRE).
     */
    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return "Enchantment[" + name + "]";
    }
}
