/*
 * Runs a per-world "Red Sun" event in overworlds, with rod protection, a summonable creature and
 * an anomaly-study record, and handles the /redsun command. A repeating checker rolls a daily
 * chance to pre-announce the event and starts it on a later world day. It ends it by wall-clock
 * time. While the event is active, the world is frozen at sunset and a per-world task damages
 * exposed players and selected mobs every second. Mobs that die after that damage may rise as
 * fire-resistant creature zombies, which can drop a book. All event state lives in maps keyed by
 * World, is written to anomalies.yml under red_sun_data, and is restored once in the constructor
 * before the timers start. A separate two-second scan of inventories decides which players carry
 * the protective rod.
 */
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
import org.bukkit.GameRule;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.block.Block;
import org.bukkit.block.Sign;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Monster;
import org.bukkit.entity.Player;
import org.bukkit.entity.Zombie;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.player.PlayerInteractAtEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BookMeta;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.metadata.FixedMetadataValue;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;

/**
 * Acts as both the event listener and the executor for the redsun command, and the constructor
 * registers both, so each instance adds its own handlers and its own repeating tasks.
 */
public class RedSunManager implements Listener, CommandExecutor {

    private final JavaPlugin plugin;
    /**
     * Consulted before a pre-announcement is rolled, before a pre-announced event auto-starts and
     * before a forced start; a silent day delays or blocks these but never stops an event already
     * running.
     */
    private final SilentDayManager silentDayManager;

    private final NamespacedKey redSunAnomalyKey;
    /**
     * Integer marker written by spawnRedSunCreature; the effects task skips entities with it, and
     * their deaths roll the book drop instead of spawning another creature.
     */
    private final NamespacedKey redSunCreatureKey;
    private final NamespacedKey anomaly020BookKey;
    private final NamespacedKey anomaly021BookKey;
    /**
     * Only its key string is used, as the name of transient entity metadata rather than persistent
     * data; it tags every mob the effects task has damaged so onEntityDeath can tell the sun
     * touched it.
     */
    private final NamespacedKey redSunDamageMarkerKey;
    /**
     * Entities carrying this byte marker are exempt from sun damage.
     */
    private final NamespacedKey vermilionBossKey;
    /**
     * Byte marker on an item's meta that makes it count as the rod in startRodChecker.
     */
    private final NamespacedKey redSunRodKey;
    /**
     * Byte marker stored on the book built by createVermilionSummoningBook.
     */
    private final NamespacedKey vermilionTomeKey;

    /**
     * UUIDs of online players holding a rod item, rebuilt every 40 ticks; the effects task reads
     * it directly for players and through isEntityProtectedByRod for mobs, so protection can lag a
     * pickup or drop by up to two seconds.
     */
    private final Set<UUID> protectedByRodPlayers = new HashSet<>();

    private final String ANOMALY_CODE_020 = "020";
    private final String ANOMALY_CODE_021 = "021";
    /**
     * Colored tag put in front of broadcasts and most player messages.
     */
    private final String prefix = ChatColor.GRAY + "[" + ChatColor.DARK_RED + "Anomaly" + ChatColor.RED + "Craft" + ChatColor.GRAY + "]" + ChatColor.WHITE + " ";

    private final Random random = new Random();
    /**
     * Formats the discovery timestamps written into the player and global anomaly files.
     */
    private final DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private File anomaliesConfigFile;
    private FileConfiguration anomalyConfig;

    /**
     * A world counts as running the event while it is in this set; the maps that follow are keyed
     * by the same World objects and are emptied for a world in stopRedSun.
     */
    private final Set<World> redSunWorlds = new HashSet<>();
    /**
     * Start and end in world ticks are recorded and persisted for reference, but the end of the
     * event is decided only by the real-time maps below.
     */
    private final Map<World, Long> redSunStartTimeTicks = new HashMap<>();
    private final Map<World, Integer> redSunDurationDays = new HashMap<>();
    private final Map<World, Long> redSunEndOfAnomalyTick = new HashMap<>();
    /**
     * Pre-announcement flag and the world day index on which it was made; a pre-announced event
     * starts on any later day index.
     */
    private final Map<World, Boolean> redSunPreAnnounced = new HashMap<>();
    private final Map<World, Long> redSunDayOfPreAnnouncement = new HashMap<>();
    private final Map<World, Long> redSunStartRealTimeMillis = new HashMap<>();
    private final Map<World, Long> redSunEndRealTimeMillis = new HashMap<>();
    /**
     * Index of the last real-time "day" of the running event whose remaining-time broadcast was
     * sent, so each index is announced once.
     */
    private final Map<World, Long> redSunRealDayTriggerAnnounced = new HashMap<>();
    /**
     * Handle of the one-second checker created in startAnomalyChecker.
     */
    private BukkitTask dayCheckerTask;
    private final Map<World, BukkitTask> redSunEffectTasks = new HashMap<>();

    /**
     * Time of day pinned while the event runs; handleActiveRedSun reapplies it every second.
     */
    private final long SUNSET_TICK = 13000L;
    private final long TICKS_PER_MINECRAFT_DAY = 24000L;
    /**
     * One event day lasts 1,200,000 ms of wall-clock time, so a 3-day event ends 60 real minutes
     * after it starts, whatever happens to world time or server uptime.
     */
    private final long REAL_MILLIS_PER_MINECRAFT_DAY = 20L * 60L * 1000L; // 20 минут в мс

    /**
     * Day index per world for which the pre-announcement chance has already been rolled, limiting
     * the roll to one per world day.
     */
    private final Map<World, Long> lastDayCheckedForNewEvent = new HashMap<>();

    /**
     * Passive types the sun damages; every other non-player target must be a Monster.
     */
    private static final Set<EntityType> RED_SUN_TARGETED_PASSIVE_MOBS = new HashSet<>(Arrays.asList(
            EntityType.PIG, EntityType.COW, EntityType.SHEEP, EntityType.CHICKEN,
            EntityType.SQUID, EntityType.VILLAGER
    ));

    /**
     * Damage per hit falls linearly from 2.0 for 1-day events to 0.5 for events of 15 days or
     * longer; see getCurrentRedSunDamage.
     */
    private static final double MAX_RED_SUN_DAMAGE = 2.0; // Максимальный урон (для событий 1 дня)
    private static final double MIN_RED_SUN_DAMAGE = 0.5; // Минимальный урон (для событий 15 дней)
    private static final int MIN_EVENT_DURATION_FOR_SCALING = 1;  // Длительность, при которой урон максимальный
    private static final int MAX_EVENT_DURATION_FOR_SCALING = 15; // Длительность, при которой урон минимальный

