/*
 * Spawns a frozen, tagged Enderman "ghost" near a player's home at night and records the discovery
 * when the player looks at it. A repeating task runs every 200 ticks while the first loaded world
 * is at night. It gives each online player who has studied anomaly 014 but not 015 a small chance
 * to spawn the Enderman 15 to 30 blocks away, near a home-like block. Each encounter is kept in
 * activeAnomaly015 under the player's UUID, along with a sound task and a look-polling task;
 * cleanupAnomaly015 tears all of these down. The event handlers cancel damage, block changes and
 * teleports for any Enderman carrying the anomaly_015 tag.
 */
package brireria.anomalyCraft.listeners;

import java.io.File;
import java.io.IOException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Enderman;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityChangeBlockEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityTeleportEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.util.Vector;

public class Anomaly015Listener implements Listener {

    private final JavaPlugin plugin;
    private final NamespacedKey anomaly015Key;
    /**
     * Chat prefix prepended to every message this listener sends to players or broadcasts.
     */
    private final String prefix = ChatColor.GRAY + "[" + ChatColor.DARK_RED + "Anomaly" + ChatColor.RED + "Craft"
            + ChatColor.GRAY + "]" + ChatColor.WHITE + " ";

    private final Random random = new Random();
    private final DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    /**
     * Set once by setupAnomalyConfig in the constructor, so it is in place before getAnomalyConfig
     * or saveAnomalyConfig can run from any task.
     */
    private File anomaliesConfigFile;

    /**
     * At most one encounter per player. A present key blocks new triggers for that player and
     * keeps both tasks alive; removing it is the signal both tasks check to stop.
     */
    private final Map<UUID, Anomaly015State> activeAnomaly015 = new HashMap<>();
    /**
     * Blocks whose presence marks a place as a home; only the oak variant of doors is listed, so
     * other door types do not count.
     */
    private final Set<Material> homeBuildingBlocks = new HashSet<>();
    /**
     * Block types the ghost may stand on; the spawn spot must be one of these with two air blocks
     * above.
     */
    private final Set<Material> groundBlocks = new HashSet<>();

    /**
     * The block sets are filled before the scheduler starts, and the scheduler's first run is
     * delayed 200 ticks anyway.
     */
    public Anomaly015Listener(JavaPlugin plugin) {
        this.plugin = plugin;
        this.anomaly015Key = new NamespacedKey(plugin, "anomaly_015");
        setupAnomalyConfig();
        homeBuildingBlocks.add(Material.CHEST);
        homeBuildingBlocks.add(Material.TRAPPED_CHEST);
        homeBuildingBlocks.add(Material.OAK_DOOR);
        homeBuildingBlocks.add(Material.CRAFTING_TABLE);
        homeBuildingBlocks.add(Material.FURNACE);
        homeBuildingBlocks.add(Material.BLAST_FURNACE);
        homeBuildingBlocks.add(Material.SMOKER);
        homeBuildingBlocks.add(Material.BARREL);
        homeBuildingBlocks.add(Material.ENDER_CHEST);
        homeBuildingBlocks.add(Material.BELL);
        groundBlocks.add(Material.GRASS_BLOCK);
        groundBlocks.add(Material.DIRT);
        groundBlocks.add(Material.STONE);
        groundBlocks.add(Material.COBBLESTONE);
        groundBlocks.add(Material.SAND);
        groundBlocks.add(Material.GRAVEL);
        startAnomaly015Scheduler();
    }

    /**
     * If the file cannot be created, the failure is only logged and construction continues.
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
     * Reads the player's file from disk on every call, creating it empty if absent. The scheduler
     * calls this for each online player every run, so each run does one file read per player. The
     * path matches the one savePlayerConfig builds.
     */
    private FileConfiguration getPlayerConfig(Player player) {
        File playerFile = new File(plugin.getDataFolder() + File.separator + "players",
                player.getUniqueId() + ".yml");
        if (!playerFile.exists()) {
            playerFile.getParentFile().mkdirs();
            try {
                playerFile.createNewFile();
            } catch (IOException e) {
                plugin.getLogger()
                        .severe("Could not create player file for " + player.getName() + ": " + e.getMessage());
            }
        }
        return YamlConfiguration.loadConfiguration(playerFile);
    }

