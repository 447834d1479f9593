// Stand-in for org.bukkit.entity.Pillager (Spigot 1.20.4 API): a pillager.
package org.bukkit.entity;

public class Pillager extends Monster {
}
