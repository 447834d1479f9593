// Stand-in for org.bukkit.entity.Zombie (Spigot 1.20.4 API): a zombie.
package org.bukkit.entity;

public class Zombie extends Monster {
    private boolean baby = false;

    public boolean isBaby() {
        return baby;
    }

    public void setBaby(boolean baby) {
        this.baby = baby;
    }

    public boolean isAdult() {
        return !baby;
    }

    public void setAdult() {
        baby = false;
    }
}
