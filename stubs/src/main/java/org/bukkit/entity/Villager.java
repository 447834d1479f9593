// Stand-in for org.bukkit.entity.Villager (Spigot 1.20.4 API): a villager.
package org.bukkit.entity;

public class Villager extends Mob {
}
