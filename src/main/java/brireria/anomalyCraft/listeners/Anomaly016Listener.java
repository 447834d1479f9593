/*
 * Runs an encounter in which a Citizens player NPC, named after another online player, appears
 * behind a qualifying player, follows them and keeps turning to face them. A repeating task
 * started by the constructor finds eligible players, keeps their current encounter going or rolls
 * a chance for a new one. Encounter state lives in one map keyed by the target player's UUID,
 * which the repeating task, the head-turning task, the right-click handler and the quit handler
 * all read or change. Right-clicking the NPC with the named book ends the encounter, plays effects
 * and records the study in the player's YAML file and in anomalies.yml.
 */
package brireria.anomalyCraft.listeners;

import java.io.File;
import java.io.IOException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.stream.Collectors;

import net.citizensnpcs.api.CitizensAPI;
import net.citizensnpcs.api.event.NPCRightClickEvent;
import net.citizensnpcs.api.npc.NPC;
import net.citizensnpcs.api.npc.NPCRegistry;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Enderman;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.util.Vector;

public class Anomaly016Listener implements Listener {

    private final JavaPlugin plugin;
    private final String prefix = ChatColor.GRAY + "[" + ChatColor.DARK_RED + "Anomaly" + ChatColor.RED +
            "Craft" + ChatColor.GRAY + "]" + ChatColor.WHITE + " ";
    private final String customPlayerMessageFormat = ChatColor.DARK_GRAY + "[" + ChatColor.RED + "L" + ChatColor.DARK_GRAY + "] " +
            ChatColor.DARK_GRAY + "[" + ChatColor.WHITE + "Player" + ChatColor.DARK_GRAY + "] " +
            ChatColor.WHITE;

    private final Random random = new Random();
    private final DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    /**
     * Holds at most one encounter per target player. An entry is removed on a successful study, on
     * quit, or when the repeating task finds its NPC gone; removing it also stops that NPC's
     * head-turning task.
     */
    private final Map<UUID, Anomaly016State> activeAnomaly016Instances = new HashMap<>();
    /**
     * Stays null when Citizens is absent, and the repeating task is then never started.
     */
    private NPCRegistry npcRegistry;

    private final String[] observerPhrases = {
            "Don't mind me, I just want to see what you're doing",
            "Just watching",
            "Interesting...",
            "Go on, I'm curious",
            "Why are you doing that?",
            "Something has changed..."
    };

    /**
     * Compared with distanceSquared so no square root is taken: a player 3 blocks away gives 9 and
     * is in range, while 5 blocks gives 25 and is not.
     */
    private static final double ACTIVATION_RADIUS_SQUARED = 16.0; // 4 blocks squared

    public Anomaly016Listener(JavaPlugin plugin) {
        this.plugin = plugin;
        // Citizens' presence is checked before CitizensAPI is used, so the registry is only
        // fetched when the plugin is loaded.
        if (Bukkit.getPluginManager().getPlugin("Citizens") != null) {
            this.npcRegistry = CitizensAPI.getNPCRegistry();
            plugin.getLogger().info("Citizens plugin found. Anomaly 016 will use Citizens NPCs.");
            startAnomaly016Scheduler();
        } else {
            plugin.getLogger().warning("Citizens plugin not found! Anomaly 016 will not function correctly.");
        }
    }

    // --- Data Management Helpers ---
    private FileConfiguration getPlayerConfig(Player player) {
        // Each call rereads the file from disk, so callers see whatever was last saved. A missing
        // file is first created empty, together with the players folder.
        File playerFile = new File(plugin.getDataFolder(), "players/" + player.getUniqueId() + ".yml");
        if (!playerFile.exists()) {
            playerFile.getParentFile().mkdirs();
            try { playerFile.createNewFile(); } catch (IOException e) {
                plugin.getLogger().severe("Could not create player file for " + player.getName() + ": " + e.getMessage());
            }
        }
        return YamlConfiguration.loadConfiguration(playerFile);
    }

    private void savePlayerConfig(Player player, FileConfiguration config) {
        File playerFile = new File(plugin.getDataFolder(), "players/" + player.getUniqueId() + ".yml");
        try { config.save(playerFile); } catch (IOException e) {
            plugin.getLogger().severe("Could not save player file for " + player.getName() + ": " + e.getMessage());
        }
    }

    private FileConfiguration getAnomalyConfig() {
        // Unlike the player file, anomalies.yml is not created here; only saveAnomalyConfig writes
        // it.
        File anomaliesConfigFile = new File(plugin.getDataFolder(), "anomalies.yml");
        return YamlConfiguration.loadConfiguration(anomaliesConfigFile);
    }

