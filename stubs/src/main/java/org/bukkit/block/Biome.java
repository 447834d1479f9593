// Stand-in for org.bukkit.block.Biome (Spigot 1.20.4 API): the biomes the plugin and the stand-in name.
package org.bukkit.block;

public enum Biome {
    PLAINS, SNOWY_PLAINS, FOREST, SOUL_SAND_VALLEY, NETHER_WASTES
}
