// Stand-in for org.bukkit.entity.Animals (Spigot 1.20.4 API): a breedable animal with an age.
package org.bukkit.entity;

public class Animals extends Mob {
    private int age = 0;
    private boolean ageLock = false;

    public int getAge() {
        return age;
    }

    public void setAge(int age) {
        this.age = age;
    }

    public void setAgeLock(boolean ageLock) {
        this.ageLock = ageLock;
    }

    public void setAdult() {
        age = 0;
    }
}
