/*
 * Runs a creeper boss. A ritual on a named creeper, or a direct call to spawnSculkCreeper,
 * produces a 2000-health creeper tagged in its persistent data, and the handlers find it again
 * through that tag after chunk loads and restarts. Each boss gets a boss bar in bossBars, keyed by
 * its UUID, and a repeating cycle that randomly starts one of four timed attacks. All bosses share
 * activeAttacks, so only one attack runs at a time. Killing the boss drops a tagged gunpowder that
 * cancels explosion damage to its holder and nearby creeper explosions, and studying the boss with
 * a named book records it in per-player and global YAML files.
 */
package brireria.anomalyCraft.listeners;

import java.io.File;
import java.io.IOException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Chunk;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.block.Block;
import org.bukkit.block.data.type.SculkShrieker;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Creeper;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.TNTPrimed;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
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

public class SculkCreeperBossListener implements Listener {

    private final JavaPlugin plugin;
    private final Random random = new Random();
    /**
     * Put before every chat message and broadcast this class sends.
     */
    private final String prefix = ChatColor.DARK_GRAY + "[" + ChatColor.DARK_RED + "Anomaly" + ChatColor.RED + "Craft" + ChatColor.DARK_GRAY + "]" + ChatColor.WHITE + " ";

    /**
     * Written as INTEGER 1 into a boss's persistent data; every boss check only tests that the key
     * is present with type INTEGER.
     */
    private final NamespacedKey sculkCreeperKey;
    /**
     * Written as a BYTE into the reward item's meta; hasProtectiveGunpowder looks only for this
     * tag, so the item's name and lore play no part in detection.
     */
    private final NamespacedKey protectiveGunpowderKey;
    /**
     * This key and the next three are never written to entities; they only serve as entries in
     * activeAttacks.
     */
    private final NamespacedKey dynamiteRainKey;
    private final NamespacedKey kaboomKey;
    private final NamespacedKey sculkInfestationKey;
    private final NamespacedKey onTargetKey;

    /**
     * Shared by every boss this listener drives: an attack adds its key when it starts and removes
     * it when its task ends, and startAttackCycle starts nothing while the set is non-empty.
     */
    private final Set<NamespacedKey> activeAttacks = new HashSet<>();
    /**
     * One bar per live boss, emptied and removed when the boss dies or its cycle finds it invalid.
     */
    private final Map<UUID, BossBar> bossBars = new HashMap<>();

    private final DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    /**
     * Set once by setupAnomalyConfig during construction, then reused by every load and save of
     * the global file.
     */
    private File anomaliesConfigFile;

    public SculkCreeperBossListener(JavaPlugin plugin) {
        this.plugin = plugin;
        this.sculkCreeperKey = new NamespacedKey(plugin, "sculk_creeper_boss");
        this.protectiveGunpowderKey = new NamespacedKey(plugin, "protective_gunpowder");
        this.dynamiteRainKey = new NamespacedKey(plugin, "sculk_dynamite_rain");
        this.kaboomKey = new NamespacedKey(plugin, "sculk_kaboom");
        this.sculkInfestationKey = new NamespacedKey(plugin, "sculk_infestation");
        this.onTargetKey = new NamespacedKey(plugin, "sculk_on_target");
        // Creates the data folder and an empty anomalies.yml if either is absent; a failure is
        // only logged.
        setupAnomalyConfig();

        // A boss in a chunk that is loaded already (a reload, or the spawn area at start) resumes now
        for (World world : Bukkit.getWorlds()) {
            for (Chunk chunk : world.getLoadedChunks()) {
                // The synthetic event goes straight to the handler method and is not fired through
                // the plugin manager, so no other listener sees it.
                onChunkLoad(new ChunkLoadEvent(chunk, false));
            }
        }
    }