    private void saveAnomalyConfig(FileConfiguration config) {
        File anomaliesConfigFile = new File(plugin.getDataFolder(), "anomalies.yml");
        try { config.save(anomaliesConfigFile); } catch (IOException e) {
            plugin.getLogger().severe("Could not save anomalies.yml: " + e.getMessage());
        }
    }
    // --- End Data Management Helpers ---


    private void startAnomaly016Scheduler() {
        // Runs on the main thread every 100 ticks (5 seconds at 20 ticks per second), starting
        // after a 100-tick delay, and reads every online player's file on each pass.
        new BukkitRunnable() {
            @Override
            public void run() {
                for (Player player : Bukkit.getOnlinePlayers()) {
                    FileConfiguration playerConfig = getPlayerConfig(player); // Use helper

                    // A player is eligible only after studying 014 and until they have studied
                    // 016.
                    if (playerConfig.getBoolean("studied_anomalies.014.studied", false) && !playerConfig.getBoolean("studied_anomalies.016.studied", false)) {

                        if (activeAnomaly016Instances.containsKey(player.getUniqueId())) {
                            Anomaly016State state = activeAnomaly016Instances.get(player.getUniqueId());
                            NPC npc = npcRegistry.getByUniqueId(state.getNpcUUID());
                            if (npc != null && npc.isSpawned()) {
                                if (npc.getNavigator().getTargetAsLocation() == null || !npc.getNavigator().getTargetAsLocation().equals(player.getLocation())) {
                                    npc.getNavigator().setTarget(player, false);
                                }
                                // Called on every pass, but it returns at once while a look task
                                // is still running, so in practice it only restarts a task that
                                // has cancelled itself.
                                startNpcHeadLookAtPlayerTask(player.getUniqueId(), npc.getUniqueId());
                                // Skips the trigger roll below, so a player with a live NPC never
                                // gets a second one.
                                continue;
                            } else {
                                // A stale entry is cleared so a new encounter may be rolled in
                                // this same pass.
                                if (npc != null) npc.destroy();
                                activeAnomaly016Instances.remove(player.getUniqueId());
                            }
                        }

                        // Only in-world daytime (time 1 to 12999) qualifies. At 0.0005 per
                        // 5-second pass, an eligible player waits about 2000 passes, roughly 2.8
                        // hours of daytime, on average.
                        if (player.getWorld().getTime() < 13000 && player.getWorld().getTime() > 0 && random.nextDouble() < 0.0005) {
                            triggerAnomaly016(player);
                        }
                    }
                }
            }
        }.runTaskTimer(plugin, 100L, 100L);
    }

    private void triggerAnomaly016(Player player) {
        if (npcRegistry == null) {
            plugin.getLogger().warning("Citizens plugin not found, Anomaly 016 cannot be triggered.");
            return;
        }

        List<Player> otherOnlinePlayers = Bukkit.getOnlinePlayers().stream()
                .filter(p -> !p.getUniqueId().equals(player.getUniqueId()))
                .collect(Collectors.toList());

        // The NPC takes another player's name, so a player who is alone online gets no encounter.
        if (otherOnlinePlayers.isEmpty()) {
            plugin.getLogger().warning("No other online players to use for Anomaly 016 NPC skin.");
            return;
        }

        Player randomOnlinePlayer = otherOnlinePlayers.get(random.nextInt(otherOnlinePlayers.size()));
        String npcName = randomOnlinePlayer.getName();

        Location playerLoc = player.getLocation();
        // Spawns 3 blocks behind where the player faces; a player at x=100 looking along +X gets
        // x=97. The Y is reset afterwards because pitch also shifts it: looking 45 degrees down
        // gives a direction y of about -0.707, and subtracting three times that would lift the
        // spawn about 2.1 blocks.
        Location spawnLoc = playerLoc.clone().subtract(player.getEyeLocation().getDirection().normalize().multiply(3));
        spawnLoc.setY(playerLoc.getY());

        // Both the feet and the head block must be non-solid; otherwise this roll is dropped and a
        // later pass may try again.
        if (spawnLoc.getBlock().getType().isSolid() || spawnLoc.clone().add(0, 1, 0).getBlock().getType().isSolid()) {
            plugin.getLogger().info("Anomaly 016 skipped for " + player.getName() + " due to unsafe spawn location.");
            return;
        }

        NPC npc = npcRegistry.createNPC(EntityType.PLAYER, npcName);
        npc.setProtected(true);
        npc.spawn(spawnLoc);
        // Passing false makes the NPC follow the player rather than attack them.
        npc.getNavigator().setTarget(player, false);

        String phrase = observerPhrases[random.nextInt(observerPhrases.length)];
        player.sendMessage(customPlayerMessageFormat + npcName + ChatColor.DARK_GRAY + ": " + ChatColor.WHITE + phrase);

        // The state must be in the map before startNpcHeadLookAtPlayerTask runs, because that
        // method reads the entry and would fail on a missing one.
        Anomaly016State state = new Anomaly016State(player.getUniqueId(), npc.getUniqueId());
        activeAnomaly016Instances.put(player.getUniqueId(), state);
        plugin.getLogger().info("Anomaly 016 triggered for " + player.getName() + ". NPC " + npc.getName() + " spawned.");

        startNpcHeadLookAtPlayerTask(player.getUniqueId(), npc.getUniqueId());
    }

