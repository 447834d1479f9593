/*
 * Turns some cows killed by players into a hostile "Butcher" cow, runs its behaviour, and records
 * when players study it with a named book. Damage events store each victim's last living attacker
 * in a map. The death handler uses that map to credit kills that have no player killer. A player's
 * kill of a normal cow has a one-in-ten chance to spawn a Butcher in the cow's place. Each kill a
 * Butcher makes of a normal cow raises its kill count and health in persistent data, and at ten
 * kills it switches from hunting cows to hunting players. A per-Butcher repeating task moves and
 * attacks; it starts on spawn, for chunks already loaded at construction, and on each chunk load.
 */
package brireria.anomalyCraft.listeners;

import java.io.File;
import java.io.IOException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Chunk;
import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Cow;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.world.ChunkLoadEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.util.Vector;

public class ButcherCowListener implements Listener {

    private final JavaPlugin plugin;
    /**
     * Used only for the spawn roll; the ambient sound roll uses ThreadLocalRandom instead.
     */
    private final Random random = new Random();
    /**
     * Compared with <= against nextDouble(), which lies in [0, 1), so roughly one player kill of a
     * normal cow in ten spawns a Butcher.
     */
    private final double spawnChance = 0.10;
    private final String prefix = ChatColor.GRAY + "[" + ChatColor.DARK_RED + "Anomaly" + ChatColor.RED + "Craft" + ChatColor.GRAY + "]" + ChatColor.WHITE + " ";
    /**
     * These keys store state in each cow's persistent data container, so the state survives chunk
     * unloads and restarts. Kills are stored as INTEGER, and the two flags are stored as BYTE with
     * 1 meaning set.
     */
    private final NamespacedKey killsKey;
    private final NamespacedKey targetPlayerKey;
    private final NamespacedKey isButcherKey;
    private final DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    /**
     * Assigned by setupAnomalyConfig during construction; getAnomalyConfig and saveAnomalyConfig
     * both depend on it.
     */
    private File anomaliesConfigFile;

    // A map to keep track of the last entity to damage another entity
    private final Map<UUID, UUID> lastDamager = new HashMap<>();


    public ButcherCowListener(JavaPlugin plugin) {
        this.plugin = plugin;
        this.killsKey = new NamespacedKey(plugin, "butcher_kills_cow");
        this.targetPlayerKey = new NamespacedKey(plugin, "butcher_target_player_cow");
        this.isButcherKey = new NamespacedKey(plugin, "is_butcher_cow");
        setupAnomalyConfig();

        // A Butcher in a chunk that is loaded already (a reload, or the spawn area at start) resumes now
        for (World world : Bukkit.getWorlds()) {
            // The keys are assigned above before this loop runs, because isButcher reads
            // isButcherKey.
            for (Chunk chunk : world.getLoadedChunks()) {
                // The synthetic event goes straight to the handler method rather than through the
                // plugin manager, so no other listener sees it.
                onChunkLoad(new ChunkLoadEvent(chunk, false));
            }
        }
    }

