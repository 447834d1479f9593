// Stand-in for org.bukkit.event.EventPriority (Spigot 1.20.4 API): handlers run from LOWEST to MONITOR.
package org.bukkit.event;

public enum EventPriority {
    LOWEST, LOW, NORMAL, HIGH, HIGHEST, MONITOR
}
