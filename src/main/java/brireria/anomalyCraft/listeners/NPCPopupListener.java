/*
 * Sometimes spawns a single Citizens player-shaped NPC behind a player who chats, named after a
 * random known player, and removes it when that player looks at it or leaves. Movement is handled
 * at most once per cooldown per player. On each handled move, looking at any spawned NPC within 5
 * blocks while carrying a book named "Book of Anomalies" records anomaly 009 in that player's YAML
 * file. The first such study on the server is also written to anomalies.yml and broadcast. The
 * tracked NPC and its owner live in two shared fields that the move, chat and quit paths read and
 * that main-thread tasks replace or clear.
 */
package brireria.anomalyCraft.listeners;

import java.io.File;
import java.io.IOException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.stream.Collectors;

import net.citizensnpcs.api.CitizensAPI;
import net.citizensnpcs.api.npc.NPC;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.World;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.util.Vector;

public class NPCPopupListener implements Listener {
    private final Plugin plugin;
    /**
     * The one NPC tracked as temporary. It is set only after a spawn succeeds in
     * createTemporaryNPC's task, and cleared when the owner looks at it, when the owner quits, or
     * when a newer one replaces it.
     */
    private NPC temporaryNPC = null;
    /**
     * UUID of the player the tracked NPC belongs to; it is always set and cleared together with
     * temporaryNPC, so both are null or both are set.
     */
    private UUID playerWhoSpawnedNPC = null;
    /**
     * Leading tag for every message this listener sends to players or broadcasts.
     */
    private final String prefix = ChatColor.GRAY + "[" + ChatColor.DARK_RED + "Anomaly" + ChatColor.RED + "Craft" + ChatColor.GRAY + "]" + ChatColor.WHITE + " ";

    /**
     * Used for the discovered_on timestamps written to both YAML files.
     */
    private final DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private File anomaliesConfigFile;

    /**
     * Last time a move was processed for each player, in epoch milliseconds; the entry is removed
     * when the player quits.
     */
    private final Map<UUID, Long> lastCheckTime = new HashMap<>();
    /**
     * With 250 ms, a player who keeps moving is checked at most about four times a second.
     */
    private static final long CHECK_COOLDOWN_MS = 250; // Cooldown in milliseconds
    /**
     * Compared against Random.nextDouble() in the chat handler, so roughly one chat message in
     * five starts a spawn attempt.
     */
    private static final double SPAWN_CHANCE = 0.20; // 20%
    private static final double LOOK_TOLERANCE = 0.6; // Dot product, ~53 degrees cone for destruction/studying
    /**
     * Used squared in isAreaClear, so 100 becomes a limit of 10000 on the squared distance.
     */
    private static final double ANOMALY_CLEAR_RADIUS = 100.0; // Radius to check for other players for spawning NPC

    public NPCPopupListener(Plugin plugin) {
        this.plugin = plugin;
        // Creates the data file up front so getAnomalyConfig finds it later.
        setupAnomalyConfig();
    }

    /**
     * Creates an empty anomalies.yml when it is missing. Failures are only logged;
     * getAnomalyConfig then hands back an empty config instead of throwing.
     */
    private void setupAnomalyConfig() {
        anomaliesConfigFile = new File(plugin.getDataFolder(), "anomalies.yml");
        if (!anomaliesConfigFile.exists()) {
            // mkdirs returns false both on failure and when the folder is already there; either
            // way the next step still tries to create the file.
            if (!anomaliesConfigFile.getParentFile().mkdirs()) {
                plugin.getLogger().warning("Could not create parent directories for: " + anomaliesConfigFile.getAbsolutePath());
            }
            try {
                if (!anomaliesConfigFile.createNewFile()) {
                    plugin.getLogger().warning("Could not create anomalies.yml (possibly already exists or other I/O issue).");
                }
            } catch (IOException e) {
                plugin.getLogger().severe("Could not create anomalies.yml: " + e.getMessage());
            }
        }
    }

