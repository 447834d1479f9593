// Stand-in for org.bukkit.event.player.AsyncPlayerChatEvent (Spigot 1.20.4 API): a chat message.
package org.bukkit.event.player;

import java.util.Set;

import org.bukkit.entity.Player;

public class AsyncPlayerChatEvent extends CancellablePlayerEvent {
    private final boolean async;
    private String message;
    private final Set<Player> recipients;

    public AsyncPlayerChatEvent(boolean async, Player who, String message, Set<Player> players) {
        super(who);
        this.async = async;
        this.message = message;
        this.recipients = players;
    }

    public boolean isAsynchronous() {
        return async;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Set<Player> getRecipients() {
        return recipients;
    }
}
