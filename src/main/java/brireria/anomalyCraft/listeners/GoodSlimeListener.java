/*
 * Manages a companion slime that a player spawns from a tagged slime ball. The slime is kept from
 * harming players, from splitting and from fall damage, and its owner can wear it above the head
 * for strong speed and jump effects. Separately, studying it with a named book records the
 * discovery in per-player YAML files and in a shared anomalies.yml. Slimes and owners are
 * recognised only through persistent-data tags, while wearing state lives in two in-memory maps
 * keyed by player UUID. wearSlime fills those maps; cleanupWearingSlime empties them and is
 * reached from sneaking, quitting, the join-time recovery scan and the per-tick follow task
 * itself.
 */
package brireria.anomalyCraft.listeners;

import java.io.File;
import java.io.IOException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Color;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Slime;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityTargetLivingEntityEvent;
import org.bukkit.event.entity.SlimeSplitEvent;
import org.bukkit.event.player.PlayerInteractAtEntityEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerToggleSneakEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.util.Vector;
import org.spigotmc.event.entity.EntityDismountEvent;

public class GoodSlimeListener implements Listener {
    private final JavaPlugin plugin;
    /**
     * Every chat message and broadcast from this listener starts with this prefix; log messages do
     * not.
     */
    private final String prefix = ChatColor.GRAY + "[" + ChatColor.DARK_RED + "Anomaly" + ChatColor.RED + "Craft" + ChatColor.GRAY + "]" + ChatColor.WHITE + " ";
    /**
     * Formats the discovered_on and first_discovered_on values as local date-time text to the
     * second.
     */
    private final DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    /**
     * Marks the slime ball that spawns a companion; only the presence of an INTEGER value is
     * checked, never its number.
     */
    private final NamespacedKey goodSlimeItemKey;
    /**
     * Identifies companion slimes; every handler filters on this tag having an INTEGER value, so a
     * slime tagged with another type is ignored.
     */
    private final NamespacedKey goodSlimeEntityKey;
    /**
     * Holds the owner's UUID as a string; ownership checks compare it by string equality with the
     * player's UUID text.
     */
    private final NamespacedKey goodSlimeOwnerKey;
    private final NamespacedKey parasiteBossKey;
    /**
     * Stored as byte 1 while a slime is worn. Because it is kept on the entity and survives
     * restarts, the join handler can find slimes that were still marked as worn when the in-memory
     * maps were lost.
     */
    private final NamespacedKey isBeingWornKey;

    /**
     * Resolved once in setupAnomalyConfig and reused for every load and save of the shared
     * discovery file.
     */
    private File anomaliesConfigFile;

    /**
     * At most one worn slime per player UUID. Having a key here is what interact, damage and sneak
     * handlers treat as "currently wearing".
     */
    private final Map<UUID, Slime> wearingSlimes = new HashMap<>();
    /**
     * The per-tick follow task for each wearing player; cleanupWearingSlime cancels and removes it
     * together with the wearingSlimes entry.
     */
    private final Map<UUID, BukkitRunnable> slimeMovementTasks = new HashMap<>();

    /**
     * Keys are namespaced by the plugin, so the tags on items and entities stay tied to it; the
     * shared file is created before any handler can run.
     */
    public GoodSlimeListener(JavaPlugin plugin) {
        this.plugin = plugin;
        this.goodSlimeItemKey = new NamespacedKey(plugin, "good_slime_item");
        this.goodSlimeEntityKey = new NamespacedKey(plugin, "good_slime_entity");
        this.goodSlimeOwnerKey = new NamespacedKey(plugin, "good_slime_owner");
        this.parasiteBossKey = new NamespacedKey(plugin, "parasite_boss");
        this.isBeingWornKey = new NamespacedKey(plugin, "is_being_worn");
        setupAnomalyConfig();
    }