    /**
     * No cache is kept: every call reloads from disk, so changes persist only through
     * saveAnomalyConfig.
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
     * Same data-folder/players/<uuid>.yml path that getPlayerConfig reads; a failed save is logged
     * and the in-memory change is lost.
     */
    private void savePlayerConfig(Player player, FileConfiguration config) {
        File playerFile = new File(plugin.getDataFolder(), "players/" + player.getUniqueId() + ".yml");
        try {
            config.save(playerFile);
        } catch (IOException e) {
            plugin.getLogger().severe("Could not save player file for " + player.getName() + ": " + e.getMessage());
        }
    }

    /**
     * Runs every 200 ticks (10 s at 20 ticks per second) after an initial 200-tick delay. With a
     * 0.0005 chance per eligible check, a trigger takes about 2000 checks on average, which is
     * roughly 20000 s or 5.5 hours of eligible night time per player.
     */
    private void startAnomaly015Scheduler() {
        new BukkitRunnable() {
            @Override
            public void run() {
                // Only the first world's clock decides day or night. Every daytime run calls the
                // cleanup, which is how encounters end at dawn.
                if (Bukkit.getWorlds().isEmpty() || !isNight(Bukkit.getWorlds().get(0))) {
                    cleanUpAllActiveAnomaly015Instances();
                    return;
                }
                for (Player player : Bukkit.getOnlinePlayers()) {
                    FileConfiguration playerConfig = getPlayerConfig(player);
                    // Requires Anomaly 014 to be studied first
                    if (playerConfig.getBoolean("studied_anomalies.014.studied", false) &&
                            !playerConfig.getBoolean("studied_anomalies.015.studied", false) &&
                            !activeAnomaly015.containsKey(player.getUniqueId())
                            && random.nextDouble() < 0.0005) { // Basic 0.05% chance
                        // A null result just skips this run; the player stays eligible for the
                        // next roll.
                        Location spawnLocation = findSpawnLocation(player.getLocation());
                        if (spawnLocation != null) {
                            triggerAnomaly015(player, spawnLocation);
                        }
                    }
                }
            }
        }.runTaskTimer(plugin, 200L, 200L);
    }

    /**
     * World time runs 0 to 23999 ticks; night here is 13001 to 22999 exclusive, so a time of
     * exactly 13000 counts as day.
     */
    private boolean isNight(World world) {
        long time = world.getTime();
        return time > 13000 && time < 23000;
    }

