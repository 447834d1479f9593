/*
 * Counts each player's kills of zombified piglins, keeps the counts in memory and in a per-player
 * YAML file under the data folder's players directory, and escalates effects as a count rises:
 * soul particles from 20 kills, then poison from 30 that grows stronger at 50 and 100. The
 * constructor prepares anomalies.yml, starts a once-a-minute decay timer that resets a player's
 * count after five quiet minutes in the overworld, then reloads stored counts from the player
 * files. The death handler, the decay task, the particle task and the book handler all share the
 * kill-count and last-kill-time maps. A third map holds at most one particle task id per player.
 * Right-clicking a "Book of Anomalies" with 20 or more kills records anomaly 018 in the player's
 * file and, for the first study on the server, in anomalies.yml with a broadcast.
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
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.Plugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitRunnable;

/**
 * Registered as a Bukkit listener; its two handlers are the only entry points besides the
 * constructor and the two scheduler tasks.
 */
public class PiglinZombieAnomalyListener implements Listener {

    private final Plugin plugin;
    /**
     * Chat prefix put before every message and broadcast this listener sends.
     */
    private final String prefix = ChatColor.GRAY + "[" + ChatColor.DARK_RED + "Anomaly" +
            ChatColor.RED + "Craft" + ChatColor.GRAY + "]" + ChatColor.WHITE + " ";
    /**
     * Pattern for the discovered_on and first_discovered_on timestamps, in server local time to
     * the second.
     */
    private final DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    /**
     * Used only for the random particle offsets and velocities.
     */
    private final Random random = new Random();

    // Map für Piglin-Zombie-Kills pro Spieler (UUID -> Anzahl der Kills)
    private final Map<UUID, Integer> piglinZombieKills = new HashMap<>();

    // Map für die letzte Aktualisierungszeit pro Spieler (UUID -> Zeitstempel)
    private final Map<UUID, Long> lastKillTime = new HashMap<>();

    // Map für Partikel-Tasks (UUID -> TaskId)
    private final Map<UUID, Integer> particleTasks = new HashMap<>();

    /**
     * Set once by setupAnomalyConfig in the constructor; getAnomalyConfig and saveAnomalyConfig
     * need it set before they are used.
     */
    private File anomaliesConfigFile;

    public PiglinZombieAnomalyListener(Plugin plugin) {
        this.plugin = plugin;
        // The file setup must run before anything reads anomalies.yml; the decay timer is started
        // before the stored counts are loaded.
        setupAnomalyConfig();
        startDecayTask();  // Start the task for removing the effect over time
        loadPlayerKills(); // Load kills from player-specific files at startup
    }

    // Methode zum Laden oder Erstellen der anomalies.yml-Datei
    private void setupAnomalyConfig() {
        // The file sits directly in the plugin's data folder as anomalies.yml.
        anomaliesConfigFile = new File(plugin.getDataFolder(), "anomalies.yml");

        if (!anomaliesConfigFile.exists()) {
            // Creates the data folder on the first run, so createNewFile does not fail for a
            // missing parent directory.
            anomaliesConfigFile.getParentFile().mkdirs();
            try {
                anomaliesConfigFile.createNewFile();
            } catch (IOException e) {
                // A failure is only logged, so construction carries on without the file.
                plugin.getLogger().severe("Could not create anomalies.yml: " + e.getMessage());
            }
        }
    }

    // Methode zum Abrufen der FileConfiguration für anomalies.yml
    private FileConfiguration getAnomalyConfig() {
        // Reads the file from disk on every call with no caching, so each caller sees the latest
        // saved state, including writes by anything else that saves the same file.
        return YamlConfiguration.loadConfiguration(anomaliesConfigFile);
    }

    // Methode zum Speichern der anomalies.yml
    private void saveAnomalyConfig(FileConfiguration config) {
        try {
            config.save(anomaliesConfigFile);
        } catch (IOException e) {
            plugin.getLogger().severe("Could not save anomalies.yml: " + e.getMessage());
        }
    }

