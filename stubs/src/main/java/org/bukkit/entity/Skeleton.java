// Stand-in for org.bukkit.entity.Skeleton (Spigot 1.20.4 API): a skeleton.
package org.bukkit.entity;

public class Skeleton extends Monster {
}
