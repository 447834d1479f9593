// Stand-in for org.bukkit.entity.LightningStrike (Spigot 1.20.4 API): a lightning bolt.
package org.bukkit.entity;

public class LightningStrike extends Entity {
}
