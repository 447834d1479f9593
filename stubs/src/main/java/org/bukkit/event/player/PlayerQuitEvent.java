// Stand-in for org.bukkit.event.player.PlayerQuitEvent (Spigot 1.20.4 API).
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public class PlayerQuitEvent extends PlayerEvent {
    /**
     * The quit message is dropped.
     */
    public PlayerQuitEvent(Player player, String quitMessage) {
        super(player);
    }
}
