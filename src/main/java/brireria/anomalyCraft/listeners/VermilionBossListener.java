/*
 * Turns the death of a skeleton named Flaming Skeleton during an active red sun into a rising
 * flame animation that spawns the Vermilion boss. It then runs that boss with a repeating attack
 * cycle, a boss bar and rewards on death. Each boss is tagged in its persistent data container,
 * and that tag is how the chunk-load, damage, death and study handlers recognise it; a chunk load
 * rebuilds the bar and restarts the cycle for a boss saved with its chunk. Every attack adds its
 * key to a shared set while its own scheduled task runs and removes it when done, and the cycle
 * skips its turn while that set is non-empty. Right-clicking the boss with a named book records
 * the anomaly in a per-player YAML file and, for the first player on the server, in a global one.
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

import net.milkbowl.vault.economy.Economy;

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
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Arrow;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Skeleton;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDeathEvent;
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

/**
 * Only the two YAML files persist; boss bars and attack cycles live in memory and are rebuilt from
 * the entity tag when a chunk loads.
 */
public class VermilionBossListener implements Listener {

    private final JavaPlugin plugin;
    private final Economy economy;
    private final RedSunManager redSunManager;
    private final Random random = new Random();

    private final String prefix = ChatColor.GRAY + "[" + ChatColor.DARK_RED + "Anomaly" + ChatColor.RED + "Craft" + ChatColor.GRAY + "]" + ChatColor.WHITE + " ";

    /**
     * Spawning stores BYTE 1 under this key; every handler tests only for the key's presence with
     * has(), never its value.
     */
    private final NamespacedKey vermilionBossKey;
    /**
     * Marks the rod dropped when the boss dies.
     */
    private final NamespacedKey redSunRodKey;

    /**
     * These keys are never stored on entities; they serve only as entries in activeAttacks, one
     * per attack, so a running attack is not started a second time.
     */
    private final NamespacedKey arrowRainKey, fireCageKey, incineratingGazeKey, lassoKey;
    private final NamespacedKey ultimateKey, fieryDashKey, summonAshKey, breachKey;

    /**
     * One bar per boss UUID; an entry is removed on the boss's death, or when its cycle finds it
     * dead or invalid.
     */
    private final Map<UUID, BossBar> bossBars = new HashMap<>();
    /**
     * A single set for the whole listener rather than one per boss, so while any boss runs an
     * attack, the cycle of every boss skips its turn.
     */
    private final Set<NamespacedKey> activeAttacks = new HashSet<>();
    /**
     * Assigned by setupAnomalyConfig in the constructor, before any handler can read or save the
     * global file.
     */
    private File anomaliesConfigFile;
    private final DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");


    public VermilionBossListener(JavaPlugin plugin, Economy economy, RedSunManager redSunManager) {
        this.plugin = plugin;
        this.economy = economy;
        this.redSunManager = redSunManager;

        this.vermilionBossKey = new NamespacedKey(plugin, "vermilion_boss");
        this.redSunRodKey = new NamespacedKey(plugin, "red_sun_rod");

        this.arrowRainKey = new NamespacedKey(plugin, "vermilion_arrow_rain");
        this.fireCageKey = new NamespacedKey(plugin, "vermilion_fire_cage");
        this.incineratingGazeKey = new NamespacedKey(plugin, "vermilion_incinerating_gaze");
        this.lassoKey = new NamespacedKey(plugin, "vermilion_lasso");
        this.ultimateKey = new NamespacedKey(plugin, "vermilion_ultimate");
        this.fieryDashKey = new NamespacedKey(plugin, "vermilion_fiery_dash");
        this.summonAshKey = new NamespacedKey(plugin, "vermilion_summon_ash");
        this.breachKey = new NamespacedKey(plugin, "vermilion_breach");

        // Creates the data folder and an empty anomalies.yml if they are missing, so later loads
        // and saves point at an existing file; a creation failure is only logged.
        setupAnomalyConfig();

        // A boss in a chunk that is loaded already (a reload, or the spawn area at start) resumes now
        for (World world : Bukkit.getWorlds()) {
            for (Chunk chunk : world.getLoadedChunks()) {
                // Calls the handler directly with a constructed event; newChunk is false because
                // the chunk already existed. Each tagged skeleton found gets a bar and an attack
                // cycle.
                onChunkLoad(new ChunkLoadEvent(chunk, false));
            }
        }
    }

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
     * Reads the file from disk on every call, so callers see its current state; changes last only
     * once passed to saveAnomalyConfig.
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
     * Path is players/<uuid>.yml in the data folder. The file is created empty on first use, so a
     * new player starts with no studied anomalies; a creation failure is only logged.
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
     * Must build the same path as getPlayerConfig, or saves would go to a file that is never read.
     */
    private void savePlayerConfig(Player player, FileConfiguration config) {
        File playerFile = new File(plugin.getDataFolder() + File.separator + "players", player.getUniqueId() + ".yml");
        try {
            config.save(playerFile);
        } catch (IOException e) {
            plugin.getLogger().severe("Could not save player file for " + player.getName() + ": " + e.getMessage());
        }
    }

