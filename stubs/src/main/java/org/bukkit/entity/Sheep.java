// Stand-in for org.bukkit.entity.Sheep (Spigot 1.20.4 API): a sheep.
package org.bukkit.entity;

public class Sheep extends Animals {
}
