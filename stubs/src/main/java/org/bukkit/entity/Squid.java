// Stand-in for org.bukkit.entity.Squid (Spigot 1.20.4 API): a squid.
package org.bukkit.entity;

public class Squid extends Mob {
}
