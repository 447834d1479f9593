// Stand-in for org.bukkit.GameMode (Spigot 1.20.4 API).
package org.bukkit;

public enum GameMode {
    CREATIVE, SURVIVAL, ADVENTURE, SPECTATOR
}
