// Stand-in for org.bukkit.attribute.AttributeInstance (Spigot 1.20.4 API): a base value; no modifiers.
package org.bukkit.attribute;

public class AttributeInstance {
    private double baseValue;

    public AttributeInstance(Attribute attribute) {
        this.baseValue = attribute.getDefaultValue();
    }

    public double getBaseValue() {
        return baseValue;
    }

    public void setBaseValue(double baseValue) {
        this.baseValue = baseValue;
    }

    /**
     * Real instances apply modifiers here; this stub returns the base value.
     */
    public double getValue() {
        return baseValue;
    }
}
