/*
 * Marks about half of the endermen that spawn below Y 0 by naming them "???", then reacts only to
 * that name. A player who looks straight at one within five blocks gets brief blindness and
 * slowness. Rename attempts with a named tag are refused. Right-clicking one with a book named
 * "Book of Anomalies" records anomaly 003. The name is the only marker, so each handler checks it
 * again. Progress lives in YAML under the plugin data folder: one file per player UUID, plus a
 * shared anomalies.yml for first discoveries, each re-read from disk on every access and saved
 * straight back.
 */
package brireria.anomalyCraft.listeners;

import java.io.File;
import java.io.IOException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Enderman;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.Plugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.Vector;

public class CaveEndermanListener implements Listener {

    /**
     * Per player UUID, the System.currentTimeMillis() value when the gaze effect last fired; it is
     * held only in memory, so a restart clears every cooldown.
     */
    private final Map<UUID, Long> lastLookedTime = new HashMap<>();
    /**
     * Milliseconds compared with now - last; e.g. last 10,000 and now 10,600 gives 600, which is
     * under 1000, so the effect is skipped.
     */
    private final long lookCooldown = 1000; // 1 second
    private final Random random = new Random();
    /**
     * Compared with <= against nextDouble(), which lies in [0, 1), so roughly half of qualifying
     * spawns are marked.
     */
    private final double spawnChance = 0.5; // 50%

    private final Plugin plugin;
    private final String prefix = ChatColor.GRAY + "[" + ChatColor.DARK_RED + "Anomaly" + ChatColor.RED + "Craft" + ChatColor.GRAY + "]" + ChatColor.WHITE + " ";
    private final DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    /**
     * Assigned once by setupAnomalyConfig in the constructor; getAnomalyConfig and
     * saveAnomalyConfig rely on it being set first.
     */
    private File anomaliesConfigFile;

    public CaveEndermanListener(Plugin plugin) {
        this.plugin = plugin;
        setupAnomalyConfig();
    }

    /**
     * Creates the data folder and an empty anomalies.yml when absent; a creation failure is only
     * logged, so construction still completes.
     */
    private void setupAnomalyConfig() {
        anomaliesConfigFile = new File(plugin.getDataFolder(), "anomalies.yml");
        if (!anomaliesConfigFile.exists()) {
            anomaliesConfigFile.getParentFile().mkdirs();
            try {
                anomaliesConfigFile.createNewFile();
            } catch (IOException e) {
                plugin.getLogger().severe("Could not create anomalies.yml: " + e.getMessage());
            }
        }
    }

    /**
     * Parses the file fresh on every call, so edits saved elsewhere are seen, and in-memory
     * changes persist only through saveAnomalyConfig.
     */
    private FileConfiguration getAnomalyConfig() {
        return YamlConfiguration.loadConfiguration(anomaliesConfigFile);
    }

    private void saveAnomalyConfig(FileConfiguration config) {
        try {
            config.save(anomaliesConfigFile);
        } catch (IOException e) {
            plugin.getLogger().severe("Could not save anomalies.yml: " + e.getMessage());
        }
    }

