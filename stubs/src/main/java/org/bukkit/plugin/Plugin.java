// Stand-in for org.bukkit.plugin.Plugin (Spigot 1.20.4 API): what the server knows of a loaded plugin.
package org.bukkit.plugin;

import java.io.File;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;

public interface Plugin {
    String getName();

    PluginDescriptionFile getDescription();

    File getDataFolder();

    Server getServer();

    Logger getLogger();

    boolean isEnabled();

    PluginCommand getCommand(String name);

    void onEnable();

    void onDisable();
}