    /**
     * Reads the file from disk on every call, so each study sees the latest saved state. When the
     * file is absent, an empty config is returned and every lookup yields its default.
     */
    private FileConfiguration getAnomalyConfig() {
        if (anomaliesConfigFile == null || !anomaliesConfigFile.exists()) {
            plugin.getLogger().severe("anomalies.yml does not exist or path is not set up.");
            return new YamlConfiguration(); // Return empty config to prevent NPE, but this indicates a setup issue.
        }
        FileConfiguration config = YamlConfiguration.loadConfiguration(anomaliesConfigFile);
        if (config == null) {
            plugin.getLogger().severe("Failed to load anomalies.yml. File might be corrupted. Path: " + anomaliesConfigFile.getAbsolutePath());
            return new YamlConfiguration();
        }
        return config;
    }

    /**
     * Writes the whole config back over the file; an I/O error is logged and the in-memory changes
     * are dropped.
     */
    private void saveAnomalyConfig(FileConfiguration config) {
        if (anomaliesConfigFile == null) {
            plugin.getLogger().severe("Cannot save anomalies.yml: file path is not set up.");
            return;
        }
        try {
            config.save(anomaliesConfigFile);
        } catch (IOException e) {
            plugin.getLogger().severe("Could not save anomalies.yml: " + e.getMessage());
        }
    }

    /**
     * Loads players/<uuid>.yml under the plugin data folder, creating an empty file first if
     * needed. Each call reads the file again from disk.
     */
    private FileConfiguration getPlayerConfig(Player player) {
        if (player == null || player.getUniqueId() == null) {
            plugin.getLogger().severe("Cannot get player config: player or UUID is null.");
            return new YamlConfiguration();
        }
        File playerFile = new File(plugin.getDataFolder() + File.separator + "players", player.getUniqueId() + ".yml");
        if (!playerFile.exists()) {
            if(!playerFile.getParentFile().mkdirs()) {
                 plugin.getLogger().warning("Could not create parent directories for player file: " + playerFile.getAbsolutePath());
            }
            try {
                if (!playerFile.createNewFile()) {
                    plugin.getLogger().warning("Could not create player file (possibly already exists or other I/O issue) for " + player.getName());
                }
            } catch (IOException e) {
                plugin.getLogger().severe("Could not create player file for " + player.getName() + ": " + e.getMessage());
                return new YamlConfiguration(); // Return empty config
            }
        }
        FileConfiguration config = YamlConfiguration.loadConfiguration(playerFile);
        if (config == null) {
            plugin.getLogger().severe("Failed to load player configuration for " + player.getName() + ". File might be corrupted. Path: " + playerFile.getAbsolutePath());
            return new YamlConfiguration();
        }
        return config;
    }

    /**
     * The path must match the one built in getPlayerConfig, or studies would be written where they
     * are never read back.
     */
    private void savePlayerConfig(Player player, FileConfiguration config) {
        if (player == null || player.getUniqueId() == null || config == null) {
            plugin.getLogger().severe("Cannot save player config: player, UUID or config is null.");
            return;
        }
        File playerFile = new File(plugin.getDataFolder() + File.separator + "players", player.getUniqueId() + ".yml");
        try {
            config.save(playerFile);
        } catch (IOException e) {
            plugin.getLogger().severe("Could not save player file for " + player.getName() + ": " + e.getMessage());
        }
    }