    // Methode zum Laden oder Erstellen der Spieler-spezifischen .yml-Dateien
    private FileConfiguration getPlayerConfig(Player player) {
        // The path is <dataFolder>/players/<uuid>.yml. A missing file is created empty first, so
        // every call leaves a file on disk, and an empty file loads as a configuration with no
        // keys.
        File playerFile = new File(plugin.getDataFolder() + File.separator + "players", player.getUniqueId() + ".yml");
        if (!playerFile.exists()) {
            // Falls die Datei nicht existiert, erstelle sie
            playerFile.getParentFile().mkdirs();
            try {
                playerFile.createNewFile();
            } catch (IOException e) {
                plugin.getLogger().severe("Could not create player file for " + player.getName() + ": " + e.getMessage());
            }
        }
        return YamlConfiguration.loadConfiguration(playerFile);
    }

    // Methode zum Speichern der Spieler-spezifischen .yml-Datei
    private void savePlayerConfig(Player player, FileConfiguration config) {
        // Saving replaces the whole file, so the configuration passed in should come from
        // getPlayerConfig with only the wanted keys changed. Otherwise other keys such as
        // studied_anomalies or the kill count would be lost.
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
        // Reads studied_anomalies.<code>.studied and returns false when the key or file content is
        // missing.
        return playerConfig.getBoolean("studied_anomalies." + anomalyCode + ".studied", false);
    }

    // Anomalie im Spieler-Journal eintragen und die globale Erstentdeckung vermerken
    private void studyAnomaly(Player player, String anomalyCode, String anomalyName) {
        // Works as read-modify-write on the player's file: it checks the studied flag, sets
        // studied, discovered_by and discovered_on, saves, and only then checks the global
        // first-discovery flag.
        FileConfiguration playerConfig = getPlayerConfig(player);
        ConfigurationSection playerAnomalySection = playerConfig.getConfigurationSection("studied_anomalies." + anomalyCode);

        // Second guard next to hasPlayerStudiedAnomaly: a repeat study only tells the player and
        // writes nothing.
        if (playerAnomalySection != null && playerAnomalySection.getBoolean("studied", false)) {
            player.sendMessage(prefix + ChatColor.DARK_GRAY + "Anomaly AN-" + anomalyCode + " has already been added to your journal.");
            return;
        }

        if (playerAnomalySection == null) {
            // The section is created when the player has never touched this anomaly, for example
            // on a brand-new player file.
            playerAnomalySection = playerConfig.createSection("studied_anomalies." + anomalyCode);
        }
        playerAnomalySection.set("studied", true);
        playerAnomalySection.set("discovered_by", player.getName());
        playerAnomalySection.set("discovered_on", LocalDateTime.now().format(formatter));

        savePlayerConfig(player, playerConfig);

        player.sendMessage(prefix + ChatColor.GRAY + "You have studied anomaly " + ChatColor.DARK_RED + "AN-" + anomalyCode + ChatColor.GRAY + ".");

        // The global file is reloaded right after the player save. While first_discovered is
        // false, this player counts as the first, the name and time are recorded, and every online
        // player gets the broadcast. Once the flag is true, later students only get their own
        // message.
        FileConfiguration globalAnomalyConfig = getAnomalyConfig();
        String globalDiscoveredPath = "anomalies." + anomalyCode + ".first_discovered";

        if (!globalAnomalyConfig.getBoolean(globalDiscoveredPath, false)) {
            globalAnomalyConfig.set(globalDiscoveredPath, true);
            globalAnomalyConfig.set("anomalies." + anomalyCode + ".first_discovered_by", player.getName());
            globalAnomalyConfig.set("anomalies." + anomalyCode + ".first_discovered_on", LocalDateTime.now().format(formatter));

            saveAnomalyConfig(globalAnomalyConfig);

            Bukkit.broadcastMessage(prefix + ChatColor.DARK_GRAY + "Anomaly AN-" + anomalyCode + ChatColor.GRAY + " was first studied by player " + ChatColor.RED + player.getName() + ChatColor.GRAY + ".");
        }
    }

