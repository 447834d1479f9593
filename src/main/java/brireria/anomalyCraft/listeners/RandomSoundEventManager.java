/*
 * Plays occasional eerie sounds to players and records anomaly 005 when one plays during the timed
 * check. Every 15 minutes a timer looks at each online player who has not studied 005 and carries
 * a "Book of Anomalies" anywhere in the inventory. With a 20% chance it plays one sound chosen by
 * the surroundings and marks the study in the player's players/<uuid>.yml file. The first study on
 * the server is also stored in anomalies.yml and broadcast. Separately, block breaks play an
 * item-break sound with a 0.2% chance and record nothing. Every check reads the YAML files fresh
 * from disk.
 */
package brireria.anomalyCraft.listeners;

import java.io.File;
import java.io.IOException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Random;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.block.Block;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitRunnable;

public class RandomSoundEventManager implements Listener {

    private final Plugin plugin;
    private final Random random = new Random();
    /**
     * Chat prefix used for the study message and the broadcast.
     */
    private final String prefix = ChatColor.GRAY + "[" + ChatColor.DARK_RED + "Anomaly" +
            ChatColor.RED + "Craft" + ChatColor.GRAY + "]" + ChatColor.WHITE + " ";
    /**
     * Timestamp pattern for the discovered_on fields, in server local time to the second.
     */
    private final DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    private File anomaliesConfigFile;

    public RandomSoundEventManager(Plugin plugin) {
        this.plugin = plugin;
        // The file must be set up before the timer starts, because a study inside the timer saves
        // to it.
        setupAnomalyConfig();
        startRandomSoundTask();
    }

    // Setup für anomalies.yml
    private void setupAnomalyConfig() {
        // The file sits directly in the plugin's data folder as anomalies.yml, the same name used
        // for global first-discovery records.
        anomaliesConfigFile = new File(plugin.getDataFolder(), "anomalies.yml");

        if (!anomaliesConfigFile.exists()) {
            // Creates the data folder on the first run so createNewFile has a parent directory;
            // failures are only logged.
            anomaliesConfigFile.getParentFile().mkdirs();
            try {
                anomaliesConfigFile.createNewFile();
            } catch (IOException e) {
                plugin.getLogger().severe("Could not create anomalies.yml: " + e.getMessage());
            }
        }
    }

    // Laden der aktuellen Anomalie-Config
    private FileConfiguration getAnomalyConfig() {
        // Reloaded on every call, so a first-discovery flag saved by any writer of the same file
        // is seen.
        return YamlConfiguration.loadConfiguration(anomaliesConfigFile);
    }

    // Speichern der anomalies.yml
    private void saveAnomalyConfig(FileConfiguration config) {
        try {
            config.save(anomaliesConfigFile);
        } catch (IOException e) {
            plugin.getLogger().severe("Could not save anomalies.yml: " + e.getMessage());
        }
    }

    // Laden der spieler-spezifischen .yml-Dateien
    private FileConfiguration getPlayerConfig(Player player) {
        // The path is <dataFolder>/players/<uuid>.yml; a missing file is created empty, so even
        // the studied check leaves a file behind.
        File playerFile = new File(plugin.getDataFolder() + File.separator + "players", player.getUniqueId() + ".yml");
        if (!playerFile.exists()) {
            playerFile.getParentFile().mkdirs();
            try {
                playerFile.createNewFile();
            } catch (IOException e) {
                plugin.getLogger().severe("Could not create player file for " + player.getName() + ": " + e.getMessage());
            }
        }
        return YamlConfiguration.loadConfiguration(playerFile);
    }

    // Speichern der Spieler-spezifischen .yml-Datei
    private void savePlayerConfig(Player player, FileConfiguration config) {
        // Saving replaces the whole file, so only a configuration loaded through getPlayerConfig
        // keeps the other keys in it.
        File playerFile = new File(plugin.getDataFolder() + File.separator + "players", player.getUniqueId() + ".yml");
        try {
            config.save(playerFile);
        } catch (IOException e) {
            plugin.getLogger().severe("Could not save player file for " + player.getName() + ": " + e.getMessage());
        }
    }

    // Überprüfen, ob der Spieler die Anomalie bereits studiert hat
    private boolean hasPlayerStudiedAnomaly(Player player, String anomalyCode) {
        FileConfiguration playerConfig = getPlayerConfig(player);
        // Returns false when the studied_anomalies.<code>.studied key is absent.
        return playerConfig.getBoolean("studied_anomalies." + anomalyCode + ".studied", false);
    }