    /**
     * The order of the constructor steps matters: the config must exist before loadRedSunState
     * reads anomalyConfig, and state is restored before the checker starts so a running or
     * pre-announced world is not rolled again. getCommand returns null if the plugin does not
     * declare redsun, and the constructor then throws.
     */
    public RedSunManager(JavaPlugin plugin, SilentDayManager silentDayManager) {
        this.plugin = plugin;
        this.silentDayManager = silentDayManager;

        this.redSunAnomalyKey = new NamespacedKey(plugin, "red_sun_anomaly_marker");
        this.redSunCreatureKey = new NamespacedKey(plugin, "red_sun_creature_marker");
        this.anomaly020BookKey = new NamespacedKey(plugin, "anomaly_020_book_key");
        this.anomaly021BookKey = new NamespacedKey(plugin, "anomaly_021_book_key");
        this.redSunDamageMarkerKey = new NamespacedKey(plugin, "red_sun_damage_marker");
        this.vermilionBossKey = new NamespacedKey(plugin, "vermilion_boss");
        this.redSunRodKey = new NamespacedKey(plugin, "red_sun_rod");
        this.vermilionTomeKey = new NamespacedKey(plugin, "vermilion_tome");

        setupAnomalyConfig();
        Bukkit.getPluginManager().registerEvents(this, plugin);
        plugin.getCommand("redsun").setExecutor(this);

        // Restores running events, which restarts their effects tasks, and pre-announcements from
        // anomalies.yml.
        loadRedSunState();
        startAnomalyChecker();
        // Starts the rod scan only after the checker; both run on the main thread, so they never
        // run at the same time.
        startRodChecker();
    }

    /**
     * Builds a three-page written book tagged with vermilionTomeKey; if the meta cannot be read, a
     * plain untagged written book is returned.
     */
    private ItemStack createVermilionSummoningBook() {
        ItemStack book = new ItemStack(Material.WRITTEN_BOOK);
        BookMeta meta = (BookMeta) book.getItemMeta();
        if (meta != null) {
            meta.setTitle(ChatColor.RED + "Whispers of Ash");
            meta.setAuthor(ChatColor.DARK_GRAY + "The Mad Chronicler");

            List<String> pages = Arrays.asList(
                    "The scarlet eye is watching. It does not sleep. It burns, " +
                            "and flesh turns to ash. But the ash... the ash remembers. " +
                            "The ash awaits its hour to become flame again.",
                    "Among the common bones, there are those that do not fear the fire. " +
                            "A flaming sentinel, child of the first flame. It walks among us, " +
                            "but its spark is weak, locked within a mortal shell.",
                    "I have seen! I know! Only when the flaming sentinel is sacrificed " +
                            "under the gaze of the scarlet eye will its true form, its wrath... manifest.\n\n" +
                            "Ash will become flesh, and the spark will become fury."
            );
            meta.setPages(pages);
            meta.getPersistentDataContainer().set(vermilionTomeKey, PersistentDataType.BYTE, (byte) 1);
            book.setItemMeta(meta);
        }
        return book;
    }
    /**
     * Creature deaths and marked mob deaths are handled separately: a creature's death can only
     * drop the book, while a marked mob's death can only spawn a creature, so creatures never
     * spawn more creatures.
     */
    @EventHandler
    public void onEntityDeath(EntityDeathEvent event) {
        LivingEntity entity = event.getEntity();
        World world = entity.getWorld();

        // This check comes before the active-event test, so creatures keep their drop chance after
        // the event has ended.
        if (entity.getPersistentDataContainer().has(redSunCreatureKey, PersistentDataType.INTEGER)) {
            // nextDouble lies in [0, 1), so this gives about a 5% chance.
            if (random.nextDouble() <= 0.05) {
                event.getDrops().add(createVermilionSummoningBook());
            }
            return;
        }

        if (isRedSunActive(world) && !(entity instanceof Player)) {
            // The marker is present on any mob the effects task hit at least once during the
            // event, whatever finally killed it; removing it here keeps it from counting twice.
            if (entity.hasMetadata(redSunDamageMarkerKey.getKey())) {
                entity.removeMetadata(redSunDamageMarkerKey.getKey(), plugin);

                // About an 80% chance; the creature appears where the mob died.
                if (random.nextDouble() <= 0.80) {
                    spawnRedSunCreature(entity.getLocation());
                }
            }
        }
    }

    /**
     * Scans every online player's inventory contents every 40 ticks, starting at once, and stops
     * at the first tagged item per player.
     */
    private void startRodChecker() {
        new BukkitRunnable() {
            @Override
            public void run() {
                Set<UUID> currentHolders = new HashSet<>();
                for (Player player : Bukkit.getOnlinePlayers()) {
                    for (ItemStack item : player.getInventory().getContents()) {
                        if (item != null && item.hasItemMeta() && item.getItemMeta().getPersistentDataContainer().has(redSunRodKey, PersistentDataType.BYTE)) {
                            currentHolders.add(player.getUniqueId());
                            break;
                        }
                    }
                }
                // The field is final, so it is refilled in place; because this task and its
                // readers all run on the main thread, no reader sees the set half built.
                protectedByRodPlayers.clear();
                protectedByRodPlayers.addAll(currentHolders);
            }
        }.runTaskTimer(plugin, 0L, 40L);
    }

