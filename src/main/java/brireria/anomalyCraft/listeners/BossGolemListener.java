/*
 * Turns an iron golem killed by a tagged cave zombie into a boss golem, runs the boss's timed
 * attacks, and handles its death loot and a journal entry when a player studies it. Golem deaths
 * go through onGolemDeath: a boss-tagged golem gets death effects and loot, while an untagged
 * golem killed by a zombie carrying the cave-zombie key may become a boss through spawnBossGolem.
 * spawnBossGolem starts a repeating scheduler task that picks among pull, aftershock, leap,
 * regeneration and berserk routines, each of which runs its own follow-up task and stops once the
 * boss is dead or invalid. Pillager deaths can drop a hint book, and right-clicking a boss with a
 * book named "Book of Anomalies" records anomaly 007 in a per-player YAML file and, only the first
 * time for anyone, in a shared anomalies.yml.
 */
package brireria.anomalyCraft.listeners;

import java.io.File;
import java.io.IOException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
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
import org.bukkit.entity.ExperienceOrb;
import org.bukkit.entity.IronGolem;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Pillager;
import org.bukkit.entity.Player;
import org.bukkit.entity.Zombie;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BookMeta;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.util.Vector;

public class BossGolemListener implements Listener {
    private final JavaPlugin plugin;
    /**
     * Shared random source for every chance roll here: boss spawn, ingot drop, hint-book drop,
     * attack choice and leap target.
     */
    private final Random random = new Random();
    /**
     * This class only reads this key from the killing zombie; it never writes it.
     */
    private final NamespacedKey caveZombieKey;
    /**
     * Written as byte 1 on each spawned boss; the death and study handlers test only that the key
     * is present, never its value.
     */
    private final NamespacedKey bossGolemKey;
    /**
     * This class only writes this key, on the dropped ingot.
     */
    private final NamespacedKey nightmareSummonItemKey;
    private final NamespacedKey nightmareHintBookKey;
    private final String prefix = ChatColor.GRAY + "[" + ChatColor.DARK_RED + "Anomaly" + ChatColor.RED + "Craft"
            + ChatColor.GRAY + "]" + ChatColor.WHITE + " ";
    /**
     * Timestamp format for the discovered_on and first_discovered_on fields in both YAML files.
     */
    private final DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    /**
     * Set once by setupAnomalyConfig and then used by both getAnomalyConfig and saveAnomalyConfig.
     */
    private File anomaliesConfigFile;

    public BossGolemListener(JavaPlugin plugin) {
        this.plugin = plugin;
        this.caveZombieKey = new NamespacedKey(plugin, "cave_zombie");
        this.bossGolemKey = new NamespacedKey(plugin, "boss_golem");
        this.nightmareSummonItemKey = new NamespacedKey(plugin, "nightmare_summon_item");
        this.nightmareHintBookKey = new NamespacedKey(plugin, "nightmare_hint_book");
        // Runs after plugin is stored, since the file path is built from the plugin's data folder.
        setupAnomalyConfig();
    }

    private void setupAnomalyConfig() {
        this.anomaliesConfigFile = new File(plugin.getDataFolder(), "anomalies.yml");
        if (!anomaliesConfigFile.exists()) {
            // mkdirs creates the plugin data folder on first run; a failed createNewFile is only
            // logged, and the listener is still built.
            anomaliesConfigFile.getParentFile().mkdirs();
            try {
                anomaliesConfigFile.createNewFile();
            } catch (IOException e) {
                plugin.getLogger().severe("Could not create anomalies.yml: " + e.getMessage());
            }
        }
    }

    private FileConfiguration getAnomalyConfig() {
        // Reloads from disk on every call, with nothing cached, so a caller must pass this same
        // object back to saveAnomalyConfig to keep its edits.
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
        // File named by the player's UUID under players/, so a renamed player keeps the same
        // record; savePlayerConfig rebuilds the same path and the two must stay in step.
        File playerFile = new File(plugin.getDataFolder() + File.separator + "players",
                player.getUniqueId() + ".yml");
        if (!playerFile.exists()) {
            playerFile.getParentFile().mkdirs();
            try {
                playerFile.createNewFile();
            } catch (IOException e) {
                plugin.getLogger()
                        .severe("Could not create player file for " + player.getName() + ": " + e.getMessage());
            }
        }
        return YamlConfiguration.loadConfiguration(playerFile);
    }

