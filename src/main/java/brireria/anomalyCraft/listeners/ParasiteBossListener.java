/*
 * Turns a tagged slime into a boss, runs its timed random attacks, records when players study it,
 * and replaces what it drops on death. Right-clicking an ordinary slime with tagged redstone swaps
 * it for a new boss. Each boss gets a repeating task that picks one of four attacks, whether it
 * was spawned here or found in a chunk as that chunk loads. Bosses are recognised only by an
 * integer tag in their persistent data. While an attack runs, it also tags the boss and adds its
 * key to the shared activeAttacks set, which every attack cycle checks before starting another.
 * Right-clicking a boss with the named book writes a study record to a per-player YAML file and,
 * on the first study server-wide, to anomalies.yml.
 */
package brireria.anomalyCraft.listeners;

import java.io.File;
import java.io.IOException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Random;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Chunk;
import org.bukkit.Color;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.block.Block;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Slime;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.SlimeSplitEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.world.ChunkLoadEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.util.Vector;

public class ParasiteBossListener implements Listener {

    private final JavaPlugin plugin;
    private final Random random = new Random();
    /**
     * Chat prefix placed before every message this listener sends to a player or broadcasts.
     */
    private final String prefix = ChatColor.GRAY + "[" + ChatColor.DARK_RED + "Anomaly" + ChatColor.RED + "Craft" + ChatColor.GRAY + "]" + ChatColor.WHITE + " ";
    /**
     * Formats the discovered_on and first_discovered_on timestamps that are written to YAML.
     */
    private final DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    /**
     * Set once by setupAnomalyConfig and then only read by the load and save helpers.
     */
    private File anomaliesConfigFile;

    /**
     * Keys of attacks now running, across all bosses this listener drives. Because there is one
     * set and not one per boss, any boss mid-attack makes every boss's cycle skip its turn. Since
     * a HashSet ignores duplicates, it holds at most the four attack keys.
     */
    private final Set<NamespacedKey> activeAttacks = new HashSet<>();
    /**
     * The four attack keys are set on a boss while that attack runs, and they stop the same attack
     * from restarting on it. parasiteBossKey marks a slime as a boss. vampiricBloodKey is looked
     * for on redstone as a BYTE, and goodSlimeKey is written as an INTEGER on the death drop.
     */
    private final NamespacedKey hyperJumpKey, parasitismKey, burrowKey, toxicAuraKey, parasiteBossKey, vampiricBloodKey, goodSlimeKey;

    public ParasiteBossListener(JavaPlugin plugin) {
        this.plugin = plugin;
        setupAnomalyConfig();

        // These must be assigned before the chunk loop below, because onChunkLoad reads
        // parasiteBossKey and the four attack keys.
        this.hyperJumpKey = new NamespacedKey(plugin, "parasite_hyper_jump");
        this.parasitismKey = new NamespacedKey(plugin, "parasite_parasitism");
        this.burrowKey = new NamespacedKey(plugin, "parasite_burrow");
        this.toxicAuraKey = new NamespacedKey(plugin, "parasite_toxic_aura");
        this.parasiteBossKey = new NamespacedKey(plugin, "parasite_boss");
        this.vampiricBloodKey = new NamespacedKey(plugin, "vampiric_blood_item");
        this.goodSlimeKey = new NamespacedKey(plugin, "good_slime_item");

        // A boss in a chunk that is loaded already (a reload, or the spawn area at start) resumes now
        for (World world : Bukkit.getWorlds()) {
            for (Chunk chunk : world.getLoadedChunks()) {
                // The handler is called directly with a constructed event rather than firing it,
                // so only this listener reacts; false is the event's new-chunk flag.
                onChunkLoad(new ChunkLoadEvent(chunk, false));
            }
        }
    }

