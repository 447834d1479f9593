package brireria.anomalyCraft;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;

import standin.Main;

/** AnomalyCraft loaded by the stand-in server from its plugin.yml, as a host starts it. */
public final class TestServer implements AutoCloseable {
    public final Server server;
    public final World world;
    public final File dataFolder;
    public final List<String> log = new ArrayList<>();
    private final Handler logHandler = new Handler() {
        @Override
        public void publish(LogRecord record) {
            // Only the raw message is kept, without formatting, so tests can compare exact text.
            log.add(record.getMessage());
        }

        @Override
        public void flush() {
        }

        @Override
        public void close() {
        }
    };

    static {
        // The console handlers are lowered to WARNING so plugin INFO output stays out of the run.
        // The capture handler has no level set, so it still receives INFO records.
        for (Handler console : Logger.getLogger("").getHandlers()) {
            console.setLevel(Level.WARNING);
        }
    }

    private TestServer(File root, boolean withVaultAndCitizens) throws IOException {
        // The handler is attached before start so that messages logged while the plugin enables
        // are captured too.
        Logger.getLogger("AnomalyCraft").addHandler(logHandler);
        server = Main.start(root, TestServer.class.getClassLoader(), withVaultAndCitizens);
        world = server.getWorld("world");
        dataFolder = new File(root, "plugins/AnomalyCraft");
    }

    /** With the Vault and Citizens stand-ins. */
    public static TestServer start(File root) throws IOException {
        return new TestServer(root, true);
    }

    public static TestServer startWithout(File root) throws IOException {
        return new TestServer(root, false);
    }

    /** A player joins on a stone floor at (x, y, z); at the first join the plugin gives the book (held). */
    public Player join(String name, double x, double y, double z) {
        // The stone goes one block below the feet, so y 64 puts it at y 63. Flooring keeps
        // negative coordinates right: x -0.5 gives block -1, where a cast would give 0.
        world.getBlockAt((int) Math.floor(x), (int) Math.floor(y) - 1, (int) Math.floor(z)).setType(Material.STONE);
        return server.join(name, new Location(world, x, y, z));
    }

    public Player join(String name) {
        return join(name, 0.5, 64, 0.5);
    }

    public <T extends Event> T call(T event) {
        // The event is returned so callers can check whether a listener cancelled it.
        server.getPluginManager().callEvent(event);
        return event;
    }

    public void tick(int ticks) {
        server.tick(ticks);
    }

    /** What the player received, colours stripped. */
    public static List<String> messages(Player player) {
        return player.getMessages().stream().map(ChatColor::stripColor).toList();
    }

    /** Whether any message the player received contains the text. */
    public static boolean received(Player player, String text) {
        return messages(player).stream().anyMatch(m -> m.contains(text));
    }

    @Override
    public void close() {
        // The plugin is disabled before the handler is removed, so whatever it logs while saving
        // is still captured.
        server.getPluginManager().disablePlugins();
        Logger.getLogger("AnomalyCraft").removeHandler(logHandler);
    }
}
