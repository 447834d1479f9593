/*
 * Turns iron golems into owned "nightmare" guardians. A right-click with a tagged iron ingot
 * spawns a 300-health golem named "???", and its persistent data stores the summoner's UUID. Event
 * handlers read that stored UUID to keep the golem from targeting its owner, to block renaming,
 * and to let the owner ride and steer it. Repeating scheduler tasks scan for nearby monsters every
 * 40 ticks, target the first one found and randomly trigger an aftershock or a jump slam.
 * saveNightmares writes owner and entity UUIDs to nightmares.yml, and the death handler can only
 * remove entries that were saved or loaded earlier.
 */
package brireria.anomalyCraft.listeners;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.OfflinePlayer;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.IronGolem;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Monster;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.EntityTargetLivingEntityEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.world.ChunkLoadEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.util.Vector;

public class NightmareSummonListener implements Listener {

    private final JavaPlugin plugin;
    /**
     * Its STRING value is the owner's UUID, or "unknown"; its mere presence is what marks a golem
     * as a nightmare in every handler.
     */
    private final NamespacedKey nightmareKey;
    /**
     * BYTE flag stored on the golem itself; startNightmareLogic checks it so that one golem never
     * gets two of its repeating tasks.
     */
    private final NamespacedKey logicStartedKey;
    /**
     * Only the presence of this key on an ingot's meta is checked; the stored byte value is never
     * read.
     */
    private final NamespacedKey nightmareSummonItemKey;
    private final File nightmareFile;
    /**
     * Not final because loadNightmaresOnStartup may assign it again.
     */
    private FileConfiguration nightmareConfig;
    /**
     * Shared by both monster-scanning tasks to roll which ability fires.
     */
    private final Random random = new Random();

    public NightmareSummonListener(JavaPlugin plugin) {
        this.plugin = plugin;
        this.nightmareKey = new NamespacedKey(plugin, "nightmare_golem");
        this.logicStartedKey = new NamespacedKey(plugin, "nightmare_logic_started");
        this.nightmareSummonItemKey = new NamespacedKey(plugin, "nightmare_summon_item");
        this.nightmareFile = new File(plugin.getDataFolder(), "nightmares.yml");
        // Read once at construction; Bukkit yields an empty configuration when the file is absent,
        // so later lookups just find no "golems" section.
        this.nightmareConfig = YamlConfiguration.loadConfiguration(nightmareFile);
    }

    @EventHandler
    public void onChunkLoad(ChunkLoadEvent event) {

    }

    @EventHandler
    public void onNightmareSummon(PlayerInteractEvent event) {
        // Only block clicks pass, which guarantees getClickedBlock has a block to spawn on.
        if (event.getAction() != Action.RIGHT_CLICK_BLOCK) return;

        ItemStack item = event.getItem();
        if (item == null || item.getType() != Material.IRON_INGOT) return;

        ItemMeta meta = item.getItemMeta();
        if (meta == null) return;

        if (!meta.getPersistentDataContainer().has(nightmareSummonItemKey, PersistentDataType.BYTE)) {
            return;
        }

        // Cancelled so the ingot's normal block interaction does not also run.
        event.setCancelled(true);

        // Consumes exactly one ingot; when it is the last one, the slot of whichever hand was used
        // is cleared.
        if (item.getAmount() > 1) {
            item.setAmount(item.getAmount() - 1);
        } else {
            event.getPlayer().getInventory().setItem(event.getHand(), null);
        }

        // Block locations are integer corners, so the golem appears at the corner of the space
        // directly above the clicked block.
        Location loc = event.getClickedBlock().getLocation().add(0, 1, 0);
        spawnNightmare(loc, event.getPlayer(), 300.0);
    }