    @EventHandler
    public void onStudyVermilion(PlayerInteractEntityEvent event) {
        // This event fires once per hand; handling only the main hand keeps one click from being
        // processed twice.
        if (event.getHand() != EquipmentSlot.HAND) return;

        if (!event.getRightClicked().getPersistentDataContainer().has(vermilionBossKey, PersistentDataType.BYTE)) return;

        Player player = event.getPlayer();
        ItemStack item = player.getInventory().getItem(event.getHand());

        if (item == null || item.getType() != Material.BOOK || !item.hasItemMeta()) return;

        ItemMeta meta = item.getItemMeta();
        // The name is compared after colour codes are stripped, so any colouring of Book of
        // Anomalies matches; the comparison is exact and case-sensitive.
        if (meta == null || !meta.hasDisplayName() || !ChatColor.stripColor(meta.getDisplayName()).equals("Book of Anomalies")) {
            return;
        }

        // Cancelled before the already-studied check, so the click never also triggers the normal
        // entity interaction, even when nothing new is recorded.
        event.setCancelled(true);
        String anomalyCode = "025";

        FileConfiguration playerConfig = getPlayerConfig(player);
        // A missing entry reads as false; once the flag is true, later clicks only repeat the
        // journal message.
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

        // The global flag is set once and never cleared, so the broadcast happens only for the
        // first player on the server to study the anomaly; later players get only their personal
        // message.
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
    public void onFlamingSkeletonDeath(EntityDeathEvent event) {
        // The pattern matches only skeletons. Identity rests on the colour-stripped custom name,
        // so any skeleton with that exact name qualifies.
        if (!(event.getEntity() instanceof Skeleton skeleton)) return;
        if (skeleton.getCustomName() == null || !ChatColor.stripColor(skeleton.getCustomName()).equals("Flaming Skeleton")) return;

        World world = skeleton.getWorld();
        // Outside a red sun the skeleton dies normally and keeps its drops and experience.
        if (!redSunManager.isRedSunActive(world)) return;

        // Drops and experience are removed because the summoning replaces them.
        event.getDrops().clear();
        event.setDroppedExp(0);
        startSummoningAnimation(skeleton.getLocation());
    }

    private void startSummoningAnimation(Location location) {
        World world = location.getWorld();
        if (world == null) return;

        // An invisible, gravity-free, invulnerable armor stand serves as the moving anchor for the
        // particles; it is teleported each tick.
        ArmorStand stand = (ArmorStand) world.spawnEntity(location, EntityType.ARMOR_STAND);
        stand.setVisible(false);
        stand.setGravity(false);
        stand.setInvulnerable(true);

        new BukkitRunnable() {
            int ticks = 0;
            final int duration = 100;
            @Override
            public void run() {
                // Runs every tick. Runs 0 to 99 each lift the stand 0.1, for 10 blocks over 100
                // ticks (5 seconds); the 101st run removes it and spawns the boss where it ended.
                if (ticks >= duration) {
                    stand.remove();
                    spawnVermilion(stand.getLocation());
                    Bukkit.broadcastMessage(prefix + ChatColor.GOLD + "The ashes of the " + ChatColor.RED + "Flaming Skeleton" + ChatColor.GOLD + " have revived in the flames, summoning a new lord...");
                    cancel();
                    return;
                }
                stand.teleport(stand.getLocation().add(0, 0.1, 0));
                Location loc = stand.getLocation();
                world.spawnParticle(Particle.FLAME, loc, 50, 1.5, 1.5, 1.5, 0.05);
                world.spawnParticle(Particle.LAVA, loc, 5, 1.0, 1.0, 1.0, 0);
                // A sound plays every 20 ticks with pitch rising through the animation: 0.5, 0.7,
                // 0.9, 1.1 and 1.3 at ticks 0, 20, 40, 60 and 80.
                if (ticks % 20 == 0) {
                    world.playSound(loc, Sound.ENTITY_BLAZE_SHOOT, 1.5f, 0.5f + (ticks / (float) duration));
                }
                ticks++;
            }
        }.runTaskTimer(plugin, 0L, 1L);
    }

    /**
     * Public entry point that builds the boss and returns it. Persistence keeps it from
     * despawning, so it stays with its chunk and is found again by onChunkLoad.
     */
    public Skeleton spawnVermilion(Location loc) {
        Skeleton vermilion = (Skeleton) loc.getWorld().spawnEntity(loc, EntityType.SKELETON);
        vermilion.setCustomName(ChatColor.RED + "" + ChatColor.BOLD + "Vermilion");
        vermilion.setCustomNameVisible(true);
        vermilion.setPersistent(true);

        // Either attribute may be null, so each is guarded separately.
        AttributeInstance maxHealth = vermilion.getAttribute(Attribute.GENERIC_MAX_HEALTH);
        AttributeInstance attackDamage = vermilion.getAttribute(Attribute.GENERIC_ATTACK_DAMAGE);
        if (maxHealth != null) {
            maxHealth.setBaseValue(3500.0);
            // Health is set only after the max-health base is raised, because Bukkit rejects
            // health above the current maximum.
            vermilion.setHealth(3500.0);
        }
        if (attackDamage != null) {
            attackDamage.setBaseValue(25.0);
        }

        // Integer.MAX_VALUE duration makes the fire resistance effectively permanent; the two
        // false flags hide it as ambient and show no particles.
        vermilion.addPotionEffect(new PotionEffect(PotionEffectType.FIRE_RESISTANCE, Integer.MAX_VALUE, 0, false, false));
        vermilion.getPersistentDataContainer().set(vermilionBossKey, PersistentDataType.BYTE, (byte) 1);

        vermilion.getEquipment().setHelmet(new ItemStack(Material.NETHERITE_HELMET));
        vermilion.getEquipment().setItemInMainHand(new ItemStack(Material.NETHERITE_SWORD));

        // The bar title copies the custom name, colour codes included.
        BossBar bossBar = Bukkit.createBossBar(vermilion.getCustomName(), BarColor.RED, BarStyle.SOLID);
        bossBar.setProgress(1.0);
        bossBars.put(vermilion.getUniqueId(), bossBar);

        // A flame aura every 10 ticks that cancels itself once the boss is dead or invalid, which
        // includes its chunk unloading.
        new BukkitRunnable() {
            @Override
            public void run() {
                if (vermilion.isDead() || !vermilion.isValid()) {
                    cancel();
                    return;
                }
                vermilion.getWorld().spawnParticle(Particle.FLAME, vermilion.getLocation().add(0, 1, 0), 5, 0.5, 1, 0.5, 0);
            }
        }.runTaskTimer(plugin, 0L, 10L);

        startAttackCycle(vermilion);
        return vermilion;
    }

    @EventHandler
    public void onChunkLoad(ChunkLoadEvent event) {
        for (Entity entity : event.getChunk().getEntities()) {
            if (entity instanceof Skeleton boss && boss.getPersistentDataContainer().has(vermilionBossKey, PersistentDataType.BYTE)) {
                BossBar bossBar = Bukkit.createBossBar(boss.getCustomName(), BarColor.RED, BarStyle.SOLID);
                // Progress is current health over max health, so a boss reloaded at 1750 of 3500
                // shows a half-full bar; Math.max keeps it from going below zero.
                bossBar.setProgress(Math.max(0, boss.getHealth() / boss.getAttribute(Attribute.GENERIC_MAX_HEALTH).getValue()));
                bossBars.put(boss.getUniqueId(), bossBar);
                startAttackCycle(boss);
            }
        }
    }

    /**
     * First run after 100 ticks, then every 100 ticks (5 seconds), for as long as the boss stays
     * valid.
     */
    private void startAttackCycle(Skeleton boss) {
        new BukkitRunnable() {
            @Override
            public void run() {
                // An invalid boss ends the cycle and takes its bar down, so the map holds no stale
                // entries.
                if (boss.isDead() || !boss.isValid()) {
                    BossBar bar = bossBars.remove(boss.getUniqueId());
                    if (bar != null) bar.removeAll();
                    cancel();
                    return;
                }
                // Viewers are refreshed before the busy check, so the bar's audience updates even
                // while an attack is running.
                updateBossBarPlayers(boss);

                if (!activeAttacks.isEmpty()) {
                    return;
                }

                LivingEntity target = boss.getTarget();
                // Breach is chosen first when a target exists, is not an offline player, is more
                // than 2 blocks away (squared distance over 4) and cannot be seen. Example: a
                // target 5 blocks away behind a wall gives 25 > 4, so the boss digs toward it.
                if (target != null && (!(target instanceof Player) || ((Player) target).isOnline()) && boss.getLocation().distanceSquared(target.getLocation()) > 4 && !boss.hasLineOfSight(target)) {
                    breach(boss, target);
                    return;
                }

                // Below half health each cycle has a 15% chance of the ultimate. Example:
                // 1600/3500 ≈ 0.457 qualifies; 1750/3500 = 0.5 does not.
                double healthPercent = boss.getHealth() / boss.getAttribute(Attribute.GENERIC_MAX_HEALTH).getValue();
                if (healthPercent < 0.5 && random.nextDouble() < 0.15) {
                    ultimate(boss);
                    return;
                }

                // Otherwise one of six attacks is picked uniformly. An attack that finds no player
                // returns without adding its key, so that turn is simply lost.
                int attack = random.nextInt(6);
                switch (attack) {
                    case 0: arrowRain(boss); break;
                    case 1: fireCage(boss); break;
                    case 2: incineratingGaze(boss); break;
                    case 3: lasso(boss); break;
                    case 4: fieryDash(boss); break;
                    case 5: summonAsh(boss); break;
                }
            }
        }.runTaskTimer(plugin, 100L, 100L);
    }

    private void breach(Skeleton boss, LivingEntity target) {
        if (!boss.isValid() || activeAttacks.contains(breachKey)) return;
        activeAttacks.add(breachKey);
        boss.getWorld().playSound(boss.getLocation(), Sound.ENTITY_WARDEN_DIG, 2F, 0.7F);
        new BukkitRunnable() {
            // The direction runs eye to eye and is fixed at the start; maxDistance is the
            // feet-to-feet distance truncated to whole blocks.
            final Vector direction = target.getEyeLocation().toVector().subtract(boss.getEyeLocation().toVector()).normalize();
            int distance = 0;
            final int maxDistance = (int) boss.getLocation().distance(target.getLocation());

            @Override
            public void run() {
                // Every 2 ticks it advances one block from the boss's current eye position. It
                // stops on reaching maxDistance, on the boss becoming invalid, on line of sight
                // returning, or once past 20 blocks. Example: a target 12.7 blocks away gives
                // maxDistance 12, so blocks 0 to 11 are checked over 24 ticks.
                if (distance >= maxDistance || !boss.isValid() || boss.hasLineOfSight(target) || distance > 20) {
                    activeAttacks.remove(breachKey);
                    cancel();
                    return;
                }
                Location currentLocation = boss.getEyeLocation().clone().add(direction.clone().multiply(distance));
                Block block = currentLocation.getBlock();
                // Passable blocks and bedrock, obsidian and barrier are left alone; any other
                // block on the line becomes air with crack particles and a break sound.
                if (!block.isPassable() && block.getType() != Material.BEDROCK && block.getType() != Material.OBSIDIAN && block.getType() != Material.BARRIER) {
                    block.getWorld().spawnParticle(Particle.BLOCK_CRACK, block.getLocation().add(0.5, 0.5, 0.5), 30, block.getBlockData());
                    block.setType(Material.AIR);
                    block.getWorld().playSound(block.getLocation(), Sound.BLOCK_STONE_BREAK, 1F, 1F);
                }
                distance++;
            }
        }.runTaskTimer(plugin, 0L, 2L);
    }

    private void fieryDash(Skeleton boss) {
        if (!boss.isValid() || activeAttacks.contains(fieryDashKey)) return;
        // The nearest player within 40 blocks who is not in creative or spectator mode.
        Player target = getNearestPlayer(boss, 40);
        if (target == null) return;

        activeAttacks.add(fieryDashKey);
        Location startLoc = boss.getLocation();
        // getDirection is a unit vector that includes pitch, so multiplying by -3 lands about
        // three blocks behind where the target faces; Y is then reset to the target's own height.
        Location endLoc = target.getLocation().add(target.getLocation().getDirection().multiply(-3));
        endLoc.setY(target.getLocation().getY());

        new BukkitRunnable() {
            double progress = 0;
            // The boss is not moved along this path; flames are drawn at fraction progress each
            // tick, and the boss is teleported to endLoc in one step once progress reaches 1.0,
            // after roughly ten steps.
            Vector path = endLoc.toVector().subtract(startLoc.toVector());
            @Override
            public void run() {
                if (progress >= 1.0) {
                    boss.teleport(endLoc);
                    boss.getWorld().playSound(endLoc, Sound.ENTITY_GENERIC_EXPLODE, 1.5F, 1.2F);
                    boss.getWorld().spawnParticle(Particle.EXPLOSION_LARGE, endLoc, 1);
                    activeAttacks.remove(fieryDashKey);
                    cancel();
                    return;
                }
                Location current = startLoc.clone().add(path.clone().multiply(progress));
                boss.getWorld().spawnParticle(Particle.FLAME, current, 5, 0.1, 0.1, 0.1, 0);
                progress += 0.1;
            }
        }.runTaskTimer(plugin, 0L, 1L);
    }

    private void summonAsh(Skeleton boss) {
        if (!boss.isValid() || activeAttacks.contains(summonAshKey)) return;
        activeAttacks.add(summonAshKey);
        boss.getWorld().playSound(boss.getLocation(), Sound.ENTITY_ZOMBIE_VILLAGER_CONVERTED, 1.5F, 0.8F);

        new BukkitRunnable() {
            int ticks = 0;
            @Override
            public void run() {
                // Smoke spawns on runs 0 to 40 (41 ticks). On the next run three blazes appear one
                // block up, at x and z offsets from -3 to 2 around the boss's current position.
                if (ticks > 40) {
                    for (int i = 0; i < 3; i++) {
                        Location spawnLoc = boss.getLocation().add(random.nextInt(6) - 3, 1, random.nextInt(6) - 3);
                        boss.getWorld().spawnEntity(spawnLoc, EntityType.BLAZE);
                    }
                    activeAttacks.remove(summonAshKey);
                    cancel();
                    return;
                }
                boss.getWorld().spawnParticle(Particle.SMOKE_LARGE, boss.getLocation().add(0, 1, 0), 10, 1, 1, 1, 0.05);
                ticks++;
            }
        }.runTaskTimer(plugin, 0L, 1L);
    }

    private void incineratingGaze(Skeleton boss) {
        if (!boss.isValid() || activeAttacks.contains(incineratingGazeKey)) return;
        activeAttacks.add(incineratingGazeKey);
        World world = boss.getWorld();
        world.playSound(boss.getLocation(), Sound.ENTITY_GHAST_WARN, 2F, 1.5F);

        new BukkitRunnable() {
            final double sweepAngle = 90;
            final int duration = 60;
            int ticks = 0;
            // The horizontal facing is captured once, so turning the boss afterwards does not
            // change the sweep.
            final Vector initialDirection = boss.getEyeLocation().getDirection().setY(0).normalize();

            @Override
            public void run() {
                if (ticks >= duration || !boss.isValid()) {
                    activeAttacks.remove(incineratingGazeKey);
                    cancel();
                    return;
                }
                // The angle sweeps linearly from -45° toward +45° over 60 ticks: tick 0 gives
                // -45°, tick 30 gives 0° and tick 59 gives 44.25°.
                double currentAngle = -sweepAngle / 2 + (sweepAngle * (ticks / (double) duration));
                Vector rotatedDirection = initialDirection.clone().rotateAroundY(Math.toRadians(currentAngle));
                Location eyeLoc = boss.getEyeLocation();
                // The beam is sampled every half block from 1 to 19.5 (38 points). Each point
                // deals 2 damage and 100 fire ticks to living entities within a 1-block box, the
                // boss excepted.
                for (double dist = 1; dist < 20; dist += 0.5) {
                    Location currentLoc = eyeLoc.clone().add(rotatedDirection.clone().multiply(dist));
                    world.spawnParticle(Particle.FLAME, currentLoc, 2, 0.0, 0.0, 0.0, 0.01);
                    world.getNearbyEntities(currentLoc, 1, 1, 1).forEach(entity -> {
                        if (entity instanceof LivingEntity && !entity.getUniqueId().equals(boss.getUniqueId())) {
                            ((LivingEntity) entity).damage(2.0, boss);
                            entity.setFireTicks(100);
                        }
                    });
                }
                ticks++;
            }
        }.runTaskTimer(plugin, 0L, 1L);
    }

    private void arrowRain(Skeleton boss) {
        if (!boss.isValid() || activeAttacks.contains(arrowRainKey)) return;
        activeAttacks.add(arrowRainKey);
        World world = boss.getWorld();
        world.playSound(boss.getLocation(), Sound.ENTITY_SKELETON_SHOOT, 2F, 0.5F);

        new BukkitRunnable() {
            int waves = 0;
            @Override
            public void run() {
                // Ten waves, one every 10 ticks, for about 5 seconds.
                if (waves >= 10 || !boss.isValid()) {
                    activeAttacks.remove(arrowRainKey);
                    cancel();
                    return;
                }
                // Targets every player entity within 30 blocks horizontally and 15 vertically,
                // with no game-mode filter.
                boss.getNearbyEntities(30, 15, 30).stream().filter(e -> e instanceof Player).forEach(player -> {
                    for (int i = 0; i < 5; i++) {
                        // Each arrow starts 25 blocks up at x and z offsets from -8 to 7 and is
                        // fired straight down at speed 1.5 with spread 5, burning for 200 ticks.
                        Location spawnLoc = player.getLocation().add(random.nextInt(16) - 8, 25, random.nextInt(16) - 8);
                        Arrow arrow = world.spawnArrow(spawnLoc, new Vector(0, -1, 0), 1.5F, 5.0F);
                        arrow.setFireTicks(200);
                    }
                });
                waves++;
            }
        }.runTaskTimer(plugin, 0L, 10L);
    }

    private void fireCage(Skeleton boss) {
        if (!boss.isValid() || activeAttacks.contains(fireCageKey)) return;
        Player target = getNearestPlayer(boss, 30);
        if (target == null) return;

        activeAttacks.add(fireCageKey);
        Location originalLoc = target.getLocation();
        // The target is lifted 5 blocks; cageCenter is read after this lift and becomes the fixed
        // point the target is held at.
        target.teleport(originalLoc.clone().add(0, 5, 0));

        new BukkitRunnable() {
            int ticks = 0;
            final int duration = 120;
            final Location cageCenter = target.getLocation();
            @Override
            public void run() {
                // Runs every 5 ticks and ticks counts game ticks, so 120 means 24 runs (6
                // seconds). Damage lands when ticks is a multiple of 20 (0, 20 … 100), giving six
                // hits of 2.0.
                if (ticks >= duration || !target.isOnline() || !boss.isValid()) {
                    activeAttacks.remove(fireCageKey);
                    cancel();
                    return;
                }
                // Teleporting on every run keeps the target from falling or walking out of the
                // cage.
                target.teleport(cageCenter);
                if (ticks % 20 == 0) {
                    target.damage(2.0, boss);
                }
                // Four flame posts at 0°, 90°, 180° and 270°, 3 blocks from the centre, each drawn
                // at seven heights from 1 below to 2 above the centre.
                for (double y = 0; y <= 3; y += 0.5) {
                    for (int i = 0; i < 4; i++) {
                        double angle = Math.PI / 2 * i;
                        Location corner = cageCenter.clone().add(Math.cos(angle) * 3, y - 1, Math.sin(angle) * 3);
                        cageCenter.getWorld().spawnParticle(Particle.FLAME, corner, 1, 0, 0, 0, 0);
                    }
                }
                ticks += 5;
            }
        }.runTaskTimer(plugin, 0L, 5L);
    }

    private void lasso(Skeleton boss) {
        if (!boss.isValid() || activeAttacks.contains(lassoKey)) return;
        // Candidates are players within a 25-block box; only spectators are excluded, so creative
        // players can be picked. One is chosen at random.
        List<Player> nearbyPlayers = boss.getNearbyEntities(25, 25, 25).stream().filter(e -> e instanceof Player && ((Player) e).getGameMode() != GameMode.SPECTATOR).map(e -> (Player) e).toList();
        if (nearbyPlayers.isEmpty()) return;
        Player target = nearbyPlayers.get(random.nextInt(nearbyPlayers.size()));

        activeAttacks.add(lassoKey);

        new BukkitRunnable() {
            int ticks = 0;
            @Override
            public void run() {
                // For 40 ticks the target's velocity is reset toward the boss at 0.8. At the end,
                // or earlier if the boss becomes invalid, an online target is launched upward at
                // 1.5 and given slowness amplifier 4 for 300 ticks.
                if (ticks >= 40 || !target.isOnline() || !boss.isValid()) {
                    if (target.isOnline()) {
                        target.setVelocity(new Vector(0, 1.5, 0));
                        target.addPotionEffect(new PotionEffect(PotionEffectType.SLOW, 300, 4));
                        target.getWorld().spawnParticle(Particle.SOUL_FIRE_FLAME, target.getLocation().add(0,1,0), 100, 1, 1, 1, 0.1);
                        target.getWorld().playSound(target.getLocation(), Sound.ENTITY_ILLUSIONER_CAST_SPELL, 1.5F, 1.5F);
                    }
                    activeAttacks.remove(lassoKey);
                    cancel();
                    return;
                }
                Vector pull = boss.getLocation().toVector().subtract(target.getLocation().toVector()).normalize().multiply(0.8);
                target.setVelocity(pull);
                target.getWorld().spawnParticle(Particle.FLAME, target.getLocation(), 10, 0.2, 0.2, 0.2, 0);
                ticks++;
            }
        }.runTaskTimer(plugin, 0l, 1l);
    }

    private void ultimate(Skeleton boss) {
        if (!boss.isValid() || activeAttacks.contains(ultimateKey)) return;
        activeAttacks.add(ultimateKey);
        // The centre is captured once, so the ring keeps shrinking toward the starting point even
        // if the boss moves.
        Location center = boss.getLocation();
        World world = center.getWorld();
        world.playSound(center, Sound.ENTITY_WITHER_SPAWN, 2F, 1F);

        new BukkitRunnable() {
            double radius = 20.0;
            @Override
            public void run() {
                // The radius drops 0.5 every 4 ticks from 20, giving 38 runs from 20 down to 1.5.
                // The 39th run, at tick 152, reaches 1.0 and sets off a power-8 explosion that
                // sets fire but breaks no blocks; it also fires at once if the boss becomes
                // invalid.
                if (radius <= 1.0 || !boss.isValid()) {
                    world.createExplosion(center, 8F, true, false, boss);
                    activeAttacks.remove(ultimateKey);
                    cancel();
                    return;
                }
                // The step of π/32 draws 64 flame points per ring.
                for (double angle = 0; angle < Math.PI * 2; angle += Math.PI / 32) {
                    double x = Math.cos(angle) * radius;
                    double z = Math.sin(angle) * radius;
                    world.spawnParticle(Particle.FLAME, center.clone().add(x, 1, z), 3, 0, 0, 0, 0.01);
                }
                // Hits living entities inside the cube of half-size radius that lie farther than
                // radius − 1.5 from the centre. Example: at radius 10, anything between 8.5 and 10
                // blocks away, or in the cube's corners beyond the ring, takes 15 damage.
                world.getNearbyEntities(center, radius, radius, radius).stream().filter(e -> e instanceof LivingEntity && !e.getUniqueId().equals(boss.getUniqueId()))
                        .filter(e -> e.getLocation().distance(center) > radius - 1.5)
                        .forEach(e -> ((LivingEntity) e).damage(15.0, boss));
                radius -= 0.5;
            }
        }.runTaskTimer(plugin, 0L, 4L);
    }

    private ItemStack createRedSunRod() {
        ItemStack rod = new ItemStack(Material.BLAZE_ROD);
        ItemMeta meta = rod.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(ChatColor.GOLD + "" + ChatColor.BOLD + "Rod of the Red Sun");
            meta.setLore(Arrays.asList(
                    ChatColor.RED + "An artifact pulsating with the heat of a dying star.",
                    "",
                    ChatColor.GRAY + "While in your inventory, this rod creates a",
                    ChatColor.GRAY + "protective field, shielding you and nearby",
                    ChatColor.GRAY + "creatures from the harmful effects of the Red Sun."
            ));
            meta.addEnchant(Enchantment.FIRE_ASPECT, 1, false);
            meta.addItemFlags(ItemFlag.HIDE_ENCHANTS);
            meta.getPersistentDataContainer().set(redSunRodKey, PersistentDataType.BYTE, (byte) 1);
            rod.setItemMeta(meta);
        }
        return rod;
    }

