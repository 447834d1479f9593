// Stand-in for org.bukkit.attribute.Attribute (Spigot 1.20.4 API), with each attribute's default base value.
package org.bukkit.attribute;

public enum Attribute {
    GENERIC_MAX_HEALTH(20.0), GENERIC_ATTACK_DAMAGE(2.0), GENERIC_MOVEMENT_SPEED(0.25);

    private final double defaultValue;

    Attribute(double defaultValue) {
        this.defaultValue = defaultValue;
    }

    public double getDefaultValue() {
        return defaultValue;
    }
}
