// Stand-in for org.bukkit.event.player.AsyncPlayerChatEvent (Spigot 1.20.4 API): a chat message.
package org.bukkit.event.player;

import java.util.Set;

import org.bukkit.entity.Player;

public class AsyncPlayerChatEvent extends CancellablePlayerEvent {
    private String message;

    /**
     * The async flag and recipients are dropped; Bukkit keeps them.
     */
    public AsyncPlayerChatEvent(boolean async, Player who, String message, Set<Player> players) {
        super(who);
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
