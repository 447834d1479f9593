// Stand-in for org.bukkit.plugin.ServicePriority (Spigot 1.20.4 API).
package org.bukkit.plugin;

public enum ServicePriority {
    Lowest, Low, Normal, High, Highest
}