    // Methode zum Laden der Piglin-Zombie-Kills beim Serverstart
    private void loadPlayerKills() {
        // Scans every .yml file in the players folder; the file name without ".yml" is parsed as
        // the player's UUID.
        File playersFolder = new File(plugin.getDataFolder() + File.separator + "players");
        if (!playersFolder.exists()) return;

        File[] playerFiles = playersFolder.listFiles();
        if (playerFiles == null) return;

        for (File playerFile : playerFiles) {
            if (playerFile.isFile() && playerFile.getName().endsWith(".yml")) {
                UUID playerUUID = UUID.fromString(playerFile.getName().replace(".yml", ""));
                FileConfiguration playerConfig = YamlConfiguration.loadConfiguration(playerFile);

                // Kills und letzte Zeitstempel werden geladen
                int kills = playerConfig.getInt("piglin_zombie_kills", 0);
                piglinZombieKills.put(playerUUID, kills);

                long lastTime = playerConfig.getLong("last_piglin_zombie_kill_time", 0);
                lastKillTime.put(playerUUID, lastTime);

                // Spieler Partikel starten, falls relevante Anzahl erreicht wurde
                Player onlinePlayer = Bukkit.getPlayer(playerUUID);
                if (kills >= 20 && onlinePlayer != null) {
                    startSoulSandParticles(onlinePlayer);
                }
            }
        }
    }

    // Methode zum Speichern der Piglin-Zombie-Kills in der Spieler-spezifischen .yml-Datei
    private void savePlayerAnomalyData(Player player) {
        // Loads the existing file first, so the studied_anomalies entries survive when the two
        // kill keys are overwritten.
        FileConfiguration playerConfig = getPlayerConfig(player);

        // getOrDefault writes 0 for a player with no map entry.
        playerConfig.set("piglin_zombie_kills", piglinZombieKills.getOrDefault(player.getUniqueId(), 0));
        playerConfig.set("last_piglin_zombie_kill_time", lastKillTime.getOrDefault(player.getUniqueId(), 0L));

        savePlayerConfig(player, playerConfig);
    }

    // Event Listener für EntityDeath um Piglin-Zombies zu zählen
    @EventHandler
    public void onEntityDeath(EntityDeathEvent event) {
        // Only deaths credited to a player count; getKiller is null for deaths by the environment
        // or by other mobs.
        if (event.getEntity().getKiller() == null) return;

        Player player = event.getEntity().getKiller();

        if (event.getEntityType() == EntityType.ZOMBIFIED_PIGLIN) {
            UUID playerUUID = player.getUniqueId();
            // For example, a stored 19 becomes 20 here, which starts particles further on.
            int currentKills = piglinZombieKills.getOrDefault(playerUUID, 0);
            currentKills++;

            // Aktualisiere die Kills und die letzte Zeit
            piglinZombieKills.put(playerUUID, currentKills);
            // Wall-clock milliseconds; the decay task compares against this value.
            lastKillTime.put(playerUUID, System.currentTimeMillis());

            // Speichere die Daten in die spieler-spezifische .yml-Datei
            savePlayerAnomalyData(player);

            // The new total is shown on every counted kill.
            player.sendMessage(prefix + ChatColor.GRAY + "You killed a zombified piglin! Total kills: " + ChatColor.RED + currentKills);

            // Sequential Effekte:
            // 1. Soul-Partikel ab 20 Kills
            if (currentKills >= 20) {
                // Starts particles and sends the message only when no task is registered yet, so
                // neither repeats on later kills.
                if (!particleTasks.containsKey(playerUUID)) {
                    startSoulSandParticles(player);
                    player.sendMessage(prefix + ChatColor.DARK_AQUA + "You feel something swarming around you...");
                }
            } else if (currentKills < 20 && particleTasks.containsKey(playerUUID)) {
                // Cancels a task still registered while the count is under 20.
                stopSoulSandParticles(player);
            }

            // 2. Poison bei 30, 50 und 100 Kills
            if (currentKills >= 30) {
                // The amplifier is zero-based: 0 is Poison I, 1 is Poison II and 2 is Poison III.
                // For example, 75 kills give 1 and 120 give 2. The effect lasts 100 ticks, which
                // is five seconds at 20 ticks per second, and is reapplied on every counted kill
                // from 30 on.
                int potionLevel = 0; // Standard Poison Level I

                if (currentKills >= 100) {
                    potionLevel = 2; // Poison Level III bei 100 Kills
                } else if (currentKills >= 50) {
                    potionLevel = 1; // Poison Level II bei 50 Kills
                }

                // Poison-Effekt auf den Spieler anwenden
                player.addPotionEffect(new PotionEffect(PotionEffectType.POISON, 100, potionLevel, true, false)); // Poison für 5 Sekunden

                // Spieler-Benachrichtigung über Poison
                if (currentKills == 30) {
                    // Messages and sounds fire only at exactly 30, 50 and 100 kills, so each plays
                    // once per climb; kills in between only refresh the poison.
                    player.sendMessage(prefix + ChatColor.DARK_RED + "You feel a poison start to seep into your body...");
                    player.playSound(player.getLocation(), Sound.ENTITY_PLAYER_HURT, 1.0f, 0.5f);
                } else if (currentKills == 50) {
                    player.sendMessage(prefix + ChatColor.DARK_RED + "The poison intensifies!");
                    player.playSound(player.getLocation(), Sound.ENTITY_PLAYER_HURT, 1.0f, 0.5f);
                } else if (currentKills == 100) {
                    player.sendMessage(prefix + ChatColor.DARK_RED + "The poison has become unbearable!");
                    player.playSound(player.getLocation(), Sound.ENTITY_PLAYER_HURT, 1.0f, 0.5f);
                }
            }
        }
    }