    private void savePlayerConfig(Player player, FileConfiguration config) {
        File playerFile = new File(plugin.getDataFolder() + File.separator + "players",
                player.getUniqueId() + ".yml");
        try {
            config.save(playerFile);
        } catch (IOException e) {
            plugin.getLogger().severe("Could not save player file for " + player.getName() + ": " + e.getMessage());
        }
    }

    /**
     * Builds a written book whose three pages describe the boss-spawn condition; the tag is set
     * only when item meta is available.
     */
    private ItemStack createNightmareHintBook() {
        ItemStack book = new ItemStack(Material.WRITTEN_BOOK);
        BookMeta meta = (BookMeta) book.getItemMeta();
        if (meta != null) {
            meta.setTitle(ChatColor.DARK_PURPLE + "A Raider's Scribble");
            meta.setAuthor(ChatColor.GRAY + "Unknown");
            meta.setDisplayName(ChatColor.GOLD + "A Raider's Scribble");

            List<String> pages = Arrays.asList(
                    "Saw something mad in the deeps. A walking corpse, green with cave-rot, struck down a metal giant.",
                    "The giant... it didn't just fall. It twisted. The iron groaned, becoming something else.",
                    "From the shell of the protector, a new terror was born. All rust and shadow and rage. A waking nightmare.");
            meta.setPages(pages);

            meta.getPersistentDataContainer().set(nightmareHintBookKey, PersistentDataType.BYTE, (byte) 1);
            book.setItemMeta(meta);
        }
        return book;
    }

    @EventHandler
    public void onGolemDeath(EntityDeathEvent event) {
        if (!(event.getEntity() instanceof IronGolem))
            return;
        IronGolem golem = (IronGolem) event.getEntity();
        Location loc = golem.getLocation();
        World world = loc.getWorld();

        if (world == null)
            return;

        PersistentDataContainer golemData = golem.getPersistentDataContainer();
        // Boss branch is handled fully and returns, so a boss killed by a cave zombie never spawns
        // another boss.
        if (golemData.has(bossGolemKey, PersistentDataType.BYTE)) {
            world.playSound(loc, Sound.ENTITY_ELDER_GUARDIAN_CURSE, 3.0f, 0.5f);
            world.playSound(loc, Sound.ENTITY_WITHER_DEATH, 2.0f, 0.7f);
            world.spawnParticle(Particle.EXPLOSION_HUGE, loc, 1);
            world.spawnParticle(Particle.SMOKE_LARGE, loc, 100, 1.5, 1.5, 1.5, 0.05);
            world.spawnParticle(Particle.SOUL, loc, 60, 1.0, 1.0, 1.0, 0.05);
            world.spawnParticle(Particle.SOUL_FIRE_FLAME, loc, 40, 1.0, 1.0, 1.0, 0.02);
            for (Player player : Bukkit.getOnlinePlayers()) {
                // The same-world check comes first because Location.distance throws when the two
                // locations are in different worlds.
                if (player.getWorld().equals(world) && player.getLocation().distance(loc) <= 10.0) {
                    // Durations are in ticks: blindness lasts 60 ticks (3 s) at level II, slowness
                    // 40 ticks (2 s) at level III.
                    player.addPotionEffect(new PotionEffect(PotionEffectType.BLINDNESS, 60, 1));
                    player.addPotionEffect(new PotionEffect(PotionEffectType.SLOW, 40, 2));
                }
            }
            // One orb carrying 1000 experience, set inside the spawn callback before the orb
            // enters the world.
            world.spawn(loc, ExperienceOrb.class, orb -> orb.setExperience(1000));
            // nextDouble returns a value in [0, 1), so this drops the ingot on roughly 70% of boss
            // deaths.
            if (random.nextDouble() <= 0.7) {
                ItemStack ingot = new ItemStack(Material.IRON_INGOT);
                ItemMeta meta = ingot.getItemMeta();
                meta.setDisplayName(ChatColor.DARK_PURPLE + "Nightmare's Calling");
                // Unbreaking is added with the level restriction ignored and then hidden by the
                // flag, leaving only the enchantment glint.
                meta.addEnchant(Enchantment.DURABILITY, 1, true);
                meta.addItemFlags(ItemFlag.HIDE_ENCHANTS);
                meta.getPersistentDataContainer().set(nightmareSummonItemKey, PersistentDataType.BYTE, (byte) 1);
                meta.setLore(List.of(
                        ChatColor.GRAY + "Use this ingot on the ground",
                        ChatColor.GRAY + "to summon a pet Nightmare,",
                        ChatColor.GRAY + "which will protect your territory."));
                ingot.setItemMeta(meta);
                world.dropItemNaturally(loc, ingot);
            }
            return;
        }

        // Non-boss path: only a golem whose last damage came directly from an entity qualifies, so
        // a hit from a projectile names the projectile, not a zombie.
        EntityDamageEvent lastDamage = golem.getLastDamageCause();
        if (!(lastDamage instanceof EntityDamageByEntityEvent))
            return;
        EntityDamageByEntityEvent damageEvent = (EntityDamageByEntityEvent) lastDamage;
        Entity damager = damageEvent.getDamager();

        if (!(damager instanceof Zombie))
            return;
        Zombie zombie = (Zombie) damager;
        PersistentDataContainer zombieData = zombie.getPersistentDataContainer();

        // Any Zombie subtype passes the type check above; only this key decides whether it counts
        // as a cave zombie.
        if (!zombieData.has(caveZombieKey, PersistentDataType.BYTE))
            return;
        // 70% шанс спавна босса
        if (random.nextDouble() > 0.7)
            return;

        // The boss appears where the dead golem fell.
        spawnBossGolem(golem.getLocation());
    }