    /**
     * Creates the data folder and an empty anomalies.yml when absent. A creation failure is only
     * logged, so construction still succeeds.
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
     * Re-reads the file from disk on every call, with no cached copy; changes reach disk only
     * through saveAnomalyConfig.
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
     * Per-player data lives in players/<uuid>.yml, created empty on first use. savePlayerConfig
     * rebuilds the same path, so the two must change together.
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
     * Overwrites the player's file with the given configuration; a failed save is logged and the
     * in-memory changes are dropped.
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
     * Handles two independent uses of a right click: spawning a companion from the tagged slime
     * ball, and studying a nearby companion with the book while sneaking.
     */
    @EventHandler
    public void onPlayerInteract(PlayerInteractEvent event) {
        // Main hand only, so the off-hand event fired for the same click cannot spawn a second
        // slime. A clicked block is required because it supplies the spawn point.
        if (event.getHand() == EquipmentSlot.HAND && event.getAction() == Action.RIGHT_CLICK_BLOCK) {
            Player player = event.getPlayer();
            ItemStack itemInHand = player.getInventory().getItem(event.getHand());

            if (itemInHand != null && itemInHand.getType() == Material.SLIME_BALL && itemInHand.hasItemMeta()) {
                ItemMeta meta = itemInHand.getItemMeta();
                if (meta != null && meta.getPersistentDataContainer().has(goodSlimeItemKey, PersistentDataType.INTEGER)) {
                    // Cancelled as soon as the item is recognised, even when spawning is then
                    // refused, so the normal block interaction never goes ahead.
                    event.setCancelled(true);
                    boolean hasExistingSlime = false;
                    // Only living entities in the player's current world are scanned, so a
                    // companion in another world is not seen and a further one can be spawned
                    // there.
                    for (LivingEntity entity : player.getWorld().getLivingEntities()) {
                        if (entity instanceof Slime &&
                                entity.getPersistentDataContainer().has(goodSlimeEntityKey, PersistentDataType.INTEGER)) {
                            String ownerIdString = entity.getPersistentDataContainer().get(goodSlimeOwnerKey, PersistentDataType.STRING);
                            if (ownerIdString != null && ownerIdString.equals(player.getUniqueId().toString())) {
                                hasExistingSlime = true;
                                break;
                            }
                        }
                    }

                    if (hasExistingSlime) {
                        player.sendMessage(prefix + ChatColor.YELLOW + "You already have a Good Slime companion!");
                        return;
                    }

                    // Creative and spectator players keep the item. In survival or adventure a
                    // stack of 1 drops to 0 and is used up.
                    if (player.getGameMode() == GameMode.SURVIVAL || player.getGameMode() == GameMode.ADVENTURE) {
                        itemInHand.setAmount(itemInHand.getAmount() - 1);
                    }
                    // Centres the spawn on the clicked block and lifts it one block; a block at
                    // (10, 64, -3) gives (10.5, 65, -2.5).
                    Location spawnLoc = event.getClickedBlock().getLocation().add(0.5, 1, 0.5);
                    spawnGoodSlime(spawnLoc, player);
                    player.sendMessage(prefix + ChatColor.LIGHT_PURPLE + "You have created a Good Slime companion!");
                }
            }
        }
        // Runs even after the first branch for a block click, since that branch returns only when
        // it refuses to spawn. Requiring a sneak keeps this separate from plain clicks.
        if (event.getHand() == EquipmentSlot.HAND && (event.getAction() == Action.RIGHT_CLICK_AIR || event.getAction() == Action.RIGHT_CLICK_BLOCK)) {
            Player player = event.getPlayer();
            ItemStack item = player.getInventory().getItem(event.getHand());
            if (item != null && item.getType() == Material.BOOK && item.hasItemMeta() && player.isSneaking()) {
                ItemMeta meta = item.getItemMeta();
                // Colour codes are stripped before comparing, so any book whose visible name reads
                // exactly this text qualifies.
                if (meta != null && meta.hasDisplayName() && ChatColor.stripColor(meta.getDisplayName()).equals("Book of Anomalies")) {
                    Slime targetSlime = null;
                    // Looks within 3 blocks on each axis and takes the first tagged slime, whoever
                    // owns it.
                    for (Entity entity : player.getNearbyEntities(3, 3, 3)) {
                        if (entity instanceof Slime slime &&
                                slime.getPersistentDataContainer().has(goodSlimeEntityKey, PersistentDataType.INTEGER)) {
                            targetSlime = slime;
                            break;
                        }
                    }

                    if (targetSlime != null) {
                        event.setCancelled(true);
                        // Fixed code shared by the per-player and global records;
                        // onPlayerInteractEntity writes the same keys, so whichever path runs
                        // first marks it studied and the other reports it as already added.
                        String anomalyCode = "023";

                        FileConfiguration playerConfig = getPlayerConfig(player);
                        ConfigurationSection playerAnomalySection = playerConfig.getConfigurationSection("studied_anomalies." + anomalyCode);
                        // Already studied: report it and return without writing either file.
                        if (playerAnomalySection != null && playerAnomalySection.getBoolean("studied", false)) {
                            player.sendMessage(prefix + ChatColor.DARK_GRAY + "Anomaly AN-" + anomalyCode + " has already been added to your journal.");
                            return;
                        }

                        // Created only when missing so that other keys already in an existing
                        // section are kept.
                        if (playerAnomalySection == null) {
                            playerAnomalySection = playerConfig.createSection("studied_anomalies." + anomalyCode);
                        }
                        playerAnomalySection.set("studied", true);
                        playerAnomalySection.set("discovered_by", player.getName());
                        playerAnomalySection.set("discovered_on", LocalDateTime.now().format(formatter));
                        savePlayerConfig(player, playerConfig);
                        player.sendMessage(prefix + ChatColor.DARK_GRAY + "You have studied anomaly " + ChatColor.LIGHT_PURPLE + "AN-" + anomalyCode + ChatColor.DARK_GRAY + ".");

                        // Check if the anomaly has been discovered globally
                        FileConfiguration globalAnomalyConfig = getAnomalyConfig();
                        String globalDiscoveredPath = "anomalies." + anomalyCode + ".first_discovered";
                        // Only the first player to study the code is recorded and announced; later
                        // studies leave the global entry untouched.
                        if (!globalAnomalyConfig.getBoolean(globalDiscoveredPath, false)) {
                            globalAnomalyConfig.set(globalDiscoveredPath, true);
                            globalAnomalyConfig.set("anomalies." + anomalyCode + ".first_discovered_by", player.getName());
                            globalAnomalyConfig.set("anomalies." + anomalyCode + ".first_discovered_on", LocalDateTime.now().format(formatter));
                            globalAnomalyConfig.set("anomalies." + anomalyCode + ".name", "Good Slime");
                            saveAnomalyConfig(globalAnomalyConfig);
                            Bukkit.broadcastMessage(prefix + ChatColor.DARK_GRAY + "Anomaly AN-" + anomalyCode + ChatColor.GRAY + " was first studied by player " + ChatColor.GREEN + player.getName() + ChatColor.GRAY + ".");
                        }
                    }
                }
            }
        }
    }

