/*
 * Spawns a short-lived, damage-proof Ghost Pig at a 5% chance where a pig dies, on a world
 * silentDayManager reports as silent. A player can record anomaly AN-012 by right-clicking it with
 * the Book of Anomalies. Ghost pigs are recognised by a BYTE under ghostPigKey in their persistent
 * data, which spawnGhostPig sets and the damage and book handlers read. Study records go to
 * players/<uuid>.yml and the shared anomalies.yml, reloaded on every use with the same keys
 * FlamingSkeletonListener writes, so both feed one journal per player and one first-discovery
 * list.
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
import org.bukkit.NamespacedKey;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Pig;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitRunnable;

public class GhostPigListener implements Listener {
    private final JavaPlugin plugin;
    /**
     * Consulted on every pig death to decide whether that pig's world counts as silent.
     */
    private final SilentDayManager silentDayManager;
    private final Random random = new Random();
    private final NamespacedKey ghostPigKey;
    private final String prefix = ChatColor.GRAY + "[" + ChatColor.DARK_RED + "Anomaly" + ChatColor.RED + "Craft" + ChatColor.GRAY + "]" + ChatColor.WHITE + " ";
    private File anomaliesConfigFile;
    private final DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    public GhostPigListener(JavaPlugin plugin, SilentDayManager silentDayManager) {
        this.plugin = plugin;
        this.silentDayManager = silentDayManager;
        this.ghostPigKey = new NamespacedKey(plugin, "ghost_pig");
        setupAnomalyConfig();
        // The constructor registers its own handlers with Bukkit, so creating an instance is
        // enough to activate them.
        Bukkit.getPluginManager().registerEvents(this, plugin);
    }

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
     * A missing file is created empty first; if creation fails the error is logged and loading
     * still goes ahead.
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

    private void savePlayerConfig(Player player, FileConfiguration config) {
        File playerFile = new File(plugin.getDataFolder() + File.separator + "players", player.getUniqueId() + ".yml");
        try {
            config.save(playerFile);
        } catch (IOException e) {
            plugin.getLogger().severe("Could not save player file for " + player.getName() + ": " + e.getMessage());
        }
    }

    @EventHandler
    public void onPigDeath(EntityDeathEvent event) {
        if (!(event.getEntity() instanceof Pig)) {
            return;
        }

        // Checked against the dying pig's own world, so only worlds reported silent can produce
        // ghosts.
        if (!silentDayManager.isSilentDay(event.getEntity().getWorld())) {
            return;
        }

        // Values above 0.05 return; e.g. 0.03 spawns a ghost, 0.2 does not.
        if (random.nextDouble() > 0.05) {
            return; // 5% chance
        }

        // The ghost is a new pig at the death location; the dead pig is left as it is.
        spawnGhostPig(event.getEntity().getLocation());
    }

    private void spawnGhostPig(Location location) {
        // spawnEntity with EntityType.PIG yields a Pig, so the cast holds.
        Pig ghostPig = (Pig) location.getWorld().spawnEntity(location, EntityType.PIG);

        ghostPig.setCustomName(ChatColor.WHITE + "Ghost Pig");
        ghostPig.setCustomNameVisible(true);
        // Not persistent, so the pig is not kept when its chunk is saved and unloaded, even if the
        // removal task below never gets to run.
        ghostPig.setPersistent(false);
        ghostPig.setAgeLock(true);
        // Handlers test only that the key is present with BYTE type, never the stored value.
        ghostPig.getPersistentDataContainer().set(ghostPigKey, PersistentDataType.BYTE, (byte) 1);
        // 60 × 20 = 1200 ticks, or 60 seconds at 20 ticks a second, of Levitation II (amplifier
        // 1), with ambient and particles off. This matches the 1200-tick lifetime below.
        ghostPig.addPotionEffect(new PotionEffect(PotionEffectType.LEVITATION, 60 * 20, 1, false, false));
        ghostPig.setHealth(1.0);

        // After 1200 ticks the pig is removed only if still alive and in the world, so a ghost
        // already gone is not touched again.
        new BukkitRunnable() {
            @Override
            public void run() {
                if (!ghostPig.isDead() && ghostPig.isValid()) {
                    ghostPig.remove();
                    plugin.getLogger().info("A Ghost Pig has vanished.");
                }
            }
        }.runTaskLater(plugin, 60 * 20);
    }

    @EventHandler
    public void onEntityDamage(EntityDamageEvent event) {
        // Every damage event on a marked pig is cancelled whatever its cause; other pigs and
        // entities are left alone.
        if (!(event.getEntity() instanceof Pig)) return;
        if (!event.getEntity().getPersistentDataContainer().has(ghostPigKey, PersistentDataType.BYTE)) {
            return;
        }
        event.setCancelled(true);
    }


    @EventHandler
    public void onPlayerInteractWithGhostPig(PlayerInteractEntityEvent event) {
        // Only the main-hand call goes on, so one click records once.
        if (event.getHand() != EquipmentSlot.HAND) {
            return;
        }

        Entity entity = event.getRightClicked();
        if (!(entity instanceof Pig ghostPig)) {
            return;
        }

        if (!ghostPig.getPersistentDataContainer().has(ghostPigKey, PersistentDataType.BYTE)) {
            return;
        }

        Player player = event.getPlayer();
        ItemStack item = player.getInventory().getItemInMainHand();

        if (item == null || item.getType() != Material.BOOK) {
            return;
        }

        ItemMeta meta = item.getItemMeta();
        // hasDisplayName gates the getDisplayName call two steps below.
        if (meta == null || !meta.hasDisplayName()) {
            return;
        }

        if (!ChatColor.stripColor(meta.getDisplayName()).equals("Book of Anomalies")) {
            return;
        }

        // The study flow matches AN-001. The personal record is created or reused unless already
        // studied, then saved, and the first server-wide discovery is recorded once and broadcast.
        event.setCancelled(true);
        String anomalyCode = "012";

        FileConfiguration playerConfig = getPlayerConfig(player);
        ConfigurationSection playerAnomalySection = playerConfig.getConfigurationSection("studied_anomalies." + anomalyCode);
        // Already studied returns with a notice; no section creates one; a section whose studied
        // flag is false is reused and overwritten.
        if (playerAnomalySection != null && playerAnomalySection.getBoolean("studied", false)) {
            player.sendMessage(prefix + ChatColor.DARK_GRAY + "Anomaly AN-" + anomalyCode + " has already been added to your journal.");
            return;
        } else if (playerAnomalySection == null) {
            playerAnomalySection = playerConfig.createSection("studied_anomalies." + anomalyCode);
        }

        playerAnomalySection.set("studied", true);
        playerAnomalySection.set("discovered_by", player.getName());
        playerAnomalySection.set("discovered_on", LocalDateTime.now().format(formatter));
        savePlayerConfig(player, playerConfig);
        player.sendMessage(prefix + ChatColor.GRAY + "You have studied anomaly " + ChatColor.DARK_RED + "AN-" + anomalyCode + ChatColor.GRAY + ".");

        // Reloaded just before the check, so a first discovery saved by any listener sharing
        // anomalies.yml is seen.
        FileConfiguration globalAnomalyConfig = getAnomalyConfig();
        String globalDiscoveredPath = "anomalies." + anomalyCode + ".first_discovered";
        if (!globalAnomalyConfig.getBoolean(globalDiscoveredPath, false)) {
            globalAnomalyConfig.set(globalDiscoveredPath, true);
            globalAnomalyConfig.set("anomalies." + anomalyCode + ".first_discovered_by", player.getName());
            globalAnomalyConfig.set("anomalies." + anomalyCode + ".first_discovered_on", LocalDateTime.now().format(formatter));
            saveAnomalyConfig(globalAnomalyConfig);
            Bukkit.broadcastMessage(prefix + ChatColor.DARK_GRAY + "Anomaly AN-" + anomalyCode + ChatColor.GRAY + " was first studied by " + ChatColor.RED + player.getName() + ChatColor.GRAY + ".");
        }
    }
}
