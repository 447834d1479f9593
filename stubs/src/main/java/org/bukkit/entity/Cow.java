// Stand-in for org.bukkit.entity.Cow (Spigot 1.20.4 API): a cow.
package org.bukkit.entity;

public class Cow extends Animals {
}
