// Stand-in for org.bukkit.entity.ArmorStand (Spigot 1.20.4 API): an armour stand.
package org.bukkit.entity;

public class ArmorStand extends LivingEntity {
    private boolean visible = true;

    public void setVisible(boolean visible) {
        this.visible = visible;
    }
}