    /**
     * The timer has no initial delay and a period of 18000 ticks, which is 15 minutes at 20 ticks
     * per second.
     */
    private void startRandomSoundTask() {
        new BukkitRunnable() {
            @Override
            public void run() {
                for (Player player : Bukkit.getOnlinePlayers()) {
                    // The checks run in this order: studied flag from disk, then a random roll,
                    // then an inventory scan. nextDouble lies in [0, 1), so <= 0.2 passes about
                    // one run in five.
                    if (!hasPlayerStudiedAnomaly(player, "005")
                            && random.nextDouble() <= 0.2
                            && hasAnomalyBook(player)) {

                        Location loc = player.getLocation();
                        String anomalyCode = "005";
                        String anomalyName = "Random Sound";

                        // Sound-Logik basierend auf Umgebung
                        if (hasNearbyBlock(loc, Material.OAK_DOOR, 10)) {
                            player.playSound(loc, Sound.BLOCK_WOODEN_DOOR_OPEN, 1f, 0.8f);
                            studyAnomaly(player, anomalyCode, anomalyName);
                        } else if (loc.getY() < 15) { // In Höhlen oder Minen
                            // Subtracting the normalised facing direction puts the sound one block
                            // behind where the player looks.
                            Location behind = loc.clone().subtract(player.getLocation().getDirection().normalize());
                            player.playSound(behind, Sound.BLOCK_STONE_STEP, 1f, 0.6f);
                            studyAnomaly(player, anomalyCode, anomalyName);
                        } else if (hasNearbyBlock(loc, Material.CHEST, 10)) {
                            player.playSound(loc, Sound.BLOCK_CHEST_OPEN, 1f, 0.8f);
                            studyAnomaly(player, anomalyCode, anomalyName);
                        }
                    }
                }
            }
        }.runTaskTimer(plugin, 0L, 20L * 60L * 15L); // Alle 15 Minuten
    }

    @EventHandler
    public void onBlockBreak(BlockBreakEvent event) {
        Player player = event.getPlayer();
        // About one break in 500 plays this sound, only to the breaking player, and it does not
        // count toward any anomaly.
        if (random.nextDouble() <= 0.002) {
            player.playSound(player.getLocation(), Sound.ENTITY_ITEM_BREAK, 1f, 0.5f);
        }
    }

    /**
     * Scans a cube, not a sphere, of (2r+1)³ blocks around the origin: radius 10 means 9261
     * lookups. It returns at the first exact material match, so other door or chest variants do
     * not count.
     */
    private boolean hasNearbyBlock(Location origin, Material targetType, int radius) {
        for (int x = -radius; x <= radius; x++) {
            for (int y = -radius; y <= radius; y++) {
                for (int z = -radius; z <= radius; z++) {
                    Block block = origin.clone().add(x, y, z).getBlock();
                    if (block.getType() == targetType) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private boolean hasAnomalyBook(Player player) {
        // Checks every inventory slot, skipping empty ones that come back as null; the book does
        // not need to be held.
        for (ItemStack item : player.getInventory().getContents()) {
            if (item != null && item.getType() == Material.BOOK) {
                ItemMeta meta = item.getItemMeta();
                if (meta != null && meta.hasDisplayName()) {
                    String displayName = ChatColor.stripColor(meta.getDisplayName());
                    // The name must match exactly once colour codes are stripped.
                    if (displayName.equals("Book of Anomalies")) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Same flow as the study in the piglin listener, except that an anomaly already studied is
     * skipped silently with no message.
     */
    private void studyAnomaly(Player player, String anomalyCode, String anomalyName) {
        FileConfiguration playerConfig = getPlayerConfig(player);
        ConfigurationSection playerAnomalySection = playerConfig.getConfigurationSection("studied_anomalies." + anomalyCode);

        if (playerAnomalySection == null || !playerAnomalySection.getBoolean("studied", false)) {
            if (playerAnomalySection == null) {
                playerAnomalySection = playerConfig.createSection("studied_anomalies." + anomalyCode);
            }
            playerAnomalySection.set("studied", true);
            playerAnomalySection.set("discovered_by", player.getName());
            playerAnomalySection.set("discovered_on", LocalDateTime.now().format(formatter));

            savePlayerConfig(player, playerConfig);

            player.sendMessage(prefix + ChatColor.GRAY + "You have studied anomaly " + ChatColor.DARK_RED + "AN-" + anomalyCode + ChatColor.GRAY + ".");

            FileConfiguration globalAnomalyConfig = getAnomalyConfig();
            String globalDiscoveredPath = "anomalies." + anomalyCode + ".first_discovered";

            // Only the first student server-wide sets the flag, is recorded by name and time, and
            // triggers the broadcast to every online player.
            if (!globalAnomalyConfig.getBoolean(globalDiscoveredPath, false)) {
                globalAnomalyConfig.set(globalDiscoveredPath, true);
                globalAnomalyConfig.set("anomalies." + anomalyCode + ".first_discovered_by", player.getName());
                globalAnomalyConfig.set("anomalies." + anomalyCode + ".first_discovered_on", LocalDateTime.now().format(formatter));

                saveAnomalyConfig(globalAnomalyConfig);

                Bukkit.broadcastMessage(prefix + ChatColor.DARK_GRAY + "Anomaly AN-" + anomalyCode + ChatColor.GRAY + " was first studied by " + ChatColor.RED + player.getName() + ChatColor.GRAY + ".");
            }
        }
    }
}