    /**
     * Lets the owner wear their companion by right-clicking it with an empty main hand.
     */
    @EventHandler
    public void onPlayerInteractAtEntity(PlayerInteractAtEntityEvent event) {
        if (event.getHand() != EquipmentSlot.HAND) {
            return;
        }

        Player player = event.getPlayer();
        // The empty-hand requirement keeps this apart from book study and slime-ball use, which
        // need those items in hand.
        if (player.getInventory().getItemInMainHand().getType() != Material.AIR) {
            return;
        }

        if (event.getRightClicked() instanceof Slime) {
            Slime clickedSlime = (Slime) event.getRightClicked();
            if (clickedSlime.getPersistentDataContainer().has(goodSlimeEntityKey, PersistentDataType.INTEGER)) {
                String ownerIdString = clickedSlime.getPersistentDataContainer().get(goodSlimeOwnerKey, PersistentDataType.STRING);
                // Only the owner can wear it. Others' clicks are neither cancelled nor answered.
                if (ownerIdString != null && ownerIdString.equals(player.getUniqueId().toString())) {
                    event.setCancelled(true);
                    // Refuses a second slime while one is worn. wearSlime repeats this check so
                    // that it is safe on its own.
                    if (wearingSlimes.containsKey(player.getUniqueId())) {
                        player.sendMessage(prefix + ChatColor.YELLOW + "You are already using a slime!");
                        return;
                    }
                    wearSlime(player, clickedSlime);
                }
            }
        }
    }