    /**
     * A player is protected only when holding a rod. A mob is protected when any rod holder is
     * online in the same world within 160 blocks, checked as a squared distance below 25,600: a
     * holder 150 blocks away gives 22,500, so the mob is protected.
     */
    private boolean isEntityProtectedByRod(LivingEntity entity) {
        if (protectedByRodPlayers.isEmpty()) {
            return false;
        }
        if (entity instanceof Player) {
            return protectedByRodPlayers.contains(entity.getUniqueId());
        } else {
            World world = entity.getWorld();
            for (UUID playerUUID : protectedByRodPlayers) {
                Player player = Bukkit.getPlayer(playerUUID);
                if (player != null && player.isOnline() && player.getWorld().equals(world)) {
                    if (player.getLocation().distanceSquared(entity.getLocation()) < 160 * 160) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Creates the data folder and an empty anomalies.yml if missing; a creation failure is only
     * logged, and loading still goes ahead.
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
        anomalyConfig = YamlConfiguration.loadConfiguration(anomaliesConfigFile);
    }

    /**
     * Reloads from disk each time and replaces the cached field, so any change made to
     * anomalyConfig but not saved is lost; callers call this first, then edit, then call
     * saveAnomalyConfig.
     */
    private FileConfiguration getAnomalyConfig() {
        anomalyConfig = YamlConfiguration.loadConfiguration(anomaliesConfigFile);
        return anomalyConfig;
    }

    /**
     * Writes the cached anomalyConfig; IO errors are logged and not rethrown.
     */
    private void saveAnomalyConfig() {
        try {
            anomalyConfig.save(anomaliesConfigFile);
        } catch (IOException e) {
            plugin.getLogger().severe("Could not save anomalies.yml: " + e.getMessage());
        }
    }

    /**
     * Per-player file players/<uuid>.yml, created on first use; each call returns a freshly loaded
     * copy, so edits persist only through savePlayerConfig.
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
     * Rebuilds the same path as getPlayerConfig, so both methods must agree on the folder and file
     * name.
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
     * Entries for worlds not loaded at this point are skipped and left in the file unchanged. An
     * active entry whose real end lies in the future is restored; an expired one is wound down and
     * removed. A pre-announced entry restores only its flag, duration and announcement day.
     */
    private void loadRedSunState() {
        ConfigurationSection redSunDataSection = anomalyConfig.getConfigurationSection("red_sun_data");
        if (redSunDataSection == null) {
            return;
        }
        for (String worldName : redSunDataSection.getKeys(false)) {
            World world = Bukkit.getWorld(worldName);
            if (world != null) {
                boolean isActiveInConfig = redSunDataSection.getBoolean(worldName + ".active", false);
                long startTimeTicks = redSunDataSection.getLong(worldName + ".startTimeTicks", -1L);
                int durationDays = redSunDataSection.getInt(worldName + ".durationDays", 0);
                long endTick = redSunDataSection.getLong(worldName + ".endTick", -1L);
                long startRealTimeMillisVal = redSunDataSection.getLong(worldName + ".startRealTimeMillis", -1L);
                long endRealTimeMillisVal = redSunDataSection.getLong(worldName + ".endRealTimeMillis", -1L);
                boolean isPreAnnounced = redSunDataSection.getBoolean(worldName + ".preAnnounced", false);
                long dayOfPreAnnouncementVal = redSunDataSection.getLong(worldName + ".dayOfPreAnnouncement", -1L);

                // An entry marked active but with no real end time falls through to the
                // pre-announcement check and is ignored unless it is also flagged pre-announced.
                if (isActiveInConfig && endRealTimeMillisVal != -1L) {
                    if (System.currentTimeMillis() < endRealTimeMillisVal) {
                        redSunWorlds.add(world);
                        redSunStartTimeTicks.put(world, startTimeTicks);
                        redSunDurationDays.put(world, durationDays);
                        redSunEndOfAnomalyTick.put(world, endTick);
                        redSunStartRealTimeMillis.put(world, startRealTimeMillisVal);
                        redSunEndRealTimeMillis.put(world, endRealTimeMillisVal);
                        // The real-day marker is cleared so the first checker run after load
                        // broadcasts the remaining days again.
                        redSunPreAnnounced.put(world, false);
                        redSunRealDayTriggerAnnounced.remove(world);
                        world.setGameRule(GameRule.DO_DAYLIGHT_CYCLE, false);
                        world.setTime(SUNSET_TICK);
                        startRedSunEffects(world);
                        plugin.getLogger().info("Red Sun anomaly loaded as ACTIVE for world: " + world.getName());
                    } else {
                        plugin.getLogger().info("Red Sun for " + world.getName() + " expired while server was offline or during load. Cleaning up.");
                        world.setGameRule(GameRule.DO_DAYLIGHT_CYCLE, true);
                        long currentFullTimeOnLoad = world.getFullTime();
                        // Snaps to tick 6000 of the current day: a full time of 50,000 gives a
                        // base of 48,000, so the world is set to 54,000.
                        long currentDayBaseTicksOnLoad = (currentFullTimeOnLoad / TICKS_PER_MINECRAFT_DAY) * TICKS_PER_MINECRAFT_DAY;
                        world.setFullTime(currentDayBaseTicksOnLoad + 6000L);
                        Bukkit.broadcastMessage(prefix + ChatColor.GREEN + "The Red Sun has receded in the world " + ChatColor.AQUA + world.getName() + ChatColor.GREEN + ".");
                        redSunWorlds.remove(world);
                        redSunStartTimeTicks.remove(world);
                        redSunDurationDays.remove(world);
                        redSunEndOfAnomalyTick.remove(world);
                        redSunStartRealTimeMillis.remove(world);
                        redSunEndRealTimeMillis.remove(world);
                        redSunPreAnnounced.put(world, false);
                        redSunDayOfPreAnnouncement.remove(world);
                        redSunRealDayTriggerAnnounced.remove(world);
                        // With the world neither active nor pre-announced, saveRedSunState deletes
                        // its section.
                        saveRedSunState(world);
                    }
                } else if (isPreAnnounced && durationDays > 0 && dayOfPreAnnouncementVal != -1L) {
                    redSunPreAnnounced.put(world, true);
                    redSunDurationDays.put(world, durationDays);
                    redSunDayOfPreAnnouncement.put(world, dayOfPreAnnouncementVal);
                    plugin.getLogger().info("Red Sun anomaly loaded as PRE-ANNOUNCED for world: " + world.getName() + ", scheduled after day " + dayOfPreAnnouncementVal);
                }
            }
        }
    }

    /**
     * Writes one of three shapes for the world: all running-event fields, pre-announcement fields
     * with the running-event keys cleared, or nothing (the section is removed). It reloads the
     * file first, so sections written elsewhere on disk are kept.
     */
    private void saveRedSunState(World world) {
        ConfigurationSection redSunDataSection = getAnomalyConfig().getConfigurationSection("red_sun_data");
        if (redSunDataSection == null) {
            // anomalyConfig here is the object getAnomalyConfig just reloaded.
            redSunDataSection = anomalyConfig.createSection("red_sun_data");
        }
        ConfigurationSection worldSection = redSunDataSection.getConfigurationSection(world.getName());
        if (worldSection == null) {
            worldSection = redSunDataSection.createSection(world.getName());
        }
        boolean isActive = redSunWorlds.contains(world);
        worldSection.set("active", isActive);
        if (isActive) {
            worldSection.set("startTimeTicks", redSunStartTimeTicks.getOrDefault(world, -1L));
            worldSection.set("durationDays", redSunDurationDays.getOrDefault(world, 0));
            worldSection.set("endTick", redSunEndOfAnomalyTick.getOrDefault(world, -1L));
            worldSection.set("startRealTimeMillis", redSunStartRealTimeMillis.getOrDefault(world, -1L));
            worldSection.set("endRealTimeMillis", redSunEndRealTimeMillis.getOrDefault(world, -1L));
            worldSection.set("preAnnounced", false);
            // Setting a key to null removes it from the YAML section.
            worldSection.set("dayOfPreAnnouncement", null);
        } else if (redSunPreAnnounced.getOrDefault(world, false)) {
            worldSection.set("preAnnounced", true);
            worldSection.set("durationDays", redSunDurationDays.getOrDefault(world, 0));
            worldSection.set("dayOfPreAnnouncement", redSunDayOfPreAnnouncement.getOrDefault(world, -1L));
            worldSection.set("active", false);
            worldSection.set("startTimeTicks", null);
            worldSection.set("endTick", null);
            worldSection.set("startRealTimeMillis", null);
            worldSection.set("endRealTimeMillis", null);
        } else {
            redSunDataSection.set(world.getName(), null);
        }
        saveAnomalyConfig();
    }

    /**
     * Every 20 ticks, ends or updates running events and then, for overworlds not running the
     * event, either starts a due pre-announced event or rolls a new pre-announcement once per day
     * index.
     */
    private void startAnomalyChecker() {
        dayCheckerTask = new BukkitRunnable() {
            @Override
            public void run() {
                // Проверка окончания активных событий Красного Солнца
                for (World world : new HashSet<>(redSunWorlds)) {
                    // The loop runs over a copy because stopRedSun removes the world from
                    // redSunWorlds. A world with no stored real end gets Long.MAX_VALUE and is
                    // never ended here.
                    if (System.currentTimeMillis() >= redSunEndRealTimeMillis.getOrDefault(world, Long.MAX_VALUE)) {
                        plugin.getLogger().info("Red Sun anomaly ended by real time for world: " + world.getName());
                        stopRedSun(world);
                    } else {
                        // Если событие еще активно, обработаем его (например, для обратного отсчета)
                        handleActiveRedSun(world);
                    }
                }

                // Логика запуска события Красного Солнца
                // Перебираем все измерения (только "нормальные" миры, где может быть событие)
                for (World world : Bukkit.getWorlds()) {
                    // Only NORMAL environments take part, so nether and end worlds are never
                    // announced or started.
                    if (world.getEnvironment() != World.Environment.NORMAL || redSunWorlds.contains(world)) {
                        continue; // Пропускаем, если не overworld или событие уже активно
                    }

                    long currentWorldFullTime = world.getFullTime(); // Текущее полное время мира
                    // Day index from full time: 50,000 / 24,000 is day 2. Full time does not move
                    // while the daylight cycle is frozen, but it does move while the world waits
                    // in the pre-announced state.
                    long currentDayAccordingToWorldTime = currentWorldFullTime / TICKS_PER_MINECRAFT_DAY; // Текущий день (начиная с 0)

                    // Случай 1: Событие было предпрогнозировано, проверяем, не пора ли его запускать
                    if (redSunPreAnnounced.getOrDefault(world, false)) {
                        // A start is due on any later day index: announced on day 5, the event
                        // starts once full time reaches 144,000.
                        long dayOfPreAnnouncement = redSunDayOfPreAnnouncement.getOrDefault(world, -1L);
                        // Событие запускается в любой день после дня предпрогноза
                        if (dayOfPreAnnouncement != -1 && currentDayAccordingToWorldTime > dayOfPreAnnouncement) {
                            if (silentDayManager.isSilentDay(world)) { // Проверка совместимости с SilentDay System
                                plugin.getLogger().info("Red Sun auto-start on world " + world.getName() + " is DELAYED due to Silent Day.");
                                // The pre-announcement stays in place, so the start is retried
                                // every second until the silent day ends.
                                continue;
                            }
                            // If the duration is missing, the event falls back to 1 day.
                            int duration = redSunDurationDays.getOrDefault(world, 1); // Длительность из предпрогноза
                            startRedSun(world, duration);
                            Bukkit.broadcastMessage(prefix + ChatColor.DARK_RED + "The Red Sun has risen. It seems these " + duration +  " " + getPluralDayForm(duration) + " will be hot.");
                        }
                    }
                    // Случай 2: Событие не предпрогнозировано и не активно, проверяем шанс нового предпрогноза
                    else {
                        // The roll happens once per day index; attemptNewRedSunPreAnnouncement
                        // records the day itself.
                        if (currentDayAccordingToWorldTime != lastDayCheckedForNewEvent.getOrDefault(world, -1L)) {
                            attemptNewRedSunPreAnnouncement(world, currentDayAccordingToWorldTime);
                        }
                    }
                }
            }
        }.runTaskTimer(plugin, 0L, 20L); // Запуск каждую секунду (20 тиков)
    }

    /**
     * The day is recorded before the silent-day check, so a silent day uses up that day's roll.
     * The 0.8% chance means about one pre-announcement per 125 rolled days. The duration of 1 to
     * 15 days matches the damage scaling range exactly, and the state is saved so the announcement
     * survives a restart.
     */
    private void attemptNewRedSunPreAnnouncement(World world, long currentDay) {
        lastDayCheckedForNewEvent.put(world, currentDay); // Помечаем, что шанс для этого дня проверен

        // Проверка совместимости с Silent Day
        if (silentDayManager.isSilentDay(world)) {
            return; // Если Silent Day активен, новые события Красного Солнца не анонсируются
        }

        // Шанс 0,8% в день, если еще не было анонсировано/активно
        if (random.nextDouble() <= 0.008) {
            int duration = random.nextInt(15) + 1; // Длительность 1-15 дней

            redSunPreAnnounced.put(world, true);
            redSunDurationDays.put(world, duration);
            redSunDayOfPreAnnouncement.put(world, currentDay); // Запоминаем текущий день (дата предпрогноза)
            saveRedSunState(world);

            plugin.getLogger().info("Red Sun PRE-ANNOUNCED for world: " + world.getName() + " (will start after day " + currentDay + ") for duration: " + duration + " days.");

            Bukkit.broadcastMessage(prefix + ChatColor.GOLD + "The Red Sun will soon rise over the world. Hide yourself and your animals in a safe place.");
        }
    }

    /**
     * Re-pins sunset each second and broadcasts the remaining days once per 20 real minutes since
     * the start.
     */
    private void handleActiveRedSun(World world) {
        world.setTime(SUNSET_TICK);

        long currentRealTimeMillis = System.currentTimeMillis();
        long startRealTime = redSunStartRealTimeMillis.getOrDefault(world, 0L);

        if (startRealTime > 0) { // Убедимся, что startRealTime был установлен
            // Elapsed real time becomes a 0-based day index: 25 minutes (1,500,000 ms) gives index
            // 1. The first run after a start compares 0 with the default -1 and broadcasts
            // straight away.
            long millisElapsedSinceStart = currentRealTimeMillis - startRealTime;
            // Определяем "день" события на основе реального времени (0-indexed)
            long realDaysElapsedEquivalent = millisElapsedSinceStart / REAL_MILLIS_PER_MINECRAFT_DAY;

            // Проверяем, если текущий "реальный день" еще не был анонсирован (т.е. новый день)
            if (redSunRealDayTriggerAnnounced.getOrDefault(world, -1L) != realDaysElapsedEquivalent) {
                // A world with no stored end gets 0, so the remaining time is negative and nothing
                // is broadcast.
                long endRealTime = redSunEndRealTimeMillis.getOrDefault(world, 0L);
                long realTimeRemainingMillis = endRealTime - currentRealTimeMillis;

                if (realTimeRemainingMillis > 0) {
                    // Округляем до ближайшего большего числа дней
                    long daysTrulyRemaining = (realTimeRemainingMillis + REAL_MILLIS_PER_MINECRAFT_DAY - 1) / REAL_MILLIS_PER_MINECRAFT_DAY;
                    if (daysTrulyRemaining > 0) {
                        Bukkit.broadcastMessage(String.format("%sTime remaining until the Red Sun ends: %d %s.", prefix, daysTrulyRemaining, getPluralDayForm(daysTrulyRemaining)));
                    } else {
                        Bukkit.broadcastMessage(prefix + ChatColor.YELLOW + "The Red Sun ends today!");
                    }
                }
                // Stored even when nothing was broadcast, so the same index is not checked again.
                redSunRealDayTriggerAnnounced.put(world, realDaysElapsedEquivalent);
            }
        }
    }

    /**
     * Needs both set membership and a real end still in the future, so in the second between the
     * real end and the checker's stopRedSun call the event already reports inactive. A missing end
     * defaults to Long.MIN_VALUE, which also reports inactive.
     */
    public boolean isRedSunActive(World world) {
        return redSunWorlds.contains(world) && System.currentTimeMillis() < redSunEndRealTimeMillis.getOrDefault(world, Long.MIN_VALUE);
    }

    /**
     * Entry point for /redsun start once onCommand has validated the duration. Feedback for a
     * refusal goes to the sender only if it is a player; console senders see only the log lines.
     */
    public void forceStartRedSun(CommandSender sender, World world, int durationDays) { // Вызывается командой /redsun start
        if (world.getEnvironment() != World.Environment.NORMAL) {
            playerOnlyMessage(sender, ChatColor.RED + "The Red Sun can only be started in the overworld.");
            return;
        }
        if (!isRedSunActive(world)) {
            if (silentDayManager.isSilentDay(world)) {
                plugin.getLogger().warning("Cannot force start Red Sun in world " + world.getName() + " because Silent Day is active.");
                playerOnlyMessage(sender, prefix + ChatColor.RED + "Cannot start the Red Sun: Silent Day is active.");
                return;
            }
            // A forced start replaces any pending pre-announcement, so it does not fire again
            // later.
            if (redSunPreAnnounced.getOrDefault(world, false)) {
                redSunPreAnnounced.put(world, false);
                redSunDayOfPreAnnouncement.remove(world);
            }
            startRedSun(world, durationDays);
            Bukkit.broadcastMessage(prefix + ChatColor.DARK_RED + "The Red Sun has risen. It seems these " + durationDays + " " + getPluralDayForm(durationDays) + " will be hot.");
            plugin.getLogger().info("Red Sun manually forced for world: " + world.getName() + " for " + durationDays + " days.");
        } else {
            plugin.getLogger().warning("Attempted to force start Red Sun, but it's already active in world: " + world.getName());
            playerOnlyMessage(sender, prefix + ChatColor.YELLOW + "The Red Sun is already active in this world.");
        }
    }

    /**
     * Drops the message for any sender that is not a player.
     */
    private void playerOnlyMessage(CommandSender sender, String message) {
        if (sender instanceof Player) {
            sender.sendMessage(message);
        }
    }

    /**
     * The result of removing the world from the set chooses the branch, so the cleanup runs at
     * most once per event. The world returns to tick 6000 of its current day with the daylight
     * cycle on.
     */
    public void stopRedSun(World world) {
        if (redSunWorlds.remove(world)) {
            world.setGameRule(GameRule.DO_DAYLIGHT_CYCLE, true);
            long currentFullTime = world.getFullTime();
            long currentDayBaseTicks = (currentFullTime / TICKS_PER_MINECRAFT_DAY) * TICKS_PER_MINECRAFT_DAY;
            world.setFullTime(currentDayBaseTicks + 6000L);

            // The task leaves the map only when it was still running; a task that cancelled itself
            // stays mapped until startRedSunEffects replaces it.
            if (redSunEffectTasks.get(world) != null && !redSunEffectTasks.get(world).isCancelled()) {
                redSunEffectTasks.get(world).cancel();
                redSunEffectTasks.remove(world);
            }
            // Clears the damage marker from living entities in this world so deaths after the
            // event cannot spawn creatures.
            for (LivingEntity entity : world.getLivingEntities()) {
                entity.removeMetadata(redSunDamageMarkerKey.getKey(), plugin);
            }
            redSunStartTimeTicks.remove(world);
            redSunDurationDays.remove(world);
            redSunEndOfAnomalyTick.remove(world);
            redSunPreAnnounced.put(world, false);
            redSunDayOfPreAnnouncement.remove(world);
            redSunStartRealTimeMillis.remove(world);
            redSunEndRealTimeMillis.remove(world);
            redSunRealDayTriggerAnnounced.remove(world);
            // Called after every map is reset, so the world's section is deleted from
            // anomalies.yml.
            saveRedSunState(world);
            plugin.getLogger().info("Red Sun anomaly stopped for world: " + world.getName());
            Bukkit.broadcastMessage(prefix + ChatColor.GREEN + "The Red Sun has receded. The world is returning to normal.");
        } else {
            plugin.getLogger().warning("Attempted to stop Red Sun, but it's not active in world: " + world.getName());
        }
    }

    /**
     * Rejects durations of zero or less and does nothing if the world is already in the set.
     * Otherwise it records tick and real-time bounds, freezes the world at sunset, starts the
     * effects task and persists the state.
     */
    private void startRedSun(World world, int durationDaysInput) {
        if (durationDaysInput <= 0) {
            plugin.getLogger().warning("Attempted to start Red Sun with invalid duration: " + durationDaysInput);
            return;
        }
        if (!redSunWorlds.contains(world)) {
            redSunWorlds.add(world);
            long currentFullTime = world.getFullTime(); // Текущее время мира в тиках

            redSunStartTimeTicks.put(world, currentFullTime);
            redSunDurationDays.put(world, durationDaysInput);
            // An int multiplied by a long gives a long: 3 days starting at 50,000 end at 122,000.
            redSunEndOfAnomalyTick.put(world, currentFullTime + durationDaysInput * TICKS_PER_MINECRAFT_DAY);
            redSunPreAnnounced.put(world, false);
            redSunDayOfPreAnnouncement.remove(world);
            redSunRealDayTriggerAnnounced.remove(world);
            long startRealTime = System.currentTimeMillis();
            // Real end for 3 days is the start plus 3,600,000 ms; this value, not the tick end,
            // ends the event.
            long endRealTime = startRealTime + durationDaysInput * REAL_MILLIS_PER_MINECRAFT_DAY;
            redSunStartRealTimeMillis.put(world, startRealTime);
            redSunEndRealTimeMillis.put(world, endRealTime);
            world.setGameRule(GameRule.DO_DAYLIGHT_CYCLE, false);
            world.setTime(SUNSET_TICK);
            startRedSunEffects(world);
            saveRedSunState(world);

            plugin.getLogger().info("[RedSunDebug] startRedSun: world=" + world.getName() +
                    ", durationDaysInput=" + durationDaysInput +
                    ", currentFullTime_A_for_ref=" + currentFullTime +
                    ", calculatedEndTick_for_ref=" + redSunEndOfAnomalyTick.get(world) +
                    ", startRealTimeMillis=" + startRealTime +
                    ", endRealTimeMillis=" + endRealTime);
        }
    }
    // Расчет текущего урона от Красного Солнца
    private double getCurrentRedSunDamage(World world) {
        // Получаем начальную запланированную длительность события для этого мира
        // Если данные отсутствуют, используем MAX_EVENT_DURATION_FOR_SCALING (макс. длительность = мин. урон)
        int initialDurationDays = redSunDurationDays.getOrDefault(world, MAX_EVENT_DURATION_FOR_SCALING);

        // The duration is read once, when the effects task starts, so the damage stays fixed for
        // the whole event. A missing duration counts as 15 and gives the minimum. Forced durations
        // up to 100 are clamped by the check below.
        if (initialDurationDays <= MIN_EVENT_DURATION_FOR_SCALING) {
            return MAX_RED_SUN_DAMAGE;
        }
        if (initialDurationDays >= MAX_EVENT_DURATION_FOR_SCALING) {
            return MIN_RED_SUN_DAMAGE;
        }

        // Линейная интерполяция
        // (initialDurationDays - MIN_EVENT_DURATION_FOR_SCALING) - насколько current длиннее минимального
        // (MAX_EVENT_DURATION_FOR_SCALING - MIN_EVENT_DURATION_FOR_SCALING) - общий диапазон изменения длительности
        // (MAX_RED_SUN_DAMAGE - MIN_RED_SUN_DAMAGE) - общий диапазон изменения урона
        double proportionOfScaling = (double)(initialDurationDays - MIN_EVENT_DURATION_FOR_SCALING) / (double)(MAX_EVENT_DURATION_FOR_SCALING - MIN_EVENT_DURATION_FOR_SCALING);
        return MAX_RED_SUN_DAMAGE - proportionOfScaling * (MAX_RED_SUN_DAMAGE - MIN_RED_SUN_DAMAGE);
    }

    /**
     * Replaces any running effects task for the world with one that runs every 20 ticks and stops
     * itself once isRedSunActive turns false. The damage is computed once here and captured.
     */
    private void startRedSunEffects(World world) {
        if (redSunEffectTasks.get(world) != null && !redSunEffectTasks.get(world).isCancelled()) {
            redSunEffectTasks.get(world).cancel();
        }

        final double currentDamage = getCurrentRedSunDamage(world);
        plugin.getLogger().info("[RedSun] World: " + world.getName() +
                ", Initial Duration: " + redSunDurationDays.getOrDefault(world, 0) + " days" +
                ", Calculated Damage: " + currentDamage);

        redSunEffectTasks.put(world, new BukkitRunnable() {
            @Override
            public void run() {
                if (!isRedSunActive(world)) {
                    cancel();
                    return;
                }

                // Обработка игроков
                for (Player player : world.getPlayers()) {
                    // Checks the rod set directly, which gives the same result as
                    // isEntityProtectedByRod for a player.
                    if (protectedByRodPlayers.contains(player.getUniqueId())) {
                        continue;
                    }
                    // Damage and particles apply only when the player is exposed by
                    // isSafeFromRedSun's rule.
                    if (!isSafeFromRedSun(player)) {
                        player.damage(currentDamage);
                        player.spawnParticle(Particle.FLAME, player.getEyeLocation().add(0,0.5,0), 10, 0.5, 0.5, 0.5, 0.01);
                    }
                }

                // Обработка мобов
                for (LivingEntity entity : world.getLivingEntities()) {
                    if (entity instanceof Player) continue;
                    if (isEntityProtectedByRod(entity)) {
                        continue;
                    }

                    // A mob is targeted if its type is in the passive list or it is any Monster;
                    // all other living entities are skipped.
                    boolean isSpecificallyTargetedPassive = RED_SUN_TARGETED_PASSIVE_MOBS.contains(entity.getType());
                    boolean isHostile = entity instanceof Monster;

                    if (!isSpecificallyTargetedPassive && !isHostile) {
                        continue;
                    }

                    PersistentDataContainer data = entity.getPersistentDataContainer();
                    if (data.has(redSunCreatureKey, PersistentDataType.INTEGER) ||
                            data.has(vermilionBossKey, PersistentDataType.BYTE)) continue;
                    if (isSafeFromRedSun(entity)) continue;
                    // !(health > 0) also skips a NaN health value, and dead entities are not hit
                    // again.
                    if (entity.isInvulnerable() || !(entity.getHealth() > 0)) continue;

                    // The marker is set before damage, so it is already present if this hit kills
                    // the mob and onEntityDeath runs.
                    entity.setMetadata(redSunDamageMarkerKey.getKey(), new FixedMetadataValue(plugin, true));
                    entity.damage(currentDamage);
                    world.spawnParticle(Particle.FLAME,
                            entity.getLocation().add(0, entity.getHeight() / 2.0, 0),
                            5, 0.3, 0.3, 0.3, 0.01);
                }
            }
        }.runTaskTimer(plugin, 0L, 20L));
    }

    /**
     * Sheltered means either a solid non-barrier block at eye level, or less than full sky light
     * (15) at the eye block; any cover that lowers sky light by one level is enough.
     */
    private boolean isSafeFromRedSun(LivingEntity entity) {
        Location eyeLocation = entity.getEyeLocation();
        Block blockAtEye = eyeLocation.getBlock();
        if (blockAtEye.getType().isSolid() && blockAtEye.getType() != Material.BARRIER) {
            return true;
        }
        return eyeLocation.getBlock().getLightFromSky() < 15;
    }

    /**
     * Right-clicking with the named book during an active event in the player's world records
     * anomaly 020. Off-hand events are ignored so one click is handled once.
     */
    @EventHandler
    public void onPlayerInteract(PlayerInteractEvent event) {
        if (event.getHand() != EquipmentSlot.HAND) {
            return;
        }
        if (event.getAction() != Action.RIGHT_CLICK_AIR && event.getAction() != Action.RIGHT_CLICK_BLOCK) {
            return;
        }

        Player player = event.getPlayer();
        ItemStack item = player.getInventory().getItem(event.getHand());
        if (!isAnomalyBook(item)) return;

        // Clicks on signs pass through untouched, so the book does not block sign use.
        if (event.getClickedBlock() != null && event.getClickedBlock().getState() instanceof Sign) return;

        if (isRedSunActive(player.getWorld())) {
            // The cancel happens only when the study branch runs; outside the event, the click
            // behaves normally.
            event.setCancelled(true);
            studyAnomaly(player, ANOMALY_CODE_020);
        }
    }

    /**
     * Max health is raised before setHealth, because Bukkit rejects a health value above the
     * current maximum. Fire resistance is permanent and hidden. Persistence keeps the zombie from
     * despawning, and the integer marker ties it to the drop and study logic.
     */
    private void spawnRedSunCreature(Location loc) {
        Zombie zombie = (Zombie) loc.getWorld().spawnEntity(loc, EntityType.ZOMBIE);
        zombie.setCustomName(ChatColor.DARK_RED + "Red Sun Creature");
        zombie.setCustomNameVisible(true);
        if (zombie.getAttribute(Attribute.GENERIC_MAX_HEALTH) != null) {
            zombie.getAttribute(Attribute.GENERIC_MAX_HEALTH).setBaseValue(30.0);
        }
        zombie.setHealth(30.0);
        if (zombie.getAttribute(Attribute.GENERIC_ATTACK_DAMAGE) != null) {
            zombie.getAttribute(Attribute.GENERIC_ATTACK_DAMAGE).setBaseValue(15.0); // 15 урона
        }
        zombie.addPotionEffect(new PotionEffect(PotionEffectType.FIRE_RESISTANCE, Integer.MAX_VALUE, 0, false, false)); // Постоянная огнестойкость
        zombie.setPersistent(true);
        PersistentDataContainer creatureData = zombie.getPersistentDataContainer();
        creatureData.set(redSunCreatureKey, PersistentDataType.INTEGER, 1);
    }

    /**
     * Right-clicking a creature zombie with the named book records anomaly 021; unlike 020, the
     * sun does not need to be active.
     */
    @EventHandler
    public void onPlayerInteractAtEntity(PlayerInteractAtEntityEvent event) {
        if (event.getHand() != EquipmentSlot.HAND) {
            return;
        }
        if (!(event.getRightClicked() instanceof Zombie)) {
            return;
        }

        Zombie zombie = (Zombie) event.getRightClicked();
        Player player = event.getPlayer();
        ItemStack item = player.getInventory().getItem(event.getHand());
        if (!isAnomalyBook(item)) return;

        PersistentDataContainer data = zombie.getPersistentDataContainer();
        if (!data.has(redSunCreatureKey, PersistentDataType.INTEGER)) return;

        event.setCancelled(true);
        studyAnomaly(player, ANOMALY_CODE_021);
    }

    /**
     * Requires a plain BOOK, not a written one, whose display name reads "Book of Anomalies" once
     * color codes are stripped.
     */
    private boolean isAnomalyBook(ItemStack item) {
        if (item == null || item.getType() != Material.BOOK) return false;
        ItemMeta meta = item.getItemMeta();
        return meta != null && meta.hasDisplayName() && ChatColor.stripColor(meta.getDisplayName()).equals("Book of Anomalies");
    }

    /**
     * Writes the per-player record first and then the server-wide first-discovery record. A repeat
     * study only sends a message and writes neither file.
     */
    private void studyAnomaly(Player player, String anomalyCode) {
        FileConfiguration playerConfig = getPlayerConfig(player);
        ConfigurationSection playerAnomalySection = playerConfig.getConfigurationSection("studied_anomalies." + anomalyCode);

        if (playerAnomalySection != null && playerAnomalySection.getBoolean("studied", false)) {
            player.sendMessage(prefix + ChatColor.DARK_GRAY + "Anomaly AN-" + anomalyCode + " has already been added to your journal.");
            return;
        }
        if (playerAnomalySection == null) {
            playerAnomalySection = playerConfig.createSection("studied_anomalies." + anomalyCode);
        }
        playerAnomalySection.set("studied", true);
        playerAnomalySection.set("discovered_by", player.getName());
        playerAnomalySection.set("discovered_on", LocalDateTime.now().format(formatter));
        savePlayerConfig(player, playerConfig);
        player.sendMessage(prefix + ChatColor.GRAY + "You have studied anomaly " + ChatColor.DARK_RED + "AN-" + anomalyCode + ChatColor.GRAY + ".");

        // Reloads anomalies.yml before editing, so these keys are added on top of the red_sun_data
        // already on disk.
        FileConfiguration globalAnomalyConfig = getAnomalyConfig();
        String globalDiscoveredPath = "anomalies." + anomalyCode + ".first_discovered";
        if (!globalAnomalyConfig.getBoolean(globalDiscoveredPath, false)) {
            globalAnomalyConfig.set(globalDiscoveredPath, true);
            globalAnomalyConfig.set("anomalies." + anomalyCode + ".first_discovered_by", player.getName());
            globalAnomalyConfig.set("anomalies." + anomalyCode + ".first_discovered_on", LocalDateTime.now().format(formatter));
            saveAnomalyConfig();
            Bukkit.broadcastMessage(prefix + ChatColor.DARK_GRAY + "Anomaly AN-" + anomalyCode + ChatColor.GRAY + " was first studied by player " + ChatColor.RED + player.getName() + ChatColor.GRAY + ".");
        }
    }

    /**
     * On join, a player in a world with an active event gets a warning and the remaining days; a
     * player in a pre-announced world gets a short warning.
     */
    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        World world = player.getWorld();
        if (isRedSunActive(world)) {
            player.sendMessage(prefix + ChatColor.DARK_RED + "Warning! The Red Sun is active in this world. Be careful!");
            long currentTimeMillis = System.currentTimeMillis();
            long endRealTime = redSunEndRealTimeMillis.getOrDefault(world, 0L);
            long realTimeRemainingMillis = endRealTime - currentTimeMillis;

            if (realTimeRemainingMillis > 0) {
                // Округляем до ближайшего большего числа дней
                long daysTrulyRemaining = (realTimeRemainingMillis + REAL_MILLIS_PER_MINECRAFT_DAY - 1) / REAL_MILLIS_PER_MINECRAFT_DAY;
                // Rounded up: 1,300,000 ms left gives (1,300,000 + 1,199,999) / 1,200,000 = 2
                // days.
                if (daysTrulyRemaining > 0) {
                    player.sendMessage(prefix + ChatColor.YELLOW + "Remaining: " + daysTrulyRemaining+  " " + getPluralDayForm(daysTrulyRemaining) + ".");
                }
            }
        } else if (redSunPreAnnounced.getOrDefault(world, false)) {
            player.sendMessage(prefix + ChatColor.GOLD + "Warning! The Red Sun will soon rise in this world.");
        }
    }

    /**
     * Returns "day" for 1 and -1 and "days" for everything else, including 0.
     */
    private String getPluralDayForm(long days) {
        return (Math.abs(days) == 1) ? "day" : "days";
    }

    /**
     * Console senders skip the permission check; players need op or the stagecraft.redsun
     * permission. With two or more arguments, the last one is read as a world name, so in "/redsun
     * start 5" the "5" is looked up as a world, fails and falls back to the player's world, while
     * the console gets the error.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!command.getName().equalsIgnoreCase("redsun")) {
            return false;
        }

        Player player = null;
        if (sender instanceof Player) {
            player = (Player) sender;
        }

        if (player != null && !player.isOp() && !player.hasPermission("stagecraft.redsun")) {
            player.sendMessage(ChatColor.RED + "You do not have permission to use this command.");
            return true;
        }

        World worldForCommand = null;
        if (args.length >= 2 ) {
            String worldName = args[args.length - 1];
            worldForCommand = Bukkit.getWorld(worldName);
        } else if (player != null) {
            worldForCommand = player.getWorld();
        }

        if (args.length == 0) {
            sender.sendMessage(ChatColor.YELLOW + "/redsun start <duration_days> [world_name] - Starts the Red Sun.");
            sender.sendMessage(ChatColor.YELLOW + "/redsun stop [world_name] - Stops the Red Sun.");
            sender.sendMessage(ChatColor.YELLOW + "/redsun status [world_name] - Checks the status of the Red Sun.");
            return true;
        }

        // The console needs a world that resolves; a player whose named world does not exist falls
        // back to the world they are in.
        if (worldForCommand == null && player == null) {
            sender.sendMessage(ChatColor.RED + "Specify a world name when running from the console.");
            return true;
        } else if (worldForCommand == null) {
            worldForCommand = player.getWorld();
        }

        // A world that resolves but is not an overworld is refused for every subcommand, status
        // included.
        if (worldForCommand.getEnvironment() != World.Environment.NORMAL) {
            sender.sendMessage(ChatColor.RED + "The Red Sun can only be started/stopped/checked in the Overworld.");
            return true;
        }

        String subCommand = args[0].toLowerCase();
        switch (subCommand) {
            case "start":
                if (args.length < 2) {
                    sender.sendMessage(ChatColor.RED + "Usage: /redsun start <duration_days> [world_name]");
                    return true;
                }
                try {
                    int duration = Integer.parseInt(args[1]);
                    // The range 1 to 100 is wider than the 1 to 15 of random events; anything from
                    // 15 up gets the minimum damage.
                    if (duration <= 0 || duration > 100) {
                        sender.sendMessage(ChatColor.RED + "Duration must be between 1 and 100 days.");
                        return true;
                    }
                    forceStartRedSun(sender, worldForCommand, duration);
                } catch (NumberFormatException e) {
                    sender.sendMessage(ChatColor.RED + "Invalid duration format. Use a number.");
                }
                break;
            case "stop":
                // Uses isRedSunActive, so a world whose real end has just passed reports not
                // active, and the checker stops it within a second.
                if (!isRedSunActive(worldForCommand)) {
                    sender.sendMessage(ChatColor.YELLOW + "The Red Sun is not active in the world " + worldForCommand.getName() + ".");
                } else {
                    stopRedSun(worldForCommand);
                }
                break;
            case "status":
                if (isRedSunActive(worldForCommand)) {
                    sender.sendMessage(ChatColor.YELLOW + "The Red Sun is active in the world " + worldForCommand.getName() + ".");
                    long currentTimeMillis = System.currentTimeMillis();
                    long endRealTime = redSunEndRealTimeMillis.getOrDefault(worldForCommand, 0L);
                    long realTimeRemainingMillis = endRealTime - currentTimeMillis;

                    if (realTimeRemainingMillis <= 0) {
                        sender.sendMessage(ChatColor.YELLOW + "Remaining: less than a minute (ending).");
                        break;
                    }

                    // Расчет игровых дней
                    long daysFromRealTime = (realTimeRemainingMillis + REAL_MILLIS_PER_MINECRAFT_DAY - 1) / REAL_MILLIS_PER_MINECRAFT_DAY;

                    // 2,500,000 ms left rounds up to 3 game days here.
                    StringBuilder statusMessage = new StringBuilder();
                    statusMessage.append(ChatColor.GOLD).append("Game time (by real-time countdown): ").append(ChatColor.WHITE);
                    if (daysFromRealTime > 0) {
                        statusMessage.append(daysFromRealTime).append(" ").append(getPluralDayForm(daysFromRealTime));
                    } else {
                        statusMessage.append("less than 1 day");
                    }

                    // Расчет реального остатка времени
                    long totalSeconds = realTimeRemainingMillis / 1000;
                    // The same 2,500,000 ms is 2500 seconds: 0 days, 0 hours and 41 minutes, so
                    // the text reads "41m".
                    long realDays = totalSeconds / (60 * 60 * 24);
                    long hours = (totalSeconds % (60 * 60 * 24)) / (60 * 60);
                    long minutes = (totalSeconds % (60 * 60)) / 60;

                    statusMessage.append(ChatColor.GOLD).append(" (Real time until end: ").append(ChatColor.WHITE);
                    boolean addedComponent = false;
                    if (realDays > 0) {
                        statusMessage.append(realDays).append("d ");
                        addedComponent = true;
                    }
                    // Показываем часы, если они есть
                    if (hours > 0) {
                        // Hours and days are shown only when nonzero.
                        statusMessage.append(hours).append("h ");
                        addedComponent = true;
                    }
                    // Показываем минуты, если они есть ИЛИ если дни/часы не были добавлены
                    if (minutes > 0 || !addedComponent) {
                        // With no days or hours, minutes are printed even when zero, so under a
                        // minute left shows "0m".
                        statusMessage.append(minutes).append("m");
                    } else if (!addedComponent) {
                        statusMessage.append("less than a minute");
                    }
                    statusMessage.append(ChatColor.GOLD).append(")");
                    sender.sendMessage(statusMessage.toString());

                } else if (redSunPreAnnounced.getOrDefault(worldForCommand, false)) {
                    long dayOfPreAnn = redSunDayOfPreAnnouncement.getOrDefault(worldForCommand, -1L);
                    long currentDayForPreAnnounce = worldForCommand.getFullTime() / TICKS_PER_MINECRAFT_DAY;
                    // Announced on day 5 and checked on day 5 gives 1 day. On day 6 it gives 0,
                    // and the checker starts the event within a second unless a silent day delays
                    // it.
                    long daysUntilStart = (dayOfPreAnn + 1) - currentDayForPreAnnounce; // Дней до начала

                    if (daysUntilStart <= 0) {
                        sender.sendMessage(ChatColor.YELLOW + "The Red Sun is pre-announced for world " + worldForCommand.getName() + " and will start very soon.");
                    } else {
                        sender.sendMessage(ChatColor.YELLOW + "The Red Sun is pre-announced for world " + worldForCommand.getName() + " and will start in " + daysUntilStart + " " + getPluralDayForm(daysUntilStart) + ".");
                    }
                    // Read with get and a null check, so a missing duration prints no line.
                    Integer plannedDuration = redSunDurationDays.get(worldForCommand);
                    if (plannedDuration != null) {
                        sender.sendMessage(ChatColor.YELLOW + "Planned duration: " + plannedDuration + " " + getPluralDayForm(plannedDuration) + ".");
                    }
                } else if (silentDayManager.isSilentDay(worldForCommand)) {
                    sender.sendMessage(ChatColor.YELLOW + "Silent Day is active in world " + worldForCommand.getName() + ". The Red Sun cannot begin.");
                } else {
                    sender.sendMessage(ChatColor.YELLOW + "The Red Sun is not active and not pre-announced in world " + worldForCommand.getName() + ".");
                }
                break;
            default:
                sender.sendMessage(ChatColor.RED + "Unknown subcommand. Use start, stop, or status.");
                break;
        }
        return true;
    }
}
