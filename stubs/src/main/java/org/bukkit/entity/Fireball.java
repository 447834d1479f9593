// Stand-in for org.bukkit.entity.Fireball (Spigot 1.20.4 API): a fireball.
package org.bukkit.entity;

public class Fireball extends Projectile {
}