    /**
     * Creates an empty anomalies.yml if none exists; a creation failure is only logged and
     * construction carries on.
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
     * Reads from disk on every call with no caching, so callers must pass the returned object back
     * to saveAnomalyConfig to keep their changes.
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
     * Each player has a file at players/<uuid>.yml, created empty on first use; savePlayerConfig
     * rebuilds the same path, so the two must stay in step.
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

    private void savePlayerConfig(Player player, FileConfiguration config) {
        File playerFile = new File(plugin.getDataFolder() + File.separator + "players", player.getUniqueId() + ".yml");
        try {
            config.save(playerFile);
        } catch (IOException e) {
            plugin.getLogger().severe("Could not save player file for " + player.getName() + ": " + e.getMessage());
        }
    }


    @EventHandler
    public void onEntityDamageByEntity(EntityDamageByEntityEvent event) {
        // Any living attacker on any living target is recorded, and a later hit overwrites the
        // earlier damager.
        if (event.getEntity() instanceof LivingEntity target && event.getDamager() instanceof LivingEntity damager) {
            lastDamager.put(target.getUniqueId(), damager.getUniqueId());

            // Clean up the map after a short period
            new BukkitRunnable() {
                @Override
                public void run() {
                    // The entry is removed only if it still names this damager. Example: A hits at
                    // tick 0 and B hits at tick 20; A's task at tick 60 sees B and keeps the
                    // entry, and B's task at tick 80 removes it. Entries for dead targets are
                    // cleared by onEntityDeath instead.
                    if (!target.isDead() && lastDamager.containsKey(target.getUniqueId()) && lastDamager.get(target.getUniqueId()).equals(damager.getUniqueId())) {
                        lastDamager.remove(target.getUniqueId());
                    }
                }
            }.runTaskLater(plugin, 60L); // 3 seconds
        }
    }

    @EventHandler
    public void onEntityDeath(EntityDeathEvent event) {
        LivingEntity entity = event.getEntity();
        // getKiller only reports a player, so kills made by a Butcher are found through the
        // lastDamager fallback below.
        LivingEntity killer = event.getEntity().getKiller();

        // Fall back to the last recorded damager if there is no player killer
        if (killer == null && lastDamager.containsKey(entity.getUniqueId())) {
            UUID damagerUUID = lastDamager.get(entity.getUniqueId());
            // Returns null if the damager is no longer loaded; the instanceof check below then
            // leaves killer null.
            Entity potentialKiller = Bukkit.getEntity(damagerUUID);
            if (potentialKiller instanceof LivingEntity) {
                killer = (LivingEntity) potentialKiller;
            }
        }

        // Removed whether or not it was used, so the map does not keep UUIDs of dead entities.
        lastDamager.remove(entity.getUniqueId());

        // Logic for a regular cow being killed by a player
        if (entity instanceof Cow && !isButcher(entity) && killer instanceof Player) {
            // The cow was killed by a player, so we check for anomaly spawn chance
            if (random.nextDouble() <= spawnChance) {
                // Spawn the anomaly at the cow's location
                spawnButcher(entity.getLocation());
                event.getDrops().clear(); // Clear the drops from the killed cow
                return;
            }
        }

        // Logic for a Butcher cow that has killed another cow
        if (killer instanceof Cow) {
            Cow killerCow = (Cow) killer;
            // Only a normal cow counts; a Butcher killing a player or another Butcher changes
            // nothing here.
            if (isButcher(killerCow) && entity instanceof Cow && !isButcher(entity)) {
                // The Butcher has killed a normal cow. Update its state!
                int currentKills = killerCow.getPersistentDataContainer().getOrDefault(killsKey, PersistentDataType.INTEGER, 0);
                currentKills++;
                killerCow.getPersistentDataContainer().set(killsKey, PersistentDataType.INTEGER, currentKills);

                // Each kill adds 2 to the base maximum and heals 2, capped at the new maximum.
                // Example: a fresh Butcher at 30 reaches 32 after one kill and 50 after ten.
                AttributeInstance maxHealth = killerCow.getAttribute(Attribute.GENERIC_MAX_HEALTH);
                if (maxHealth != null) {
                    double newHealth = maxHealth.getBaseValue() + 2.0;
                    maxHealth.setBaseValue(newHealth);
                    killerCow.setHealth(Math.min(killerCow.getHealth() + 2.0, newHealth));
                }

                // Red dust particles one block above the cow mark the growth.
                killerCow.getWorld().spawnParticle(Particle.REDSTONE, killerCow.getLocation().add(0, 1, 0), 15, 0.5, 0.5, 0.5, 0.1, new Particle.DustOptions(Color.RED, 2.0f));

                // The flag is set once, on the tenth kill. The behaviour task re-reads it on each
                // run, so the switch to players happens on its next run.
                if (currentKills >= 10 && !killerCow.getPersistentDataContainer().has(targetPlayerKey, PersistentDataType.BYTE)) {
                    killerCow.getPersistentDataContainer().set(targetPlayerKey, PersistentDataType.BYTE, (byte) 1);
                }
            }
        }
    }

    /**
     * Creates the Butcher with its flag, zero kills, 30 health, 0.25 speed and no far-away
     * despawn. Its task starts here because the chunk is already loaded, so no load event will
     * start it.
     */
    private void spawnButcher(Location location) {
        Cow butcher = (Cow) location.getWorld().spawnEntity(location, EntityType.COW);

        butcher.setCustomName(ChatColor.RED + "Butcher");
        butcher.setCustomNameVisible(true);
        butcher.setSilent(true);
        butcher.setRemoveWhenFarAway(false);

        butcher.getPersistentDataContainer().set(isButcherKey, PersistentDataType.BYTE, (byte) 1);
        butcher.getPersistentDataContainer().set(killsKey, PersistentDataType.INTEGER, 0);

        AttributeInstance maxHealth = butcher.getAttribute(Attribute.GENERIC_MAX_HEALTH);
        if (maxHealth != null) {
            maxHealth.setBaseValue(30.0);
            butcher.setHealth(30.0);
        }

        AttributeInstance movementSpeed = butcher.getAttribute(Attribute.GENERIC_MOVEMENT_SPEED);
        if (movementSpeed != null) {
            movementSpeed.setBaseValue(0.25);
        }

        startButcherBehavior(butcher);
    }

