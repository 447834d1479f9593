// Stand-in for org.bukkit.entity.Monster (Spigot 1.20.4 API): a hostile mob.
package org.bukkit.entity;

public class Monster extends Mob {
}
