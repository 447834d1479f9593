/*
 * Runs a rare night-time encounter in which a Citizens cat NPC spawns near a player who has
 * studied anomaly 014 but not 017, then follows them until they right-click it with the anomaly
 * book. A repeating task started by the constructor visits each online player, keeps any existing
 * cat pathing toward them, and otherwise may roll to spawn a new one. The in-memory map from
 * player UUID to cat state is shared by that task, the click handler and the quit handler. A
 * successful study replaces the cat with a short-lived enderman, blinds the player, and records
 * the result in the player's YAML file and in anomalies.yml. Study progress lives only in those
 * files, which are reread from disk on every check.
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

public class Anomaly017Listener implements Listener {

    private final JavaPlugin plugin;
    private final String prefix = ChatColor.GRAY + "[" + ChatColor.DARK_RED + "Anomaly" + ChatColor.RED + "Craft" + ChatColor.GRAY + "]" + ChatColor.WHITE + " ";
    private final Random random = new Random();
    /**
     * Gives the discovered_on and first_discovered_on values as local server time, to the second.
     */
    private final DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    // State tracking for active Anomaly 017 instances
    private final Map<UUID, Anomaly017State> activeAnomaly017Instances = new HashMap<>();
    /**
     * Stays null when Citizens is absent. Only triggerAnomaly017 adds map entries, and it refuses
     * to run in that case, so a non-null state always implies a non-null registry.
     */
    private NPCRegistry npcRegistry;

    /**
     * playSpookyCatSound picks uniformly from these.
     */
    private final Sound[] spookyCatSounds = {
            Sound.ENTITY_GHAST_SCREAM,
            Sound.AMBIENT_CAVE,
            Sound.ENTITY_ENDERMAN_STARE,
            Sound.ENTITY_ZOMBIE_AMBIENT,
            Sound.ENTITY_VEX_AMBIENT
    };

    /**
     * Equals 16 and is compared with distanceSquared, which avoids a square root. A player 3
     * blocks away gives 9 and passes; one 5 blocks away gives 25 and fails.
     */
    private static final double ACTIVATION_RADIUS_SQUARED = 4.0 * 4.0;

    /**
     * Citizens is looked up by plugin name. Without it no timer starts, so no cat ever spawns, and
     * both handlers only ever see an empty map.
     */
    public Anomaly017Listener(JavaPlugin plugin) {
        this.plugin = plugin;
        if (Bukkit.getPluginManager().getPlugin("Citizens") != null) {
            this.npcRegistry = CitizensAPI.getNPCRegistry();
            plugin.getLogger().info("Citizens plugin found. Anomaly 017 will use Citizens NPCs.");
            startAnomaly017Scheduler();
        } else {
            plugin.getLogger().warning("Citizens plugin not found! Anomaly 017 will not function correctly.");
        }
    }

    // --- Storage Helpers ---

    private FileConfiguration getPlayerConfig(Player player) {
        // Uses one file per player, keyed by UUID, so progress survives name changes. A missing
        // file is created empty along with its folder. If creation fails, the error is logged and
        // loading still goes ahead.
        File playerFile = new File(plugin.getDataFolder(), "players/" + player.getUniqueId() + ".yml");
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
     * Writes the whole configuration back to the path getPlayerConfig reads. Failures are only
     * logged, so the caller cannot tell whether the save succeeded.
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
     * Reads anomalies.yml again on every call, with no cache, so changes persist only through
     * saveAnomalyConfig.
     */
    private FileConfiguration getAnomalyConfig() {
        File anomaliesConfigFile = new File(plugin.getDataFolder(), "anomalies.yml");
        return YamlConfiguration.loadConfiguration(anomaliesConfigFile);
    }

    private void saveAnomalyConfig(FileConfiguration config) {
        File anomaliesConfigFile = new File(plugin.getDataFolder(), "anomalies.yml");
        try {
            config.save(anomaliesConfigFile);
        } catch (IOException e) {
            plugin.getLogger().severe("Could not save anomalies.yml: " + e.getMessage());
        }
    }

    /**
     * First runs after 100 ticks and then every 100 ticks. It runs synchronously on the server
     * thread, as the event handlers do, which is why they can share a plain HashMap.
     */
    private void startAnomaly017Scheduler() {
        new BukkitRunnable() {
            @Override
            public void run() {
                for (Player player : Bukkit.getOnlinePlayers()) {
                    FileConfiguration playerConfig = getPlayerConfig(player);
                    // Each pass reads every online player's file from disk.
                    if (playerConfig.getBoolean("studied_anomalies.017.studied", false)) {
                        continue;
                    }

                    // Anomaly 017 can only appear after 014 has been studied
                    if (!playerConfig.getBoolean("studied_anomalies.014.studied", false)) {
                        continue;
                    }

                    // If the cat is still spawned, it is re-targeted, may make a sound, and the
                    // spawn roll is skipped. Otherwise any leftover NPC is destroyed and the entry
                    // dropped, so the roll below can spawn a fresh cat in the same pass.
                    if (activeAnomaly017Instances.containsKey(player.getUniqueId())) {
                        Anomaly017State state = activeAnomaly017Instances.get(player.getUniqueId());
                        NPC npc = npcRegistry.getByUniqueId(state.getNpcUUID());
                        if (npc != null && npc.isSpawned()) {
                            npc.getNavigator().setTarget(player, true);
                            playSpookyCatSound(npc.getStoredLocation());
                            continue;
                        } else {
                            if (npc != null) npc.destroy();
                            activeAnomaly017Instances.remove(player.getUniqueId());
                        }
                    }

                    long time = player.getWorld().getTime();
                    // Ticks 1001 to 12999 count as day. A time of 14000 or 500 counts as night.
                    boolean isDaytime = time < 13000 && time > 1000;

                    // The chance is 0.0005 per pass, so a player waits on average 2000 night-time
                    // passes before a spawn.
                    if (!isDaytime && random.nextDouble() < 0.0005) {
                        triggerAnomaly017(player);
                    }
                }
            }
        }.runTaskTimer(plugin, 100L, 100L);
    }

    /**
     * Sounds play on 20% of calls, with pitch from 0.75 up to just below 1.25.
     */
    private void playSpookyCatSound(Location loc) {
        if (random.nextDouble() < 0.2) {
            Sound sound = spookyCatSounds[random.nextInt(spookyCatSounds.length)];
            loc.getWorld().playSound(loc, sound, 1f, random.nextFloat() * 0.5f + 0.75f);
        }
    }

    private void triggerAnomaly017(Player player) {
        if (npcRegistry == null) {
            plugin.getLogger().warning("Citizens plugin not found, Anomaly 017 cannot be triggered.");
            return;
        }

        Location playerLoc = player.getLocation();
        // Offsets x and z by a value in [-3, 3) each. Y is held at the player's feet, so the cat
        // starts on the player's level.
        Location spawnLoc = playerLoc.clone().add(random.nextDouble() * 6 - 3, 0, random.nextDouble() * 6 - 3);
        spawnLoc.setY(playerLoc.getY());

        // The feet block and the head block must both be non-solid. Otherwise this attempt is
        // dropped, and only a later random roll can retry.
        if (spawnLoc.getBlock().getType().isSolid() || spawnLoc.clone().add(0, 1, 0).getBlock().getType().isSolid()) {
            plugin.getLogger().info("Anomaly 017 skipped for " + player.getName() + " due to unsafe spawn location.");
            return;
        }

        NPC npc = npcRegistry.createNPC(EntityType.CAT, "");
        npc.setProtected(true);
        npc.spawn(spawnLoc);

        // The scheduler repeats this targeting on every pass while the cat stays spawned.
        npc.getNavigator().setTarget(player, true);

        Anomaly017State state = new Anomaly017State(player.getUniqueId(), npc.getUniqueId());
        activeAnomaly017Instances.put(player.getUniqueId(), state);

        plugin.getLogger().info("Anomaly 017 triggered for " + player.getName() + ". Cat NPC spawned at " + spawnLoc);
    }

    @EventHandler
    public void onNPCRightClick(NPCRightClickEvent event) {
        Player player = event.getClicker();
        NPC clickedNpc = event.getNPC();

        ItemStack itemInHand = player.getInventory().getItemInMainHand();
        // Needs a plain BOOK in the main hand whose colour-stripped display name matches "Book of
        // Anomalies", ignoring case, as createAnomalyBook produces. Other books and the off hand
        // are ignored.
        if (itemInHand.getType() != Material.BOOK) {
            return;
        }

        if (!itemInHand.hasItemMeta()) {
            return;
        }

        ItemMeta meta = itemInHand.getItemMeta();
        if (meta == null || !meta.hasDisplayName() || !ChatColor.stripColor(meta.getDisplayName()).equalsIgnoreCase("Book of Anomalies")) {
            return;
        }

        Anomaly017State state = activeAnomaly017Instances.get(player.getUniqueId());
        // Only the cat tied to the clicker counts. Clicking another player's cat finds no state,
        // or a state with a different NPC UUID.
        if (state != null && state.getNpcUUID().equals(clickedNpc.getUniqueId()) && clickedNpc.getEntity().getType() == EntityType.CAT) {
            if (player.getLocation().distanceSquared(clickedNpc.getStoredLocation()) <= ACTIVATION_RADIUS_SQUARED) {
                if (clickedNpc.getEntity() instanceof LivingEntity && isLookingAt(player, ((LivingEntity) clickedNpc.getEntity()).getEyeLocation())) {
                    // The click is cancelled only when every check passes, so other NPC click
                    // handling runs in all other cases.
                    event.setCancelled(true);
                    triggerAnomaly017Study(player, clickedNpc);
                }
            }
        }
    }

    private void triggerAnomaly017Study(Player player, NPC npc) {
        FileConfiguration playerConfig = getPlayerConfig(player);

        // Repeats the scheduler's check so an already-recorded study gets a message instead of
        // being written again.
        if (playerConfig.getBoolean("studied_anomalies.017.studied", false)) {
            player.sendMessage(prefix + ChatColor.DARK_GRAY + "Anomaly AN-017 has already been added to your journal.");
            return;
        }

        player.playSound(player.getLocation(), Sound.ENTITY_GHAST_SCREAM, 1.5f, 0.5f);
        player.getWorld().playSound(npc.getStoredLocation(), Sound.AMBIENT_CAVE, 1f, 0.8f);

        // The location is captured before destroy because the enderman spawns there.
        Location npcLoc = npc.getStoredLocation();
        npc.destroy();
        activeAnomaly017Instances.remove(player.getUniqueId());

        // The enderman has no AI and makes no sound, and the task below removes it after 40 ticks,
        // about two seconds.
        Enderman enderman = (Enderman) npcLoc.getWorld().spawnEntity(npcLoc, EntityType.ENDERMAN);
        enderman.setCustomName(ChatColor.RED + "?");
        enderman.setCustomNameVisible(true);
        enderman.setAI(false);
        enderman.setSilent(true);

        new BukkitRunnable() {
            @Override
            public void run() {
                if (enderman != null && !enderman.isDead()) {
                    enderman.remove();
                }
            }
        }.runTaskLater(plugin, 40L);

        // Lasts 7 * 20 = 140 ticks, at amplifier 0, with ambient and particles both off.
        player.addPotionEffect(new PotionEffect(PotionEffectType.BLINDNESS, 7 * 20, 0, false, false));

        String anomalyCode = "017";

        // Rereads the file so the write starts from its current content, not from the copy loaded
        // at the top of the method.
        playerConfig = getPlayerConfig(player);
        ConfigurationSection playerAnomalySection = playerConfig.getConfigurationSection("studied_anomalies." + anomalyCode);
        if (playerAnomalySection == null) {
            playerAnomalySection = playerConfig.createSection("studied_anomalies." + anomalyCode);
        }
        playerAnomalySection.set("studied", true);
        playerAnomalySection.set("discovered_by", player.getName());
        playerAnomalySection.set("discovered_on", LocalDateTime.now().format(formatter));
        savePlayerConfig(player, playerConfig);

        player.sendMessage(prefix + ChatColor.GRAY + "You have studied anomaly " + ChatColor.DARK_RED + "AN-" + anomalyCode + ChatColor.GRAY + ".");

        FileConfiguration globalAnomalyConfig = getAnomalyConfig();
        List<String> globalParticipants = globalAnomalyConfig.getStringList("anomalies." + anomalyCode + ".participants");

        // Participants are stored by player name, not UUID. Repeat names are skipped, so a renamed
        // player would be added a second time.
        if (!globalParticipants.contains(player.getName())) {
            globalParticipants.add(player.getName());
            globalAnomalyConfig.set("anomalies." + anomalyCode + ".participants", globalParticipants);
        }

        // Set the name for the anomaly
        globalAnomalyConfig.set("anomalies." + anomalyCode + ".name", "Призрак Кошки");

        String globalDiscoveredPath = "anomalies." + anomalyCode + ".first_discovered";
        // The first_discovered flag ensures the broadcast and the first_discovered_by and
        // first_discovered_on fields happen once across all players.
        if (!globalAnomalyConfig.getBoolean(globalDiscoveredPath, false)) {
            globalAnomalyConfig.set(globalDiscoveredPath, true);
            globalAnomalyConfig.set("anomalies." + anomalyCode + ".first_discovered_by", player.getName());
            globalAnomalyConfig.set("anomalies." + anomalyCode + ".first_discovered_on", LocalDateTime.now().format(formatter));
            Bukkit.broadcastMessage(prefix + ChatColor.DARK_GRAY + "Anomaly AN-" + anomalyCode + ChatColor.GRAY + " was first studied by " + ChatColor.RED + player.getName() + ChatColor.GRAY + ".");
        }

        // Saved on every study, because the name line above always writes.
        saveAnomalyConfig(globalAnomalyConfig);
        plugin.getLogger().info("Anomaly 017 studied by " + player.getName());
    }

    /**
     * Produces the book that onNPCRightClick accepts once the colour codes are stripped from its
     * display name.
     */
    public ItemStack createAnomalyBook() {
        ItemStack anomalyBook = new ItemStack(Material.BOOK);
        ItemMeta meta = anomalyBook.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(ChatColor.DARK_RED + "Book of Anomalies");
            List<String> lore = new ArrayList<>();
            lore.add(ChatColor.GRAY + "A mysterious journal that");
            lore.add(ChatColor.GRAY + "reacts to anomalous phenomena.");
            lore.add("");
            lore.add(ChatColor.DARK_AQUA + "Use right-click on entities");
            lore.add(ChatColor.DARK_AQUA + "to study anomalies.");
            meta.setLore(lore);
            anomalyBook.setItemMeta(meta);
        }
        return anomalyBook;
    }

    private boolean isLookingAt(Player player, Location target) {
        // Takes the dot product of the unit vector from eye to target with the view direction.
        // Above 0.95 means within about 18 degrees of the line of sight; looking straight at the
        // target gives 1.
        return target.toVector().subtract(player.getEyeLocation().toVector()).normalize().dot(player.getEyeLocation().getDirection()) > 0.95;
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        Player player = event.getPlayer();
        // remove returns the state and clears the entry whether or not the NPC is still found, and
        // the cat is destroyed so it does not outlive the player's session.
        Anomaly017State state = activeAnomaly017Instances.remove(player.getUniqueId());
        if (state != null) {
            NPC npc = npcRegistry.getByUniqueId(state.getNpcUUID());
            if (npc != null) {
                npc.destroy();
                plugin.getLogger().info("Anomaly 017 NPC for " + player.getName() + " destroyed on quit.");
            }
        }
    }

    /**
     * Holds the player UUID and NPC UUID rather than the NPC itself. The NPC is fetched from the
     * registry each time, so a removed or despawned cat shows up as null or not spawned.
     */
    private static class Anomaly017State {
        private final UUID targetPlayerUUID;
        private final UUID npcUUID;

        public Anomaly017State(UUID targetPlayerUUID, UUID npcUUID) {
            this.targetPlayerUUID = targetPlayerUUID;
            this.npcUUID = npcUUID;
        }

        public UUID getTargetPlayerUUID() { return targetPlayerUUID; }
        public UUID getNpcUUID() { return npcUUID; }
    }
}
