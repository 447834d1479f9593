// Stand-in for org.bukkit.entity.Silverfish (Spigot 1.20.4 API): a silverfish.
package org.bukkit.entity;

public class Silverfish extends Monster {
}