    /**
     * Runs two independent checks on each throttled move: studying an NPC in view, then removing
     * the temporary NPC if its owner looks at it. The study check comes first, so a player holding
     * the book can study the temporary NPC on the same move that removes it.
     */
    @EventHandler
    public void onPlayerMove(PlayerMoveEvent event) {
        Player player = event.getPlayer();
        if (player == null) return;

        long now = System.currentTimeMillis();
        // Example: last check at 1000 and now 1200 gives 1000 > 950, so the move is skipped. At
        // 1250 it gives 1000 > 1000, which is false, so the move is processed.
        if (lastCheckTime.getOrDefault(player.getUniqueId(), 0L) > now - CHECK_COOLDOWN_MS) {
            return;
        }
        // The time is stored before any check runs, so moves that end early still start a new
        // cooldown.
        lastCheckTime.put(player.getUniqueId(), now);

        // --- 1. Check for studying existing NPCs ---
        NPC nearbyNPCInSight = getNearbyNPCInPlayerLookDirection(player, 5); // 5 is radius for looking at NPC for study
        // studyAnomalyFromNPC reads the player's file on every qualifying move, even after the
        // anomaly is already studied.
        if (nearbyNPCInSight != null && hasAnomalyBook(player)) {
            studyAnomalyFromNPC(player, nearbyNPCInSight);
        }

        // --- 2. Check if player is looking at the temporarily spawned NPC ---
        // This check is independent of SPAWN_CHANCE. If an NPC exists for this player, and they look at it, it should be destroyed.
        if (temporaryNPC != null && temporaryNPC.isSpawned() && playerWhoSpawnedNPC != null && player.getUniqueId().equals(playerWhoSpawnedNPC)) {
            Entity npcEntity = temporaryNPC.getEntity();
            Location playerLocation = player.getLocation();
            // Comparing vectors across worlds would be meaningless, so the handler stops here.
            if (npcEntity == null || playerLocation == null || !npcEntity.getWorld().equals(playerLocation.getWorld())) {
                return; // NPC entity or player location is null/different world, cannot check
            }
            Location npcLocation = npcEntity.getLocation();
             if (npcLocation == null) { // Additional null check
                plugin.getLogger().warning("Temporary NPC " + temporaryNPC.getId() + " entity location is null in onPlayerMove. Player: " + player.getName());
                return;
            }


            // Both vectors are unit length, so the dot product is the cosine of the angle between
            // gaze and NPC. Looking straight at it gives 1. An NPC spawned directly behind a
            // level-looking player gives about -1, so the player has to turn around.
            Vector lookDir = playerLocation.getDirection().normalize();
            // If the NPC stands exactly at the player's position, normalizing a zero vector gives
            // NaN components; NaN > 0.6 is false, so nothing happens.
            Vector toNPC = npcLocation.toVector().subtract(playerLocation.toVector()).normalize();
            double dot = lookDir.dot(toNPC);

            if (dot > LOOK_TOLERANCE) {
                // The ID lets the deferred task act only on this same NPC. A newer NPC spawned
                // before the task runs is left alone.
                final int npcId = temporaryNPC.getId(); // Capture current NPC ID for task
                // Several moves can schedule this task before it runs; later runs find
                // temporaryNPC null or with another ID and do nothing.
                new BukkitRunnable() {
                    @Override
                    public void run() {
                        if (temporaryNPC != null && temporaryNPC.getId() == npcId && temporaryNPC.isSpawned()) {
                            temporaryNPC.destroy();
                            plugin.getLogger().info("Temporary NPC " + npcId + " destroyed because player " + player.getName() + " looked at it.");
                        }
                        // Ensure we only nullify if it's the same NPC that was scheduled for destruction
                        if (temporaryNPC != null && temporaryNPC.getId() == npcId) {
                            temporaryNPC = null;
                            playerWhoSpawnedNPC = null;
                        }
                    }
                }.runTask(plugin);
            }
        }
    }

    /**
     * Chat events may arrive off the main thread, so only the random roll happens here; location
     * reads and spawning are deferred to a main-thread task.
     */
    @EventHandler
    public void onAsyncPlayerChat(AsyncPlayerChatEvent event) {
        Player player = event.getPlayer();
        if (player == null) return;

        Random random = new Random();
        if (random.nextDouble() < SPAWN_CHANCE) { // Check for NPC spawn chance
            // createTemporaryNPC schedules its own task, so the NPC appears one tick after this
            // task runs.
            new BukkitRunnable() {
                @Override
                public void run() {
                    Location playerLocation = player.getLocation(); // Location read on the main thread
                    if (playerLocation == null || playerLocation.getWorld() == null) {
                         plugin.getLogger().warning("Cannot spawn NPC for " + player.getName() + " from chat: player location or world is null.");
                         return;
                    }
                    // The chatting player is excluded from the check; any other player within 100
                    // blocks in the same world blocks the spawn.
                    if (isAreaClear(playerLocation, ANOMALY_CLEAR_RADIUS, player)) {
                        createTemporaryNPC(player);
                    } else {
                        plugin.getLogger().info("NPC spawn suppressed via chat for " + player.getName() + ": other players too close.");
                    }
                }
            }.runTask(plugin);
        }
    }

