// Stand-in for org.bukkit.entity.Evoker (Spigot 1.20.4 API): an evoker.
package org.bukkit.entity;

public class Evoker extends Monster {
}