    /**
     * Phase one scans a 31x31x31 cube (29,791 blocks) around the player for any home block. Phase
     * two scans 21x21 columns at 11 heights (4,851 spots) around that block. A spot qualifies if
     * it is a ground block with two air blocks above, and its standing point is 15 to 30 blocks
     * from the player in 3D. The method returns one qualifying spot at random, or null.
     */
    private Location findSpawnLocation(Location playerLocation) {
        int homeSearchRadius = 15; // Search within this radius for a home building block
        int spawnSearchRadius = 10; // Search within this radius around the found home block for a spawn spot
        int minDistanceFromPlayer = 15; // Minimum distance the ghost spawns from the player
        int maxDistanceFromPlayer = 30; // Maximum distance the ghost spawns from the player

        Location foundHomeBlockLocation = null;

        // 1. Search for a home-building block
        for (int x = -homeSearchRadius; x <= homeSearchRadius; x++) {
            for (int y = -homeSearchRadius; y <= homeSearchRadius; y++) {
                for (int z = -homeSearchRadius; z <= homeSearchRadius; z++) {
                    Block block = playerLocation.clone().add(x, y, z).getBlock();
                    if (homeBuildingBlocks.contains(block.getType())) {
                        foundHomeBlockLocation = block.getLocation();
                        break;
                    }
                }
                if (foundHomeBlockLocation != null)
                    break;
            }
            if (foundHomeBlockLocation != null)
                break;
        }

        if (foundHomeBlockLocation == null) {
            return null; // No home block found, don't spawn
        }

        // 2. Find a suitable spawn spot around the found home block
        Set<Location> potentialSpawnLocations = new HashSet<>();
        for (int x = -spawnSearchRadius; x <= spawnSearchRadius; x++) {
            for (int z = -spawnSearchRadius; z <= spawnSearchRadius; z++) {
                // Check around the height of the home block, or slightly below/above
                for (int yOffset = 5; yOffset >= -5; yOffset--) { // Check from 5 blocks above to 5 blocks below home
                                                                  // block Y
                    Location potentialGroundLoc = foundHomeBlockLocation.clone().add(x, yOffset, z);
                    Block groundBlock = potentialGroundLoc.getBlock();
                    Block aboveGround1 = groundBlock.getRelative(BlockFace.UP);
                    Block aboveGround2 = aboveGround1.getRelative(BlockFace.UP);

                    // Adding 0.5 centres the point on the block, and adding 1 puts the feet on top
                    // of it; ground at (10, 64, -3) gives (10.5, 65, -3.5).
                    Location spawnCandidateLocation = groundBlock.getLocation().add(0.5, 1, 0.5); // Centered,
                                                                                                  // one block above
                                                                                                  // ground
                    double distanceToPlayer = spawnCandidateLocation.distance(playerLocation);

                    // Ensure the block is a valid ground block and has clear space for the ghost
                    // (2 blocks tall)
                    // Also, check distance from player (not too close, not too far)
                    if (groundBlocks.contains(groundBlock.getType()) &&
                            aboveGround1.getType().isAir() &&
                            aboveGround2.getType().isAir() &&
                            distanceToPlayer >= minDistanceFromPlayer &&
                            distanceToPlayer <= maxDistanceFromPlayer) {
                        potentialSpawnLocations.add(spawnCandidateLocation);
                    }
                }
            }
        }

        // Spots may exist near the home block yet all fall outside the 15-30 block band, in which
        // case nothing spawns.
        if (potentialSpawnLocations.isEmpty()) {
            return null;
        }

        // Skipping a uniform random count in [0, size) picks one element of the set's iteration
        // order with equal odds.
        return potentialSpawnLocations.stream().skip(random.nextInt(potentialSpawnLocations.size())).findFirst()
                .orElse(null);
    }

    private void triggerAnomaly015(Player player, Location spawnLocation) {
        // The cast relies on spawnEntity returning an Enderman for EntityType.ENDERMAN.
        Enderman enderman = (Enderman) player.getWorld().spawnEntity(spawnLocation, EntityType.ENDERMAN);
        enderman.setCustomName(ChatColor.DARK_PURPLE + "?");
        enderman.setCustomNameVisible(true);
        // With AI off it stays put, and gravity still lets it settle onto the ground block.
        enderman.setAI(false); // Ghost doesn't move on its own
        enderman.setGravity(true); // Just stand on the floor
        enderman.setInvulnerable(true); // Can't be damaged
        enderman.setSilent(true); // No ambient sounds
        enderman.setPersistent(false); // Not saved with the world

        // Orient towards the player
        Location endermanLoc = enderman.getLocation();
        // The direction runs from the Enderman's feet to the player's feet. Because spawn spots
        // are at least 15 blocks away, the vector is never zero before normalising.
        Vector direction = player.getLocation().toVector().subtract(endermanLoc.toVector()).normalize();
        endermanLoc.setDirection(direction);
        enderman.teleport(endermanLoc); // Teleport to apply new orientation

        // The tag is written after the turning teleport, so the four event handlers only match
        // this entity from this point on.
        enderman.getPersistentDataContainer().set(anomaly015Key, PersistentDataType.BYTE, (byte) 1);

        Anomaly015State state = new Anomaly015State(enderman.getUniqueId(), player.getUniqueId(), spawnLocation);
        // Registering before the tasks start means both tasks' first checks find the key present.
        activeAnomaly015.put(player.getUniqueId(), state);

        // Constant eerie sounds
        BukkitTask soundTask = new BukkitRunnable() {
            @Override
            public void run() {
                if (!enderman.isValid() || !activeAnomaly015.containsKey(player.getUniqueId())) {
                    this.cancel();
                    return;
                }
                enderman.getWorld().getPlayers().stream()
                        .filter(p -> p.getLocation().distanceSquared(enderman.getLocation()) <= 100.0)
                        .forEach(p -> {
                            p.playSound(p.getLocation(), Sound.AMBIENT_CAVE, 0.8f, 0.5f);
                            p.playSound(p.getLocation(), Sound.ENTITY_ENDERMAN_STARE, 0.4f, 0.2f);
                        });
            }
        }.runTaskTimer(plugin, 0L, 100L);
        state.setSoundTask(soundTask);

        // Check if player is looking, and if line of sight is clear
        BukkitTask lookTask = new BukkitRunnable() {
            @Override
            public void run() {
                if (!enderman.isValid() || !player.isOnline() || !activeAnomaly015.containsKey(player.getUniqueId())) {
                    this.cancel();
                    cleanupAnomaly015(player.getUniqueId());
                    return;
                }

                // Both checks must pass: the view direction must point at the Enderman's eyes, and
                // no blocks may stand in between.
                if (isLookingAt(player, enderman.getEyeLocation()) && player.hasLineOfSight(enderman)) {
                    // Player has seen the ghost
                    player.playSound(player.getLocation(), Sound.ENTITY_ENDERMAN_DEATH, 1.0f, 0.5f); // Dramatic
                    enderman.getWorld().spawnParticle(Particle.PORTAL, enderman.getLocation().add(0, 1, 0), 30);

                    ItemStack book = player.getInventory().getItemInMainHand();
                    // Falls back to the off hand only when the main hand is not a book. If neither
                    // hand holds one, the off-hand item fails the type test below.
                    if (book.getType() != Material.BOOK) book = player.getInventory().getItemInOffHand();

                    // Colour codes are stripped and case is ignored, so any book renamed to this
                    // text matches.
                    if (book.getType() == Material.BOOK && book.hasItemMeta() && book.getItemMeta().hasDisplayName() &&
                            ChatColor.stripColor(book.getItemMeta().getDisplayName()).equalsIgnoreCase("Book of Anomalies")) {
                        markAnomalyAsDiscoveredForPlayer(player, "015");
                    } else {
                        player.sendMessage(prefix + ChatColor.YELLOW + "The Enderman vanished. If you had the '"
                                + ChatColor.WHITE + "Book of Anomalies" + ChatColor.YELLOW + "', you might have studied something new...");
                    }
                    // Cleanup cancels both tasks, including this one, so the following cancel has
                    // no extra effect.
                    cleanupAnomaly015(player.getUniqueId());
                    this.cancel();
                }
            }
        }.runTaskTimer(plugin, 0L, 5L);
        state.setLookTask(lookTask);
    }