    /**
     * Spawns and configures a companion with the owner's tag. Nothing returns it; later code finds
     * it again by scanning for tags.
     */
    private void spawnGoodSlime(Location loc, Player owner) {
        World world = loc.getWorld();
        if (world == null) {
            return;
        }

        Slime goodSlime = (Slime) world.spawnEntity(loc, EntityType.SLIME);
        goodSlime.setCustomName(ChatColor.LIGHT_PURPLE + "Good Slime");
        goodSlime.setCustomNameVisible(true);
        goodSlime.setPersistent(true);
        goodSlime.setSize(4);

        // Max health is raised before setHealth, because Bukkit rejects a health value above the
        // current maximum; health is then filled to the effective value.
        goodSlime.getAttribute(Attribute.GENERIC_MAX_HEALTH).setBaseValue(300.0D);
        goodSlime.setHealth(goodSlime.getAttribute(Attribute.GENERIC_MAX_HEALTH).getValue());
        // Zero attack damage, with onGoodSlimeAttack and onGoodSlimeTarget also cancelling any
        // attack on players.
        goodSlime.getAttribute(Attribute.GENERIC_ATTACK_DAMAGE).setBaseValue(0.0D);
        goodSlime.getAttribute(Attribute.GENERIC_MOVEMENT_SPEED).setBaseValue(0.25D);

        goodSlime.setGravity(true);

        goodSlime.getPersistentDataContainer().set(goodSlimeEntityKey, PersistentDataType.INTEGER, 1);
        goodSlime.getPersistentDataContainer().set(goodSlimeOwnerKey, PersistentDataType.STRING, owner.getUniqueId().toString());

        // Persistence plus no despawn at a distance keep the companion loaded across chunk
        // unloads, which the join scan relies on to find worn slimes.
        goodSlime.setRemoveWhenFarAway(false);
        goodSlime.setAI(true);

        // 20 heart particles and 50 pink dust particles of size 1.5, spread up to 0.5 and 1 block
        // around the spawn point.
        world.spawnParticle(Particle.HEART, loc, 20, 0.5, 0.5, 0.5);
        world.spawnParticle(Particle.REDSTONE, loc, 50, 1, 1, 1, new Particle.DustOptions(Color.fromRGB(255, 105, 180), 1.5f));
        world.playSound(loc, Sound.ENTITY_PLAYER_LEVELUP, 1.0f, 1.5f);
        world.playSound(loc, Sound.ENTITY_SLIME_SQUISH, 1.0f, 2.0f);
    }

    /**
     * Also receives entity-attack damage, since EntityDamageByEntityEvent extends
     * EntityDamageEvent. A worn slime takes no damage at all, an unworn companion ignores only
     * falls, and a player wearing one is spared fall damage.
     */
    @EventHandler
    public void onGoodSlimeDamage(EntityDamageEvent event) {
        if (event.getEntity() instanceof Slime) {
            Slime slime = (Slime) event.getEntity();
            if (slime.getPersistentDataContainer().has(goodSlimeEntityKey, PersistentDataType.INTEGER)) {
                // Searches the map's values one by one, matching by entity equality.
                if (wearingSlimes.containsValue(slime)) {
                    event.setCancelled(true);
                    return;
                }
                if (event.getCause() == EntityDamageEvent.DamageCause.FALL) {
                    event.setCancelled(true);
                }
            }
        } else if (event.getEntity() instanceof Player) {
            Player player = (Player) event.getEntity();
            if (wearingSlimes.containsKey(player.getUniqueId())) {
                if (event.getCause() == EntityDamageEvent.DamageCause.FALL) {
                    event.setCancelled(true);
                }
            }
        }
    }

    /**
     * Stops companions from choosing any player as a target, owner or not, and clears the current
     * target as well.
     */
    @EventHandler
    public void onGoodSlimeTarget(EntityTargetLivingEntityEvent event) {
        if (event.getEntity() instanceof Slime) {
            Slime slime = (Slime) event.getEntity();
            if (slime.getPersistentDataContainer().has(goodSlimeEntityKey, PersistentDataType.INTEGER) &&
                    event.getTarget() instanceof Player) {
                event.setCancelled(true);
                slime.setTarget(null);
            }
        }
    }