    private boolean isButcher(LivingEntity entity) {
        // has() is checked first so get() never yields a null Byte to unbox in the comparison.
        return entity.getPersistentDataContainer().has(isButcherKey, PersistentDataType.BYTE) &&
                entity.getPersistentDataContainer().get(isButcherKey, PersistentDataType.BYTE) == 1;
    }

    /**
     * Runs with no delay every 5 ticks. The target and cooldown live in the anonymous runnable's
     * own fields, so each task keeps its own; a task started after a chunk load begins with no
     * target and a cooldown of 10.
     */
    private void startButcherBehavior(Cow butcher) {
        new BukkitRunnable() {
            private LivingEntity currentTarget = null;
            private int attackCooldown = 10;

            @Override
            public void run() {
                // Stops the task once the cow is unloaded or dead; onChunkLoad starts a new one if
                // the Butcher loads again.
                if (!butcher.isValid() || butcher.isDead()) {
                    cancel();
                    return;
                }

                boolean targetingPlayers = butcher.getPersistentDataContainer().has(targetPlayerKey, PersistentDataType.BYTE) &&
                        butcher.getPersistentDataContainer().get(targetPlayerKey, PersistentDataType.BYTE) == 1;

                // Find a new target if no current target exists, or if current target is dead/out of range
                if (currentTarget == null || currentTarget.isDead() || !currentTarget.isValid() || !currentTarget.getWorld().equals(butcher.getWorld()) || butcher.getLocation().distanceSquared(currentTarget.getLocation()) > 625.0) {
                    // The distance limit of 625 is 25 squared, so a target is kept until it is
                    // more than 25 blocks away. New targets are searched within 20 blocks for
                    // players and 15 blocks for cows.
                    if (targetingPlayers) {
                        currentTarget = getNearestPlayer(butcher.getLocation(), 20.0);
                    } else {
                        currentTarget = getNearestCow(butcher.getLocation(), 15.0, butcher.getUniqueId());
                    }
                }

                if (currentTarget != null) {
                    // Move towards the target's current location
                    Vector direction = currentTarget.getLocation().toVector().subtract(butcher.getLocation().toVector());
                    // This guard skips normalizing a near-zero vector, which would divide by zero
                    // and give NaN components.
                    if (direction.lengthSquared() > 0.0001) {
                        direction.normalize();
                        AttributeInstance movementSpeed = butcher.getAttribute(Attribute.GENERIC_MOVEMENT_SPEED);
                        if (movementSpeed != null) {
                            // Replaces the whole velocity at 0.25 * 1.5 = 0.375 per tick. The
                            // direction includes the height difference, so the vertical motion is
                            // set as well.
                            butcher.setVelocity(direction.multiply(movementSpeed.getBaseValue() * 1.5));
                        }
                    } else {
                        // Keeps only the vertical velocity, so the cow stops sideways but still
                        // falls.
                        butcher.setVelocity(new Vector(0, butcher.getVelocity().getY(), 0));
                    }

                    // Attack logic
                    double distanceSq = butcher.getLocation().distanceSquared(currentTarget.getLocation());
                    // A squared distance under 4 means within 2 blocks. With a cooldown of 10 runs
                    // at 5 ticks each, attacks come at most once per 50 ticks, and the first can
                    // land on the tenth run.
                    if (distanceSq < 4.0 && attackCooldown <= 0) {
                        double damage = 4.0;
                        int currentKills = butcher.getPersistentDataContainer().getOrDefault(killsKey, PersistentDataType.INTEGER, 0);
                        // Dividing by 2.0 avoids integer division. Example: 3 kills gives 4 + 1.5
                        // = 5.5 damage, and 10 kills gives 9.
                        damage += currentKills / 2.0;

                        // Passing the Butcher as the source raises EntityDamageByEntityEvent, so
                        // onEntityDamageByEntity records it as the last damager and onEntityDeath
                        // can credit the kill.
                        currentTarget.damage(damage, butcher);
                        attackCooldown = 10;
                    }
                } else {
                    // Stop moving if no target found
                    butcher.setVelocity(new Vector(0, butcher.getVelocity().getY(), 0));
                }

                // Decrementing after the attack check means a cooldown reset to 10 already drops
                // to 9 by the end of the same run.
                if (attackCooldown > 0) {
                    attackCooldown--;
                }

                // A 5% chance per 5-tick run gives about one sound pair every 100 ticks on
                // average.
                if (ThreadLocalRandom.current().nextDouble() < 0.05) {
                    butcher.getWorld().playSound(butcher.getLocation(), "entity.zombie.ambient", 1.0f, 0.5f);
                    butcher.getWorld().playSound(butcher.getLocation(), "entity.generic.sniff", 0.5f, 0.1f);
                }
            }
        }.runTaskTimer(plugin, 0L, 5L);
    }