    /**
     * Spawns a boss at the given location, tags it, provokes a nearby player and starts its attack
     * loop; does nothing in a world-less location.
     */
    public void spawnBossGolem(Location location) {
        World world = location.getWorld();
        if (world == null)
            return;

        IronGolem boss = (IronGolem) world.spawnEntity(location, EntityType.IRON_GOLEM);
        boss.setCustomName(ChatColor.DARK_GRAY + "???");
        boss.setCustomNameVisible(true);
        boss.setPersistent(true);
        boss.setPlayerCreated(false);

        // Max health is raised before setHealth, because setting health above the current maximum
        // throws.
        boss.getAttribute(Attribute.GENERIC_MAX_HEALTH).setBaseValue(300.0);
        boss.setHealth(300.0);
        boss.getAttribute(Attribute.GENERIC_ATTACK_DAMAGE).setBaseValue(15.0);

        // Integer.MAX_VALUE ticks makes these effects last for the boss's life; Resistance II cuts
        // incoming damage by 40%.
        boss.addPotionEffect(
                new PotionEffect(PotionEffectType.FIRE_RESISTANCE, Integer.MAX_VALUE, 1));
        boss.addPotionEffect(new PotionEffect(PotionEffectType.DAMAGE_RESISTANCE, Integer.MAX_VALUE, 1));

        world.playSound(location, Sound.ENTITY_WITHER_SPAWN, 2.0f, 0.8f);
        world.spawnParticle(Particle.EXPLOSION_LARGE, location, 10);
        world.spawnParticle(Particle.SMOKE_LARGE, location, 50, 1, 1, 1);

        boss.getPersistentDataContainer().set(bossGolemKey, PersistentDataType.BYTE, (byte) 1);

        // Takes the first player in the world's list within 30 blocks, not the closest one.
        Player nearest = boss.getWorld().getPlayers().stream()
                .filter(p -> p.getLocation().distance(boss.getLocation()) < 30)
                .findFirst()
                .orElse(null);
        // A token 0.1 hit credited to that player gives the boss an attacker to turn on.
        if (nearest != null)
            boss.damage(0.1, nearest);

        startBossAttackCycle(boss);
    }

