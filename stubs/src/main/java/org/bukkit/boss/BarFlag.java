// Stand-in for org.bukkit.boss.BarFlag (Spigot 1.20.4 API).
package org.bukkit.boss;

public enum BarFlag {
    DARKEN_SKY, PLAY_BOSS_MUSIC, CREATE_FOG
}
