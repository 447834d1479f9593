// Stand-in for org.bukkit.entity.SmallFireball (Spigot 1.20.4 API): a small fireball.
package org.bukkit.entity;

public class SmallFireball extends Fireball {
}