    @EventHandler
    public void onChunkLoad(ChunkLoadEvent event) {
        // Starts a behaviour task for every Butcher found in the chunk, each time the chunk loads.
        for (Entity entity : event.getChunk().getEntities()) {
            if (entity instanceof Cow cow && isButcher(cow)) {
                startButcherBehavior(cow);
            }
        }
    }

    /**
     * Searches a cube around the location, then keeps only cows strictly inside the sphere, since
     * the running minimum starts at radius squared. The excluded UUID and other Butchers are
     * skipped. Ties keep the first cow seen, and null is returned when nothing qualifies.
     */
    private Cow getNearestCow(Location location, double radius, UUID excludeUuid) {
        Cow nearestCow = null;
        double minDistanceSq = radius * radius;

        for (Entity entity : location.getWorld().getNearbyEntities(location, radius, radius, radius)) {
            if (entity instanceof Cow cow) {
                if (!cow.getUniqueId().equals(excludeUuid) && !isButcher(cow)) {
                    double distanceSq = location.distanceSquared(cow.getLocation());
                    if (distanceSq < minDistanceSq) {
                        minDistanceSq = distanceSq;
                        nearestCow = cow;
                    }
                }
            }
        }
        return nearestCow;
    }

    /**
     * Works the same way as getNearestCow for living players, with no exclusion; returns null when
     * no player is in range.
     */
    private Player getNearestPlayer(Location location, double radius) {
        Player nearestPlayer = null;
        double minDistanceSq = radius * radius;

        for (Entity entity : location.getWorld().getNearbyEntities(location, radius, radius, radius)) {
            if (entity instanceof Player player && !player.isDead()) {
                double distanceSq = location.distanceSquared(player.getLocation());
                if (distanceSq < minDistanceSq) {
                    minDistanceSq = distanceSq;
                    nearestPlayer = player;
                }
            }
        }
        return nearestPlayer;
    }