    private void startBossAttackCycle(IronGolem boss) {
        // A one-element array lets the anonymous task change the flag, since captured locals must
        // be effectively final; berserk can start only once per boss.
        final boolean[] berserkStarted = { false };

        // Runs every 200 ticks (10 s), first after 10 s; each run checks death, then berserk, then
        // a pull, then retargets and maybe attacks, and each earlier step that fires ends the run.
        new BukkitRunnable() {
            @Override
            public void run() {
                if (boss.isDead() || !boss.isValid()) {
                    this.cancel();
                    return;
                }

                // Below 50 of the boss's 300 health, berserk replaces the rest of this run.
                if (boss.getHealth() < 50.0 && !berserkStarted[0]) {
                    berserkStarted[0] = true;
                    startBerserk(boss);
                    return;
                }

                // About 20% of runs pull nearby entities in, which also chains an aftershock 40
                // ticks later.
                if (random.nextDouble() < 0.2) {
                    startPullAndShockAttack(boss);
                    return;
                }

                List<Player> players = boss.getWorld().getPlayers();
                Player nearest = players.stream()
                        .filter(p -> p.getLocation().distance(boss.getLocation()) < 30)
                        .findFirst()
                        .orElse(null);
                if (nearest != null)
                    boss.setTarget(nearest);

                // Only about 30% of the runs that get here attack, so roughly 0.8 × 0.3 = 24% of
                // runs end in one of the attacks below.
                if (random.nextDouble() > 0.3)
                    return;

                double health = boss.getHealth();
                List<Runnable> availableAttacks = new ArrayList<>();

                // Below 100 health regeneration joins the pool and each of three attacks has a 1/3
                // chance; otherwise aftershock and leap split 1/2 each. At 80 health, regeneration
                // fires on about 0.24 / 3 = 8% of runs.
                if (health < 100.0) {
                    availableAttacks.add(() -> startRegeneration(boss));
                }

                availableAttacks.add(() -> startAftershock(boss));

                availableAttacks.add(() -> startLeapAttack(boss));

                if (!availableAttacks.isEmpty()) {
                    Runnable chosenAttack = availableAttacks.get(random.nextInt(availableAttacks.size()));
                    chosenAttack.run();
                }
            }
        }.runTaskTimer(plugin, 200L, 200L);
    }

    private void startAftershock(IronGolem boss) {
        // Slowness at amplifier 255 for 100 ticks roots the boss, with particles and icon hidden.
        boss.addPotionEffect(
                new PotionEffect(PotionEffectType.SLOW, 100, 255, false, false));
        boss.getVelocity();
        // Zeroing velocity stops any motion already under way, so the boss stays at the quake
        // center.
        boss.setVelocity(new Vector(0, 0, 0));

        new BukkitRunnable() {
            int ticks = 0;

            @Override
            public void run() {
                // ticks rises by 20 per run from 0, so pulses fire at 0, 20, 40 and 60, four
                // pulses of 4 damage, and the fifth run removes the slowness and stops, before its
                // 100 ticks would end.
                if (ticks >= 80 || boss.isDead()) {
                    boss.removePotionEffect(PotionEffectType.SLOW);
                    this.cancel();
                    return;
                }

                Location loc = boss.getLocation();
                loc.getWorld().spawnParticle(Particle.SMOKE_LARGE, loc, 30, 3.0, 0.1, 3.0, 0.01);
                loc.getWorld().playSound(loc, Sound.BLOCK_ANVIL_LAND, 1.0f, 0.5f);

                // The box spans 6 blocks each way horizontally and 2 vertically; only players in
                // it take damage, credited to the boss.
                for (Entity entity : boss.getNearbyEntities(6, 2, 6)) {
                    if (entity instanceof Player player) {
                        player.damage(4.0, boss);
                    }
                }
                ticks += 20;
            }
        }.runTaskTimer(plugin, 0L, 20L);
    }

    /**
     * Throws every living entity within 15 blocks toward the boss, then follows with an aftershock
     * two seconds later.
     */
    private void startPullAndShockAttack(IronGolem boss) {
        Location center = boss.getLocation();

        for (Entity entity : boss.getNearbyEntities(15, 15, 15)) {
            if ((entity instanceof LivingEntity) && !entity.equals(boss)) {
                // The entity-to-boss direction is cut to length 1, then its vertical part is
                // replaced with 0.5 so targets are lifted as they are dragged in.
                Vector pull = center.toVector().subtract(entity.getLocation().toVector()).normalize()
                        .multiply(1.0);
                pull.setY(0.5);
                entity.setVelocity(pull);
            }
        }
        center.getWorld().playSound(center, Sound.ENTITY_ENDERMAN_TELEPORT, 2.0f, 0.5f);
        center.getWorld().spawnParticle(Particle.PORTAL, center, 100, 2, 2, 2, 0.2);

        new BukkitRunnable() {
            @Override
            public void run() {
                // Checked again after the 40-tick delay because the boss may have died or unloaded
                // meanwhile.
                if (boss.isValid() && !boss.isDead()) {
                    startAftershock(boss);
                }
            }
        }.runTaskLater(plugin, 40L);
    }

