/*
 * Runs a Citizens-backed underground event and records when players study it. With Citizens
 * present, a repeating check gives each online player below Y 20 who has not studied the event a
 * small chance to trigger it. A trigger sends a fake chat plea that borrows another online
 * player's name, builds a stone room nearby, spawns an NPC with that name and places a tagged
 * sign. A per-anomaly task removes the NPC once the initiator looks straight at it. Right-clicking
 * the tagged sign records the study in the player's YAML file and the first discovery in a shared
 * file. All of this state is shared through a map keyed by sign location.
 */
package brireria.anomalyCraft.listeners;

import java.io.File;
import java.io.IOException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import net.citizensnpcs.api.CitizensAPI;
import net.citizensnpcs.api.npc.NPC;
import net.citizensnpcs.api.npc.NPCRegistry;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Sound;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.Sign;
import org.bukkit.block.data.type.WallSign;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.util.Vector;

public class Anomaly014Listener implements Listener {

    private final JavaPlugin plugin;
    /**
     * Marks the placed sign in its persistent data container, so clicks on ordinary signs are
     * ignored.
     */
    private final NamespacedKey anomaly014SignTag;
    private final String prefix = ChatColor.GRAY + "[" + ChatColor.DARK_RED + "Anomaly" + ChatColor.RED + "Craft" + ChatColor.GRAY + "]" + ChatColor.WHITE + " ";
    /**
     * Shaped like a chat line, so the fake help message looks as if another player sent it.
     */
    private final String customPlayerMessageFormat = ChatColor.DARK_GRAY + "[" + ChatColor.RED + "L" + ChatColor.DARK_GRAY + "] " + ChatColor.DARK_GRAY + "[" + ChatColor.WHITE + "Player" + ChatColor.DARK_GRAY + "] " + ChatColor.WHITE;

    private final Random random = new Random();
    private final DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private File anomaliesConfigFile;
    /**
     * Keys are block locations of the signs, taken from getBlock().getLocation(), so a clicked
     * sign's getLocation() finds the same entry; the scheduler, the look task and the click
     * handler all read or remove entries here.
     */
    private final Map<Location, AnomalyState> activeAnomalyBySignLocation = new HashMap<>();
    private final String[] helpMessages = {
            "please help, I'm stuck!",
            "hey, can you hear me? I'm in trouble!",
            "I need help, I can't get out!",
            "something's wrong here... Anybody?",
            "I'm over here... stuck. Can you come?"
    };

    /**
     * Stays null when Citizens is absent; triggerAnomaly and cleanupAnomaly check for null before
     * using it.
     */
    private NPCRegistry npcRegistry;

    /**
     * The sign-click handler works with or without Citizens, but only the Citizens branch starts
     * the repeating check, so without it no new anomalies appear.
     */
    public Anomaly014Listener(JavaPlugin plugin) {
        this.plugin = plugin;
        this.anomaly014SignTag = new NamespacedKey(plugin, "anomaly_014_sign");
        setupAnomalyConfig();

        if (Bukkit.getPluginManager().getPlugin("Citizens") != null) {
            this.npcRegistry = CitizensAPI.getNPCRegistry();
            plugin.getLogger().info("Citizens plugin found. Anomaly 014 will use Citizens NPCs.");
            startAnomalyCheckScheduler();
        } else {
            plugin.getLogger().warning("Citizens plugin not found! Anomaly 014 will not spawn player-like NPCs.");
        }
    }