    @EventHandler
    public void onNameTagUse(PlayerInteractEntityEvent event) {
        // Runs for every golem: the "???" name is refused for all golems, because other handlers
        // treat that name as a nightmare marker.
        if (!(event.getRightClicked() instanceof IronGolem golem)) return;

        ItemStack handItem = event.getPlayer().getInventory().getItemInMainHand();
        if (handItem.getType() != Material.NAME_TAG) return;

        // Colour codes are stripped first, so a coloured "???" tag is refused too.
        String newName = ChatColor.stripColor(handItem.getItemMeta().getDisplayName());

        if ("???".equals(newName)) {
            event.setCancelled(true);
            event.getPlayer().sendMessage(ChatColor.RED + "This name is forbidden for golems.");
            return;
        }

        PersistentDataContainer data = golem.getPersistentDataContainer();
        // Golems carrying the owner key keep their name, which the global task relies on to find
        // them.
        if (data.has(nightmareKey, PersistentDataType.STRING)) {
            event.setCancelled(true);
            event.getPlayer().sendMessage(ChatColor.RED + "This golem cannot be renamed.");
        }
    }

    @EventHandler
    public void onGolemSpawn(CreatureSpawnEvent event) {
        if (!(event.getEntity() instanceof IronGolem golem)) return;

        PersistentDataContainer data = golem.getPersistentDataContainer();

        // Catches golems that enter the world already carrying the name or the key, so their
        // behaviour task is restarted.
        if ("???".equals(ChatColor.stripColor(golem.getCustomName())) || data.has(nightmareKey, PersistentDataType.STRING)) {
            // Deferred to the next tick, after the spawn event has finished.
            Bukkit.getScheduler().runTask(plugin, () -> {
                startNightmareLogic(golem);
            });
        }
    }

    @EventHandler
    public void onGolemTarget(EntityTargetLivingEntityEvent event) {
        if (!(event.getEntity() instanceof IronGolem golem)) return;

        PersistentDataContainer data = golem.getPersistentDataContainer();
        if (!data.has(nightmareKey, PersistentDataType.STRING)) return;

        // A golem spawned without an owner stores "unknown", which never equals a player UUID, so
        // no target is ever cancelled for it.
        String ownerUUID = data.get(nightmareKey, PersistentDataType.STRING);
        if (ownerUUID == null) return;

        if (event.getTarget() instanceof Player targetPlayer) {
            // Only the owner is protected; other players can still be targeted.
            if (targetPlayer.getUniqueId().toString().equals(ownerUUID)) {
                event.setCancelled(true);
            }
        }
    }

    /**
     * The hit is not cancelled, so the owner still deals damage; only the golem's current target
     * is cleared, so it does not turn on its owner.
     */
    @EventHandler
    public void onGolemDamagedByPlayer(EntityDamageByEntityEvent event) {
        if (!(event.getEntity() instanceof IronGolem golem)) return;
        if (!(event.getDamager() instanceof Player player)) return;

        PersistentDataContainer data = golem.getPersistentDataContainer();
        if (!data.has(nightmareKey, PersistentDataType.STRING)) return;

        String ownerUUID = data.get(nightmareKey, PersistentDataType.STRING);
        if (ownerUUID == null) return;

        if (player.getUniqueId().toString().equals(ownerUUID)) {
            golem.setTarget(null);
        }
    }

    /**
     * Spawns and configures a golem, then starts its task. Max health must be raised before
     * setHealth, since Bukkit rejects health above the current maximum.
     */
    private void spawnNightmare(Location location, OfflinePlayer owner, double health) {
        IronGolem golem = (IronGolem) location.getWorld().spawnEntity(location, EntityType.IRON_GOLEM);

        golem.setCustomName(ChatColor.DARK_GRAY + "???");
        golem.setCustomNameVisible(true);

        golem.setPersistent(true);
        golem.setRemoveWhenFarAway(false);
        golem.setPlayerCreated(false);

        golem.getAttribute(Attribute.GENERIC_MAX_HEALTH).setBaseValue(300.0);
        // The requested health is capped at the maximum: 500 becomes 300, while 120 stays 120.
        golem.setHealth(Math.min(health, 300.0));
        golem.getAttribute(Attribute.GENERIC_ATTACK_DAMAGE).setBaseValue(12.0);

        // A duration of Integer.MAX_VALUE makes the effect practically permanent; amplifier 1 is
        // level II.
        golem.addPotionEffect(new PotionEffect(PotionEffectType.FIRE_RESISTANCE, Integer.MAX_VALUE, 1));
        golem.addPotionEffect(new PotionEffect(PotionEffectType.DAMAGE_RESISTANCE, Integer.MAX_VALUE, 1));

        // A null owner is stored as "unknown", so the key is always present and the golem still
        // counts as a nightmare.
        String ownerId = owner != null ? owner.getUniqueId().toString() : "unknown";
        golem.getPersistentDataContainer().set(nightmareKey, PersistentDataType.STRING, ownerId);

        World world = location.getWorld();
        world.playSound(location, Sound.ENTITY_ENDER_DRAGON_GROWL, 2.0f, 0.5f);
        world.spawnParticle(Particle.PORTAL, location, 100, 1, 1, 1);

        // A 0.1 hit is credited to the online owner, and health is then reset to the capped value,
        // so the hit costs no health.
        if (owner != null && owner.isOnline()) {
            golem.damage(0.1, owner.getPlayer());
            golem.setHealth(Math.min(health, 300.0));
        }

        // The logic-started flag is not yet set here, so this call always creates the golem's
        // task.
        startNightmareLogic(golem);
    }