    /**
     * Returns the creeper at once, but at that point it is still an ordinary creeper: health,
     * name, tag, bar and attack cycle are applied one tick later, and not at all if it is no
     * longer valid by then. Returns null only when the location has no world.
     */
    public Creeper spawnSculkCreeper(Location loc) {
        World world = loc.getWorld();
        if (world == null) return null;
        Creeper creeper = (Creeper) world.spawnEntity(loc, EntityType.CREEPER);

        new BukkitRunnable() {
            @Override
            public void run() {
                if (!creeper.isValid()) return;
                AttributeInstance maxHealthAttribute = creeper.getAttribute(Attribute.GENERIC_MAX_HEALTH);
                if (maxHealthAttribute != null) {
                    // The base maximum is raised before setHealth, because Bukkit rejects a health
                    // value above the current maximum.
                    maxHealthAttribute.setBaseValue(2000.0);
                    creeper.setHealth(2000.0);
                }

                creeper.setCustomName(ChatColor.BLUE + "Sculk Creeper");
                creeper.setCustomNameVisible(true);
                creeper.setPersistent(true);
                // With radius 0 and a fuse of Integer.MAX_VALUE ticks, the boss does not blow
                // itself up in practice; its damage comes from the scheduled attacks.
                creeper.setExplosionRadius(0);
                creeper.setMaxFuseTicks(Integer.MAX_VALUE);
                // onChunkLoad and the damage, death and interaction handlers look for this tag;
                // without it the boss would reload as a plain creeper.
                creeper.getPersistentDataContainer().set(sculkCreeperKey, PersistentDataType.INTEGER, 1);

                world.playSound(loc, Sound.ENTITY_WARDEN_EMERGE, 3.0f, 0.5f);
                world.playSound(loc, Sound.ENTITY_WARDEN_ROAR, 2.0f, 0.7f);
                world.playSound(loc, Sound.ENTITY_ENDER_DRAGON_GROWL, 2.0f, 0.6f);

                // Three bursts at delays of 0, 10 and 20 ticks (i * 10), each placed at the
                // creeper's position at that moment.
                for (int i = 0; i < 3; i++) {
                    new BukkitRunnable() {
                        @Override
                        public void run() {
                            world.spawnParticle(Particle.SONIC_BOOM, creeper.getLocation(), 1);
                            world.spawnParticle(Particle.SCULK_SOUL, creeper.getLocation().add(0, 1, 0), 50, 2.0, 2.0, 2.0, 0.05);
                        }
                    }.runTaskLater(plugin, i * 10L);
                }

                BossBar bossBar = Bukkit.createBossBar(ChatColor.BLUE + "Sculk Creeper", BarColor.BLUE, BarStyle.SOLID);
                bossBar.setProgress(1.0);
                // The bar is stored before updateBossBarPlayers runs, because that method looks
                // the bar up by UUID and does nothing if it is absent.
                bossBars.put(creeper.getUniqueId(), bossBar);
                updateBossBarPlayers(creeper);

                // The cycle makes its first roll 140 ticks after this call.
                startAttackCycle(creeper);
                plugin.getLogger().info("[AnomalyCraft] Sculk Creeper successfully created with custom attributes (after 1 tick delay).");
            }
        }.runTaskLater(plugin, 1L);
        return creeper;
    }

    @EventHandler
    public void onChunkLoad(ChunkLoadEvent event) {
        for (Entity entity : event.getChunk().getEntities()) {
            if (entity instanceof Creeper creeper && creeper.getPersistentDataContainer().has(sculkCreeperKey, PersistentDataType.INTEGER)) {
                BossBar bossBar = Bukkit.createBossBar(ChatColor.BLUE + "Sculk Creeper", BarColor.BLUE, BarStyle.SOLID);
                // Progress is current health over max health, clamped below at 0; e.g. 500 of 2000
                // gives 0.25. No viewers are added here; the cycle's first run, 140 ticks later,
                // fills them in.
                bossBar.setProgress(Math.max(0, creeper.getHealth() / creeper.getAttribute(Attribute.GENERIC_MAX_HEALTH).getValue()));
                bossBars.put(creeper.getUniqueId(), bossBar);
                startAttackCycle(creeper);
            }
        }
    }

    /**
     * Repeats every 140 ticks (7 seconds at the normal 20 ticks per second): clean up if the boss
     * is gone, refresh the bar's viewers, then maybe start an attack.
     */
    private void startAttackCycle(Creeper creeper) {
        new BukkitRunnable() {
            @Override
            public void run() {
                // A creeper in an unloaded chunk is also invalid, so unloading drops the bar and
                // ends this timer; onChunkLoad builds both again when the chunk returns.
                if (creeper.isDead() || !creeper.isValid()) {
                    BossBar bar = bossBars.remove(creeper.getUniqueId());
                    if (bar != null) bar.removeAll();
                    this.cancel();
                    return;
                }
                updateBossBarPlayers(creeper);
                // Checked after the viewer refresh so the bar's audience stays current even while
                // an attack runs.
                if (!activeAttacks.isEmpty()) return;
                // An attack starts only when the roll is at most 0.7, so about 70% of runs attack
                // and each of the four attacks has about a 17.5% chance per run.
                if (random.nextDouble() > 0.7) return;

                int attack = random.nextInt(4);
                switch (attack) {
                    case 0 -> dynamiteRain(creeper);
                    case 1 -> kaboom(creeper);
                    case 2 -> sculkInfestation(creeper);
                    case 3 -> onTarget(creeper);
                }
            }
        }.runTaskTimer(plugin, 140L, 140L);
    }

