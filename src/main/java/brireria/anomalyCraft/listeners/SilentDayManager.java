package brireria.anomalyCraft.listeners;

import java.io.File;
import java.io.IOException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.SoundCategory;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.Sign;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.weather.ThunderChangeEvent;
import org.bukkit.event.weather.WeatherChangeEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitRunnable;

/**
 * All silent-day state lives only in these in-memory collections keyed by World and is never
 * written to disk. A World counts as silent exactly while it is in silentWorlds; the start time
 * and the music task are kept in step with that set.
 */
public class SilentDayManager implements Listener {
    private final JavaPlugin plugin;
    private final Set<World> silentWorlds = new HashSet<>(); // Set of worlds where silent day is active
    private final Map<World, Long> silentDayStartTime = new HashMap<>(); // Map to track the start time of silent day for each world
    private final Map<World, Long> silentDayStopDay = new HashMap<>(); // Map to track the day on which silent day last stopped for each world

    private final List<String[]> creepyMessages = Arrays.asList( // Creepy messages written on spawned signs
            new String[]{"", "The silence", "is scary,", "isn't it?"},
            new String[]{"", "He is watching", "you.", ""},
            new String[]{"", "You are not", "alone here...", ""},
            new String[]{"", "Don't turn", "around", ""}
    );

    private final Random random = new Random(); // Random number generator for creepy sign placement
    /**
     * Each entry is removed by a task scheduled 10 ticks after it is added.
     */
    private final Set<UUID> cooldown = new HashSet<>(); // Cooldown set to prevent spamming messages

    private final String prefix = ChatColor.GRAY + "[" + ChatColor.DARK_RED + "Anomaly" + ChatColor.RED + "Craft" + ChatColor.GRAY + "]" + ChatColor.WHITE + " ";
    private final NamespacedKey creepySignKey; // NamespacedKey for the creepy sign
    private final DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"); // Date formatter for timestamps

    private File anomaliesConfigFile; // Reference to the Anomalies Configuration File

    // Map to keep track of music stopper tasks per world
    private final Map<World, BukkitRunnable> musicStopperTasks = new HashMap<>();

    // Constructor for SilentDayManager
    public SilentDayManager(JavaPlugin plugin) {
        // Each construction registers the listener again and starts two more repeating timers.
        // Create only one instance per plugin.
        this.plugin = plugin;
        // Initialize the NamespacedKey for creepy signs storage
        this.creepySignKey = new NamespacedKey(plugin, "creepy_sign");

        // Initialize the Anomalies configuration file
        setupAnomalyConfig();

        // Register event listeners
        Bukkit.getPluginManager().registerEvents(this, plugin);

        // Start the silent day checker to monitor new moon phases and silent day durations
        startSilentDayChecker();
        // Start the creepy sign spawner to place creepy signs during silent days
        startCreepySignSpawner();

        // Initialize the GhostPigListener with this SilentDayManager instance
        new GhostPigListener(plugin, this);
    }

    /**
     * Sets up the Anomalies configuration file.
     */
    private void setupAnomalyConfig() {
        anomaliesConfigFile = new File(plugin.getDataFolder(), "anomalies.yml");
        if (!anomaliesConfigFile.exists()) {
            anomaliesConfigFile.getParentFile().mkdirs();
            try {
                anomaliesConfigFile.createNewFile();
            } catch (IOException e) {
                // A failure is only logged and construction carries on.
                plugin.getLogger().severe("Could not create anomalies.yml: " + e.getMessage());
            }
        }
    }

    /**
     * Retrieves the Anomalies configuration file.
     *
     * @return The Anomalies FileConfiguration.
     */
    private FileConfiguration getAnomalyConfig() {
        // This reloads from disk on every call and keeps no cache. A read-modify-save sequence
        // must use the same returned object, or earlier changes are lost.
        return YamlConfiguration.loadConfiguration(anomaliesConfigFile);
    }