    private void spawnNightmare(Location location, Player owner, double health) {
        // The cast selects the OfflinePlayer overload; without it this method would call itself
        // forever.
        spawnNightmare(location, (OfflinePlayer) owner, health);
    }

    public void saveNightmares() {
        // The whole section is cleared first, so golems that no longer exist drop out and indexes
        // restart at 0 with no gaps.
        nightmareConfig.set("golems", null);
        int i = 0;

        for (World world : Bukkit.getWorlds()) {
            // Only entities currently loaded in each world are visited, so golems in unloaded
            // chunks are not written.
            for (Entity entity : world.getEntities()) {
                if (!(entity instanceof IronGolem golem)) continue;

                PersistentDataContainer data = golem.getPersistentDataContainer();
                if (!data.has(nightmareKey, PersistentDataType.STRING)) continue;

                String ownerUUID = data.get(nightmareKey, PersistentDataType.STRING);
                String basePath = "golems." + i;

                nightmareConfig.set(basePath + ".owner", ownerUUID);
                nightmareConfig.set(basePath + ".uuid", golem.getUniqueId().toString());

                i++;
            }
        }

        try {
            // A failed write is printed and not thrown, leaving the in-memory configuration
            // updated but the file unchanged.
            nightmareConfig.save(nightmareFile);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void loadNightmaresOnStartup() {
        if (!nightmareFile.exists()) return;

        // Reloads only if the field is null, so an already loaded configuration is kept.
        if (nightmareConfig == null) {
            nightmareConfig = YamlConfiguration.loadConfiguration(nightmareFile);
        }

        if (!nightmareConfig.contains("golems")) return;

        for (String id : nightmareConfig.getConfigurationSection("golems").getKeys(false)) {
            ConfigurationSection section = nightmareConfig.getConfigurationSection("golems." + id);
        }
    }


    /**
     * Starts one server-wide task, first run after 40 ticks and then every 40 ticks (2 seconds).
     * Unlike the per-golem task, it selects golems by the visible "???" name and also needs a
     * non-empty owner value.
     */
    public void startGlobalNightmareLogic() {
        new BukkitRunnable() {
            @Override
            public void run() {
                for (World world : Bukkit.getWorlds()) {
                    for (IronGolem golem : world.getEntitiesByClass(IronGolem.class)) {

                        if (golem.isDead() || !golem.isValid()) continue;

                        String name = ChatColor.stripColor(golem.getCustomName());
                        if (!"???".equals(name)) continue;

                        PersistentDataContainer data = golem.getPersistentDataContainer();
                        String ownerUUID = data.get(nightmareKey, PersistentDataType.STRING);
                        // "unknown" is non-empty, so golems without an owner still pass.
                        if (ownerUUID == null || ownerUUID.isEmpty()) continue;

                        // The arguments are half-extents: 15 blocks on each horizontal axis and 10
                        // vertically around the golem.
                        List<LivingEntity> threats = golem.getNearbyEntities(15, 10, 15).stream()
                                .filter(e -> e instanceof Monster)
                                .map(e -> (LivingEntity) e)
                                .collect(Collectors.toList());

                        if (!threats.isEmpty()) {
                            // Takes the first monster in the returned order; the list is not
                            // sorted by distance.
                            LivingEntity target = threats.get(0);
                            golem.setTarget(target);

                            // One roll picks an ability: below 0.15 an aftershock (15%), from 0.15
                            // to 0.45 a jump (30%) only if a monster is within 3/2/3, and
                            // otherwise nothing. A roll of 0.3 with no monster that close does
                            // nothing.
                            double chance = random.nextDouble();
                            if (chance < 0.15) {
                                startAftershock(golem);
                            } else if (chance < 0.45) {
                                boolean nearbyMob = golem.getNearbyEntities(3, 2, 3).stream().anyMatch(e -> e instanceof Monster);
                                if (nearbyMob) {
                                    startJumpAttack(golem);
                                }
                            }
                        }
                    }
                }
            }
        }.runTaskTimer(plugin, 40L, 40L);
    }

    /**
     * Gives one golem its own targeting task on the same 40-tick schedule and with the same
     * ability roll as the global scan, but without the name check.
     */
    private void startNightmareLogic(IronGolem golem) {
        PersistentDataContainer data = golem.getPersistentDataContainer();
        if (data.has(logicStartedKey, PersistentDataType.BYTE)) return;

        data.set(logicStartedKey, PersistentDataType.BYTE, (byte) 1);

        new BukkitRunnable() {
            @Override
            public void run() {
                // The task ends itself once the golem dies or is removed, so tasks do not pile up
                // for dead golems.
                if (golem.isDead() || !golem.isValid()) {
                    cancel();
                    return;
                }

                List<LivingEntity> threats = golem.getNearbyEntities(15, 10, 15).stream()
                        .filter(e -> e instanceof Monster)
                        .map(e -> (LivingEntity) e)
                        .collect(Collectors.toList());

                if (!threats.isEmpty()) {
                    LivingEntity target = threats.get(0);
                    golem.setTarget(target);

                    double chance = random.nextDouble();
                    if (chance < 0.15) {
                        startAftershock(golem);
                    } else if (chance < 0.45) {
                        boolean nearbyMob = golem.getNearbyEntities(3, 2, 3).stream().anyMatch(e -> e instanceof Monster);
                        if (nearbyMob) {
                            startJumpAttack(golem);
                        }
                    }
                }
            }
        }.runTaskTimer(plugin, 40L, 40L);
    }

    /**
     * Launches the golem straight up, then checks every 2 ticks, starting at once, and performs
     * the slam on the first check where it is on the ground.
     */
    private void startJumpAttack(IronGolem golem) {
        // Clears any fall distance already built up before the launch.
        golem.setFallDistance(0f);
        golem.setVelocity(new Vector(0, 1.5, 0));

        new BukkitRunnable() {
            @Override
            public void run() {
                if (golem.isDead() || !golem.isValid()) {
                    cancel();
                    return;
                }
                // Returns until the golem is on the ground; the slam runs only then.
                if (!golem.isOnGround()) return;

                Location loc = golem.getLocation();
                World world = loc.getWorld();
                world.playSound(loc, Sound.ENTITY_GENERIC_EXPLODE, 2f, 0.6f);
                world.playSound(loc, Sound.BLOCK_ANVIL_LAND, 1.5f, 0.8f);

                world.spawnParticle(Particle.EXPLOSION_LARGE, loc, 1);
                world.spawnParticle(Particle.SMOKE_LARGE, loc, 100, 1.5, 0.2, 1.5, 0.02);
                world.spawnParticle(Particle.CAMPFIRE_COSY_SMOKE, loc, 60, 1.0, 0.1, 1.0, 0.01);
                world.spawnParticle(Particle.ASH, loc, 50, 1.2, 0.1, 1.2, 0.01);

                for (Entity e : golem.getNearbyEntities(6, 3, 6)) {
                    if (e instanceof Monster monster) {
                        // Points from the monster toward the golem at speed 0.6, then sets the
                        // vertical part to 0.4. A monster 4 blocks east gets (-0.6, 0.4, 0).
                        Vector pull = loc.toVector().subtract(monster.getLocation().toVector()).normalize().multiply(0.6);
                        pull.setY(0.4);
                        monster.setVelocity(pull);
                        // The 10 damage is credited to the golem as the attacker.
                        monster.damage(10, golem);
                    }
                }

                // Draws 36 points, at 0, 10 and so on up to 350 degrees, on a ring of radius 3
                // just above the ground. With count 0, Bukkit treats the offsets as motion, so
                // each cloud drifts upward.
                for (int angle = 0; angle < 360; angle += 10) {
                    double radians = Math.toRadians(angle);
                    double x = Math.cos(radians) * 3;
                    double z = Math.sin(radians) * 3;
                    Location particleLoc = loc.clone().add(x, 0.1, z);
                    world.spawnParticle(Particle.CLOUD, particleLoc, 0, 0, 0.1, 0, 0);
                }
                // Cancelled after a single landing, so each launch slams once.
                cancel();
            }
        }.runTaskTimer(plugin, 0L, 2L);
    }

    /**
     * Fires immediately with no delay: each monster within 4/2/4 takes 5 damage from the golem and
     * gets 0.5 added to its current upward velocity.
     */
    private void startAftershock(IronGolem golem) {
        Location loc = golem.getLocation();
        golem.getWorld().playSound(loc, Sound.ENTITY_ZOMBIE_BREAK_WOODEN_DOOR, 1f, 0.3f);
        golem.getWorld().spawnParticle(Particle.SWEEP_ATTACK, loc, 10);

        for (Entity e : golem.getNearbyEntities(4, 2, 4)) {
            if (e instanceof Monster) {
                ((LivingEntity) e).damage(5, golem);
                e.setVelocity(e.getVelocity().add(new Vector(0, 0.5, 0)));
            }
        }
    }

    @EventHandler
    public void onGolemDeath(EntityDeathEvent event) {
        if (!(event.getEntity() instanceof IronGolem golem)) return;

        PersistentDataContainer data = golem.getPersistentDataContainer();
        if (!data.has(nightmareKey, PersistentDataType.STRING)) return;

        String deadUUID = golem.getUniqueId().toString();

        // Entries exist only after saveNightmares has run or the file was loaded, so a golem that
        // was never saved finds nothing to remove here.
        if (!nightmareConfig.contains("golems")) return;

        ConfigurationSection section = nightmareConfig.getConfigurationSection("golems");
        // Matches by entity UUID and stops at the first match. Removing an entry leaves a gap in
        // the index numbers, which the next save renumbers.
        for (String key : section.getKeys(false)) {
            String savedUUID = section.getString(key + ".uuid");
            if (savedUUID != null && savedUUID.equals(deadUUID)) {
                nightmareConfig.set("golems." + key, null);
                try {
                    nightmareConfig.save(nightmareFile);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return;
            }
        }
    }

    @EventHandler
    public void onNightmareRide(PlayerInteractEntityEvent event) {
        if (!(event.getRightClicked() instanceof IronGolem golem)) return;

        PersistentDataContainer data = golem.getPersistentDataContainer();
        if (!data.has(nightmareKey, PersistentDataType.STRING)) return;

        String ownerUUID = data.get(nightmareKey, PersistentDataType.STRING);
        if (ownerUUID == null) return;

        Player player = event.getPlayer();

        // Sneaking players are passed over here and never mount.
        if (player.isSneaking()) return;

        if (!player.getUniqueId().toString().equals(ownerUUID)) return;

        // Already riding: returns without cancelling, so no second steering task is started.
        if (golem.getPassengers().contains(player)) return;

        event.setCancelled(true);
        golem.addPassenger(player);
        player.sendMessage(ChatColor.GRAY + "You are now riding the Nightmare.");

        // Each successful mount starts one steering task, and that task ends when the rider
        // leaves.
        startRidingControl(golem, player);
    }

    private void startRidingControl(IronGolem golem, Player player) {
        new BukkitRunnable() {
            @Override
            public void run() {
                // Stops when the golem is gone, the player logs off or the player is no longer
                // riding this golem.
                if (golem.isDead() || !golem.isValid() || !player.isOnline() || player.getVehicle() != golem) {
                    cancel();
                    return;
                }

                // Every 2 ticks the player's look direction, flattened to horizontal and scaled to
                // 0.35, replaces the golem's velocity, so its vertical motion is set to zero each
                // run.
                Vector direction = player.getLocation().getDirection().setY(0).normalize().multiply(0.35);
                golem.setVelocity(direction);

                // Copies the rider's yaw with pitch 0, so the golem faces where the player looks.
                float yaw = player.getLocation().getYaw();
                golem.setRotation(yaw, 0);
            }
        }.runTaskTimer(plugin, 0, 2L);
    }
}
