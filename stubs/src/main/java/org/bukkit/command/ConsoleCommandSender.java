// Stand-in for org.bukkit.command.ConsoleCommandSender (Spigot 1.20.4 API): the server console; what it
// receives is kept in order and logged.
package org.bukkit.command;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import org.bukkit.ChatColor;

public class ConsoleCommandSender implements CommandSender {
    private final List<String> messages = new ArrayList<>();

    public void sendMessage(String message) {
        messages.add(message);
        Logger.getLogger("Server").info(ChatColor.stripColor(message));
    }

    /** Everything the console has received, in order. */
    public List<String> getMessages() {
        return messages;
    }

    public String getName() {
        return "CONSOLE";
    }

    public boolean isOp() {
        return true;
    }

    public boolean hasPermission(String permission) {
        return true;
    }
}