    // --- СПОСОБНОСТЬ: ДОЖДЬ ДИНАМИТА ---
    private void dynamiteRain(Creeper creeper) {
        if (!creeper.isValid() || activeAttacks.contains(dynamiteRainKey)) return;
        activeAttacks.add(dynamiteRainKey);
        World world = creeper.getWorld();
        // The centre is captured once, so all the TNT falls around where the boss stood when the
        // attack began, even if it moves.
        Location center = creeper.getLocation();
        world.playSound(center, Sound.ENTITY_TNT_PRIMED, 2.0f, 0.8f);
        world.playSound(center, Sound.ENTITY_WARDEN_AGITATED, 1.5f, 1.2f);

        new BukkitRunnable() {
            int count = 0;
            @Override
            public void run() {
                // One TNT per 5-tick run for 30 runs spans ticks 0 to 145; the 31st run, at tick
                // 150, frees the key while the last TNT still has most of its 80-tick fuse left.
                if (count >= 30 || !creeper.isValid()) {
                    activeAttacks.remove(dynamiteRainKey);
                    this.cancel();
                    return;
                }
                // Angle and radius are each uniform, with the radius from 0 to 20 blocks, which
                // crowds drops toward the centre; every TNT spawns 35 blocks above the centre's
                // height.
                double angle = random.nextDouble() * 2 * Math.PI;
                double radius = random.nextDouble() * 20;
                Location tntLoc = center.clone().add(
                        Math.cos(angle) * radius,
                        35,
                        Math.sin(angle) * radius
                );
                TNTPrimed tnt = (TNTPrimed) world.spawnEntity(tntLoc, EntityType.PRIMED_TNT);
                tnt.setFuseTicks(80);
                // Yield 3.5 without fire. onEntityDamage cancels explosion damage to the boss, so
                // this rain never hurts it.
                tnt.setYield(3.5f);
                tnt.setIsIncendiary(false);
                world.spawnParticle(Particle.FLAME, tnt.getLocation(), 20, 0.2, 0.2, 0.2, 0.01);
                count++;
            }
        }.runTaskTimer(plugin, 0L, 5L);
    }

    // --- СПОСОБНОСТЬ: KABOOM ---
    private void kaboom(Creeper creeper) {
        if (!creeper.isValid() || activeAttacks.contains(kaboomKey)) return;
        activeAttacks.add(kaboomKey);
        World world = creeper.getWorld();
        Location center = creeper.getLocation();
        // The powered look lasts through the 40-tick charge and is cleared when the blast fires or
        // the boss turns invalid.
        creeper.setPowered(true);
        world.playSound(center, Sound.ENTITY_WARDEN_SONIC_CHARGE, 2.0f, 1.0f);

        // A random angle from 0 to 2π radians, passed as the Float data the SCULK_CHARGE particle
        // takes.
        float roll = random.nextFloat() * 3.1415927F * 2.0F;
        world.spawnParticle(Particle.SCULK_CHARGE, center.clone().add(0, 1, 0), 1, roll);

        // Targets are fixed now: the players inside a box extending 15 blocks each way from the
        // centre. Players who arrive later are not hit, and those who leave still are while they
        // remain valid.
        List<Player> targets = world.getNearbyEntities(center, 15, 15, 15).stream()
                .filter(e -> e instanceof Player).map(e -> (Player) e).toList();

        new BukkitRunnable() {
            @Override
            public void run() {
                if (!creeper.isValid()) {
                    activeAttacks.remove(kaboomKey);
                    creeper.setPowered(false);
                    this.cancel();
                    return;
                }
                for (Player target : targets) {
                    if (target.isValid()) {
                        // A unit vector from the player toward the starting centre, scaled by 2.5
                        // and with Y then set to 0.5, drags each target inward with a small hop.
                        Vector direction = center.toVector().subtract(target.getLocation().toVector()).normalize();
                        target.setVelocity(direction.multiply(2.5).setY(0.5));
                    }
                }
                world.playSound(center, Sound.BLOCK_CONDUIT_DEACTIVATE, 2.0f, 0.5f);

                // Fires 25 ticks after the pull, 65 after the start.
                new BukkitRunnable() {
                    @Override
                    public void run() {
                        if (!creeper.isValid()) {
                            activeAttacks.remove(kaboomKey);
                            return;
                        }
                        creeper.setPowered(false);
                        for (Player target : targets) {
                            if (target.isValid()) {
                                Location targetLocation = target.getLocation();
                                // Power 6 at each target's own position with no fire and no block
                                // breaking, attributed to the boss, followed by 35 direct damage
                                // and an upward launch.
                                world.createExplosion(targetLocation, 6f, false, false, creeper);
                                world.playSound(targetLocation, Sound.ENTITY_WARDEN_SONIC_BOOM, 2.5f, 0.8f);
                                world.playSound(targetLocation, Sound.ENTITY_GENERIC_EXPLODE, 2.0f, 1.0f);
                                target.damage(35.0, creeper);
                                target.setVelocity(new Vector(0, 2.8, 0));
                            }
                        }
                        // The key is freed only after every target has been processed, which ends
                        // the attack.
                        activeAttacks.remove(kaboomKey);
                    }
                }.runTaskLater(plugin, 25L);
            }
        }.runTaskLater(plugin, 40L);
    }