    /**
     * Cancels any damage a companion deals to a player.
     */
    @EventHandler
    public void onGoodSlimeAttack(EntityDamageByEntityEvent event) {
        if (event.getDamager() instanceof Slime) {
            Slime slime = (Slime) event.getDamager();
            if (slime.getPersistentDataContainer().has(goodSlimeEntityKey, PersistentDataType.INTEGER) &&
                    event.getEntity() instanceof Player) {
                event.setCancelled(true);
            }
        }
    }

    /**
     * A companion never splits when it dies, so no smaller untagged slimes appear.
     */
    @EventHandler
    public void onGoodSlimeSplit(SlimeSplitEvent event) {
        Slime slime = event.getEntity();
        if (slime.getPersistentDataContainer().has(goodSlimeEntityKey, PersistentDataType.INTEGER)) {
            event.setCancelled(true);
        }
    }

    /**
     * Turns the slime into a still, silent size-1 hat that is moved above the player every tick,
     * and boosts the player's speed and jumping. Undone by cleanupWearingSlime.
     */
    private void wearSlime(Player player, Slime slime) {
        if (wearingSlimes.containsKey(player.getUniqueId())) {
            player.sendMessage(prefix + ChatColor.YELLOW + "You are already using a slime!");
            return;
        }

        slime.setAI(false);
        slime.setGravity(false);
        slime.setSilent(true);
        slime.setSize(1);
        slime.getPersistentDataContainer().set(isBeingWornKey, PersistentDataType.BYTE, (byte) 1);

        // runTaskTimer with a delay of 0 first runs on the next tick, after the wearingSlimes
        // entry below has been added. Otherwise the first run would find no entry and stop the
        // task at once.
        BukkitRunnable task = new BukkitRunnable() {
            @Override
            public void run() {
                // Stops itself when the player is offline, the slime is no longer valid, or the
                // map no longer points at this slime. Cleanup runs only in the first two cases,
                // because an unequip has already removed the entry.
                if (!player.isOnline() || !slime.isValid() || !wearingSlimes.containsKey(player.getUniqueId()) || !wearingSlimes.get(player.getUniqueId()).equals(slime)) {
                    this.cancel();
                    slimeMovementTasks.remove(player.getUniqueId());
                    if (wearingSlimes.containsKey(player.getUniqueId()) && wearingSlimes.get(player.getUniqueId()).equals(slime)) {
                        cleanupWearingSlime(player, slime);
                    }
                    return;
                }
                // Places the slime 0.5 blocks above eye level; a standing player with eye height
                // 1.62 gets it 2.12 blocks above the feet. The velocity is zeroed so it does not
                // drift between teleports.
                slime.teleport(player.getLocation().add(0, player.getEyeHeight() + 0.5, 0));
                slime.setVelocity(new Vector(0, 0, 0));
            }
        };
        task.runTaskTimer(plugin, 0L, 1L);
        slimeMovementTasks.put(player.getUniqueId(), task);

        // Amplifier 9 is level 10, with an effectively endless duration and hidden particles.
        // Cleanup removes every SPEED and JUMP effect, including effects from other sources.
        player.addPotionEffect(new PotionEffect(PotionEffectType.SPEED, Integer.MAX_VALUE, 9, false, false));
        player.addPotionEffect(new PotionEffect(PotionEffectType.JUMP, Integer.MAX_VALUE, 9, false, false));

        wearingSlimes.put(player.getUniqueId(), slime);
        player.sendMessage(prefix + ChatColor.LIGHT_PURPLE + "You have equipped the Good Slime!");
        player.playSound(player.getLocation(), Sound.ENTITY_SLIME_JUMP, 1.0f, 1.5f);
    }

