/*
 * Tests that the plugin, started in a fresh server inside a temporary folder, enables with or
 * without its economy and NPC dependencies and logs what it hooked into or left out. The first
 * test also checks that every command has an executor, that a joining player already holds the
 * book, and that nightmares.yml is written once the server closes.
 */
package brireria.anomalyCraft;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StartTest {
    @TempDir
    File root;

    @Test
    void enablesWithVaultAndCitizensAndSavesNightmaresOnDisable() throws Exception {
        try (TestServer s = TestServer.start(root)) {
            assertTrue(s.log.contains("Successfully hooked into Vault."));
            assertTrue(s.log.contains("Citizens plugin found. Registering Citizens-dependent anomalies..."));
            assertTrue(s.log.contains("Listeners registered."));
            // No log line may report a failed registration or a missing plugin, so with both
            // dependencies present every listener and anomaly loads.
            assertFalse(s.log.stream().anyMatch(l -> l.contains("could not be registered") || l.contains("not found")));
            for (String command : new String[] {"anom", "anomlist", "anomtop", "book", "redsun"}) {
                assertNotNull(s.server.getPluginManager().getPlugin("AnomalyCraft").getCommand(command).getExecutor(), command);
            }
            Player player = s.join("Steve");
            player.performCommand("book");
            // The first join already gave Steve the book, so the command refuses to give another.
            assertTrue(TestServer.received(player, "You already have a Book of Anomalies."));
        }
        // This is checked after the try block because close disables the plugins, and the file is
        // written on disable.
        assertTrue(new File(root, "plugins/AnomalyCraft/nightmares.yml").isFile());
    }

    @Test
    void enablesWithoutVaultAndCitizensAndSaysWhatIsLeftOut() throws Exception {
        try (TestServer s = TestServer.startWithout(root)) {
            assertTrue(s.log.contains("Vault not found! Economy features will be disabled."));
            assertTrue(s.log.contains("VermilionBossListener could not be registered because Vault (Economy) is not available."));
            assertTrue(s.log.contains("Citizens plugin not found! Anomalies 014, 015, 016, 017 will not work."));
        }
    }
}