    // --- СПОСОБНОСТЬ: ЗАРАЖЕНИЕ СКАЛКОМ ---
    private void sculkInfestation(Creeper creeper) {
        if (!creeper.isValid() || activeAttacks.contains(sculkInfestationKey)) return;
        activeAttacks.add(sculkInfestationKey);
        World world = creeper.getWorld();
        Location center = creeper.getLocation();
        world.playSound(center, Sound.BLOCK_SCULK_SPREAD, 3.0f, 0.7f);

        new BukkitRunnable() {
            int ticks = 0;
            // ticks grows by 5 on each 5-tick run, so the attack lasts 40 runs of 5 attempts each,
            // for at most 200 block changes.
            final int duration = 200;
            final int radius = 12;
            // Allows at most one summoning shrieker per infestation.
            boolean hasPlacedSummoningShrieker = false;

            @Override
            public void run() {
                if (ticks >= duration || !creeper.isValid()) {
                    activeAttacks.remove(sculkInfestationKey);
                    this.cancel();
                    return;
                }

                for (int i = 0; i < 5; i++) {
                    // nextInt(24) - 12 gives offsets from -12 to 11 on each axis around the
                    // starting centre, which covers a square area.
                    int x = center.getBlockX() + random.nextInt(radius * 2) - radius;
                    int z = center.getBlockZ() + random.nextInt(radius * 2) - radius;
                    // Takes the block one below the block that getHighestBlockAt returns for that
                    // column.
                    Block block = world.getHighestBlockAt(x, z).getRelative(0, -1, 0);

                    // Only solid, non-liquid, non-bedrock blocks are replaced; any other pick
                    // wastes that attempt without a retry.
                    if (block.getType().isSolid() && !block.isLiquid() && block.getType() != Material.BEDROCK) {
                        // One roll picks the block: below 0.02 the single shrieker (first time
                        // only), below 0.12 a sensor, below 0.17 a catalyst, otherwise sculk. E.g.
                        // a roll of 0.015 after the shrieker already exists falls through to a
                        // sensor.
                        double chance = random.nextDouble();
                        if (!hasPlacedSummoningShrieker && chance < 0.02) {
                            // The shrieker goes into the block above the chosen one.
                            Block shriekerBlock = block.getRelative(0, 1, 0);
                            shriekerBlock.setType(Material.SCULK_SHRIEKER);
                            if (shriekerBlock.getBlockData() instanceof SculkShrieker shriekerData) {
                                // can_summon is enabled on a copy of the block data, which has to
                                // be written back with setBlockData to take effect.
                                shriekerData.setCanSummon(true);
                                shriekerBlock.setBlockData(shriekerData);
                            }
                            hasPlacedSummoningShrieker = true;
                        } else if (chance < 0.12) {
                            block.setType(Material.SCULK_SENSOR);
                        } else if (chance < 0.17) {
                            block.setType(Material.SCULK_CATALYST);
                        } else {
                            block.setType(Material.SCULK);
                        }
                        world.spawnParticle(Particle.SCULK_CHARGE_POP, block.getLocation().add(0.5, 1.5, 0.5), 1);
                    }
                }
                ticks += 5;
            }
        }.runTaskTimer(plugin, 0L, 5L);
    }