    /**
     * Only makes sure the file exists; a failed create is logged and later loads simply see an
     * empty configuration.
     */
    private void setupAnomalyConfig() {
        this.anomaliesConfigFile = new File(plugin.getDataFolder(), "anomalies.yml");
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
     * Reads the file from disk on every call, so each caller gets a fresh copy and must pass it to
     * saveAnomalyConfig for its changes to persist.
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
     * Each player has a file named by UUID under a players folder, created empty on first use; the
     * configuration is reloaded from disk each time, even from the ten-second check.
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
     * Rebuilds the same path as getPlayerConfig, so both must change together.
     */
    private void savePlayerConfig(Player player, FileConfiguration config) {
        File playerFile = new File(plugin.getDataFolder() + File.separator + "players", player.getUniqueId() + ".yml");
        try {
            config.save(playerFile);
        } catch (IOException e) {
            plugin.getLogger().severe("Could not save player file for " + player.getName() + ": " + e.getMessage());
        }
    }

    private void startAnomalyCheckScheduler() {
        new BukkitRunnable() {
            @Override
            public void run() {
                long currentTime = System.currentTimeMillis();

                // Cleanup expired anomalies (3 minutes)
                List<Location> expiredAnomalies = new ArrayList<>();
                // Expired keys are collected first and removed afterwards, because cleanupAnomaly
                // removes map entries and doing that while streaming the map would break the
                // iteration.
                activeAnomalyBySignLocation.entrySet().stream()
                        .filter(entry -> (currentTime - entry.getValue().getCreationTime()) > 180000L)
                        .map(Map.Entry::getKey)
                        .forEach(expiredAnomalies::add);

                for (Location loc : expiredAnomalies) {
                    plugin.getLogger().info("Cleaning up expired Anomaly 014 at " + loc.toVector().toString());
                    cleanupAnomaly(loc);
                }

                // Check for new anomaly triggers
                for (Player player : Bukkit.getOnlinePlayers()) {
                    FileConfiguration playerConfig = getPlayerConfig(player);
                    // Players who have already studied the anomaly are never chosen again.
                    if (playerConfig.getBoolean("studied_anomalies.014.studied", false)) {
                        continue;
                    }

                    // A copy of the values is iterated, so the map is not walked directly while
                    // this check runs.
                    List<AnomalyState> currentActiveAnomalies = new ArrayList<>(activeAnomalyBySignLocation.values());
                    boolean anomalyNearPlayer = false;
                    for (AnomalyState state : currentActiveAnomalies) {
                        // 400 is 20 squared, so only an anomaly of this player's own within 20
                        // blocks in the same world blocks a new roll.
                        if (state.getRoomCenter().getWorld().equals(player.getWorld()) &&
                                state.getRoomCenter().distanceSquared(player.getLocation()) < 400 &&
                                state.getInitiatorPlayerUUID().equals(player.getUniqueId())) {
                            anomalyNearPlayer = true;
                            break;
                        }
                    }

                    if (player.getLocation().getY() < 20 && !anomalyNearPlayer) {
                        // At 0.0009 per ten-second check, an eligible player waits on average
                        // about 1111 checks, roughly three hours of play below Y 20.
                        if (random.nextDouble() < 0.0009) { // Small chance to trigger
                            triggerAnomaly(player);
                        }
                    }
                }
            }
        }.runTaskTimer(plugin, 200L, 200L); // Runs every 10 seconds (200 ticks)
    }

    private void triggerAnomaly(Player player) {
        // Without Citizens there is no NPC to spawn, so nothing happens.
        if (npcRegistry == null) return;

        List<Player> onlinePlayers = new ArrayList<>(Bukkit.getOnlinePlayers());
        onlinePlayers.remove(player);

        // The NPC borrows another online player's name, so a lone player never triggers it.
        if (onlinePlayers.isEmpty()) return;

        // Ensure only one anomaly can be active per initiating player
        for (AnomalyState state : activeAnomalyBySignLocation.values()) {
            if (state.getInitiatorPlayerUUID().equals(player.getUniqueId())) {
                plugin.getLogger().info("Player " + player.getName() + " already has an active Anomaly 014 instance. Not triggering a new one.");
                return;
            }
        }

        // The index comes from the list that excludes the initiator, so the message never names
        // the player it is sent to.
        Player randomPlayer = onlinePlayers.get(random.nextInt(onlinePlayers.size()));
        String npcName = randomPlayer.getName();
        String helpMessage = helpMessages[random.nextInt(helpMessages.length)];

        player.sendMessage(customPlayerMessageFormat + npcName + ChatColor.DARK_GRAY + ": " + ChatColor.WHITE + helpMessage);

        Location roomCenter = generateAnomalyRoom(player.getLocation());
        if (roomCenter == null) return;

        NPC npc = npcRegistry.createNPC(EntityType.PLAYER, npcName);
        npc.setProtected(true);
        // Offsets shift the NPC half a block on X and Z and one block down from the room center.
        npc.spawn(roomCenter.clone().add(0.5, -1, 0.5));

        // Place sign one block below and two blocks north of the room center, facing south.
        // The block location is used as key so it matches the clicked sign's location.
        Location signBlockLoc = roomCenter.clone().add(0, -1, -2).getBlock().getLocation();
        Block signBlock = signBlockLoc.getBlock();
        signBlock.setType(Material.OAK_WALL_SIGN);

        // The placed block's data is checked before use, and setBlockData writes the new facing
        // back, since changing the data object alone does not alter the block.
        if (signBlock.getBlockData() instanceof WallSign wallSignData) {
            wallSignData.setFacing(BlockFace.SOUTH);
            signBlock.setBlockData(wallSignData);
        }

        // Lines and the tag only reach the world after update() below.
        Sign sign = (Sign) signBlock.getState();
        sign.setLine(0, ChatColor.BLACK + "Let's start a game,");
        sign.setLine(1, ChatColor.BLACK + player.getName() + "!");
        sign.setLine(2, ChatColor.BLACK + ":)");
        // The byte value is never read; the click handler only tests whether the key is present.
        sign.getPersistentDataContainer().set(anomaly014SignTag, PersistentDataType.BYTE, (byte) 1);
        sign.update();

        AnomalyState currentState = new AnomalyState(roomCenter, npc.getUniqueId(), signBlockLoc, player.getUniqueId());
        // The state records this player as initiator, which blocks any further trigger for them
        // until cleanup removes the entry.
        activeAnomalyBySignLocation.put(signBlockLoc, currentState);

        startLookAtNPCTask(player, npc.getUniqueId(), roomCenter, signBlockLoc);
    }

    /**
     * Polls every 10 ticks, half a second, from spawn until the initiator looks at the NPC or the
     * anomaly is gone.
     */
    private void startLookAtNPCTask(Player player, UUID npcUUID, Location roomCenter, Location signLocation) {
        new BukkitRunnable() {
            // 16 is 4 squared: the gaze check only runs while the player is within 4 blocks of the
            // room center.
            private static final double ACTIVATION_RADIUS_SQUARED = 16;

            @Override
            public void run() {
                // A missing entry means the anomaly was cleaned up by expiry or a sign click, so
                // the task ends itself.
                if (!activeAnomalyBySignLocation.containsKey(signLocation)) {
                    cancel();
                    return;
                }

                NPC npc = npcRegistry.getByUniqueId(npcUUID);
                // If the NPC was removed or despawned by other means, the whole anomaly is torn
                // down, sign included.
                if (npc == null || !npc.isSpawned() || npc.getEntity() == null || !(npc.getEntity() instanceof LivingEntity)) {
                    cleanupAnomaly(signLocation);
                    cancel();
                    return;
                }

                LivingEntity npcLivingEntity = (LivingEntity) npc.getEntity();

                if (!player.getWorld().equals(roomCenter.getWorld()) || player.getLocation().distanceSquared(roomCenter) > ACTIVATION_RADIUS_SQUARED) {
                    return;
                }

                if (isLookingAt(player, npcLivingEntity.getEyeLocation())) {
                    // Only the NPC is destroyed; the map entry and sign stay until the sign is
                    // clicked or the three-minute expiry runs.
                    npc.destroy();
                    player.playSound(player.getLocation(), Sound.ENTITY_ENDERMAN_STARE, 1.0f, 0.8f);
                    player.getWorld().playSound(npcLivingEntity.getEyeLocation(), Sound.AMBIENT_CAVE, 1.0f, 0.5f);
                    cancel();
                }
            }
        }.runTaskTimer(plugin, 10L, 10L);
    }

    /**
     * Both vectors are unit length, so the dot product is the cosine of the angle between gaze and
     * target; 0.95 is the cosine of about 18 degrees, so the target must lie within that cone
     * around the crosshair.
     */
    private boolean isLookingAt(Player player, Location target) {
        Vector toTarget = target.toVector().subtract(player.getEyeLocation().toVector()).normalize();
        return toTarget.dot(player.getEyeLocation().getDirection()) > 0.95;
    }

    private Location generateAnomalyRoom(Location playerLoc) {
        // nextInt(15) gives 0 to 14, so each horizontal offset lies between -7 and 7 blocks.
        int offsetX = random.nextInt(15) - 7;
        int offsetZ = random.nextInt(15) - 7;

        Location roomCenter = playerLoc.clone().add(offsetX, 0, offsetZ);
        roomCenter.setY(playerLoc.getY());

        // The center is kept at least 5 above the world's minimum height and at most 250, so the
        // cube stays inside the build range.
        if (roomCenter.getY() < roomCenter.getWorld().getMinHeight() + 5) roomCenter.setY(roomCenter.getWorld().getMinHeight() + 5);
        if (roomCenter.getY() > 250) roomCenter.setY(250);

        int roomSize = 5;
        // The corner sits 2.5 blocks below the center on each axis; a center at x 10.3 gives
        // corner 7.8 and blocks 7 to 11, five in all.
        Location minCorner = roomCenter.clone().subtract(roomSize / 2.0, roomSize / 2.0, roomSize / 2.0);

        // Overwrites every block in the 5 by 5 by 5 cube whatever it held: the outer shell becomes
        // stone and the inner 3 by 3 by 3 becomes air.
        for (int x = 0; x < roomSize; x++) {
            for (int y = 0; y < roomSize; y++) {
                for (int z = 0; z < roomSize; z++) {
                    Block block = minCorner.clone().add(x, y, z).getBlock();
                    if (x == 0 || x == roomSize - 1 || y == 0 || y == roomSize - 1 || z == 0 || z == roomSize - 1) {
                        block.setType(Material.STONE);
                    } else {
                        block.setType(Material.AIR);
                    }
                }
            }
        }

        // Clear a two-block-high opening south of the room center
        Location entranceBottom = roomCenter.clone().add(0, -1, roomSize / 2.0 - 1);
        entranceBottom.getBlock().setType(Material.AIR);
        entranceBottom.clone().add(0, 1, 0).getBlock().setType(Material.AIR);

        // Every path through this method returns a location.
        return roomCenter;
    }

    @EventHandler
    public void onPlayerClickSign(PlayerInteractEvent event) {
        // Only right-clicks on a block count; air clicks and left-clicks pass through untouched.
        if (event.getAction() != Action.RIGHT_CLICK_BLOCK || event.getClickedBlock() == null) return;

        if (event.getClickedBlock().getState() instanceof Sign sign) {
            // Any player who clicks the tagged sign, not only the initiator, takes the study.
            if (!sign.getPersistentDataContainer().has(anomaly014SignTag, PersistentDataType.BYTE)) return;

            Player player = event.getPlayer();
            event.setCancelled(true); // Cancel the event to prevent vanilla sign editing.

            final String anomalyCode = "014";
            FileConfiguration playerConfig = getPlayerConfig(player);

            ConfigurationSection playerAnomalySection = playerConfig.getConfigurationSection("studied_anomalies." + anomalyCode);

            // A repeat study gives no credit but still removes the sign and any anomaly keyed to
            // it.
            if (playerAnomalySection != null && playerAnomalySection.getBoolean("studied", false)) {
                player.sendMessage(this.prefix + ChatColor.DARK_GRAY + "Anomaly " + "AN-" + anomalyCode + " has already been added to your journal.");
                cleanupAnomaly(sign.getLocation());
                return;
            }

            if (playerAnomalySection == null) {
                playerAnomalySection = playerConfig.createSection("studied_anomalies." + anomalyCode);
            }

            playerAnomalySection.set("studied", true);
            // The study is saved before the global record is touched, so it persists even if the
            // shared file later fails to save.
            savePlayerConfig(player, playerConfig);

            player.sendMessage(this.prefix + ChatColor.GRAY + "You have studied anomaly " + ChatColor.DARK_RED + "AN-" + anomalyCode + ChatColor.GRAY + ".");

            FileConfiguration globalAnomalyConfig = getAnomalyConfig();
            String globalDiscoveredPath = "anomalies." + anomalyCode + ".first_discovered";

            // The first_discovered flag makes the record and broadcast happen once across all
            // players.
            if (!globalAnomalyConfig.getBoolean(globalDiscoveredPath, false)) {
                globalAnomalyConfig.set(globalDiscoveredPath, true);
                globalAnomalyConfig.set("anomalies." + anomalyCode + ".first_discovered_by", player.getName());
                globalAnomalyConfig.set("anomalies." + anomalyCode + ".first_discovered_on", LocalDateTime.now().format(formatter));
                globalAnomalyConfig.set("anomalies." + anomalyCode + ".name", "The Trapped Ghost");
                saveAnomalyConfig(globalAnomalyConfig);
                Bukkit.broadcastMessage(this.prefix + ChatColor.DARK_GRAY + "Anomaly " + "AN-" + anomalyCode + ChatColor.GRAY + " was first studied by " + ChatColor.RED + player.getName() + ChatColor.GRAY + ".");
            }
            // Called after both paths, so the NPC, the sign and the map entry go away whether or
            // not the study was new.
            cleanupAnomaly(sign.getLocation());
        }
    }

    /**
     * Works with no matching map entry: the NPC lookup is skipped and a sign block at the location
     * is still removed.
     */
    private void cleanupAnomaly(Location signLocation) {
        AnomalyState stateToClean = activeAnomalyBySignLocation.remove(signLocation);
        if (stateToClean != null && npcRegistry != null) {
            NPC npc = npcRegistry.getByUniqueId(stateToClean.getNpcUUID());
            if (npc != null) {
                npc.destroy();
            }
        }
        Block signBlock = signLocation.getBlock();
        // The block is checked first so a block that has already changed is not replaced with air.
        if (signBlock.getState() instanceof Sign) {
            signBlock.setType(Material.AIR);
        }
    }

    /**
     * Snapshot of one anomaly, fixed at construction.
     */
    private static class AnomalyState {
        private final Location roomCenter;
        private final UUID npcUUID;
        private final Location signLocation;
        private final UUID initiatorPlayerUUID;
        private final long creationTime;

        public AnomalyState(Location roomCenter, UUID npcUUID, Location signLocation, UUID initiatorPlayerUUID) {
            this.roomCenter = roomCenter;
            this.npcUUID = npcUUID;
            this.signLocation = signLocation;
            this.initiatorPlayerUUID = initiatorPlayerUUID;
            // Set once at construction; the repeating check compares it to the current time and
            // expires the anomaly after 180000 ms.
            this.creationTime = System.currentTimeMillis();
        }

        public Location getRoomCenter() {
            return roomCenter;
        }

        public UUID getNpcUUID() {
            return npcUUID;
        }

        public Location getSignLocation() {
            return signLocation;
        }

        public UUID getInitiatorPlayerUUID() {
            return initiatorPlayerUUID;
        }

        public long getCreationTime() {
            return creationTime;
        }
    }
}
