// Stand-in for org.bukkit.command.CommandSender (Spigot 1.20.4 API): who runs a command.
package org.bukkit.command;

public interface CommandSender {
    void sendMessage(String message);

    String getName();

    boolean isOp();

    boolean hasPermission(String permission);
}
