// Stand-in for org.bukkit.entity.Blaze (Spigot 1.20.4 API): a blaze.
package org.bukkit.entity;

public class Blaze extends Monster {
}
