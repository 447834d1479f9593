// Stand-in for org.bukkit.entity.Cat (Spigot 1.20.4 API): a cat.
package org.bukkit.entity;

public class Cat extends Animals {
}