    /**
     * Accepts a null player or slime and does whatever parts still apply. The map entry is removed
     * last, so the follow task's map check still sees it during the steps above.
     */
    private void cleanupWearingSlime(Player player, Slime slime) {
        UUID playerUUID = (player != null) ? player.getUniqueId() : null;
        if (playerUUID != null && slimeMovementTasks.containsKey(playerUUID)) {
            slimeMovementTasks.get(playerUUID).cancel();
            slimeMovementTasks.remove(playerUUID);
        }

        if (player != null && player.isOnline()) {
            player.removePotionEffect(PotionEffectType.SPEED);
            player.removePotionEffect(PotionEffectType.JUMP);
        }

        // These values repeat spawnGoodSlime's size and health, so the two must change together.
        // Health is refilled, so each wear cycle restores the slime to full.
        if (slime != null && slime.isValid()) {
            slime.setAI(true);
            slime.setGravity(true);
            slime.setSilent(false);
            slime.setSize(4);

            slime.getAttribute(Attribute.GENERIC_MAX_HEALTH).setBaseValue(300.0);
            slime.setHealth(slime.getAttribute(Attribute.GENERIC_MAX_HEALTH).getValue());

            slime.getPersistentDataContainer().remove(isBeingWornKey);
            if (player != null && player.isOnline()) {
                // Drops the slime at the player's feet instead of leaving it where it floated.
                slime.teleport(player.getLocation());
            }
        }

        if (playerUUID != null) {
            wearingSlimes.remove(playerUUID);
        }
    }

    /**
     * Starting a sneak unequips. A worn slime is therefore let go when the player sneaks for the
     * book study in onPlayerInteract.
     */
    @EventHandler
    public void onPlayerToggleSneak(PlayerToggleSneakEvent event) {
        Player player = event.getPlayer();
        if (event.isSneaking() && wearingSlimes.containsKey(player.getUniqueId())) {
            Slime wornSlime = wearingSlimes.get(player.getUniqueId());
            // If the slime is no longer valid, the entry stays, and the follow task's next run
            // sees the invalid slime and performs the cleanup.
            if (wornSlime != null && wornSlime.isValid()) {
                cleanupWearingSlime(player, wornSlime);
                player.sendMessage(prefix + ChatColor.LIGHT_PURPLE + "You have unequipped the Good Slime!");
                player.playSound(player.getLocation(), Sound.ENTITY_SLIME_SQUISH, 1.0f, 0.5f);
            }
        }
    }

    @EventHandler
    public void onPlayerDismount(EntityDismountEvent event) {
        if (event.getEntity() instanceof Player && event.getDismounted() instanceof Slime) {
            Player player = (Player) event.getEntity();
            Slime slime = (Slime) event.getDismounted();
            if (wearingSlimes.containsKey(player.getUniqueId()) && wearingSlimes.get(player.getUniqueId()).equals(slime)) {
            }
        }
    }