    private void startNpcHeadLookAtPlayerTask(UUID playerUUID, UUID npcUUID) {
        // Expects an entry for playerUUID to already exist.
        Anomaly016State state = activeAnomaly016Instances.get(playerUUID);
        // Prevents a second look task for the same encounter.
        if (state.getLookTask() != null && !state.getLookTask().isCancelled()) return;
        state.setLookTask(new BukkitRunnable() {
            @Override
            public void run() {
                Player player = Bukkit.getPlayer(playerUUID);
                NPC npc = npcRegistry.getByUniqueId(npcUUID);

                // The task cancels itself once the player leaves, the NPC is gone or not a living
                // entity, or the map entry has been removed.
                if (player == null || !player.isOnline() || npc == null || !npc.isSpawned() ||
                        !(npc.getEntity() instanceof LivingEntity) || !activeAnomaly016Instances.containsKey(playerUUID)) {
                    cancel();
                    return;
                }

                LivingEntity npcEntity = (LivingEntity) npc.getEntity();
                Location npcEyeLocation = npcEntity.getEyeLocation();
                Location playerEyeLocation = player.getEyeLocation();
                // Points from the NPC's eyes to the player's eyes. Teleporting the NPC to its own
                // location with this direction turns it without moving it.
                Vector direction = playerEyeLocation.toVector().subtract(npcEyeLocation.toVector()).normalize();

                Location loc = npcEntity.getLocation();
                loc.setDirection(direction);
                npcEntity.teleport(loc);
            }
        }.runTaskTimer(plugin, 0L, 5L));
    }


    @EventHandler
    public void onNPCRightClick(NPCRightClickEvent event) {
        Player player = event.getClicker();
        NPC clickedNpc = event.getNPC();

        ItemStack itemInHand = player.getInventory().getItemInMainHand();
        // The item must be a book whose display name, with colours stripped and case ignored, is
        // "Book of Anomalies".
        if (itemInHand.getType() != Material.BOOK || !itemInHand.hasItemMeta()) return;
        ItemMeta meta = itemInHand.getItemMeta();
        if (meta == null || !meta.hasDisplayName() || !ChatColor.stripColor(meta.getDisplayName()).equalsIgnoreCase("Book of Anomalies")) return;

        Anomaly016State state = activeAnomaly016Instances.get(player.getUniqueId());
        // Only the NPC tied to the clicking player counts; clicking another player's NPC does
        // nothing.
        if (state == null || !state.getNpcUUID().equals(clickedNpc.getUniqueId())) return;

        // The player must be within 4 blocks and looking at the NPC's eyes; only then is the click
        // cancelled and the study run.
        if (player.getLocation().distanceSquared(clickedNpc.getStoredLocation()) <= ACTIVATION_RADIUS_SQUARED &&
                clickedNpc.getEntity() instanceof LivingEntity &&
                isLookingAt(player, ((LivingEntity)clickedNpc.getEntity()).getEyeLocation())) {
            event.setCancelled(true);
            triggerAnomaly016Study(player, clickedNpc);
        }
    }