    /**
     * Path is players/<uuid>.yml under the data folder; the file is created empty on first access
     * and then loaded.
     */
    private FileConfiguration getPlayerConfig(Player player) {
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

    /**
     * Rebuilds the same path as getPlayerConfig, so the two must stay in step or saves land in a
     * different file than loads.
     */
    private void savePlayerConfig(Player player, FileConfiguration config) {
        File playerFile = new File(plugin.getDataFolder() + File.separator + "players", player.getUniqueId() + ".yml");
        try {
            config.save(playerFile);
        } catch (IOException e) {
            plugin.getLogger().severe("Could not save player file for " + player.getName() + ": " + e.getMessage());
        }
    }

    /**
     * Reads studied_anomalies.<code>.studied, defaulting to false when the player has no record.
     */
    private boolean hasPlayerStudiedAnomaly(Player player, String anomalyCode) {
        FileConfiguration playerConfig = getPlayerConfig(player);
        return playerConfig.getBoolean("studied_anomalies." + anomalyCode + ".studied", false);
    }

    @EventHandler
    public void onCreatureSpawn(CreatureSpawnEvent event) {
        if (event.getEntityType() == EntityType.ENDERMAN) {
            Enderman enderman = (Enderman) event.getEntity();

            // Block Y is floored, so a spawn at Y -0.3 gives block -1 and qualifies, while Y 0.0
            // does not.
            if (enderman.getLocation().getBlockY() < 0 && random.nextDouble() <= spawnChance) {
                enderman.setCustomName(ChatColor.DARK_PURPLE + "???");
                enderman.setCustomNameVisible(true);
            }
        }
    }

    @EventHandler
    public void onPlayerMove(PlayerMoveEvent event) {
        Player player = event.getPlayer();

        // Runs on every move event and scans a 5-block box on each axis around the player.
        for (Entity nearbyEntity : player.getNearbyEntities(5, 5, 5)) {
            if (nearbyEntity.getType() == EntityType.ENDERMAN) {
                Enderman enderman = (Enderman) nearbyEntity;

                if (enderman.getCustomName() != null && ChatColor.stripColor(enderman.getCustomName()).equals("???")) {

                    UUID playerId = player.getUniqueId();
                    long now = System.currentTimeMillis();

                    if (lastLookedTime.containsKey(playerId)) {
                        long last = lastLookedTime.get(playerId);
                        // This return leaves the whole handler, so while the player is on cooldown
                        // no other nearby marked enderman is checked either.
                        if (now - last < lookCooldown) return;
                    }

                    // Aims at a point 1.7 blocks above the enderman's feet, measured from the
                    // player's eyes, and normalizes the result to unit length.
                    Vector toEntity = enderman.getLocation().add(0, 1.7, 0).toVector()
                            .subtract(player.getEyeLocation().toVector())
                            .normalize();

                    Vector playerDirection = player.getEyeLocation().getDirection();
                    // Both vectors are unit length, so the dot product is the cosine of the angle
                    // between them: looking dead on gives 1.0, and 0.98 allows about 11.5 degrees
                    // off center.
                    double dot = playerDirection.dot(toEntity);

                    if (dot > 0.98) {
                        // Durations are in ticks: 40 is two seconds of blindness and 20 is one
                        // second of slowness, both at amplifier 0, which is level I.
                        player.addPotionEffect(new PotionEffect(PotionEffectType.BLINDNESS, 40, 0));
                        player.addPotionEffect(new PotionEffect(PotionEffectType.SLOW, 20, 0));

                        // The timestamp is stored only when the effect fires, so merely being near
                        // one does not start the cooldown.
                        lastLookedTime.put(playerId, now);
                    }
                }
            }
        }
    }

    @EventHandler
    public void onNameTagUse(PlayerInteractEntityEvent event) {
        if (!(event.getRightClicked() instanceof Enderman)) return;

        Enderman enderman = (Enderman) event.getRightClicked();

        if (enderman.getCustomName() == null || !ChatColor.stripColor(enderman.getCustomName()).equals("???")) {
            return;
        }

        ItemStack item = event.getPlayer().getInventory().getItemInMainHand();

        if (item == null || item.getType() != Material.NAME_TAG) return;

        ItemMeta meta = item.getItemMeta();
        // A tag without a display name cannot rename, so it is left alone; cancelling the rest
        // keeps the "???" name that every handler uses as the marker.
        if (meta != null && meta.hasDisplayName()) {
            event.setCancelled(true);
            event.getPlayer().sendMessage(ChatColor.RED + "This creature refuses to accept a new name...");
        }
    }

    @EventHandler
    public void onPlayerInteractWithEnderman(PlayerInteractEntityEvent event) {
        // The interact event fires once per hand, so limiting it to the main hand makes one click
        // record at most once.
        if (event.getHand() != EquipmentSlot.HAND) return;
        
        if (!(event.getRightClicked() instanceof Enderman enderman)) {
            return;
        }

        if (enderman.getCustomName() == null || !ChatColor.stripColor(enderman.getCustomName()).equals("???")) {
            return;
        }

        Player player = event.getPlayer();
        ItemStack item = player.getInventory().getItem(event.getHand());

        if (item == null || item.getType() != Material.BOOK) {
            return;
        }

        ItemMeta meta = item.getItemMeta();

        if (meta == null || !meta.hasDisplayName()) {
            return;
        }

        // Colors are stripped before comparing, so the book matches whatever formatting its name
        // carries.
        if (meta.getDisplayName() == null || !ChatColor.stripColor(meta.getDisplayName()).equals("Book of Anomalies")) {
            return;
        }

        // Cancelled so the click does nothing else to the enderman.
        event.setCancelled(true);

        String anomalyCode = "003";

        FileConfiguration playerConfig = getPlayerConfig(player);
        // Null when this player has never recorded anomaly 003.
        ConfigurationSection playerAnomalySection = playerConfig.getConfigurationSection("studied_anomalies." + anomalyCode);

        // Checking first keeps repeat clicks from overwriting the original discovery time.
        if (playerAnomalySection != null && playerAnomalySection.getBoolean("studied", false)) {
            player.sendMessage(prefix + ChatColor.DARK_GRAY + "Anomaly AN-" + anomalyCode + " has already been added to your journal.");
            return;
        }

        if (playerAnomalySection == null) {
            playerAnomalySection = playerConfig.createSection("studied_anomalies." + anomalyCode);
        }

        playerAnomalySection.set("studied", true);
        playerAnomalySection.set("discovered_by", player.getName());
        playerAnomalySection.set("discovered_on", LocalDateTime.now().format(formatter));

        // The player's record is saved before the global check, so it holds even if saving the
        // shared file fails.
        savePlayerConfig(player, playerConfig);

        player.sendMessage(prefix + ChatColor.GRAY + "You have studied anomaly " + ChatColor.DARK_RED + "AN-" + anomalyCode + ChatColor.GRAY + ".");

        FileConfiguration globalAnomalyConfig = getAnomalyConfig();
        String globalDiscoveredPath = "anomalies." + anomalyCode + ".first_discovered";

        // A missing or false flag means no one has studied it yet; the broadcast then happens once
        // for as long as anomalies.yml keeps the flag.
        if (!globalAnomalyConfig.getBoolean(globalDiscoveredPath, false)) {
            globalAnomalyConfig.set(globalDiscoveredPath, true);
            globalAnomalyConfig.set("anomalies." + anomalyCode + ".first_discovered_by", player.getName());
            globalAnomalyConfig.set("anomalies." + anomalyCode + ".first_discovered_on", LocalDateTime.now().format(formatter));

            saveAnomalyConfig(globalAnomalyConfig);
            Bukkit.broadcastMessage(prefix + ChatColor.DARK_GRAY + "Anomaly AN-" + anomalyCode + ChatColor.GRAY + " was first studied by " + ChatColor.RED + player.getName() + ChatColor.GRAY + ".");
        }
    }
}
