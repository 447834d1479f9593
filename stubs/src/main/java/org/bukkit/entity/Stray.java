// Stand-in for org.bukkit.entity.Stray (Spigot 1.20.4 API): a stray.
package org.bukkit.entity;

public class Stray extends Monster {
}
