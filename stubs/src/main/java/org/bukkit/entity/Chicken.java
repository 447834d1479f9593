// Stand-in for org.bukkit.entity.Chicken (Spigot 1.20.4 API): a chicken.
package org.bukkit.entity;

public class Chicken extends Animals {
}
