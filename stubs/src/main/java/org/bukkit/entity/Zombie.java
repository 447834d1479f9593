// Stand-in for org.bukkit.entity.Zombie (Spigot 1.20.4 API): a zombie.
package org.bukkit.entity;

public class Zombie extends Monster {
    private boolean baby = false;

    public void setAdult() {
        baby = false;
    }
}
