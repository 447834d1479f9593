// Stand-in for org.bukkit.event.player.PlayerJoinEvent (Spigot 1.20.4 API).
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public class PlayerJoinEvent extends PlayerEvent {
    /**
     * The join message is dropped.
     */
    public PlayerJoinEvent(Player player, String joinMessage) {
        super(player);
    }
}
