// Stand-in for org.bukkit.entity.Arrow (Spigot 1.20.4 API): an arrow.
package org.bukkit.entity;

public class Arrow extends Projectile {
}
