// Stand-in for org.bukkit.entity.PigZombie (Spigot 1.20.4 API): a zombified piglin.
package org.bukkit.entity;

public class PigZombie extends Zombie {
}