    /**
     * Creates the data folder and an empty anomalies.yml if either is missing. A failure is only
     * logged, so construction carries on.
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

    private FileConfiguration getAnomalyConfig() {
        // Reads the file from disk on every call, with no cache, so a caller sees the current
        // contents and must hand its changes to saveAnomalyConfig.
        return YamlConfiguration.loadConfiguration(anomaliesConfigFile);
    }

    private void saveAnomalyConfig(FileConfiguration config) {
        try {
            config.save(anomaliesConfigFile);
        } catch (IOException e) {
            plugin.getLogger().severe("Could not save anomalies.yml: " + e.getMessage());
        }
    }

    private FileConfiguration getPlayerConfig(Player player) {
        // One file per player, under players/ in the data folder, named by UUID so the record
        // survives a name change; it is created empty on first use.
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
        // Rebuilds the same path as getPlayerConfig; the two must stay in step or saves land in a
        // different file from loads.
        File playerFile = new File(plugin.getDataFolder() + File.separator + "players", player.getUniqueId() + ".yml");
        try {
            config.save(playerFile);
        } catch (IOException e) {
            plugin.getLogger().severe("Could not save player file for " + player.getName() + ": " + e.getMessage());
        }
    }

    public Slime spawnParasiteBoss(Location loc) {
        World world = loc.getWorld();
        // Returns null and spawns nothing when the location has no world.
        if (world == null) return null;

        Slime parasite = (Slime) world.spawnEntity(loc, EntityType.SLIME);
        parasite.setCustomName(ChatColor.RED + "Parasite");
        parasite.setCustomNameVisible(true);
        // Persistence keeps the boss from despawning, so it and its data tags stay with the chunk
        // across unloads and restarts.
        parasite.setPersistent(true);

        parasite.setSize(8);
        // Max health is raised before setHealth, because Bukkit rejects a health above the current
        // maximum. Reading getValue rather than reusing 2500 also takes in any attribute
        // modifiers.
        parasite.getAttribute(Attribute.GENERIC_MAX_HEALTH).setBaseValue(2500);
        parasite.setHealth(parasite.getAttribute(Attribute.GENERIC_MAX_HEALTH).getValue());
        parasite.getAttribute(Attribute.GENERIC_ATTACK_DAMAGE).setBaseValue(25);
        parasite.getAttribute(Attribute.GENERIC_MOVEMENT_SPEED).setBaseValue(0.55);

        // Integer.MAX_VALUE durations keep the effects on for the boss's whole practical life.
        // Amplifier 1 is level II and 0 is level I; the two false flags on jump hide its
        // particles.
        parasite.addPotionEffect(new PotionEffect(PotionEffectType.FIRE_RESISTANCE, Integer.MAX_VALUE, 1));
        parasite.addPotionEffect(new PotionEffect(PotionEffectType.DAMAGE_RESISTANCE, Integer.MAX_VALUE, 0));
        parasite.addPotionEffect(new PotionEffect(PotionEffectType.JUMP, Integer.MAX_VALUE, 1, false, false));

        // This tag is the only marker every handler here uses to tell the boss from an ordinary
        // slime.
        parasite.getPersistentDataContainer().set(parasiteBossKey, PersistentDataType.INTEGER, 1);

        world.spawnParticle(Particle.REDSTONE, loc, 100, 1, 1, 1, new Particle.DustOptions(Color.RED, 1.5f));
        world.spawnParticle(Particle.SOUL_FIRE_FLAME, loc, 50, 0.5, 1, 0.5);
        world.playSound(loc, Sound.ENTITY_ENDER_DRAGON_GROWL, 3.0f, 0.5f);
        world.playSound(loc, Sound.ENTITY_WITHER_SPAWN, 2.0f, 0.7f);
        world.playSound(loc, Sound.ENTITY_WARDEN_DEATH, 1.5f, 0.8f);

        // Spawned bosses start their cycle here; bosses found again later get theirs from
        // onChunkLoad.
        startAttackCycle(parasite);

        return parasite;
    }

    @EventHandler
    public void onChunkLoad(ChunkLoadEvent event) {
        for (Entity entity : event.getChunk().getEntities()) {
            if (entity instanceof Slime parasite && parasite.getPersistentDataContainer().has(parasiteBossKey, PersistentDataType.INTEGER)) {
                // An attack cut off by the unload or restart leaves its state behind
                parasite.setAI(true);
                parasite.setGravity(true);
                parasite.setInvulnerable(false);
                parasite.setCollidable(true);
                // Clearing all four attack tags lets each attack start again, since every attack
                // returns at once while its tag is present.
                for (NamespacedKey attackKey : Arrays.asList(hyperJumpKey, parasitismKey, burrowKey, toxicAuraKey)) {
                    parasite.getPersistentDataContainer().remove(attackKey);
                }
                startAttackCycle(parasite);
            }
        }
    }

    @EventHandler
    public void onPlayerInteractWithSlime(PlayerInteractEntityEvent event) {
        // The off-hand copy of the interaction returns here, so one click converts a slime and
        // uses an item at most once.
        if (event.getHand() != EquipmentSlot.HAND) return;
        if (!(event.getRightClicked() instanceof Slime)) return;

        Slime targetSlime = (Slime) event.getRightClicked();
        Player player = event.getPlayer();
        ItemStack itemInHand = player.getInventory().getItem(event.getHand());

        // Plain redstone returns before the event is cancelled, so normal interaction goes ahead.
        // The item must carry vampiricBloodKey stored as a BYTE.
        if (itemInHand == null || itemInHand.getType() != Material.REDSTONE || !itemInHand.hasItemMeta()) return;
        ItemMeta meta = itemInHand.getItemMeta();
        if (meta == null || !meta.getPersistentDataContainer().has(vampiricBloodKey, PersistentDataType.BYTE)) return;

        // Check if the slime is already a boss
        if (targetSlime.getPersistentDataContainer().has(parasiteBossKey, PersistentDataType.INTEGER)) {
            player.sendMessage(prefix + ChatColor.RED + "This slime is already a Parasite!");
            event.setCancelled(true);
            return;
        }

        event.setCancelled(true);
        // Creative and spectator players keep the item; only survival and adventure use one up.
        if (player.getGameMode() == GameMode.SURVIVAL || player.getGameMode() == GameMode.ADVENTURE) {
            itemInHand.setAmount(itemInHand.getAmount() - 1);
        }

        Location spawnLoc = targetSlime.getLocation();
        // The old slime is removed and a fresh boss is spawned in its place, so the original's
        // size, health and name are not carried over.
        targetSlime.remove();
        player.sendMessage(prefix + ChatColor.GREEN + "You felt a strange energy emanating from the slime!");
        spawnParasiteBoss(spawnLoc);
    }

    @EventHandler
    public void onPlayerInteractWithParasite(PlayerInteractEntityEvent event) {
        // Runs on the same event as onPlayerInteractWithSlime. That handler needs tagged redstone
        // and this one needs a book, so at most one of them acts on a given click.
        if (event.getHand() != EquipmentSlot.HAND || !(event.getRightClicked() instanceof Slime)) return;

        Slime parasite = (Slime) event.getRightClicked();
        if (!parasite.getPersistentDataContainer().has(parasiteBossKey, PersistentDataType.INTEGER)) return;

        Player player = event.getPlayer();
        ItemStack item = player.getInventory().getItem(event.getHand());

        if (item == null || item.getType() != Material.BOOK) return;
        ItemMeta meta = item.getItemMeta();
        // Matches the visible name with colour codes stripped, so a coloured or a plain Book of
        // Anomalies both pass; no persistent tag is checked.
        if (meta == null || !meta.hasDisplayName() || !ChatColor.stripColor(meta.getDisplayName()).equals("Book of Anomalies")) return;

        event.setCancelled(true);
        // One code drives both YAML paths and every message below.
        String anomalyCode = "022";

        FileConfiguration playerConfig = getPlayerConfig(player);
        ConfigurationSection playerAnomalySection = playerConfig.getConfigurationSection("studied_anomalies." + anomalyCode);

        // For example, when the first player ever studies the boss, their own section is written,
        // the global flag is still false, so anomalies.yml is written and a broadcast goes out. A
        // second player gets only their own record. A repeat by either player only shows the
        // already-added message and saves nothing.
        if (playerAnomalySection != null && playerAnomalySection.getBoolean("studied", false)) {
            player.sendMessage(prefix + ChatColor.DARK_GRAY + "Anomaly AN-" + anomalyCode + " has already been added to your journal.");
        } else {
            if (playerAnomalySection == null) {
                playerAnomalySection = playerConfig.createSection("studied_anomalies." + anomalyCode);
            }
            playerAnomalySection.set("studied", true);
            playerAnomalySection.set("discovered_by", player.getName());
            playerAnomalySection.set("discovered_on", LocalDateTime.now().format(formatter));
            savePlayerConfig(player, playerConfig);
            player.sendMessage(prefix + ChatColor.GRAY + "You have studied anomaly " + ChatColor.DARK_RED + "AN-" + anomalyCode + ChatColor.GRAY + ".");

            FileConfiguration globalAnomalyConfig = getAnomalyConfig();
            String globalDiscoveredPath = "anomalies." + anomalyCode + ".first_discovered";
            // The global record is written just once, so first_discovered_by keeps the first
            // player's name.
            if (!globalAnomalyConfig.getBoolean(globalDiscoveredPath, false)) {
                globalAnomalyConfig.set(globalDiscoveredPath, true);
                globalAnomalyConfig.set("anomalies." + anomalyCode + ".first_discovered_by", player.getName());
                globalAnomalyConfig.set("anomalies." + anomalyCode + ".first_discovered_on", LocalDateTime.now().format(formatter));
                globalAnomalyConfig.set("anomalies." + anomalyCode + ".name", "Parasite");
                saveAnomalyConfig(globalAnomalyConfig);
                Bukkit.broadcastMessage(prefix + ChatColor.DARK_GRAY + "Anomaly AN-" + anomalyCode + ChatColor.GRAY + " was first studied by player " + ChatColor.RED + player.getName() + ChatColor.GRAY + ".");
            }
        }
    }


    private void startAttackCycle(Slime parasite) {
        // Starts after 200 ticks and repeats every 160. Each pass ends the task if the boss is
        // dead or no longer valid; a boss whose chunk loads again gets a fresh task from
        // onChunkLoad.
        new BukkitRunnable() {
            @Override
            public void run() {
                if (parasite.isDead() || !parasite.isValid()) {
                    this.cancel();
                    return;
                }

                // The set is shared, so an attack by any boss also holds this one back.
                if (!activeAttacks.isEmpty()) return;

                // Add a chance to not attack every cycle
                if (random.nextDouble() > 0.6) { // 60% chance to attack
                    // nextDouble is in [0, 1), so values up to 0.6 fall through to an attack. With
                    // the 8 second period, an idle boss attacks on average about every 13 seconds
                    // (8 / 0.6 ≈ 13.3).
                    return;
                }

                // Each attack is equally likely. The chosen one may still end at once, as
                // parasitism does with no player near, and that uses up the turn.
                int attack = random.nextInt(4);
                switch (attack) {
                    case 0: hyperJump(parasite); break;
                    case 1: parasitism(parasite); break;
                    case 2: burrow(parasite); break;
                    case 3: toxicAura(parasite); break;
                }
            }
        }.runTaskTimer(plugin, 200L, 160L); // Check for attack every 8 seconds
    }

    // --- Attack 1: Hyper Jump ---
    private void hyperJump(Slime parasite) {
        if (parasite.getPersistentDataContainer().has(hyperJumpKey, PersistentDataType.INTEGER)) return;
        parasite.getPersistentDataContainer().set(hyperJumpKey, PersistentDataType.INTEGER, 1);
        activeAttacks.add(hyperJumpKey);

        final World world = parasite.getWorld();
        // The ground start point serves as the centre of the landing search and as the fallback
        // landing spot.
        final Location initialLoc = parasite.getLocation().clone();
        // AI is off here, and gravity is off from the first tick, so the boss moves only by the
        // teleports below; clearing fall distance keeps the climb and drop from counting as a
        // fall.
        parasite.setAI(false);
        parasite.setFallDistance(0);

        new BukkitRunnable() {
            int ticks = 0;
            Location currentLoc = initialLoc.clone();
            Location targetLandingLoc = null;

            @Override
            public void run() {
                if (parasite.isDead() || !parasite.isValid()) {
                    parasite.getPersistentDataContainer().remove(hyperJumpKey);
                    activeAttacks.remove(hyperJumpKey);
                    cancel();
                    return;
                }

                if (ticks == 0) {
                    parasite.setGravity(false);
                    world.playSound(parasite.getLocation(), Sound.ENTITY_ENDER_DRAGON_FLAP, 1.0f, 1.5f);
                    world.playSound(parasite.getLocation(), Sound.BLOCK_WOOL_BREAK, 1.0f, 0.1f);
                    // Re-reads the position on the first tick so the climb starts from where the
                    // boss actually is.
                    currentLoc = parasite.getLocation().clone();
                }

                // Ticks 0 to 29 each add one block, a 30 block climb: a boss starting at y 64 tops
                // out at y 94.
                if (ticks < 30) { // Rise up for 1.5 seconds
                    currentLoc.add(0, 1, 0);
                    parasite.teleport(currentLoc);
                    world.spawnParticle(Particle.REDSTONE, parasite.getLocation(), 10, 0.5, 0.5, 0.5, new Particle.DustOptions(Color.fromRGB(150, 0, 0), 1.0f));
                } else if (ticks == 30) { // Find landing spot
                    world.playSound(parasite.getLocation(), Sound.ENTITY_ENDER_DRAGON_DEATH, 0.8f, 0.5f);
                    // nextInt(21) - 10 gives an offset of -10 to 10 on both x and z. The column is
                    // scanned down from the top for the first solid block, and the bottom layer at
                    // minHeight is never checked. A hit on a block at y 64 lands at y 65.5,
                    // centred on x and z. The boss hangs in place for this tick.
                    Location potentialLandingLoc = initialLoc.clone().add(random.nextInt(21) - 10, 0, random.nextInt(21) - 10);
                    for (int y = world.getMaxHeight() - 1; y > world.getMinHeight(); y--) {
                        Location checkLoc = new Location(world, potentialLandingLoc.getX(), y, potentialLandingLoc.getZ());
                        Block block = checkLoc.getBlock();
                        if (block.getType().isSolid()) {
                            targetLandingLoc = block.getLocation().add(0.5, 1.5, 0.5);
                            break;
                        }
                    }
                    // A column with no solid block at all falls back to the take-off point.
                    if (targetLandingLoc == null) targetLandingLoc = initialLoc.clone();
                } else if (ticks < 60) { // Go down for 1.5 seconds
                    // The boss drops 2 blocks a tick until it is within 2 of the target, then
                    // snaps to it. From y 94 to 65.5, 14 steps reach y 66, and the 15th snaps.
                    // Ticks 31 to 59 allow 29 steps, or 58 blocks.
                    double distanceToTarget = currentLoc.getY() - targetLandingLoc.getY();
                    if (distanceToTarget > 2.0) {
                        currentLoc.subtract(0, 2.0, 0); // Descend faster
                    } else {
                        currentLoc = targetLandingLoc; // Snap to landing spot
                    }
                    parasite.teleport(currentLoc);
                    world.spawnParticle(Particle.LAVA, parasite.getLocation(), 5, 0.2, 0.2, 0.2);
                } else if (ticks >= 60) { // Land
                    // Final teleport puts the boss on the landing spot even if the descent ran out
                    // of ticks before reaching it.
                    if(targetLandingLoc != null) parasite.teleport(targetLandingLoc); else parasite.teleport(initialLoc);
                    parasite.setFallDistance(0);
                    // The restore waits two ticks. hyperJumpKey therefore stays on the boss
                    // through the knockback below, which uses it to skip the boss. The set entry
                    // is cleared even if the boss died in between.
                    new BukkitRunnable() {
                        @Override
                        public void run() {
                            if (!parasite.isDead() && parasite.isValid()) {
                                parasite.setGravity(true);
                                parasite.setAI(true);
                                parasite.getPersistentDataContainer().remove(hyperJumpKey);
                            }
                            activeAttacks.remove(hyperJumpKey);
                        }
                    }.runTaskLater(plugin, 2L);

                    world.spawnParticle(Particle.EXPLOSION_LARGE, parasite.getLocation(), 3);
                    world.spawnParticle(Particle.REDSTONE, parasite.getLocation(), 50, 1, 1, 1, new Particle.DustOptions(Color.RED, 2f));
                    world.playSound(parasite.getLocation(), Sound.ENTITY_GENERIC_EXPLODE, 1.5f, 0.7f);
                    world.playSound(parasite.getLocation(), Sound.BLOCK_ANVIL_LAND, 1.5f, 0.5f);
                    world.playSound(parasite.getLocation(), Sound.ENTITY_WARDEN_SONIC_BOOM, 1.0f, 0.6f);

                    // --- Destruction around the landing spot ---
                    for (int x = -2; x <= 2; x++) {
                        for (int z = -2; z <= 2; z++) {
                            for (int yOffset = 0; yOffset >= -2; yOffset--) { // 3 layers deep
                                Location blockLoc = parasite.getLocation().clone().add(x, yOffset, z);
                                Block block = blockLoc.getBlock();
                                // Don't break bedrock or air
                                if (block.getType().isSolid() && block.getType() != Material.BEDROCK && block.getType() != Material.AIR) {
                                    world.spawnParticle(Particle.BLOCK_CRACK, blockLoc, 20, 0.5, 0.5, 0.5, block.getBlockData());
                                    block.breakNaturally();
                                }
                            }
                        }
                    }

                    // Knockback nearby entities
                    world.getNearbyEntities(parasite.getLocation(), 15, 15, 15).forEach(entity -> {
                        // Skips any slime carrying hyperJumpKey: the boss itself, and any other
                        // boss in the middle of a hyper jump. Every other living entity inside the
                        // ±15 box is thrown.
                        if (entity instanceof LivingEntity && !(entity instanceof Slime && ((Slime) entity).getPersistentDataContainer().has(hyperJumpKey, PersistentDataType.INTEGER))) {
                            LivingEntity livingEntity = (LivingEntity) entity;
                            // Calculate knockback direction
                            Vector knockbackDirection = livingEntity.getLocation().toVector().subtract(parasite.getLocation().toVector()).normalize();
                            // Apply velocity
                            livingEntity.setVelocity(knockbackDirection.multiply(1.0).setY(1.8));
                            // Visual and Sound Effects for knockback
                            world.spawnParticle(Particle.DRIP_LAVA, livingEntity.getLocation(), 10, 0.2, 0.3, 0.2);
                            world.playSound(livingEntity.getLocation(), Sound.BLOCK_PISTON_EXTEND, 0.5f, 2.0f);
                            world.playSound(livingEntity.getLocation(), Sound.ENTITY_PLAYER_HURT, 0.7f, 1.5f);
                        }
                    });

                    cancel();
                }
                ticks++;
            }
        }.runTaskTimer(plugin, 0L, 1L);
    }

    // --- Attack 2: Parasitism ---
    private void parasitism(Slime parasite) {
        if (parasite.getPersistentDataContainer().has(parasitismKey, PersistentDataType.INTEGER)) return;
        parasite.getPersistentDataContainer().set(parasitismKey, PersistentDataType.INTEGER, 1);
        activeAttacks.add(parasitismKey);

        // Only survival or adventure players in the same world within 15 blocks, measured as a
        // straight-line distance, can be picked.
        final Player target = getNearestPlayer(parasite, 15);
        // With no target, both marks are cleared and the attack ends at once.
        if (target == null) {
            parasite.getPersistentDataContainer().remove(parasitismKey);
            activeAttacks.remove(parasitismKey);
            return;
        }

        parasite.setAI(false);
        // While attached, the boss cannot be damaged or pushed. Its 8 second invisibility matches
        // the 160 tick length of the attack.
        parasite.setInvulnerable(true);
        parasite.setCollidable(false);
        // The boss is placed one block above the player's feet once and is not moved with them
        // afterwards.
        parasite.teleport(target.getLocation().add(0, 1, 0));
        parasite.addPotionEffect(new PotionEffect(PotionEffectType.INVISIBILITY, 8 * 20, 0, false, false));

        // Amplifier 2 gives Poison III for 8 seconds.
        target.addPotionEffect(new PotionEffect(PotionEffectType.POISON, 8 * 20, 2));
        target.sendMessage(prefix + ChatColor.DARK_RED + "You feel something possessing you! You are losing control!");
        target.getWorld().playSound(target.getLocation(), Sound.ENTITY_SLIME_JUMP, 1.0f, 0.5f);
        target.getWorld().playSound(target.getLocation(), Sound.ENTITY_ZOMBIE_VILLAGER_CURE, 0.7f, 0.1f);
        target.getWorld().playSound(target.getLocation(), Sound.ENTITY_PARROT_HURT, 0.5f, 0.5f);

        new BukkitRunnable() {
            int ticks = 0;
            final Player infectedPlayer = target;

            @Override
            public void run() {
                // If the player dies or leaves, the boss is released early and placed within one
                // block on x and z of the player's last location.
                if (infectedPlayer.isDead() || !infectedPlayer.isOnline()) {
                    parasite.setAI(true);
                    parasite.setInvulnerable(false);
                    parasite.setCollidable(true);
                    parasite.removePotionEffect(PotionEffectType.INVISIBILITY);
                    parasite.teleport(infectedPlayer.getLocation().add(random.nextDouble() * 2 - 1, 0, random.nextDouble() * 2 - 1));
                    parasite.getPersistentDataContainer().remove(parasitismKey);
                    activeAttacks.remove(parasitismKey);
                    cancel();
                    return;
                }

                // Fires on ticks 0, 20 and so on up to 140, eight pulses in all. Each pulse makes
                // the infected player attack every other player inside a ±5 box.
                if (ticks % 20 == 0) {
                    infectedPlayer.getWorld().getNearbyEntities(infectedPlayer.getLocation(), 5, 5, 5).stream()
                            .filter(e -> e instanceof Player && !e.equals(infectedPlayer))
                            .map(e -> (Player) e)
                            .forEach(otherPlayer -> {
                                infectedPlayer.attack(otherPlayer);
                                infectedPlayer.sendMessage(prefix + ChatColor.RED + "You can't control your actions!");
                                otherPlayer.sendMessage(prefix + ChatColor.RED + infectedPlayer.getName() + " is attacking you!");
                                infectedPlayer.getWorld().spawnParticle(Particle.REDSTONE, infectedPlayer.getLocation().add(0, 1, 0), 5, 0.2, 0.2, 0.2, new Particle.DustOptions(Color.RED, 1.0f));
                                infectedPlayer.getWorld().playSound(infectedPlayer.getLocation(), Sound.ENTITY_PLAYER_ATTACK_SWEEP, 0.7f, 0.8f);
                            });
                }

                ticks++;
                // After 160 runs, one per tick, the attack ends and the boss is released as in the
                // early exit above.
                if (ticks >= 8 * 20) {
                    infectedPlayer.sendMessage(prefix + ChatColor.GREEN + "You feel like yourself again!");
                    parasite.setAI(true);
                    parasite.setInvulnerable(false);
                    parasite.setCollidable(true);
                    parasite.removePotionEffect(PotionEffectType.INVISIBILITY);
                    parasite.teleport(infectedPlayer.getLocation().add(random.nextDouble() * 2 - 1, 0, random.nextDouble() * 2 - 1));
                    parasite.getPersistentDataContainer().remove(parasitismKey);
                    activeAttacks.remove(parasitismKey);
                    cancel();
                }
            }
        }.runTaskTimer(plugin, 0L, 1L);
    }

    // --- Attack 3: Burrow ---
    private void burrow(Slime parasite) {
        if (parasite.getPersistentDataContainer().has(burrowKey, PersistentDataType.INTEGER)) return;
        parasite.getPersistentDataContainer().set(burrowKey, PersistentDataType.INTEGER, 1);
        activeAttacks.add(burrowKey);

        World world = parasite.getWorld();
        // The boss stays at this spot, invisible, invulnerable and weightless; it is not moved
        // underground.
        Location burrowLoc = parasite.getLocation();
        parasite.setAI(false);
        parasite.setInvulnerable(true);
        parasite.setGravity(false);
        // Invisibility is given for 240 ticks but removed by hand when the attack ends at 200.
        parasite.addPotionEffect(new PotionEffect(PotionEffectType.INVISIBILITY, 12 * 20, 0, false, false));

        world.spawnParticle(Particle.REDSTONE, burrowLoc, 50, 0.5, 0.5, 0.5, new Particle.DustOptions(Color.RED, 1.0f));
        world.spawnParticle(Particle.BLOCK_CRACK, burrowLoc, 50, 0.5, 0.5, 0.5, Material.CRIMSON_NYLIUM.createBlockData());
        world.playSound(burrowLoc, Sound.ENTITY_SLIME_SQUISH, 1.0f, 0.7f);
        world.playSound(burrowLoc, Sound.BLOCK_ROOTS_BREAK, 0.8f, 0.5f);

        new BukkitRunnable() {
            int ticks = 0;
            final Location effectCenter = burrowLoc;

            @Override
            public void run() {
                if (parasite.isDead() || !parasite.isValid()) {
                    parasite.getPersistentDataContainer().remove(burrowKey);
                    activeAttacks.remove(burrowKey);
                    cancel();
                    return;
                }

                // Pulses on ticks 0, 40, 80, 120 and 160, five in all. Each adds 1.8 upward to a
                // player's current velocity and gives Slowness III for 40 ticks, the same as the
                // pulse spacing, so the slowness stays on throughout.
                if (ticks % (2 * 20) == 0) {
                    world.getNearbyEntities(effectCenter, 15, 15, 15).stream()
                            .filter(e -> e instanceof Player)
                            .map(e -> (Player) e)
                            .forEach(p -> {
                                p.setVelocity(p.getVelocity().add(new Vector(0, 1.8, 0)));
                                p.addPotionEffect(new PotionEffect(PotionEffectType.SLOW, 40, 2));
                                world.spawnParticle(Particle.DRIP_LAVA, p.getLocation(), 15, 0.3, 0.4, 0.3);
                                world.playSound(p.getLocation(), Sound.BLOCK_GRAVEL_BREAK, 0.5f, 1.0f);
                                world.playSound(p.getLocation(), Sound.ENTITY_PLAYER_HURT, 0.6f, 1.2f);
                                p.sendMessage(prefix + ChatColor.DARK_GRAY + "The ground beneath you is shaking!");
                            });
                }

                ticks++;
                if (ticks >= 10 * 20) {
                    parasite.setAI(true);
                    parasite.setInvulnerable(false);
                    parasite.setGravity(true);
                    parasite.removePotionEffect(PotionEffectType.INVISIBILITY);

                    // Searches from the boss's block up to four blocks above for the first
                    // non-solid one and emerges at its base, centred. A boss standing on open
                    // ground emerges in its own block, and if all five blocks are solid it stays
                    // at burrowLoc.
                    Location emergeLoc = burrowLoc;
                    for (int y = 0; y < 5; y++) {
                        Block block = emergeLoc.clone().add(0, y, 0).getBlock();
                        if (!block.getType().isSolid()) {
                            emergeLoc = block.getLocation().add(0.5, 0, 0.5);
                            break;
                        }
                    }
                    parasite.teleport(emergeLoc);
                    parasite.setVelocity(new Vector(0, 1.5, 0));

                    world.spawnParticle(Particle.REDSTONE, emergeLoc, 50, 0.5, 0.5, 0.5, new Particle.DustOptions(Color.RED, 1.0f));
                    world.spawnParticle(Particle.BLOCK_CRACK, emergeLoc, 50, 0.5, 0.5, 0.5, Material.CRIMSON_NYLIUM.createBlockData());
                    world.playSound(burrowLoc, Sound.ENTITY_SLIME_JUMP, 1.0f, 0.7f);
                    world.playSound(burrowLoc, Sound.BLOCK_NETHER_WOOD_BREAK, 0.8f, 0.5f);

                    parasite.getPersistentDataContainer().remove(burrowKey);
                    activeAttacks.remove(burrowKey);
                    cancel();
                }
            }
        }.runTaskTimer(plugin, 0L, 1L);
    }

    // --- Attack 4: Toxic Aura ---
    private void toxicAura(Slime parasite) {
        if (parasite.getPersistentDataContainer().has(toxicAuraKey, PersistentDataType.INTEGER)) return;
        parasite.getPersistentDataContainer().set(toxicAuraKey, PersistentDataType.INTEGER, 1);
        activeAttacks.add(toxicAuraKey);

        World world = parasite.getWorld();
        // The centre is fixed at the start, so the aura stays put even if the boss moves away.
        Location center = parasite.getLocation();

        world.playSound(center, Sound.ENTITY_SLIME_DEATH, 1.0f, 0.5f);
        world.playSound(center, Sound.BLOCK_BEACON_DEACTIVATE, 0.8f, 0.5f);

        new BukkitRunnable() {
            int ticks = 0;
            final double radius = 7.0;

            @Override
            public void run() {
                if (parasite.isDead() || !parasite.isValid()) {
                    parasite.getPersistentDataContainer().remove(toxicAuraKey);
                    activeAttacks.remove(toxicAuraKey);
                    cancel();
                    return;
                }

                // Draws 24 points, one every 15 degrees, on a ring of radius 7 set half a block
                // above the centre; the ring is redrawn on every run.
                for (double angle = 0; angle < 360; angle += 15) {
                    double x = radius * Math.cos(Math.toRadians(angle));
                    double z = radius * Math.sin(Math.toRadians(angle));
                    Location particleLoc = center.clone().add(x, 0.5, z);
                    world.spawnParticle(Particle.REDSTONE, particleLoc, 1, 0.1, 0.1, 0.1, new Particle.DustOptions(Color.RED, 0.8f));
                    world.spawnParticle(Particle.SMOKE_NORMAL, particleLoc, 1, 0.1, 0.1, 0.1, 0.0);
                }

                // The ±7 box is trimmed to a sphere by the distance check. A player offset by (5,
                // 0, 5) is inside the box but about 7.07 blocks away, so they are left alone.
                world.getNearbyEntities(center, radius, radius, radius).stream()
                        .filter(e -> e instanceof Player)
                        .map(e -> (Player) e)
                        .forEach(p -> {
                            if (p.getLocation().distance(center) <= radius) {
                                // The effects are renewed on every run and each lasts 100 ticks,
                                // so they can persist up to 5 seconds after the aura ends. The
                                // message also repeats on every run while the player stays inside.
                                p.addPotionEffect(new PotionEffect(PotionEffectType.POISON, 5 * 20, 2));
                                p.addPotionEffect(new PotionEffect(PotionEffectType.SLOW, 5 * 20, 2));
                                p.sendMessage(prefix + ChatColor.DARK_PURPLE + "You have entered the Parasite's toxic zone!");
                                p.playSound(p.getLocation(), Sound.ENTITY_PLAYER_BREATH, 0.5f, 0.5f);
                                p.playSound(p.getLocation(), Sound.ENTITY_ILLUSIONER_AMBIENT, 0.3f, 0.1f);
                            }
                        });

                // The counter tracks game ticks by adding the 5 tick period, so runs happen at 0
                // through 95: twenty passes, or 5 seconds.
                ticks += 5;
                if (ticks >= 5 * 20) {
                    parasite.getPersistentDataContainer().remove(toxicAuraKey);
                    activeAttacks.remove(toxicAuraKey);
                    cancel();
                }
            }
        }.runTaskTimer(plugin, 0L, 5L);
    }

    // --- Death Event ---
    @EventHandler
    public void onParasiteDeath(EntityDeathEvent event) {
        if (!(event.getEntity() instanceof Slime)) return;
        Slime parasite = (Slime) event.getEntity();

        if (parasite.getPersistentDataContainer().has(parasiteBossKey, PersistentDataType.INTEGER)) {
            // Vanilla drops and XP are cleared before the custom drop is added; the later
            // setDroppedExp(2500) is the value that takes effect.
            event.getDrops().clear();
            event.setDroppedExp(0);

            ItemStack goodSlime = new ItemStack(Material.SLIME_BALL);
            ItemMeta meta = goodSlime.getItemMeta();
            meta.getPersistentDataContainer().set(goodSlimeKey, PersistentDataType.INTEGER, 1);
            meta.setDisplayName(ChatColor.GREEN + "Good Slime");
            meta.setLore(Arrays.asList(ChatColor.GRAY + "Use this slime on the ground to witness something new..."));
            meta.addEnchant(Enchantment.DURABILITY, 1, true);
            meta.addItemFlags(ItemFlag.HIDE_ENCHANTS);
            goodSlime.setItemMeta(meta);

            event.getDrops().add(goodSlime);
            event.setDroppedExp(2500);

            Bukkit.broadcastMessage(prefix + ChatColor.GREEN + "The Parasite has been defeated!");
            parasite.getWorld().playSound(parasite.getLocation(), Sound.ENTITY_WITHER_DEATH, 2.0f, 0.5f);
            parasite.getWorld().playSound(parasite.getLocation(), Sound.ENTITY_EVOKER_PREPARE_ATTACK, 1.5f, 0.1f);
        }
    }

    // --- Split Event (Cancel for Boss) ---
    @EventHandler
    public void onSlimeSplit(SlimeSplitEvent event) {
        Slime slime = event.getEntity();
        // Cancelling the split means a dying boss leaves no smaller slimes; ordinary slimes still
        // split as usual.
        if (slime.getPersistentDataContainer().has(parasiteBossKey, PersistentDataType.INTEGER)) {
            event.setCancelled(true);
        }
    }

    // --- Helper Methods ---

    private Player getNearestPlayer(Slime slime, double radius) {
        // The threshold starts at radius squared and shrinks to each closer match, and ties go to
        // the later player because of <=. With radius 15 it starts at 225: a player 10 blocks away
        // sets it to 100, and one 12 blocks away is then passed over. The result is null when
        // nobody is in range.
        Location slimeLoc = slime.getLocation();
        Player nearest = null;
        double closestDistanceSq = radius * radius;

        for (Player player : Bukkit.getOnlinePlayers()) {
            if (player.getWorld().equals(slimeLoc.getWorld()) && player.getGameMode() != GameMode.SPECTATOR && player.getGameMode() != GameMode.CREATIVE) {
                double distanceSq = player.getLocation().distanceSquared(slimeLoc);
                if (distanceSq <= closestDistanceSq) {
                    closestDistanceSq = distanceSq;
                    nearest = player;
                }
            }
        }
        return nearest;
    }
}