    private void startLeapAttack(IronGolem boss) {
        // Candidates are players in a 30-block box around the boss; the leap is skipped if there
        // are none.
        List<Player> players = boss.getNearbyEntities(30, 30, 30).stream().filter(e -> e instanceof Player)
                .map(e -> (Player) e)
                .collect(Collectors.toList());

        if (players.isEmpty())
            return;
        Player target = players.get(random.nextInt(players.size()));

        Location targetLoc = target.getLocation();
        Location bossLoc = boss.getLocation();
        // Y is replaced after normalizing, so height changes the horizontal speed: a target 3
        // blocks east and 4 above gives (0.6, 0.8, 0) × 1.5 = (0.9, 1.2, 0), and setY keeps 1.2
        // upward.
        Vector jumpVector = targetLoc.toVector()
                .subtract(bossLoc.toVector())
                .normalize()
                .multiply(1.5)
                .setY(1.2);

        boss.setVelocity(jumpVector);

        // One second later the target is hit wherever the boss landed: thrown upward, blinded for
        // 3 s, and caught in a power-2 explosion that sets no fire and breaks no blocks.
        new BukkitRunnable() {
            @Override
            public void run() {
                // Skips the hit if the target logged off or the boss is gone.
                if (!target.isOnline() || boss.isDead() || !boss.isValid())
                    return;

                target.setVelocity(new Vector(0, 1.2, 0));
                target.addPotionEffect(new PotionEffect(PotionEffectType.BLINDNESS, 60, 0));
                target.getWorld().createExplosion(target.getLocation(), 2.0f, false, false);
            }
        }.runTaskLater(plugin, 20L);
    }

    /**
     * Encases the boss in a deepslate sphere and heals it 25 health per second for three seconds,
     * then removes the sphere.
     */
    private void startRegeneration(IronGolem boss) {
        Location center = boss.getLocation();
        int radius = 3;
        World world = center.getWorld();
        List<Block> placedBlocks = new ArrayList<>();

        for (int x = -radius; x <= radius; x++) {
            for (int y = -radius; y <= radius; y++) {
                for (int z = -radius; z <= radius; z++) {
                    // Integer sphere of radius 3: offset (2, 2, 1) has squared distance 9 and is
                    // filled, while (2, 2, 2) at 12 is left out.
                    if (x * x + y * y + z * z <= radius * radius) {
                        Location loc = center.clone().add(x, y, z);
                        Block block = world.getBlockAt(loc);
                        // Only plain AIR is replaced, and each replaced block is recorded, so
                        // cleanup touches only blocks this call placed.
                        if (block.getType() == Material.AIR) {
                            block.setType(Material.CHISELED_DEEPSLATE);
                            placedBlocks.add(block);
                        }
                    }
                }
            }
        }

        new BukkitRunnable() {
            int ticks = 0;

            @Override
            public void run() {
                // Heals run at ticks 0, 20 and 40, at most 75 health in all; at 60, or on death,
                // placed blocks still holding deepslate revert to air and any block changed
                // meanwhile is left alone.
                if (ticks >= 60 || boss.isDead() || !boss.isValid()) {
                    for (Block block : placedBlocks) {
                        if (block.getType() == Material.CHISELED_DEEPSLATE) {
                            block.setType(Material.AIR);
                        }
                    }
                    this.cancel();
                    return;
                }

                // Capped at the current max health, so at 90 health three heals give 165, while at
                // 290 the first heal stops at 300.
                boss.setHealth(
                        Math.min(boss.getAttribute(Attribute.GENERIC_MAX_HEALTH).getValue(),
                                boss.getHealth() + 25));
                ticks += 20;
            }
        }.runTaskTimer(plugin, 0L, 20L);
    }

    private void startBerserk(IronGolem boss) {
        // Speed II lasts 200 ticks and Resistance V for 100 ticks; at level V resistance blocks
        // all ordinary damage.
        boss.addPotionEffect(
                new PotionEffect(PotionEffectType.SPEED, 200, 1));
        boss.addPotionEffect(
                new PotionEffect(PotionEffectType.DAMAGE_RESISTANCE, 100, 4));

        new BukkitRunnable() {
            int ticks = 0;

            @Override
            public void run() {
                // ticks steps by 10 from 0 to 90, giving ten explosions over the five seconds of
                // the resistance effect; each has power 5, sets fire and breaks no blocks.
                if (ticks >= 100 || boss.isDead() || !boss.isValid()) {
                    this.cancel();
                    return;
                }

                Location loc = boss.getLocation();
                loc.getWorld().createExplosion(loc, 5.0f, true, false);
                loc.getWorld().spawnParticle(Particle.SMOKE_LARGE, loc, 40, 1, 1, 1, 0.1);

                ticks += 10;
            }
        }.runTaskTimer(plugin, 0L, 10L);
    }