    // Methode zum Starten der Soul-Partikel um Spieler herum
    private void startSoulSandParticles(Player player) {
        // Null is tolerated because callers pass players looked up by UUID.
        if (player == null) return;
        // Keeps at most one particle task per player, whatever the caller.
        if (particleTasks.containsKey(player.getUniqueId())) return; // Wenn bereits gestartet, nicht erneut starten

        // The repeating task starts with no delay and runs every 5 ticks; its id is kept so
        // stopSoulSandParticles can cancel it.
        int taskId = new BukkitRunnable() {
            @Override
            public void run() {
                // The task cancels itself through stopSoulSandParticles, which also clears the map
                // entry, so particles can be started again later.
                if (!player.isOnline() || piglinZombieKills.getOrDefault(player.getUniqueId(), 0) < 20) {
                    // Spieler offline oder hat keine ausreichenden Kills -> stoppe Task
                    stopSoulSandParticles(player);
                    return;
                }

                Location playerLoc = player.getLocation();

                // Partikel erzeugen
                for (int i = 0; i < 3; i++) {
                    // Offsets fall in [-0.75, 0.75) on X and Z and in [-1, 1) on Y; the +1 below
                    // centres them around the body. Velocities fall within ±0.025 per axis.
                    double offsetX = (random.nextDouble() - 0.5) * 1.5;
                    double offsetY = (random.nextDouble() - 0.5) * 2.0;
                    double offsetZ = (random.nextDouble() - 0.5) * 1.5;

                    double velocityX = (random.nextDouble() - 0.5) * 0.05;
                    double velocityY = (random.nextDouble() - 0.5) * 0.05;
                    double velocityZ = (random.nextDouble() - 0.5) * 0.05;

                    // With a count of 0, Bukkit treats the three offset arguments as a direction
                    // and the last argument as speed. Player.spawnParticle shows the particles
                    // only to this player.
                    player.spawnParticle(Particle.SOUL, playerLoc.getX() + offsetX, playerLoc.getY() + offsetY + 1, playerLoc.getZ() + offsetZ, 0, velocityX, velocityY, velocityZ, 0.05);
                }
            }
        }.runTaskTimer(plugin, 0L, 5L).getTaskId(); // Partikel alle 5 Ticks (Viertelsekunde)

        // Stored after scheduling so the next start call sees the running task.
        particleTasks.put(player.getUniqueId(), taskId);
    }

