// Stand-in for org.bukkit.boss.BarColor (Spigot 1.20.4 API).
package org.bukkit.boss;

public enum BarColor {
    PINK, BLUE, RED, GREEN, YELLOW, PURPLE, WHITE
}