    /**
     * Drops the quitting player's throttle entry and removes the temporary NPC if that player
     * owned it.
     */
    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        Player player = event.getPlayer();
        if (player == null) return;
        lastCheckTime.remove(player.getUniqueId());

        // An NPC owned by someone else is left in place when a different player quits.
        if (temporaryNPC != null && playerWhoSpawnedNPC != null && player.getUniqueId().equals(playerWhoSpawnedNPC)) {
            final int npcId = temporaryNPC.getId(); // Capture ID for task
            final String playerName = player.getName(); // For logging
            new BukkitRunnable() {
                @Override
                public void run() {
                    if (temporaryNPC != null && temporaryNPC.getId() == npcId && temporaryNPC.isSpawned()) {
                        temporaryNPC.destroy();
                        plugin.getLogger().info("Temporary NPC " + npcId + " destroyed because player " + playerName + " disconnected.");
                    } else if (temporaryNPC != null && temporaryNPC.getId() == npcId) {
                        temporaryNPC.destroy();
                    }
                    // Ensure we only nullify if it's the same NPC
                     if (temporaryNPC != null && temporaryNPC.getId() == npcId) {
                        temporaryNPC = null;
                        playerWhoSpawnedNPC = null;
                    }
                }
            }.runTask(plugin);
        }
    }

    /**
     * Returns the first spawned NPC in registry order that is within the radius and inside the
     * look cone, not necessarily the nearest. Any Citizens NPC qualifies, including the temporary
     * one.
     */
    private NPC getNearbyNPCInPlayerLookDirection(Player player, double radius) {
        if (player == null || player.getLocation() == null || player.getLocation().getWorld() == null) return null;
        Location playerLoc = player.getLocation();
        Vector playerDirection = playerLoc.getDirection().normalize();
        for (NPC npc : CitizensAPI.getNPCRegistry()) {
            if (npc == null || !npc.isSpawned()) continue;
            Entity npcEntity = npc.getEntity();
            if (npcEntity == null || !npcEntity.getWorld().equals(playerLoc.getWorld())) continue;

            Location npcLoc = npcEntity.getLocation();
            if (npcLoc == null) { // Additional null check
                plugin.getLogger().fine("NPC " + npc.getId() + " entity location is null in getNearbyNPCInPlayerLookDirection.");
                continue;
            }

            // Squared distances avoid a square root; a radius of 5 means squared distances up to
            // 25 pass.
            if (npcLoc.distanceSquared(playerLoc) <= radius * radius) {
                Vector toNPC = npcLoc.toVector().subtract(playerLoc.toVector()).normalize();
                double dot = playerDirection.dot(toNPC);
                if (dot > LOOK_TOLERANCE) {
                    return npc;
                }
            }
        }
        return null;
    }

    /**
     * True when any inventory slot holds a BOOK whose display name, with colors removed, is
     * exactly "Book of Anomalies"; the match is case-sensitive.
     */
    private boolean hasAnomalyBook(Player player) {
        if (player == null || player.getInventory() == null) return false;
        for (ItemStack item : player.getInventory().getContents()) {
            if (item != null && item.getType() == Material.BOOK) {
                ItemMeta meta = item.getItemMeta();
                // Check name directly without colors for consistency
                if (meta != null && meta.hasDisplayName() && ChatColor.stripColor(meta.getDisplayName()).equals("Book of Anomalies")) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Marks anomaly 009 as studied in the player's file, then records the first study in
     * anomalies.yml if none is recorded. Players who study it later get only the personal message,
     * not the broadcast.
     */
    private void studyAnomalyFromNPC(Player player, NPC npc) {
        if (player == null || npc == null) return;
        String anomalyCode = "009"; // Anomaly code for NPCs

        FileConfiguration playerConfig = getPlayerConfig(player);
        // The dotted path addresses a nested section: studied_anomalies, then 009.
        ConfigurationSection playerAnomalySection = playerConfig.getConfigurationSection("studied_anomalies." + anomalyCode);

        // Once the flag is true, nothing is written or sent again for this player.
        if (playerAnomalySection != null && playerAnomalySection.getBoolean("studied", false)) {
            return; // Already studied
        }

        if (playerAnomalySection == null) { // Section doesn't exist, create it
            playerAnomalySection = playerConfig.createSection("studied_anomalies." + anomalyCode);
        }

        playerAnomalySection.set("studied", true);
        playerAnomalySection.set("discovered_by", player.getName());
        playerAnomalySection.set("discovered_on", LocalDateTime.now().format(formatter));
        savePlayerConfig(player, playerConfig);

        player.sendMessage(prefix + ChatColor.GRAY + "You have studied anomaly " + ChatColor.DARK_RED + "AN-" + anomalyCode + ChatColor.GRAY + ".");

        // The server-wide record is kept apart from per-player flags. Only the first player to
        // study it sets first_discovered and triggers the broadcast.
        FileConfiguration globalAnomalyConfig = getAnomalyConfig();
        String globalDiscoveredPath = "anomalies." + anomalyCode + ".first_discovered";
        if (!globalAnomalyConfig.getBoolean(globalDiscoveredPath, false)) {
            globalAnomalyConfig.set(globalDiscoveredPath, true);
            globalAnomalyConfig.set("anomalies." + anomalyCode + ".first_discovered_by", player.getName());
            globalAnomalyConfig.set("anomalies." + anomalyCode + ".first_discovered_on", LocalDateTime.now().format(formatter));
            globalAnomalyConfig.set("anomalies." + anomalyCode + ".name", "Player from the Past"); // Ensure name is set
            saveAnomalyConfig(globalAnomalyConfig);
            Bukkit.broadcastMessage(prefix + ChatColor.DARK_GRAY + "Anomaly AN-" + anomalyCode + ChatColor.GRAY + " was first studied by " + ChatColor.RED + player.getName() + ChatColor.GRAY + ".");
        }
    }

    /**
     * Checks the player and computes the spawn point right away, then does all NPC work in a task
     * on the next tick. Any earlier temporary NPC is replaced, whoever owned it.
     */
    public void createTemporaryNPC(Player player) {
        if (player == null || !player.isOnline()) { // Check if player is online
            plugin.getLogger().warning("Attempted to spawn NPC for null or offline player.");
            return;
        }
        Location playerLocation = player.getLocation();
        if (playerLocation == null || playerLocation.getWorld() == null) {
            plugin.getLogger().severe("Cannot spawn NPC for " + player.getName() + ": player location or world is null.");
            return;
        }

        // Calculate spawn location - 2 blocks behind player, at player's Y, facing player.
        Location spawnLocation = playerLocation.clone();
        // The vertical part is dropped next, so pitch shortens the offset. Facing yaw 0 (+Z) and
        // looking level gives (0,0,1)×-2 = (0,0,-2), which is 2 blocks behind. At 60° pitch the
        // horizontal length is cos 60° = 0.5, so the NPC lands only 1 block behind.
        Vector direction = playerLocation.getDirection().normalize().multiply(-2); // 2 blocks behind
        spawnLocation.add(direction.getX(), 0, direction.getZ()); // Keep Y same

        // Taking the player's yaw makes the NPC face the same way as the player, which from behind
        // means facing the player's back.
        spawnLocation.setYaw(playerLocation.getYaw()); // Face towards player
        spawnLocation.setPitch(0); // Make it look straight ahead

        String randomName = getRandomPlayerName();
        if (randomName == null || randomName.isEmpty()) {
            plugin.getLogger().warning("Could not get a random name for NPC, defaulting to 'DefaultNPCName'");
            randomName = "DefaultNPCName";
        }
        // The spawn location is also captured now, so the NPC appears where the player was when
        // this method ran, not where they are a tick later.
        final String npcNameToSpawn = randomName; // Captured by the task

        final UUID spawnerUUID = player.getUniqueId(); // Captured by the task

        // Ensure NPC operations are on the main server thread
        new BukkitRunnable() {
            // This runs on the main thread during the next tick.
            @Override
            public void run() {
                 // Destroy any existing temporary NPC *before* creating a new one
                if (temporaryNPC != null) {
                    if (temporaryNPC.isSpawned()) {
                        temporaryNPC.destroy();
                        plugin.getLogger().info("Previous temporary NPC " + temporaryNPC.getId() + " destroyed before spawning new one for " + player.getName());
                    } else {
                        temporaryNPC.destroy();
                    }
                    temporaryNPC = null;
                    playerWhoSpawnedNPC = null;
                }

                // The chosen name becomes the name shown on the player-shaped NPC.
                NPC newNpc = CitizensAPI.getNPCRegistry().createNPC(EntityType.PLAYER, npcNameToSpawn);
                if (newNpc == null) {
                    plugin.getLogger().severe("CitizensAPI.getNPCRegistry().createNPC returned null for " + player.getName());
                    return;
                }

                newNpc.spawn(spawnLocation);
                newNpc.setProtected(true); // Make it hard to kill

                // Only an NPC that really spawned with an entity is tracked. Otherwise it is
                // destroyed so no untracked NPC stays in the registry.
                if (newNpc.isSpawned() && newNpc.getEntity() != null) {
                    temporaryNPC = newNpc;
                    playerWhoSpawnedNPC = spawnerUUID; // Store who spawned it
                    plugin.getLogger().info("Temporary NPC " + newNpc.getId() + " (" + npcNameToSpawn + ") spawned for " + player.getName() + " at " + spawnLocation.toString());
                } else {
                    plugin.getLogger().warning("Temporary NPC " + newNpc.getId() + " failed to spawn correctly for " + player.getName() + " at " + spawnLocation.toString() + ". Destroying.");
                    newNpc.destroy(); // Clean up if spawn failed
                }
            }
        }.runTask(plugin);
    }

    /**
     * Picks a uniformly random name from the players the server has seen, skipping the listed
     * names and entries with no name. It falls back to "Steve" when there are no players and to
     * "Alex" when none pass the filter.
     */
    private String getRandomPlayerName() {
        List<String> blacklistedNames = Arrays.asList(
                "ExampleUser1", "ExampleUser2", "ExampleUser3",
                "ExampleUser4", "ExampleUser5", "ExampleUser6",
                "ExampleUser7", "ExampleUser8", "ExampleUser9",
                "ExampleUser10", "ExampleUser11"
        );
        // Using OfflinePlayer[] to get names of players who might not be online
        OfflinePlayer[] allPlayers = Bukkit.getOfflinePlayers();
        if (allPlayers == null || allPlayers.length == 0) {
            plugin.getLogger().info("No offline players found, defaulting NPC name to 'Steve'.");
             return "Steve";
        }

        // Keeps only players with a non-empty name that is not on the excluded list.
        List<OfflinePlayer> validPlayers = Arrays.stream(allPlayers)
                .filter(p -> p != null && p.getName() != null && !p.getName().isEmpty() && !blacklistedNames.contains(p.getName()))
                .collect(Collectors.toList());

        if (validPlayers.isEmpty()) {
            plugin.getLogger().info("No valid (non-blacklisted, named) offline players found, defaulting NPC name to 'Alex'.");
            return "Alex"; // Fallback name
        }

        Random random = new Random();
        OfflinePlayer randomPlayer = validPlayers.get(random.nextInt(validPlayers.size()));
        return randomPlayer.getName();
    }

    /**
     * True when no other online player in the center's world is within the radius. It returns
     * false for a missing world or caller, so the spawn is then suppressed.
     */
    private boolean isAreaClear(Location center, double radius, Player callingPlayer) {
        if (center == null || center.getWorld() == null) return false; // Cannot check if center is invalid
        if (callingPlayer == null) return false;

        World world = center.getWorld(); // Get world from the center location

        for (Player p : world.getPlayers()) { // Use world.getPlayers() for players in that world
            // The caller is skipped so a player never blocks their own spawn.
            if (p == null || !p.isOnline() || p.equals(callingPlayer)) continue;
            Location pLoc = p.getLocation();
            if (pLoc == null || !pLoc.getWorld().equals(world)) continue;

            // Example: with radius 100 the limit is 10000. A player 80 blocks away has 6400 ≤
            // 10000, so the area is not clear. One 120 blocks away has 14400 and is ignored.
            if (pLoc.distanceSquared(center) <= radius * radius) {
                return false; // Found another player too close
            }
        }
        return true; // No other players found within radius
    }
}
