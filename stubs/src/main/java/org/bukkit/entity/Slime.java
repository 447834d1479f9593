// Stand-in for org.bukkit.entity.Slime (Spigot 1.20.4 API): a slime.
package org.bukkit.entity;

public class Slime extends Mob {
    private int size = 1;

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }
}
