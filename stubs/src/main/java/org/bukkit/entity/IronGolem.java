// Stand-in for org.bukkit.entity.IronGolem (Spigot 1.20.4 API): an iron golem.
package org.bukkit.entity;

public class IronGolem extends Mob {
    private boolean playerCreated = false;

    public void setPlayerCreated(boolean playerCreated) {
        this.playerCreated = playerCreated;
    }
}
