/*
 * Turns a share of skeleton spawns in soul sand valleys into a tougher, faster, fire-resistant
 * blaze named "Soul Sand Ifrit", and gives players it hits in melee or with its fireballs a
 * five-second Slowness II. Every handler recognizes the Ifrit only by its color-stripped custom
 * name, so that name is its sole marker, and renaming it with a named name tag is blocked.
 * Right-clicking it with a main-hand book displayed as "Book of Anomalies" records anomaly 010 in
 * the player's own YAML file and, the first time on the server, in anomalies.yml, then broadcasts
 * the discoverer. Both files are reloaded from disk on each read and saved right after changes, so
 * the class caches no config between events.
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
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.block.Biome;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Blaze;
import org.bukkit.entity.Fireball;
import org.bukkit.entity.Player;
import org.bukkit.entity.Skeleton;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.ProjectileHitEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.projectiles.ProjectileSource;

public class SoulSandIfritListener implements Listener {
    private final JavaPlugin plugin;
    private final Random random = new Random();
    /**
     * Compared with <= against nextDouble(), which lies in [0, 1), so roughly 15 in every 100
     * skeleton spawns in the biome are replaced.
     */
    private final double spawnChance = 0.15; // 15% chance
    private final String prefix = ChatColor.GRAY + "[" + ChatColor.DARK_RED + "Anomaly" + ChatColor.RED + "Craft" + ChatColor.GRAY + "]" + ChatColor.WHITE + " ";
    /**
     * Set once by setupAnomalyConfig in the constructor; every global read and save goes through
     * this file.
     */
    private File anomaliesConfigFile;
    /**
     * Discovery timestamps use LocalDateTime.now(), so they are in the server's default time zone
     * with 24-hour hours.
     */
    private final DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    public SoulSandIfritListener(JavaPlugin plugin) {
        this.plugin = plugin;
        // Must run before any handler fires, because getAnomalyConfig and saveAnomalyConfig need
        // anomaliesConfigFile set.
        setupAnomalyConfig();
    }

    /**
     * Creates an empty anomalies.yml on first run; if creation fails the error is only logged and
     * the constructor still completes.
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
     * Loads fresh from disk on each call, so changes not passed to saveAnomalyConfig are lost.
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
     * Files are keyed by UUID, so a player keeps one record across name changes; the file is
     * created empty on first use.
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
        // Must build the same path as getPlayerConfig, or saved data would never be read back.
        File playerFile = new File(plugin.getDataFolder() + File.separator + "players", player.getUniqueId() + ".yml");
        try {
            config.save(playerFile);
        } catch (IOException e) {
            plugin.getLogger().severe("Could not save player file for " + player.getName() + ": " + e.getMessage());
        }
    }

    @EventHandler
    public void onCreatureSpawn(CreatureSpawnEvent event) {
        if (!(event.getEntity() instanceof Skeleton skeleton)) {
            return;
        }

        Location location = skeleton.getLocation();
        // The biome is taken at the block where the skeleton would appear.
        if (location.getBlock().getBiome() == Biome.SOUL_SAND_VALLEY) {
            // Random chance to spawn the Soul Sand Ifrit
            if (random.nextDouble() <= spawnChance) {
                // The blaze spawned next raises its own CreatureSpawnEvent, but the Skeleton check
                // above ignores it, so replacement cannot repeat.
                event.setCancelled(true); // Cancel normal skeleton spawn
                spawnSoulSandIfrit(location);
            }
        }
    }

    private void spawnSoulSandIfrit(Location location) {
        Blaze ifrit = location.getWorld().spawn(location, Blaze.class);
        ifrit.setCustomName(ChatColor.DARK_GRAY + "Soul Sand Ifrit");
        ifrit.setCustomNameVisible(true);
        // Set health to 40 (20 hearts)
        AttributeInstance maxHealth = ifrit.getAttribute(Attribute.GENERIC_MAX_HEALTH);
        // If the attribute is absent the Ifrit keeps default health; the base value is raised
        // before setHealth because health above the maximum is rejected.
        if (maxHealth != null) {
            maxHealth.setBaseValue(40.0);
            ifrit.setHealth(40.0);
        }
        
        // Set movement speed
        AttributeInstance movementSpeed = ifrit.getAttribute(Attribute.GENERIC_MOVEMENT_SPEED);
        if (movementSpeed != null) {
            // Only the base value changes, so speed modifiers from other sources still apply on
            // top.
            movementSpeed.setBaseValue(0.35);
        }

        // Make it resistant to fire and lava
        ifrit.addPotionEffect(new PotionEffect(PotionEffectType.FIRE_RESISTANCE, Integer.MAX_VALUE, 0));
    }

    /**
     * Fires only when the Blaze itself is the damager; fireball hits report the Fireball as
     * damager and are handled by onProjectileHit.
     */
    @EventHandler
    public void onEntityDamageByEntity(EntityDamageByEntityEvent event) {
        // Handle close combat slow effect
        if (event.getDamager() instanceof Blaze blaze &&
            blaze.getCustomName() != null && 
            ChatColor.stripColor(blaze.getCustomName()).equals("Soul Sand Ifrit") &&
            event.getEntity() instanceof Player player) {
            // Apply slow effect for 5 seconds (100 ticks) - level II (amplifier 1)
            player.addPotionEffect(new PotionEffect(PotionEffectType.SLOW, 100, 1));
        }
    }

    @EventHandler
    public void onProjectileHit(ProjectileHitEvent event) {
        // Handle ranged slow effect
        if (event.getEntity() instanceof Fireball fireball) {
            // The shooter may be null or a non-blaze, which the instanceof check below filters
            // out.
            ProjectileSource shooter = fireball.getShooter();
            if (shooter instanceof Blaze blaze &&
                blaze.getCustomName() != null && 
                ChatColor.stripColor(blaze.getCustomName()).equals("Soul Sand Ifrit") &&
                event.getHitEntity() instanceof Player player) {
                // Apply slow effect for 5 seconds (100 ticks) - level II (amplifier 1)
                player.addPotionEffect(new PotionEffect(PotionEffectType.SLOW, 100, 1));
            }
        }
    }

    /**
     * Shares PlayerInteractEntityEvent with onPlayerInteractWithBook; the two react to different
     * items, so at most one acts on a given click.
     */
    @EventHandler
    public void onNameTagUse(PlayerInteractEntityEvent event) {
        if (!(event.getRightClicked() instanceof Blaze blaze)) {
            return;
        }

        // Check if it's our Ifrit
        if (blaze.getCustomName() != null && 
            ChatColor.stripColor(blaze.getCustomName()).equals("Soul Sand Ifrit")) {
            
            Player player = event.getPlayer();
            ItemStack item = player.getInventory().getItemInMainHand();

            // If they're holding a named name tag, prevent the use
            if (item != null && item.getType() == Material.NAME_TAG) {
                ItemMeta meta = item.getItemMeta();
                if (meta != null && meta.hasDisplayName()) {
                    // Prevent naming our custom Ifrit
                    event.setCancelled(true);
                    player.sendMessage(ChatColor.RED + "This Ifrit cannot be renamed!");
                }
            }
        }
    }


    @EventHandler
    public void onPlayerInteractWithBook(PlayerInteractEntityEvent event) {
        // The event fires once per hand; without this filter an off-hand click would re-read the
        // main-hand book and run the study logic a second time.
        if (event.getHand() != EquipmentSlot.HAND) return;
        if (!(event.getRightClicked() instanceof Blaze blaze)) {
            return;
        }

        if (blaze.getCustomName() == null || 
            !ChatColor.stripColor(blaze.getCustomName()).equals("Soul Sand Ifrit")) {
            return;
        }

        Player player = event.getPlayer();
        ItemStack item = player.getInventory().getItemInMainHand();

        if (item == null || item.getType() != Material.BOOK) {
            return;
        }

        ItemMeta meta = item.getItemMeta();
        if (meta == null || !meta.hasDisplayName()) {
            return;
        }

        if (meta.getDisplayName() != null && 
            ChatColor.stripColor(meta.getDisplayName()).equals("Book of Anomalies")) {
            // Cancelling stops any other handling of the right-click once the book is recognized.
            event.setCancelled(true);
            
            // Fixed code for this creature; it forms both the YAML keys and the "AN-010" label in
            // messages.
            String anomalyCode = "010";
            FileConfiguration playerConfig = getPlayerConfig(player);
            
            // Check if player has already studied this anomaly
            ConfigurationSection playerAnomalySection = playerConfig.getConfigurationSection("studied_anomalies." + anomalyCode);
            // A repeat study sends a notice and returns before the global file is touched, so the
            // first-discovery check runs only on a player's first study.
            if (playerAnomalySection != null && playerAnomalySection.getBoolean("studied", false)) {
                player.sendMessage(prefix + ChatColor.DARK_GRAY + "Anomaly AN-" + anomalyCode + " has already been added to your journal.");
                return;
            }

            // Create or update player's anomaly section
            if (playerAnomalySection == null) {
                // createSection is needed only when the path is missing; an existing section whose
                // studied flag is false is reused and overwritten.
                playerAnomalySection = playerConfig.createSection("studied_anomalies." + anomalyCode);
            }
            // The player's name is stored alongside the UUID-named file so the record is readable
            // without looking up the UUID.
            playerAnomalySection.set("studied", true);
            playerAnomalySection.set("discovered_by", player.getName());
            playerAnomalySection.set("discovered_on", LocalDateTime.now().format(formatter));

            // Save player's data
            savePlayerConfig(player, playerConfig);

            player.sendMessage(prefix + ChatColor.GRAY + "You have studied anomaly " + 
                             ChatColor.DARK_RED + "AN-" + anomalyCode + 
                             ChatColor.GRAY + ".");

            // Check if this is the first time anyone discovers this anomaly
            FileConfiguration globalAnomalyConfig = getAnomalyConfig();
            // getBoolean defaults to false when the key is missing, so an empty or new
            // anomalies.yml counts as undiscovered.
            String globalDiscoveredPath = "anomalies." + anomalyCode + ".first_discovered";
            
            if (!globalAnomalyConfig.getBoolean(globalDiscoveredPath, false)) {
                // The flag, discoverer and timestamp are saved together before the broadcast, so a
                // later study finds the flag set and stays silent.
                globalAnomalyConfig.set(globalDiscoveredPath, true);
                globalAnomalyConfig.set("anomalies." + anomalyCode + ".first_discovered_by", player.getName());
                globalAnomalyConfig.set("anomalies." + anomalyCode + ".first_discovered_on", LocalDateTime.now().format(formatter));
                saveAnomalyConfig(globalAnomalyConfig);

                // Broadcast first discovery
                Bukkit.broadcastMessage(prefix + ChatColor.DARK_GRAY + "Anomaly AN-" + anomalyCode + 
                                     ChatColor.GRAY + " was first studied by " + 
                                     ChatColor.RED + player.getName() + ChatColor.GRAY + ".");
            }
        }
    }
}