    // --- СПОСОБНОСТЬ: ON TARGET ---
    private void onTarget(Creeper creeper) {
        if (!creeper.isValid() || activeAttacks.contains(onTargetKey)) return;
        // Picks the nearest survival or adventure player within 40 blocks. If there is none, the
        // attack returns before taking the key, so the cycle can try again on its next run.
        Player target = getNearestPlayer(creeper, 40);
        if (target == null) return;
        activeAttacks.add(onTargetKey);
        target.addPotionEffect(new PotionEffect(PotionEffectType.GLOWING, 200, 0, false, false));
        target.sendMessage(prefix + ChatColor.RED + "The Sculk Creeper has marked you as its target!");
        creeper.getWorld().playSound(target.getLocation(), Sound.BLOCK_BELL_RESONATE, 2.0f, 0.5f);

        new BukkitRunnable() {
            int explosionCount = 0;
            // Explosions land at 30, 60, … 180 ticks after the start; the run at 210 ends the
            // attack and removes the glow.
            final int maxExplosions = 6;

            @Override
            public void run() {
                // The target logging off also ends the attack; the glow is removed only if the
                // player is still online.
                if (explosionCount >= maxExplosions || !target.isOnline() || !creeper.isValid()) {
                    if (target.isOnline()) {
                        target.removePotionEffect(PotionEffectType.GLOWING);
                    }
                    activeAttacks.remove(onTargetKey);
                    this.cancel();
                    return;
                }
                Location playerLoc = target.getLocation();
                // Power 4 at the player's current location, so the blasts follow them as they
                // move; no fire and no block breaking, attributed to the boss.
                playerLoc.getWorld().createExplosion(playerLoc, 4f, false, false, creeper);
                playerLoc.getWorld().spawnParticle(Particle.SONIC_BOOM, playerLoc, 1);
                explosionCount++;
            }
        }.runTaskTimer(plugin, 30L, 30L);
    }

    @EventHandler
    public void onSummonSculkCreeper(PlayerInteractEntityEvent event) {
        if (!(event.getRightClicked() instanceof Creeper ritualCreeper)) return;
        // The ritual starts only on a creeper whose name, with colours stripped, is "Echo Creeper"
        // in any letter case.
        if (ritualCreeper.getCustomName() == null || !ChatColor.stripColor(ritualCreeper.getCustomName()).equalsIgnoreCase("Echo Creeper")) return;
        // Only the main hand counts; this event also fires for the off hand.
        if (event.getHand() != EquipmentSlot.HAND) return;

        Player player = event.getPlayer();
        ItemStack itemInHand = player.getInventory().getItem(event.getHand());

        if (itemInHand.getType() != Material.ECHO_SHARD) return;
        // The event is cancelled before the duplicate check, so a second click on a creeper
        // already in the ritual does nothing.
        event.setCancelled(true);

        // The summoning byte marks a creeper that is already in the ritual, so repeated clicks
        // neither spend more shards nor spawn more bosses.
        if (ritualCreeper.getPersistentDataContainer().has(new NamespacedKey(plugin, "summoning"), PersistentDataType.BYTE)) {
            return;
        }

        ritualCreeper.getPersistentDataContainer().set(new NamespacedKey(plugin, "summoning"), PersistentDataType.BYTE, (byte) 1);
        // Hides and protects the ritual creeper while its 60-tick countdown runs.
        ritualCreeper.setInvulnerable(true);
        ritualCreeper.addPotionEffect(new PotionEffect(PotionEffectType.INVISIBILITY, 80, 0, false, false));
        ritualCreeper.setSilent(true);
        Location spawnLocation = ritualCreeper.getLocation();
        World world = spawnLocation.getWorld();
        if (world == null) return;
        // The shard is spent only outside creative mode.
        if (player.getGameMode() != GameMode.CREATIVE) {
            itemInHand.setAmount(itemInHand.getAmount() - 1);
        }
        world.playSound(spawnLocation, Sound.BLOCK_SCULK_SHRIEKER_SHRIEK, 3.0f, 0.5f);
        world.spawnParticle(Particle.SONIC_BOOM, spawnLocation.clone().add(0, 1, 0), 1);
        new BukkitRunnable() {
            int ticks = 0;
            @Override
            public void run() {
                // One run per tick; on the run where ticks reaches 60, the ritual creeper is
                // removed and the boss spawns at its captured position.
                if (ticks >= 60) {
                    ritualCreeper.remove();
                    spawnSculkCreeper(spawnLocation);
                    Bukkit.broadcastMessage(prefix + ChatColor.DARK_AQUA + "An ancient horror has awakened from the echo...");
                    this.cancel();
                    return;
                }
                world.spawnParticle(Particle.SCULK_SOUL, spawnLocation, 10, 1.0, 1.0, 1.0, 0.05);
                // The heartbeat pitch rises from 0.5 at tick 0 to about 1.48 at tick 59 (0.5 +
                // 59/60).
                world.playSound(spawnLocation, Sound.ENTITY_WARDEN_HEARTBEAT, 1.5f, 0.5f + (ticks / 60.0f));
                ticks++;
            }
        }.runTaskTimer(plugin, 0L, 1L);
    }

