// Stand-in for org.bukkit.entity.Pig (Spigot 1.20.4 API): a pig.
package org.bukkit.entity;

public class Pig extends Animals {
}