    // Methode zum Stoppen der Soul-Partikel für einen Spieler
    private void stopSoulSandParticles(Player player) {
        if (player == null) return;

        // remove returns null when no task is registered, so stopping twice does nothing.
        Integer taskId = particleTasks.remove(player.getUniqueId());
        if (taskId != null) {
            Bukkit.getScheduler().cancelTask(taskId);
        }
    }

    // Methode zum Entfernen des Effekts, wenn der Spieler in der Overworld ist und der letzte Kill mindestens 5 Minuten her ist
    private void startDecayTask() {
        // Runs with no delay and then every 1200 ticks, which is once a minute at 20 ticks per
        // second.
        new BukkitRunnable() {
            @Override
            public void run() {
                // Überprüfe nur Spieler, die Einträge in lastKillTime haben
                for (UUID playerUUID : new HashMap<>(lastKillTime).keySet()) {
                    Player player = Bukkit.getPlayer(playerUUID);
                    // Offline players are skipped, so decay happens only while a player is online.
                    if (player != null && player.isOnline()) {
                        long lastKill = lastKillTime.getOrDefault(playerUUID, 0L);
                        long currentTime = System.currentTimeMillis();

                        // Überprüfe, ob der Spieler in der Overworld ist
                        boolean inOverworld = player.getWorld().getEnvironment() == World.Environment.NORMAL;

                        // Überprüfe, ob der letzte Kill mindestens 5 Minuten zurückliegt
                        if (inOverworld && lastKill != 0 && currentTime - lastKill >= 5 * 60 * 1000) { // 5 Minuten in Millisekunden
                            // A reset needs the player in a NORMAL (overworld) environment, a
                            // nonzero last-kill time and at least 300000 ms since that kill. For
                            // example, a kill 4m59s before one run resets at the next run a minute
                            // later. A zero count is skipped.
                            if (piglinZombieKills.getOrDefault(playerUUID, 0) > 0) {
                                player.sendMessage(prefix + ChatColor.GREEN + "The effects of the 'Piglin-Hunter' anomaly are fading from you.");
                                // The count drops straight to 0 rather than decreasing step by
                                // step.
                                piglinZombieKills.put(playerUUID, 0); // Setze die Kills zurück
                                // A zero last-kill time fails the lastKill != 0 test, so the
                                // player is not handled again until a new kill.
                                lastKillTime.put(playerUUID, 0L); // Reset the last kill time
                                // Saves the reset values so a restart does not bring back the old
                                // count.
                                savePlayerAnomalyData(player); // Speichere die zurückgesetzten Daten

                                // Entferne den Poison-Effekt
                                player.removePotionEffect(PotionEffectType.POISON);

                                // Stops the particles right away rather than waiting for the
                                // task's own check.
                                stopSoulSandParticles(player); // Stoppe Partikeleffekte
                            }
                        }
                    }
                }
            }
        }.runTaskTimer(plugin, 0L, 20L * 60L); // Jede Minute ausführen
    }

    /**
     * Handles anomaly 018: the book must be in the main hand, and the study happens only at 20 or
     * more kills.
     */
    @EventHandler
    public void onPlayerInteract(PlayerInteractEvent event) {
        // The interact event fires once per hand; only the main-hand call goes on, so one click
        // cannot study twice.
        if (event.getHand() != EquipmentSlot.HAND) return;
        Player player = event.getPlayer();
        ItemStack item = player.getInventory().getItemInMainHand();

        // The book is recognised by its plain BOOK material and its display name with colour codes
        // stripped.
        if (item.getType() == Material.BOOK) {
            ItemMeta meta = item.getItemMeta();
            if (meta != null && meta.hasDisplayName()) {
                String displayName = ChatColor.stripColor(meta.getDisplayName());
                if (displayName.equals("Book of Anomalies")) {
                    // The 20-kill threshold matches the particle threshold. The event is cancelled
                    // only when a study happens; other clicks with the book behave normally.
                    if (piglinZombieKills.getOrDefault(player.getUniqueId(), 0) >= 20 && !hasPlayerStudiedAnomaly(player, "018")) {
                        studyAnomaly(player, "018", "Piglin-Hunter Anomaly");
                        event.setCancelled(true);
                    }
                }
            }
        }
    }
}