    private void triggerAnomaly016Study(Player player, NPC npc) {
        FileConfiguration playerConfig = getPlayerConfig(player);
        // A repeat study only gets a message and leaves the NPC in place.
        if (playerConfig.getBoolean("studied_anomalies.016.studied", false)) {
            player.sendMessage(prefix + ChatColor.DARK_GRAY + "Anomaly AN-016 has already been added to your journal.");
            return;
        }

        player.playSound(player.getLocation(), Sound.ENTITY_GHAST_SCREAM, 1.5f, 0.5f);
        player.getWorld().playSound(npc.getStoredLocation(), Sound.AMBIENT_CAVE, 1.0f, 0.8f);

        // The location is read before destroy so the Enderman can appear where the NPC stood.
        // Removing the map entry also ends the look task on its next run.
        Location npcLoc = npc.getStoredLocation();
        npc.destroy();
        activeAnomaly016Instances.remove(player.getUniqueId());

        // The Enderman stands frozen and silent, showing a red "?", and is removed after 40 ticks
        // (2 seconds) if it still exists.
        Enderman enderman = (Enderman) npcLoc.getWorld().spawnEntity(npcLoc, EntityType.ENDERMAN);
        enderman.setCustomName(ChatColor.RED + "?");
        enderman.setCustomNameVisible(true);
        enderman.setAI(false);
        enderman.setSilent(true);

        new BukkitRunnable() {
            @Override
            public void run() { if (enderman.isValid()) enderman.remove(); }
        }.runTaskLater(plugin, 40L);

        // 140 ticks gives 7 seconds of blindness at level one, with no ambient flag and no
        // particles.
        player.addPotionEffect(new PotionEffect(PotionEffectType.BLINDNESS, 140, 0, false, false));

        String anomalyCode = "016";

        playerConfig = getPlayerConfig(player); // Re-load config to ensure freshness
        // createSection puts a new section at this path, so earlier keys under
        // studied_anomalies.016 are not kept.
        ConfigurationSection playerAnomalySection = playerConfig.createSection("studied_anomalies." + anomalyCode);
        playerAnomalySection.set("studied", true);
        playerAnomalySection.set("discovered_by", player.getName());
        playerAnomalySection.set("discovered_on", LocalDateTime.now().format(formatter));
        savePlayerConfig(player, playerConfig);

        player.sendMessage(prefix + ChatColor.GRAY + "You have studied anomaly " + ChatColor.DARK_RED + "AN-" + anomalyCode + ChatColor.GRAY + ".");

        FileConfiguration globalAnomalyConfig = getAnomalyConfig();
        // Participants are stored by player name, and each name is added only once.
        List<String> globalParticipants = globalAnomalyConfig.getStringList("anomalies." + anomalyCode + ".participants");
        if (!globalParticipants.contains(player.getName())) {
            globalParticipants.add(player.getName());
            globalAnomalyConfig.set("anomalies." + anomalyCode + ".participants", globalParticipants);
        }
        globalAnomalyConfig.set("anomalies." + anomalyCode + ".name", "The Observer");

        String globalDiscoveredPath = "anomalies." + anomalyCode + ".first_discovered";
        // The first-discovery fields are written, and the broadcast sent, only the first time any
        // player studies this anomaly.
        if (!globalAnomalyConfig.getBoolean(globalDiscoveredPath, false)) {
            globalAnomalyConfig.set(globalDiscoveredPath, true);
            globalAnomalyConfig.set("anomalies." + anomalyCode + ".first_discovered_by", player.getName());
            globalAnomalyConfig.set("anomalies." + anomalyCode + ".first_discovered_on", LocalDateTime.now().format(formatter));
            Bukkit.broadcastMessage(prefix + ChatColor.DARK_GRAY + "Anomaly AN-" + anomalyCode + ChatColor.GRAY +
                    " was first studied by " + ChatColor.RED + player.getName() + ChatColor.GRAY + ".");
        }
        saveAnomalyConfig(globalAnomalyConfig);

        plugin.getLogger().info("Anomaly 016 studied by " + player.getName());
    }

    private boolean isLookingAt(Player player, Location target) {
        // True when the angle between the look direction and the line to the target is under about
        // 18 degrees, since the cosine of that angle must exceed 0.95; at 20 degrees the cosine is
        // about 0.94 and fails.
        return target.toVector().subtract(player.getEyeLocation().toVector()).normalize()
                .dot(player.getEyeLocation().getDirection()) > 0.95;
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        Player player = event.getPlayer();
        // remove both returns and clears the entry, so the look task also cancels itself on its
        // next run.
        Anomaly016State state = activeAnomaly016Instances.remove(player.getUniqueId());
        if (state != null) {
            NPC npc = npcRegistry.getByUniqueId(state.getNpcUUID());
            if (npc != null) {
                npc.destroy();
                plugin.getLogger().info("Anomaly 016 NPC for " + player.getName() + " destroyed on quit.");
            }
        }
    }

    /**
     * Links one target player to the NPC following them, along with the task that turns the NPC's
     * head.
     */
    private static class Anomaly016State {
        private final UUID targetPlayerUUID;
        private final UUID npcUUID;
        /**
         * Null until the first look task starts, and replaced when a cancelled task is restarted.
         */
        private BukkitTask lookTask;

        public Anomaly016State(UUID targetPlayerUUID, UUID npcUUID) {
            this.targetPlayerUUID = targetPlayerUUID;
            this.npcUUID = npcUUID;
        }

        public UUID getTargetPlayerUUID() { return targetPlayerUUID; }
        public UUID getNpcUUID() { return npcUUID; }
        public BukkitTask getLookTask() { return lookTask; }
        public void setLookTask(BukkitTask lookTask) { this.lookTask = lookTask; }
    }
}