    /**
     * A second handler for the same event type; each handler filters its own entity type.
     */
    @EventHandler
    public void onPillagerDeath(EntityDeathEvent event) {
        if (!(event.getEntity() instanceof Pillager))
            return;

        // 20% шанс
        if (random.nextDouble() < 0.2) {
            // Added to the event's drop list, so it falls with the pillager's normal loot.
            event.getDrops().add(createNightmareHintBook());
        }
    }

    @EventHandler
    public void onPlayerInteractWithGolem(PlayerInteractEntityEvent event) {
        // Interaction fires once per hand; keeping only the main hand handles each click once and
        // makes the item lookup below read the main-hand slot.
        if (event.getHand() != EquipmentSlot.HAND) {
            return;
        }

        if (!(event.getRightClicked() instanceof IronGolem)) {
            return;
        }

        IronGolem golem = (IronGolem) event.getRightClicked();
        PersistentDataContainer golemData = golem.getPersistentDataContainer();

        if (!golemData.has(bossGolemKey, PersistentDataType.BYTE)) {
            return;
        }

        Player player = event.getPlayer();
        ItemStack item = player.getInventory().getItem(event.getHand());

        // Requires a plain BOOK whose name, with color codes stripped, is exactly "Book of
        // Anomalies"; any coloring passes.
        if (item == null || item.getType() != Material.BOOK)
            return;
        ItemMeta meta = item.getItemMeta();
        if (meta == null || !meta.hasDisplayName())
            return;
        if (meta.getDisplayName() == null || !ChatColor.stripColor(meta.getDisplayName()).equals("Book of Anomalies"))
            return;

        // Cancelled once the book matches, including when the anomaly is already in the journal.
        event.setCancelled(true);
        // Fixed code for this boss, used in the paths studied_anomalies.007 and anomalies.007.
        String anomalyCode = "007";
        FileConfiguration playerConfig = getPlayerConfig(player);
        ConfigurationSection playerAnomalySection = playerConfig
                .getConfigurationSection("studied_anomalies." + anomalyCode);
        // An entry already marked studied only gets a reminder; nothing is written.
        if (playerAnomalySection != null && playerAnomalySection.getBoolean("studied", false)) {
            player.sendMessage(prefix + ChatColor.DARK_GRAY + "Anomaly AN-" + anomalyCode
                    + " has already been added to your journal.");
            return;
        }
        // Creates the section when missing and reuses one that exists with studied false.
        if (playerAnomalySection == null)
            playerAnomalySection = playerConfig.createSection("studied_anomalies." + anomalyCode);
        playerAnomalySection.set("studied", true);
        playerAnomalySection.set("discovered_by", player.getName());
        playerAnomalySection.set("discovered_on", LocalDateTime.now().format(formatter));
        savePlayerConfig(player, playerConfig);
        player.sendMessage(prefix + ChatColor.GRAY + "You have studied anomaly " + ChatColor.DARK_RED + "AN-"
                + anomalyCode + ChatColor.GRAY + ".");
        // The shared file records only the first player to study this anomaly, and the server-wide
        // broadcast is sent only then.
        FileConfiguration globalAnomalyConfig = getAnomalyConfig();
        String globalDiscoveredPath = "anomalies." + anomalyCode + ".first_discovered";
        if (!globalAnomalyConfig.getBoolean(globalDiscoveredPath, false)) {
            globalAnomalyConfig.set(globalDiscoveredPath, true);
            globalAnomalyConfig.set("anomalies." + anomalyCode + ".first_discovered_by", player.getName());
            globalAnomalyConfig.set("anomalies." + anomalyCode + ".first_discovered_on",
                    LocalDateTime.now().format(formatter));
            saveAnomalyConfig(globalAnomalyConfig);
            Bukkit.broadcastMessage(prefix + ChatColor.DARK_GRAY + "Anomaly AN-" + anomalyCode + ChatColor.GRAY
                    + " was first studied by " + ChatColor.RED + player.getName() + ChatColor.GRAY + ".");
        }
    }
}