    /**
     * Releases the player's entries and restores the slime, so no task or map entry outlives the
     * session.
     */
    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        Player player = event.getPlayer();
        if (wearingSlimes.containsKey(player.getUniqueId())) {
            Slime wornSlime = wearingSlimes.get(player.getUniqueId());
            cleanupWearingSlime(player, wornSlime);
        }
    }

    /**
     * 40 ticks after a join, scans every world for this player's companions still flagged as worn,
     * such as those left after a restart, when the maps start empty. Handling stops after the
     * first match, so any further flagged slime waits for a later join.
     */
    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        final UUID playerUUID = player.getUniqueId();

        new BukkitRunnable() {
            @Override
            public void run() {
                if (!player.isOnline()) {
                    return;
                }

                for (World world : Bukkit.getWorlds()) {
                    for (Slime slime : world.getEntitiesByClass(Slime.class)) {
                        PersistentDataContainer pdc = slime.getPersistentDataContainer();
                        if (pdc.has(goodSlimeEntityKey, PersistentDataType.INTEGER) &&
                                pdc.has(isBeingWornKey, PersistentDataType.BYTE) &&
                                pdc.get(isBeingWornKey, PersistentDataType.BYTE) == (byte) 1) {

                            String ownerIdString = pdc.get(goodSlimeOwnerKey, PersistentDataType.STRING);
                            if (ownerIdString != null && ownerIdString.equals(playerUUID.toString())) {
                                plugin.getLogger().info("Found a 'stuck' worn slime for player " + player.getName() + ". Performing cleanup.");

                                // Not tracked: the slime is added to the map briefly so
                                // cleanupWearingSlime takes its normal path and then removes the
                                // entry again.
                                if (!wearingSlimes.containsKey(playerUUID)) {
                                    wearingSlimes.put(playerUUID, slime);
                                    cleanupWearingSlime(player, slime);
                                } else {
                                    // Another slime is already tracked, so this one is restored by
                                    // hand with the same values as cleanupWearingSlime, leaving
                                    // the tracked entry and its task alone.
                                    if (wearingSlimes.get(playerUUID) != slime) {
                                        plugin.getLogger().warning("Found an orphaned worn slime for " + player.getName() + " while another is already being tracked. Cleaning up the orphan.");
                                        slime.setAI(true);
                                        slime.setGravity(true);
                                        slime.setSilent(false);
                                        slime.setSize(4);
                                        slime.getAttribute(Attribute.GENERIC_MAX_HEALTH).setBaseValue(300.0);
                                        slime.setHealth(slime.getAttribute(Attribute.GENERIC_MAX_HEALTH).getValue());
                                        pdc.remove(isBeingWornKey);
                                        if (player.isOnline()) {
                                            slime.teleport(player.getLocation());
                                        }
                                    } else {
                                        cleanupWearingSlime(player, slime);
                                    }
                                }
                                return;
                            }
                        }
                    }
                }
            }
        }.runTaskLater(plugin, 40L);
    }

    /**
     * Studies a companion when any player right-clicks it with the book, without sneaking and
     * whatever its owner. It writes the same keys as the sneaking path in onPlayerInteract, with
     * different message colours.
     */
    @EventHandler
    public void onPlayerInteractEntity(PlayerInteractEntityEvent event) {
        if (event.getHand() != EquipmentSlot.HAND) {
            return;
        }

        if (event.getRightClicked() instanceof Slime) {
            Slime slime = (Slime) event.getRightClicked();
            if (!slime.getPersistentDataContainer().has(goodSlimeEntityKey, PersistentDataType.INTEGER)) {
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

            if (!ChatColor.stripColor(meta.getDisplayName()).equals("Book of Anomalies")) {
                return;
            }

            // Cancelled before the file checks, so the click never acts on the slime even when the
            // anomaly is already studied.
            event.setCancelled(true);

            String anomalyCode = "023";
            FileConfiguration playerConfig = getPlayerConfig(player);

            // Check if the player has already studied this anomaly
            ConfigurationSection playerAnomalySection = playerConfig.getConfigurationSection("studied_anomalies." + anomalyCode);
            if (playerAnomalySection != null && playerAnomalySection.getBoolean("studied", false)) {
                player.sendMessage(prefix + ChatColor.DARK_GRAY + "Anomaly AN-" + anomalyCode + " has already been added to your journal.");
                return;
            }

            // Player hasn't studied it, so add to their config
            if (playerAnomalySection == null) {
                playerAnomalySection = playerConfig.createSection("studied_anomalies." + anomalyCode);
            }
            playerAnomalySection.set("studied", true);
            playerAnomalySection.set("discovered_by", player.getName());
            playerAnomalySection.set("discovered_on", LocalDateTime.now().format(formatter));
            savePlayerConfig(player, playerConfig);
            player.sendMessage(prefix + ChatColor.GRAY + "You have studied anomaly " + ChatColor.DARK_RED + "AN-" + anomalyCode + ChatColor.GRAY + ".");

            // Check if the anomaly has been discovered globally
            FileConfiguration globalAnomalyConfig = getAnomalyConfig();
            String globalDiscoveredPath = "anomalies." + anomalyCode + ".first_discovered";
            // Only the first recorded study writes the global entry and broadcasts; the file is
            // re-read just before, so it reflects saves from either study path.
            if (!globalAnomalyConfig.getBoolean(globalDiscoveredPath, false)) {
                // Anomaly not yet discovered globally, so update global config and broadcast
                globalAnomalyConfig.set(globalDiscoveredPath, true);
                globalAnomalyConfig.set("anomalies." + anomalyCode + ".first_discovered_by", player.getName());
                globalAnomalyConfig.set("anomalies." + anomalyCode + ".first_discovered_on", LocalDateTime.now().format(formatter));
                globalAnomalyConfig.set("anomalies." + anomalyCode + ".name", "Good Slime");
                saveAnomalyConfig(globalAnomalyConfig);
                Bukkit.broadcastMessage(prefix + ChatColor.DARK_GRAY + "Anomaly AN-" + anomalyCode + ChatColor.GRAY + " was first studied by player " + ChatColor.RED + player.getName() + ChatColor.GRAY + ".");
            }
        }
    }
}