    @EventHandler
    public void onStudySculkCreeper(PlayerInteractEntityEvent event) {
        if (event.getHand() != EquipmentSlot.HAND) return;
        // This handler shares the event with the ritual and flint-and-steel handlers; the tag
        // check limits it to the boss.
        if (!event.getRightClicked().getPersistentDataContainer().has(sculkCreeperKey, PersistentDataType.INTEGER)) return;

        Player player = event.getPlayer();
        ItemStack item = player.getInventory().getItem(event.getHand());
        if (item == null || item.getType() != Material.BOOK || !item.hasItemMeta()) return;

        ItemMeta meta = item.getItemMeta();
        // Requires a book whose display name, with colours stripped, is exactly "Book of
        // Anomalies".
        if (meta == null || !meta.hasDisplayName() || !ChatColor.stripColor(meta.getDisplayName()).equals("Book of Anomalies")) return;

        event.setCancelled(true);
        // The fixed code under which this boss is stored in both YAML files.
        String anomalyCode = "024";

        // The player file is read from disk fresh each time; an entry already marked as studied
        // stops the handler here.
        FileConfiguration playerConfig = getPlayerConfig(player);
        if (playerConfig.getBoolean("studied_anomalies." + anomalyCode + ".studied", false)) {
            player.sendMessage(prefix + ChatColor.DARK_GRAY + "Anomaly AN-" + anomalyCode + " is already in your journal.");
            return;
        }

        playerConfig.set("studied_anomalies." + anomalyCode + ".studied", true);
        playerConfig.set("studied_anomalies." + anomalyCode + ".discovered_by", player.getName());
        playerConfig.set("studied_anomalies." + anomalyCode + ".discovered_on", LocalDateTime.now().format(formatter));
        savePlayerConfig(player, playerConfig);

        player.sendMessage(prefix + ChatColor.GRAY + "You have studied anomaly " + ChatColor.DARK_RED + "AN-" + anomalyCode + ChatColor.GRAY + ".");
        player.playSound(player.getLocation(), Sound.UI_TOAST_CHALLENGE_COMPLETE, 1f, 1.2f);

        // The global file records only the first player to study this anomaly; later students
        // leave it unchanged.
        FileConfiguration globalAnomalyConfig = getAnomalyConfig();
        String globalPath = "anomalies." + anomalyCode + ".first_discovered";
        if (!globalAnomalyConfig.getBoolean(globalPath, false)) {
            globalAnomalyConfig.set(globalPath, true);
            globalAnomalyConfig.set("anomalies." + anomalyCode + ".first_discovered_by", player.getName());
            globalAnomalyConfig.set("anomalies." + anomalyCode + ".first_discovered_on", LocalDateTime.now().format(formatter));
            saveAnomalyConfig(globalAnomalyConfig);
            Bukkit.broadcastMessage(prefix + ChatColor.DARK_GRAY + "Anomaly AN-" + anomalyCode + ChatColor.GRAY + " was first studied by player " + ChatColor.RED + player.getName() + ChatColor.GRAY + ".");
        }
    }