    @EventHandler
    public void onPlayerInteractWithBook(PlayerInteractEntityEvent event) {
        // Prevent event from being called twice, once for each hand.
        if (event.getHand() != EquipmentSlot.HAND) return;

        // Check if the entity is a Cow and the Butcher
        if (!(event.getRightClicked() instanceof Cow cow)) return;
        if (!isButcher(cow)) return;

        Player player = event.getPlayer();
        ItemStack item = player.getInventory().getItemInMainHand();

        // Check if the item is a Book with the custom name
        if (item == null || item.getType() != Material.BOOK) return;
        ItemMeta meta = item.getItemMeta();
        if (meta == null || !meta.hasDisplayName()) return;
        // stripColor lets a coloured display name match, but the text must match exactly,
        // including case.
        if (meta.getDisplayName() == null || !ChatColor.stripColor(meta.getDisplayName()).equals("Book of Anomalies")) return;

        // All conditions are met, cancel the event
        event.setCancelled(true);

        // Define the anomaly details for this event
        String anomalyCode = "011";

        // 1. Check if the player has already studied this anomaly
        FileConfiguration playerConfig = getPlayerConfig(player);
        // The player's record is stored at studied_anomalies.011.
        ConfigurationSection playerAnomalySection = playerConfig.getConfigurationSection("studied_anomalies." + anomalyCode);

        // A player who has already studied it gets a notice and nothing is written to disk.
        if (playerAnomalySection != null && playerAnomalySection.getBoolean("studied", false)) {
            player.sendMessage(prefix + ChatColor.DARK_GRAY + "Anomaly AN-" + anomalyCode + " has already been added to your journal.");
            return;
        }

        // 2. Update player's personal config
        if (playerAnomalySection == null) {
            // The section is created only when absent, so any other keys already under it are
            // kept.
            playerAnomalySection = playerConfig.createSection("studied_anomalies." + anomalyCode);
        }
        playerAnomalySection.set("studied", true);
        playerAnomalySection.set("discovered_by", player.getName());
        playerAnomalySection.set("discovered_on", LocalDateTime.now().format(formatter));
        // The player's file is saved before the global check; the two files are written
        // independently, so a failure in one does not undo the other.
        savePlayerConfig(player, playerConfig);

        player.sendMessage(prefix + ChatColor.GRAY + "You have studied anomaly " + ChatColor.DARK_RED + "AN-" + anomalyCode + ChatColor.GRAY + ".");

        // 3. Update global anomalies config (check if this is the first discovery)
        FileConfiguration globalAnomalyConfig = getAnomalyConfig();
        String globalDiscoveredPath = "anomalies." + anomalyCode + ".first_discovered";

        // Only the first player to study it sets the global flag and triggers the broadcast,
        // because the file is re-read from disk each time.
        if (!globalAnomalyConfig.getBoolean(globalDiscoveredPath, false)) {
            globalAnomalyConfig.set(globalDiscoveredPath, true);
            globalAnomalyConfig.set("anomalies." + anomalyCode + ".first_discovered_by", player.getName());
            globalAnomalyConfig.set("anomalies." + anomalyCode + ".first_discovered_on", LocalDateTime.now().format(formatter));
            saveAnomalyConfig(globalAnomalyConfig);

            Bukkit.broadcastMessage(prefix + ChatColor.DARK_GRAY + "Anomaly AN-" + anomalyCode + ChatColor.GRAY + " was first studied by " + ChatColor.RED + player.getName() + ChatColor.GRAY + ".");
        }
    }
}
