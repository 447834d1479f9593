// The stand-in server's start: does the host's part and no more. It loads the Vault and Citizens stand-ins and
// the plugin jars named on the command line, enables them, makes world "world" and joins one player, then ticks
// 20 times a second and runs each line typed on standard input as that player's command, printing what the
// player receives. End of input disables the plugins and exits.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

import net.citizensnpcs.api.Citizens;
import net.milkbowl.vault.Vault;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPluginLoader;

public final class Main {
    private static final String END = "\u0000end";

    private Main() {
    }

    /**
     * A new server in root with world "world": the Vault and Citizens stand-ins when asked, and every plugin
     * whose plugin.yml the class loader finds, loaded and enabled.
     */
    public static Server start(File root, ClassLoader plugins, boolean withVaultAndCitizens) throws IOException {
        Server server = new Server(root);
        server.createWorld("world", World.Environment.NORMAL);
        if (withVaultAndCitizens) {
            server.getPluginManager().addPlugin(JavaPluginLoader.load(server, new Vault(), new PluginDescriptionFile("Vault", "1.7.3", Vault.class.getName())));
            server.getPluginManager().addPlugin(JavaPluginLoader.load(server, new Citizens(), new PluginDescriptionFile("Citizens", "2.0.33", Citizens.class.getName())));
        }
        for (URL pluginYml : Collections.list(plugins.getResources("plugin.yml"))) {
            server.getPluginManager().addPlugin(JavaPluginLoader.load(server, plugins, pluginYml));
        }
        server.getPluginManager().enablePlugins();
        return server;
    }

    public static void main(String[] args) throws Exception {
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%4$s] [%3$s] %5$s%6$s%n");
        URL[] jars = new URL[args.length];
        for (int i = 0; i < args.length; i++) {
            jars[i] = new File(args[i]).toURI().toURL();
        }
        Server server = start(new File("."), new URLClassLoader(jars, Main.class.getClassLoader()), true);
        World world = server.getWorld("world");
        Player player = server.join("Player", new Location(world, 0.5, 64, 0.5));
        player.setOp(true);
        System.out.println("Player (an operator) joined world \"world\". Type commands (the leading '/' optional); end input to stop.");

        LinkedBlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line = in.readLine(); line != null; line = in.readLine()) {
                    lines.add(line);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            lines.add(END);
        });
        reader.setDaemon(true);
        reader.start();

        int printed = 0;
        while (true) {
            long start = System.nanoTime();
            printed = print(player.getMessages(), printed);
            String line = lines.poll();
            if (END.equals(line)) {
                break;
            }
            if (line != null && !line.isBlank()) {
                System.out.println("> /" + (line.startsWith("/") ? line.substring(1) : line));
                player.performCommand(line);
            }
            server.tick();
            long sleep = 50 - (System.nanoTime() - start) / 1_000_000;
            if (sleep > 0) {
                Thread.sleep(sleep);
            }
        }
        print(player.getMessages(), printed);
        server.getPluginManager().disablePlugins();
    }

    private static int print(List<String> messages, int from) {
        for (int i = from; i < messages.size(); i++) {
            System.out.println("  " + ChatColor.stripColor(messages.get(i)));
        }
        return messages.size();
    }
}