    @EventHandler
    public void onEntityDamage(EntityDamageEvent event) {
        if (!(event.getEntity() instanceof Creeper creeper)) return;
        if (!creeper.getPersistentDataContainer().has(sculkCreeperKey, PersistentDataType.INTEGER)) return;
        // Cancelling every explosion cause makes the boss immune to its own TNT and blasts, and to
        // any other explosion.
        if (event.getCause() == EntityDamageEvent.DamageCause.BLOCK_EXPLOSION ||
                event.getCause() == EntityDamageEvent.DamageCause.ENTITY_EXPLOSION) {
            event.setCancelled(true);
            return;
        }
        // The bar updates a tick later because the event fires before health is reduced; e.g. 2000
        // health taking 100 damage shows 0.95 after that tick.
        BossBar bar = bossBars.get(creeper.getUniqueId());
        if (bar != null) {
            new BukkitRunnable() {
                @Override
                public void run() {
                    if (!creeper.isValid()) return;
                    AttributeInstance maxHealthAttribute = creeper.getAttribute(Attribute.GENERIC_MAX_HEALTH);
                    if (maxHealthAttribute == null) return;
                    double progress = Math.max(0, creeper.getHealth() / maxHealthAttribute.getValue());
                    bar.setProgress(progress);
                }
            }.runTaskLater(plugin, 1L);
        }
    }

    @EventHandler
    public void onPlayerInteractEntity(PlayerInteractEntityEvent event) {
        if (!event.getRightClicked().getPersistentDataContainer().has(sculkCreeperKey, PersistentDataType.INTEGER)) return;
        ItemStack item = event.getPlayer().getInventory().getItemInMainHand();
        // Checks the main-hand item whichever hand fired the event, and blocks right-clicks with
        // flint and steel, which is how vanilla ignites a creeper.
        if (item.getType() == Material.FLINT_AND_STEEL) event.setCancelled(true);
    }