    /**
     * Called only once the player has actually seen the ghost while holding the book. The
     * per-player flag makes repeat calls return early. The global entry is written and broadcast
     * only by the first player server-wide to study the code.
     */
    private void markAnomalyAsDiscoveredForPlayer(Player player, String anomalyCode) {
        FileConfiguration playerConfig = getPlayerConfig(player);
        if (playerConfig.getBoolean("studied_anomalies." + anomalyCode + ".studied", false)) {
            return; // Already discovered
        }
        playerConfig.set("studied_anomalies." + anomalyCode + ".studied", true);
        savePlayerConfig(player, playerConfig);
        player.sendMessage(prefix + ChatColor.GRAY + "You have studied anomaly " + ChatColor.DARK_RED + "AN-"
                + anomalyCode + ChatColor.GRAY + ".");

        FileConfiguration globalAnomalyConfig = getAnomalyConfig();
        if (!globalAnomalyConfig.getBoolean("anomalies." + anomalyCode + ".first_discovered", false)) {
            globalAnomalyConfig.set("anomalies." + anomalyCode + ".first_discovered", true);
            globalAnomalyConfig.set("anomalies." + anomalyCode + ".first_discovered_by", player.getName());
            globalAnomalyConfig.set("anomalies." + anomalyCode + ".first_discovered_on",
                    LocalDateTime.now().format(formatter));
            // The name is fixed regardless of anomalyCode; the only caller passes "015".
            globalAnomalyConfig.set("anomalies." + anomalyCode + ".name", "The Home Ghost");
            saveAnomalyConfig(globalAnomalyConfig);
            Bukkit.broadcastMessage(prefix + ChatColor.DARK_GRAY + "Anomaly AN-" + anomalyCode + ChatColor.GRAY
                    + " was first studied by " + ChatColor.RED + player.getName() + ChatColor.GRAY + ".");
        }
    }