    /**
     * Saves the Anomalies configuration file.
     *
     * @param config The FileConfiguration to save.
     */
    private void saveAnomalyConfig(FileConfiguration config) {
        try {
            config.save(anomaliesConfigFile);
        } catch (IOException e) {
            plugin.getLogger().severe("Could not save anomalies.yml: " + e.getMessage());
        }
    }

    /**
     * Retrieves the player-specific configuration file.
     *
     * @param player The player whose config is needed.
     * @return The player's FileConfiguration.
     */
    private FileConfiguration getPlayerConfig(Player player) {
        // This path must stay identical to the one built in savePlayerConfig, or saved data would
        // not be read back.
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
     * Saves the player-specific configuration file.
     *
     * @param player The player whose config is to be saved.
     * @param config The FileConfiguration to save.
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
     * Checks if a player has already studied a specific anomaly.
     *
     * @param player       The player to check.
     * @param anomalyCode  The code of the anomaly.
     * @return True if the player has studied the anomaly; false otherwise.
     */
    private boolean hasPlayerStudiedAnomaly(Player player, String anomalyCode) {
        FileConfiguration playerConfig = getPlayerConfig(player);
        // This reads the same key that onPlayerInteractWithSign writes,
        // studied_anomalies.<code>.studied.
        return playerConfig.getBoolean("studied_anomalies." + anomalyCode + ".studied", false);
    }

    /**
     * Starts the silent day checker that runs every second to check for new moon phases and manages silent day durations.
     */
    private void startSilentDayChecker() {
        new BukkitRunnable() {
            @Override
            public void run() {
                // Iterate over all available worlds
                for (World world : Bukkit.getWorlds()) {
                    // Calculate the current moon phase based on the world's full time
                    int moonPhase = (int) (world.getFullTime() / 24000L) % 8;

                    // Check if the silent day has expired
                    if (isSilentDay(world)) {
                        long currentTime = world.getFullTime();
                        long startTime = silentDayStartTime.getOrDefault(world, -1L);

                        // The -1 default covers a silent World with no recorded start; such a
                        // World never expires here. The difference is in full-time ticks, so if
                        // full time moves backwards it turns negative and the day runs on until
                        // full time passes start + 24000 again.
                        if (startTime != -1L && (currentTime - startTime) >= 24000L) { // Check if 24000 ticks (1 full day) have passed
                            plugin.getLogger().info("Silent Day automatically ended for world: " + world.getName());
                            stopSilentDay(world);
                            // This skips the new-moon check for the World in the same pass. The
                            // stop day recorded by stopSilentDay would block a restart anyway.
                            continue;
                        }
                    }

                    // If it's a new moon, the world is not in silent mode and silence did not stop this day, trigger silence
                    if (moonPhase == 4 && !isSilentDay(world) && silentDayStopDay.getOrDefault(world, -1L) != world.getFullTime() / 24000L) {
                        // The moon phase is the day index mod 8, where the day index is full time
                        // / 24000. For example, full time 100000 gives day 4 and phase 4. The
                        // stop-day guard stops silence from restarting on the day it ended. If
                        // silence is forced on day 3 at tick t, it expires at t + 24000 on day 4.
                        // Day 4 is then recorded, so that phase-4 day does not restart it.
                        silentWorlds.add(world);
                        silentDayStartTime.put(world, world.getFullTime());
                        world.setStorm(false); // Stop any ongoing storm
                        world.setThundering(false); // Stop any ongoing thunder

                        // Start the music stopper task for the world
                        startMusicStopper(world);

                        plugin.getLogger().info("Silent Day started for world: " + world.getName() + " due to New Moon.");
                    }
                }
            }
        }.runTaskTimer(plugin, 0L, 20L); // Runs every second (20 ticks)
    }

    /**
     * Starts the creepy sign spawner that attempts to spawn creepy signs every 5 minutes for players with the Anomaly Book.
     */
    private void startCreepySignSpawner() {
        new BukkitRunnable() {
            @Override
            public void run() {
                // Iterate over all online players
                for (Player player : Bukkit.getOnlinePlayers()) {
                    World world = player.getWorld();
                    // Check if it's silent day and the player has an Anomaly Book
                    if (!isSilentDay(world) || !hasAnomalyBook(player)) continue;

                    // 5% chance to attempt spawning a creepy sign
                    if (random.nextDouble() <= 0.05) {
                        // Generate a random location near the player within an 11x11 area
                        Location loc = player.getLocation().clone().add(
                                random.nextInt(11) - 5, // X offset: -5 to +5
                                0,
                                random.nextInt(11) - 5  // Z offset: -5 to +5
                        );

                        // Adjust the Y-coordinate to the highest block at the location plus one
                        loc.setY(world.getHighestBlockYAt(loc) + 1);

                        // The highest block Y plus one is the first position above the surface, so
                        // the block below is the surface block itself.
                        Block block = loc.getBlock(); // The block where the sign will be placed
                        Block blockBelow = block.getLocation().subtract(0, 1, 0).getBlock(); // The block below

                        // Ensure the block below is solid to place the sign on it
                        if (!blockBelow.getType().isSolid()) continue;

                        // Set the block to OAK_SIGN
                        block.setType(Material.OAK_SIGN);

                        // Get the Sign state of the block
                        if (block.getState() instanceof Sign sign) {
                            // Select a random creepy message
                            String[] message = creepyMessages.get(random.nextInt(creepyMessages.size()));

                            // Set the message lines in BLACK text without prefixes for creepiness
                            for (int i = 0; i < message.length; i++) {
                                // The index goes straight to setLine, so every message array must
                                // keep exactly four entries, one per sign line.
                                sign.setLine(i, ChatColor.BLACK + message[i]);
                            }

                            // Tag the sign with a PersistentDataContainer to identify it as a creepy sign
                            PersistentDataContainer data = sign.getPersistentDataContainer();
                            // Only the presence of this key is checked on interaction; the byte
                            // value itself is never read.
                            data.set(creepySignKey, PersistentDataType.BYTE, (byte) 1);
                            // Without update the lines and the tag stay on the snapshot and never
                            // reach the placed sign.
                            sign.update(); // Apply changes to the sign
                        }
                    }
                }
            }
        }.runTaskTimer(plugin, 0L, 6000L); // Run every 5 minutes (6000 ticks)
    }

    /**
     * Checks if a silent day is active for the given world.
     *
     * @param world The world to check.
     * @return True if silent day is active; false otherwise.
     */
    public boolean isSilentDay(World world) {
        return silentWorlds.contains(world);
    }

    /**
     * Handles mob spawning events to prevent mobs from spawning during silent day, except via breeding or custom spawns.
     *
     * @param event The CreatureSpawnEvent.
     */
    @EventHandler
    public void onMobSpawn(CreatureSpawnEvent event) {
        // Check if the world is in silent day
        if (isSilentDay(event.getEntity().getWorld())) {
            // Allow spawning via breeding or custom spawns
            if (event.getSpawnReason() == CreatureSpawnEvent.SpawnReason.BREEDING ||
                    event.getSpawnReason() == CreatureSpawnEvent.SpawnReason.CUSTOM) {
                // CUSTOM is the reason used for spawns made through the API, so other plugins can
                // still spawn mobs. Every other reason is cancelled, including spawners and eggs.
                return; // Permit the spawn
            }
            // Cancel natural or other forms of spawning
            event.setCancelled(true);
        }
    }

    /**
     * Starts a task to stop playing music for all players in a specified world during silent day.
     *
     * @param world The world to stop music for.
     */
    private void startMusicStopper(World world) {
        // Check if a task already exists for this world
        if (!musicStopperTasks.containsKey(world)) {
            // There is at most one task per World, enforced by the containsKey check. The task is
            // removed either by stopSilentDay or by the task itself once the World is no longer
            // silent. Both paths clear the map entry, so a later start can create a new task. With
            // a 100-tick period, music can play for up to 5 seconds before it is stopped.
            BukkitRunnable stopperTask = new BukkitRunnable() {
                @Override
                public void run() {
                    if (silentWorlds.contains(world)) {
                        for (Player player : world.getPlayers()) {
                            // Stop sounds in the music category
                            player.stopSound(SoundCategory.MUSIC);
                        }
                    } else {
                        // Cancel the task if silent day is no longer active
                        cancel();
                        musicStopperTasks.remove(world);
                        plugin.getLogger().info("Music stopper task cancelled for world: " + world.getName());
                    }
                }
            };
            // Run the task every 100 ticks (5 seconds) to stop music
            stopperTask.runTaskTimer(plugin, 0L, 100L);
            // Store the task
            musicStopperTasks.put(world, stopperTask);
        }
    }

    /**
     * Prevents rain from starting during silent day.
     *
     * @param event The WeatherChangeEvent.
     */
    @EventHandler
    public void onWeatherChange(WeatherChangeEvent event) {
        // Check if the world is in silent day
        if (isSilentDay(event.getWorld())) {
            // Only turning weather on is blocked, so rain can still be cleared during silence.
            if (event.toWeatherState()) { // If weather is trying to turn on
                event.setCancelled(true); // Cancel the weather change
            }
        }
    }

    /**
     * Prevents thunder from activating during silent day.
     *
     * @param event The ThunderChangeEvent.
     */
    @EventHandler
    public void onThunderChange(ThunderChangeEvent event) {
        // Check if the world is in silent day
        if (isSilentDay(event.getWorld())) {
            if (event.toThunderState()) { // If thunder is trying to start
                event.setCancelled(true); // Cancel the thunder
            }
        }
    }

    /**
     * Forces the start of a Silent Day in a specified world.
     *
     * @param world The world to force into silent day.
     */
    public void forceStartSilentDay(World world) {
        // This skips the stop-day guard, so a World can be forced silent again on the same day it
        // was stopped.
        if (!silentWorlds.contains(world)) {
            silentWorlds.add(world);
            silentDayStartTime.put(world, world.getFullTime());
            world.setStorm(false); // Stop any ongoing storm
            world.setThundering(false); // Stop any ongoing thunder

            // Start the music stopper task for the world
            startMusicStopper(world);

            plugin.getLogger().info("Silent Day manually forced for world: " + world.getName());
        }
    }

    /**
     * Stops the Silent Day in a specified world.
     *
     * @param world The world to stop silent day in.
     */
    public void stopSilentDay(World world) {
        // remove returns true only when the World was silent, so repeated stops do nothing. They
        // also do not overwrite the recorded stop day.
        if (silentWorlds.remove(world)) {
            silentDayStartTime.remove(world); // Clean up the start time
            // This stores the day index, not ticks. For example, full time 100000 stores 4.
            silentDayStopDay.put(world, world.getFullTime() / 24000L); // No new start on the day it stopped

            // Stop the music stopper task if it's running
            if (musicStopperTasks.containsKey(world)) {
                musicStopperTasks.get(world).cancel();
                musicStopperTasks.remove(world);
                plugin.getLogger().info("Music stopper task cancelled for world: " + world.getName());
            }

            plugin.getLogger().info("Silent Day stopped for world: " + world.getName());
        }
    }

    /**
     * Checks if a player has an 'Anomaly Book' in their inventory.
     *
     * @param player The player to check.
     * @return True if the player has an Anomaly Book; false otherwise.
     */
    private boolean hasAnomalyBook(Player player) {
        // Empty slots come back as null. The match uses only the BOOK material and the
        // colour-stripped display name.
        for (ItemStack item : player.getInventory().getContents()) {
            if (item != null && item.getType() == Material.BOOK) {
                ItemMeta meta = item.getItemMeta();
                if (meta != null && meta.hasDisplayName() && ChatColor.stripColor(meta.getDisplayName()).equals("Book of Anomalies")) {
                    return true; // Player has an Anomaly Book
                }
            }
        }
        return false; // Player does not have an Anomaly Book
    }

    /**
     * Handles player interactions with creepy signs to trigger actions like adding anomalies to the journal.
     *
     * @param event The PlayerInteractEvent.
     */
    @EventHandler
    public void onPlayerInteractWithSign(PlayerInteractEvent event) {
        // Handle only main hand interactions on signs
        if (event.getHand() != EquipmentSlot.HAND) return; // Only main hand
        // Left and right clicks both reach this point, because the action itself is not checked.
        if (event.getClickedBlock() == null) return; // No block clicked
        if (!(event.getClickedBlock().getState() instanceof Sign sign)) return; // Not a sign

        PersistentDataContainer data = sign.getPersistentDataContainer();

        // Check if the sign is a creepy sign
        if (!data.has(creepySignKey, PersistentDataType.BYTE)) return;

        Player player = event.getPlayer();
        UUID uuid = player.getUniqueId();

        // Check cooldown to prevent spam
        if (cooldown.contains(uuid)) return;

        // Apply a short cooldown
        cooldown.add(uuid);
        // The cooldown starts before the book check, so clicking a creepy sign without the book
        // also blocks that player for 10 ticks.
        Bukkit.getScheduler().runTaskLater(plugin, () -> cooldown.remove(uuid), 10L); // 0.5-second cooldown

        // Check if the player is holding an Anomaly Book
        ItemStack item = player.getInventory().getItem(event.getHand());
        if (item == null || item.getType() != Material.BOOK) return;

        ItemMeta meta = item.getItemMeta();
        if (meta == null || !meta.hasDisplayName()) return;

        if (!ChatColor.stripColor(meta.getDisplayName()).equals("Book of Anomalies")) return;

        // Cancelling happens only after the book is confirmed, so other clicks on the sign behave
        // normally.
        event.setCancelled(true); // Prevent placing blocks or other interactions

        // Handle the interaction logic
        String anomalyCode = "006";

        // Retrieve player's configuration
        FileConfiguration playerConfig = getPlayerConfig(player);

        // Check if the player has already studied the anomaly
        ConfigurationSection playerAnomalySection = playerConfig.getConfigurationSection("studied_anomalies." + anomalyCode);

        // A section created earlier with studied false is reused below rather than replaced.
        if (playerAnomalySection != null && playerAnomalySection.getBoolean("studied", false)) {
            player.sendMessage(prefix + ChatColor.DARK_GRAY + "Anomaly AN-" + anomalyCode + " has already been added to your journal.");
            return;
        }

        // Add the anomaly to the player's journal
        if (playerAnomalySection == null) {
            playerAnomalySection = playerConfig.createSection("studied_anomalies." + anomalyCode);
        }

        playerAnomalySection.set("studied", true);
        playerAnomalySection.set("discovered_by", player.getName());
        // The timestamp uses the server's local clock in the yyyy-MM-dd HH:mm:ss pattern.
        playerAnomalySection.set("discovered_on", LocalDateTime.now().format(formatter));

        // Save the updated player config
        savePlayerConfig(player, playerConfig);

        // Notify the player
        player.sendMessage(prefix + ChatColor.GRAY + "You have studied anomaly " + ChatColor.DARK_RED + "AN-" + anomalyCode + ChatColor.GRAY + ".");

        // Check if the anomaly was first discovered by this player
        FileConfiguration globalAnomalyConfig = getAnomalyConfig();
        String globalDiscoveredPath = "anomalies." + anomalyCode + ".first_discovered";
        // The flag is global, not per player, and is read fresh from disk. This handler runs on
        // the main thread, so two players cannot both pass this check at the same time.
        if (!globalAnomalyConfig.getBoolean(globalDiscoveredPath, false)) {
            globalAnomalyConfig.set(globalDiscoveredPath, true);
            globalAnomalyConfig.set("anomalies." + anomalyCode + ".first_discovered_by", player.getName());
            globalAnomalyConfig.set("anomalies." + anomalyCode + ".first_discovered_on", LocalDateTime.now().format(formatter));

            // Save the updated global config
            saveAnomalyConfig(globalAnomalyConfig);

            // Broadcast the first discovery to all players
            Bukkit.broadcastMessage(prefix + ChatColor.DARK_GRAY + "Anomaly AN-" + anomalyCode + ChatColor.GRAY + " was first studied by " + ChatColor.RED + player.getName() + ChatColor.GRAY + ".");
        }
    }
}