    @EventHandler
    public void onBossDeath(EntityDeathEvent event) {
        // Only tagged entities pass, and in this code only spawnVermilion applies the tag, to a
        // skeleton, which the cast relies on.
        if (!event.getEntity().getPersistentDataContainer().has(vermilionBossKey, PersistentDataType.BYTE)) return;

        Skeleton boss = (Skeleton) event.getEntity();

        BossBar bar = bossBars.remove(boss.getUniqueId());
        if (bar != null) bar.removeAll();

        // Grants 3500 experience, and the drop list is replaced so the rod is the only item
        // dropped.
        event.setDroppedExp(3500);
        event.getDrops().clear();
        event.getDrops().add(createRedSunRod());

        // Every player within a 40-block box of the corpse is paid 1000 through the Vault economy,
        // in any game mode, whether or not they fought.
        boss.getNearbyEntities(40, 40, 40).stream().filter(e -> e instanceof Player).map(e -> (Player) e).forEach(player -> {
            economy.depositPlayer(player, 1000.0);
            player.sendMessage(prefix + ChatColor.GREEN + "You received " + ChatColor.GOLD + "1000$" + ChatColor.GREEN + " for defeating Vermilion!");
        });
        Bukkit.broadcastMessage(prefix + ChatColor.GOLD + "The lord of flame " + ChatColor.RED + "Vermilion" + ChatColor.GOLD + " has been defeated!");
        boss.getWorld().playSound(boss.getLocation(), Sound.ENTITY_WITHER_DEATH, 2F, 1F);
    }

