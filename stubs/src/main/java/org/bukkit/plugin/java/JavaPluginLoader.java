// Stand-in for org.bukkit.plugin.java.JavaPluginLoader (Spigot 1.20.4 API): makes a plugin from its
// plugin.yml and main class, and enables or disables it.
package org.bukkit.plugin.java;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import org.bukkit.Server;
import org.bukkit.plugin.PluginDescriptionFile;

public final class JavaPluginLoader {
    private JavaPluginLoader() {
    }

    /** Loads the plugin that plugin.yml at the URL describes, with classes from the class loader. */
    public static JavaPlugin load(Server server, ClassLoader classLoader, URL pluginYml) throws IOException {
        PluginDescriptionFile description;
        try (InputStream in = pluginYml.openStream()) {
            description = new PluginDescriptionFile(in);
        }
        try {
            Class<? extends JavaPlugin> main = Class.forName(description.getMain(), true, classLoader).asSubclass(JavaPlugin.class);
            return load(server, main.getDeclaredConstructor().newInstance(), description);
        } catch (ReflectiveOperationException e) {
            throw new IOException("Cannot load " + description.getMain(), e);
        }
    }

    /** Hands an already made plugin its server and description. */
    public static JavaPlugin load(Server server, JavaPlugin plugin, PluginDescriptionFile description) {
        plugin.init(server, description);
        return plugin;
    }

    public static void setEnabled(JavaPlugin plugin, boolean enabled) {
        plugin.setEnabled(enabled);
    }
}
