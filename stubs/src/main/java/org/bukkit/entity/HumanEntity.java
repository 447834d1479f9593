// Stand-in for org.bukkit.entity.HumanEntity (Spigot 1.20.4 API): a player-like body with an inventory.
package org.bukkit.entity;

import org.bukkit.GameMode;
import org.bukkit.inventory.PlayerInventory;

public class HumanEntity extends LivingEntity {
    private final PlayerInventory inventory = new PlayerInventory();
    private GameMode gameMode = GameMode.SURVIVAL;
    private String name;

    protected HumanEntity() {
        this("NPC");
    }

    protected HumanEntity(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public PlayerInventory getInventory() {
        return inventory;
    }

    /**
     * This is always SURVIVAL, since there is no setGameMode here, unlike Spigot.
     */
    public GameMode getGameMode() {
        return gameMode;
    }
}
