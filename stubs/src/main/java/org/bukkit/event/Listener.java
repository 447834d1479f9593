// Stand-in for org.bukkit.event.Listener (Spigot 1.20.4 API): a class whose @EventHandler methods get events.
package org.bukkit.event;

public interface Listener {
}