    /**
     * The dot product of two unit vectors is the cosine of the angle between them, so 0.98 allows
     * about 11.5 degrees between the gaze and the line to the target's eyes.
     */
    private boolean isLookingAt(Player player, Location target) {
        Vector toTarget = target.toVector().subtract(player.getEyeLocation().toVector()).normalize();
        return toTarget.dot(player.getEyeLocation().getDirection()) > 0.98;
    }

    /**
     * Removing the map entry first makes both tasks see the key gone on their next run. A second
     * call for the same player finds no state and does nothing. Bukkit.getEntity searches loaded
     * entities by UUID, so an unloaded Enderman is not found here.
     */
    private void cleanupAnomaly015(UUID playerUUID) {
        Anomaly015State state = activeAnomaly015.remove(playerUUID);
        if (state != null) {
            Enderman enderman = (Enderman) Bukkit.getEntity(state.getEndermanUUID());
            if (enderman != null && enderman.isValid()) {
                enderman.remove();
            }
            if (state.getSoundTask() != null && !state.getSoundTask().isCancelled()) {
                state.getSoundTask().cancel();
            }
            if (state.getLookTask() != null && !state.getLookTask().isCancelled()) {
                state.getLookTask().cancel();
            }
        }
    }

    /**
     * Iterates over a copy of the keys because cleanupAnomaly015 removes entries, which would
     * otherwise break iteration of the live key set. The emptiness check keeps the log quiet on
     * the many daytime runs with nothing to clear.
     */
    private void cleanUpAllActiveAnomaly015Instances() {
        if (!activeAnomaly015.isEmpty()) {
            plugin.getLogger().info("Cleaning up all active Anomaly 015 instances (night ended).");
            new HashSet<>(activeAnomaly015.keySet()).forEach(this::cleanupAnomaly015);
        }
    }

    /**
     * Matches on both type and tag, so ordinary Endermen are unaffected.
     */
    @EventHandler
    public void onEntityDamage(EntityDamageEvent event) {
        if (event.getEntityType() == EntityType.ENDERMAN
                && event.getEntity().getPersistentDataContainer().has(anomaly015Key, PersistentDataType.BYTE)) {
            event.setCancelled(true);
        }
    }

    /**
     * Cancels entity-caused damage to the tagged Enderman using the same type and tag check.
     */
    @EventHandler
    public void onEntityDamageByEntity(EntityDamageByEntityEvent event) {
        if (event.getEntityType() == EntityType.ENDERMAN
                && event.getEntity().getPersistentDataContainer().has(anomaly015Key, PersistentDataType.BYTE)) {
            event.setCancelled(true);
        }
    }

    /**
     * Keeps the tagged Enderman from picking up or placing blocks.
     */
    @EventHandler
    public void onEntityChangeBlock(EntityChangeBlockEvent event) {
        if (event.getEntityType() == EntityType.ENDERMAN
                && event.getEntity().getPersistentDataContainer().has(anomaly015Key, PersistentDataType.BYTE)) {
            event.setCancelled(true);
        }
    }

    /**
     * Cancels the Enderman's own teleports so it stays on the chosen spot.
     */
    @EventHandler
    public void onEntityTeleport(EntityTeleportEvent event) {
        if (event.getEntityType() == EntityType.ENDERMAN
                && event.getEntity().getPersistentDataContainer().has(anomaly015Key, PersistentDataType.BYTE)) {
            event.setCancelled(true);
        }
    }

    /**
     * Tracks one encounter: the Enderman's UUID and the two repeating tasks. The tasks are set
     * after construction, so cleanup tolerates either being null.
     */
    private static class Anomaly015State {
        private final UUID endermanUUID;
        private final UUID initiatorPlayerUUID;
        private BukkitTask soundTask;
        private BukkitTask lookTask;

        public Anomaly015State(UUID endermanUUID, UUID initiatorPlayerUUID, Location spawnLocation) {
            this.endermanUUID = endermanUUID;
            this.initiatorPlayerUUID = initiatorPlayerUUID;
        }

        public UUID getEndermanUUID() {
            return endermanUUID;
        }

        public BukkitTask getSoundTask() {
            return soundTask;
        }

        public void setSoundTask(BukkitTask soundTask) {
            this.soundTask = soundTask;
        }

        public BukkitTask getLookTask() {
            return lookTask;
        }

        public void setLookTask(BukkitTask lookTask) {
            this.lookTask = lookTask;
        }
    }
}