    @EventHandler
    public void onBossDeath(EntityDeathEvent event) {
        if (!(event.getEntity() instanceof Creeper creeper)) return;
        if (!creeper.getPersistentDataContainer().has(sculkCreeperKey, PersistentDataType.INTEGER)) return;
        BossBar bar = bossBars.remove(creeper.getUniqueId());
        if (bar != null) bar.removeAll();
        // Grants 3000 experience and replaces the vanilla drops with a single Protective
        // Gunpowder.
        event.setDroppedExp(3000);
        event.getDrops().clear();
        event.getDrops().add(createProtectiveGunpowder());
        Bukkit.broadcastMessage(prefix + ChatColor.BLUE + "The Sculk Creeper" + ChatColor.WHITE + " has been defeated!");
        creeper.getWorld().playSound(creeper.getLocation(), Sound.ENTITY_WARDEN_DEATH, 3.0f, 0.8f);
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onPlayerDamageByExplosion(EntityDamageEvent event) {
        if (!(event.getEntity() instanceof Player player)) return;
        EntityDamageEvent.DamageCause cause = event.getCause();
        // At HIGH priority with ignoreCancelled, this sees only damage still uncancelled, and
        // cancels any explosion damage to a player carrying the gunpowder in any slot getContents
        // returns.
        if ((cause == EntityDamageEvent.DamageCause.ENTITY_EXPLOSION || cause == EntityDamageEvent.DamageCause.BLOCK_EXPLOSION) && hasProtectiveGunpowder(player)) {
            event.setCancelled(true);
            player.getWorld().spawnParticle(Particle.CRIT_MAGIC, player.getEyeLocation(), 30, 0.5, 0.5, 0.5, 0.1);
            player.playSound(player.getLocation(), Sound.ITEM_SHIELD_BLOCK, 1.0f, 1.2f);
        }
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onCreeperExplosionNearHolder(EntityExplodeEvent event) {
        // Cancels the boss's own explosions first, before the creeper-type filter below could
        // treat the boss as an ordinary creeper.
        if (event.getEntity().getPersistentDataContainer().has(sculkCreeperKey, PersistentDataType.INTEGER)) {
            event.setCancelled(true);
            return;
        }
        if (event.getEntityType() != EntityType.CREEPER) return;
        // getNearbyEntities takes half-sizes, so a holder anywhere in a 40-block cube centred on
        // the exploding creeper cancels the blast; only the first holder found gets the effects.
        for (Entity entity : event.getEntity().getNearbyEntities(20, 20, 20)) {
            if (entity instanceof Player player && hasProtectiveGunpowder(player)) {
                event.setCancelled(true);
                player.getWorld().spawnParticle(Particle.VILLAGER_ANGRY, event.getLocation().add(0, 1, 0), 5);
                player.playSound(event.getLocation(), Sound.ENTITY_ELDER_GUARDIAN_CURSE, 1.0f, 1.5f);
                return;
            }
        }
    }

    private ItemStack createProtectiveGunpowder() {
        ItemStack item = new ItemStack(Material.GUNPOWDER);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(ChatColor.AQUA + "" + ChatColor.BOLD + "Protective Gunpowder");
            meta.setLore(Arrays.asList(
                    ChatColor.GRAY + "Ancient sculk energy compressed into",
                    ChatColor.GRAY + "this powder absorbs explosions.",
                    "",
                    ChatColor.DARK_AQUA + "Protects you from explosions and",
                    ChatColor.DARK_AQUA + "blocks creeper explosions in a 20-block radius."
            ));
            // The enchantment with its entry hidden gives the item a glint; the BYTE tag is what
            // identifies it.
            meta.addEnchant(Enchantment.PROTECTION_EXPLOSIONS, 1, false);
            meta.addItemFlags(ItemFlag.HIDE_ENCHANTS);
            meta.getPersistentDataContainer().set(protectiveGunpowderKey, PersistentDataType.BYTE, (byte) 1);
            item.setItemMeta(meta);
        }
        return item;
    }

    private boolean hasProtectiveGunpowder(Player player) {
        // getContents may contain null slots; the scan returns on the first tagged item.
        for (ItemStack item : player.getInventory().getContents()) {
            if (item != null && item.hasItemMeta()) {
                ItemMeta meta = item.getItemMeta();
                if (meta != null && meta.getPersistentDataContainer().has(protectiveGunpowderKey, PersistentDataType.BYTE)) {
                    return true;
                }
            }
        }
        return false;
    }

    private void updateBossBarPlayers(Creeper creeper) {
        BossBar bar = bossBars.get(creeper.getUniqueId());
        if (bar == null) return;
        // Viewers are rebuilt from scratch: every player within 60 blocks horizontally and 30
        // vertically, so players who walked away are dropped.
        bar.removeAll();
        creeper.getNearbyEntities(60, 30, 60).stream()
                .filter(e -> e instanceof Player)
                .map(e -> (Player) e)
                .forEach(bar::addPlayer);
    }

    private Player getNearestPlayer(LivingEntity entity, double radius) {
        // Compares squared distances with radius squared; e.g. a radius of 40 allows
        // distanceSquared up to 1600. Only players in the entity's own world are considered.
        return entity.getWorld().getPlayers().stream()
                .filter(p -> (p.getGameMode() == GameMode.SURVIVAL || p.getGameMode() == GameMode.ADVENTURE) && p.getLocation().distanceSquared(entity.getLocation()) <= radius * radius)
                .min(Comparator.comparingDouble(p -> p.getLocation().distanceSquared(entity.getLocation())))
                .orElse(null);
    }

    private void setupAnomalyConfig() {
        anomaliesConfigFile = new File(plugin.getDataFolder(), "anomalies.yml");
        if (!anomaliesConfigFile.exists()) {
            // mkdirs first, so createNewFile has a parent folder to write into.
            anomaliesConfigFile.getParentFile().mkdirs();
            try {
                anomaliesConfigFile.createNewFile();
            } catch (IOException e) {
                plugin.getLogger().severe("Could not create anomalies.yml: " + e.getMessage());
            }
        }
    }

    private FileConfiguration getAnomalyConfig() {
        // Parses the file anew on every call; there is no cached copy, so each study reads the
        // latest saved state.
        return YamlConfiguration.loadConfiguration(anomaliesConfigFile);
    }

    private void saveAnomalyConfig(FileConfiguration config) {
        try {
            config.save(anomaliesConfigFile);
        } catch (IOException e) {
            // The error is logged and not rethrown, so the caller carries on afterward.
            plugin.getLogger().severe("Could not save anomalies.yml: " + e.getMessage());
        }
    }

    private FileConfiguration getPlayerConfig(Player player) {
        // The per-player file is players/<uuid>.yml under the data folder, created empty on first
        // use.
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
        // Rebuilds the same path as getPlayerConfig; the two paths must stay identical.
        File playerFile = new File(plugin.getDataFolder() + File.separator + "players", player.getUniqueId() + ".yml");
        try {
            config.save(playerFile);
        } catch (IOException e) {
            plugin.getLogger().severe("Could not save player file for " + player.getName() + ": " + e.getMessage());
        }
    }
}