    @EventHandler
    public void onBossTakesDamage(EntityDamageEvent event) {
        if (!event.getEntity().getPersistentDataContainer().has(vermilionBossKey, PersistentDataType.BYTE)) return;

        Skeleton boss = (Skeleton) event.getEntity();
        BossBar bar = bossBars.get(boss.getUniqueId());
        if (bar == null) return;

        // The damage event fires before health is reduced, so the bar is read one tick later to
        // reflect the hit; a boss that died in between is invalid and is skipped.
        new BukkitRunnable() {
            @Override
            public void run() {
                if (boss.isValid()) {
                    double maxHealth = boss.getAttribute(Attribute.GENERIC_MAX_HEALTH).getValue();
                    bar.setProgress(Math.max(0, boss.getHealth() / maxHealth));
                }
            }
        }.runTaskLater(plugin, 1L);
    }

    @EventHandler
    public void preventSelfDamage(EntityDamageByEntityEvent event) {
        // Cancelled only when both the damager and the victim carry the tag, that is, one boss
        // striking another directly; projectile damage names the projectile as damager, so it does
        // not match.
        if (event.getDamager().getPersistentDataContainer().has(vermilionBossKey, PersistentDataType.BYTE) && event.getEntity().getPersistentDataContainer().has(vermilionBossKey, PersistentDataType.BYTE)) {
            event.setCancelled(true);
        }
    }

    /**
     * The bar is cleared and refilled every cycle, so a player who leaves the 60-block box loses
     * the bar within 100 ticks; any player entity in range is added.
     */
    private void updateBossBarPlayers(Skeleton boss) {
        BossBar bar = bossBars.get(boss.getUniqueId());
        if (bar == null) return;
        bar.removeAll();
        boss.getNearbyEntities(60, 60, 60).stream().filter(e -> e instanceof Player).map(e -> (Player) e).forEach(bar::addPlayer);
    }

    /**
     * Creative and spectator players are skipped; squared distances avoid square roots, and the
     * closest player within radius is returned, or null if there is none.
     */
    private Player getNearestPlayer(LivingEntity entity, double radius) {
        return entity.getWorld().getPlayers().stream().filter(p -> p.getGameMode() != GameMode.CREATIVE && p.getGameMode() != GameMode.SPECTATOR)
                .filter(p -> p.getLocation().distanceSquared(entity.getLocation()) <= radius * radius)
                .min(Comparator.comparingDouble(p -> p.getLocation().distanceSquared(entity.getLocation())))
                .orElse(null);
    }
}
