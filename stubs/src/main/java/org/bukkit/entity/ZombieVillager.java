// Stand-in for org.bukkit.entity.ZombieVillager (Spigot 1.20.4 API): a zombie villager.
package org.bukkit.entity;

public class ZombieVillager extends Zombie {
}
