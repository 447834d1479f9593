/*
 * Turns a straw-man build (two hay bales under a carved pumpkin) lit with flint and steel into a
 * tagged enderman boss, then drives it with a repeating scheduled task that picks one of five
 * attacks against a player target. Bosses are recognised only by a byte flag under the
 * "scarecrow_boss" key in their persistent data container, and the damage, death, interaction and
 * chunk-load handlers all look for that flag. Death drops a tagged heart item and experience, and
 * strays sometimes drop a hint book. Right-clicking the boss with a book named "Book of Anomalies"
 * records the study in a per-player YAML file and, for the first player to do so, in a shared
 * anomalies.yml.
 */
package brireria.anomalyCraft.listeners;

import java.io.File;
import java.io.IOException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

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
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Enderman;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.entity.Silverfish;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.world.ChunkLoadEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BookMeta;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.util.Vector;

/**
 * Register this with the plugin manager for the handlers to fire; constructing it also restarts
 * attack cycles for bosses already in loaded chunks.
 */
public class ScarecrowBossListener implements Listener {

    /**
     * Owning plugin, used for namespaced keys, the data folder, the logger and scheduling tasks.
     */
    private final JavaPlugin plugin;
    /**
     * Single generator shared by the knockback chance, attack choice, silverfish offsets and the
     * stray drop roll.
     */
    private final Random random = new Random();
    /**
     * Prepended to the anomaly journal messages and the first-discovery broadcast.
     */
    private final String prefix = ChatColor.GRAY + "[" + ChatColor.DARK_RED + "Anomaly" + ChatColor.RED + "Craft" + ChatColor.GRAY + "]" + ChatColor.WHITE + " ";
    /**
     * Format of the timestamps written into the discovered_on fields.
     */
    private final DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    /**
     * Marks hint books with a byte flag so they can be told apart from other written books.
     */
    private final NamespacedKey scarecrowHintBookKey;

    /**
     * Set by setupAnomalyConfig in the constructor; getAnomalyConfig and saveAnomalyConfig depend
     * on it being assigned first.
     */
    private File anomaliesConfigFile;

    public ScarecrowBossListener(JavaPlugin plugin) {
        this.plugin = plugin;
        this.scarecrowHintBookKey = new NamespacedKey(plugin, "scarecrow_hint_book");
        setupAnomalyConfig();

        // A boss in a chunk that is loaded already (a reload, or the spawn area at start) resumes now
        for (World world : Bukkit.getWorlds()) {
            for (Chunk chunk : world.getLoadedChunks()) {
                // Builds a ChunkLoadEvent with isNewChunk false and calls the handler directly
                // instead of firing it, so only this listener's logic runs for the chunk.
                onChunkLoad(new ChunkLoadEvent(chunk, false));
            }
        }
    }

    /**
     * Makes sure the data folder and an empty anomalies.yml exist; a creation failure is only
     * logged, and construction carries on.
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
     * Reads the file fresh on every call, so each caller gets its own copy and changes are lost
     * unless passed to saveAnomalyConfig.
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
     * One YAML file per player under the players subfolder, named by UUID, created empty on first
     * use and reloaded from disk on every call.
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
     * Rebuilds the same path as getPlayerConfig; the two must stay in step or saves land in a
     * different file than loads read.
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
     * Builds the written book dropped by strays; its pages describe the summoning build that
     * onPlayerInteract checks for.
     */
    private ItemStack createScarecrowHintBook() {
        ItemStack book = new ItemStack(Material.WRITTEN_BOOK);
        BookMeta meta = (BookMeta) book.getItemMeta();

        if (meta != null) {
            meta.setTitle(ChatColor.GOLD + "A Farmer's Almanac");
            meta.setAuthor(ChatColor.GRAY + "Old Man Fitzwilliam");
            meta.setDisplayName(ChatColor.GOLD + "A Worn Farmer's Almanac");

            List<String> pages = Arrays.asList(
                    "Some things are best left to tradition. We build guardians for our fields, men of straw with soulless gourds for heads. They watch over the crops.",
                    "But there are whispers... of giving them a true spark. Not with a soul, but with fire. Build the man of straw, two bales high. Place his head. Then, give him the gift of a fleeting flame.",
                    "Be warned. What awakens may not be a guardian, but a reaping. It will claim the fields as its own, and you as the trespasser."
            );
            meta.setPages(pages);
            // Byte 1 under scarecrowHintBookKey is the marker; the value itself is not read here.
            meta.getPersistentDataContainer().set(scarecrowHintBookKey, PersistentDataType.BYTE, (byte) 1);
            book.setItemMeta(meta);
        }
        return book;
    }

    // --- Ritual Activation ---
    @EventHandler
    public void onPlayerInteract(PlayerInteractEvent event) {
        // Only right-clicks on a block can start the ritual.
        if (event.getAction() != Action.RIGHT_CLICK_BLOCK)
            return;
        // The event fires once per hand, so filtering to the main hand keeps one click from
        // running the check twice.
        if (event.getHand() != EquipmentSlot.HAND)
            return;

        // Only the main-hand item counts, matching the hand filter above.
        ItemStack itemInHand = event.getPlayer().getInventory().getItemInMainHand();
        if (itemInHand == null || itemInHand.getType() != Material.FLINT_AND_STEEL)
            return;

        Block clickedBlock = event.getClickedBlock();
        if (clickedBlock == null || clickedBlock.getType() != Material.CARVED_PUMPKIN)
            return;

        Player player = event.getPlayer();
        Location pumpkinLoc = clickedBlock.getLocation();

        // The pumpkin must sit directly on two stacked hay bales; any other block below leaves the
        // click to vanilla behaviour.
        Block topHay = clickedBlock.getRelative(BlockFace.DOWN);
        Block bottomHay = clickedBlock.getRelative(BlockFace.DOWN, 2);

        if (topHay.getType() == Material.HAY_BLOCK && bottomHay.getType() == Material.HAY_BLOCK) {
            // Cancelling stops the flint and steel from doing its normal use on the pumpkin.
            event.setCancelled(true);

            // The whole build is consumed before the boss appears at the pumpkin's block location.
            bottomHay.setType(Material.AIR);
            topHay.setType(Material.AIR);
            clickedBlock.setType(Material.AIR);

            spawnScarecrow(pumpkinLoc, player);
            plugin.getLogger().info("Scarecrow boss summoned by " + player.getName() + " at " + pumpkinLoc.toString());
        }
    }

    // --- Boss Spawn Logic ---
    private void spawnScarecrow(Location loc, Player summoner) {
        // A location with no world cannot spawn anything, so the summon silently does nothing.
        World world = loc.getWorld();
        if (world == null)
            return;

        world.spawnParticle(Particle.SMOKE_LARGE, loc, 50, 0.5, 1, 0.5);
        world.playSound(loc, Sound.ENTITY_ENDERMAN_SCREAM, 2.0f, 0.7f);
        world.playSound(loc, Sound.ENTITY_LIGHTNING_BOLT_THUNDER, 2.0f, 1.0f);

        // Spawning with EntityType.ENDERMAN yields an Enderman, which is what the cast relies on.
        Enderman scarecrow = (Enderman) world.spawnEntity(loc, EntityType.ENDERMAN);
        scarecrow.setCustomName(ChatColor.GOLD + "Scarecrow");
        scarecrow.setCustomNameVisible(true);
        scarecrow.setPersistent(true);
        scarecrow.setSilent(false);

        // Max health is raised before setHealth because Bukkit rejects a health value above the
        // current maximum.
        scarecrow.getAttribute(Attribute.GENERIC_MAX_HEALTH).setBaseValue(700.0);
        scarecrow.setHealth(scarecrow.getAttribute(Attribute.GENERIC_MAX_HEALTH).getValue());

        scarecrow.getAttribute(Attribute.GENERIC_ATTACK_DAMAGE).setBaseValue(15.0);
        scarecrow.getAttribute(Attribute.GENERIC_MOVEMENT_SPEED).setBaseValue(0.25);

        // Resistance I (amplifier 0) with Integer.MAX_VALUE ticks lasts for the entity's life in
        // practice, with particles and icon hidden.
        scarecrow.addPotionEffect(new PotionEffect(PotionEffectType.DAMAGE_RESISTANCE, Integer.MAX_VALUE, 0, false, false));

        // This flag is the only thing the other handlers and the chunk scan use to recognise the
        // boss.
        scarecrow.getPersistentDataContainer().set(new NamespacedKey(plugin, "scarecrow_boss"), PersistentDataType.BYTE, (byte) 1);

        // The summoner is targeted only if still online and alive; otherwise the attack cycle
        // picks the nearest player later.
        if (summoner != null && summoner.isOnline() && !summoner.isDead()) {
            scarecrow.setTarget(summoner);
        }

        // Fresh spawns start their cycle here; bosses that come back with a chunk get theirs from
        // onChunkLoad.
        startScarecrowAttackCycle(scarecrow);
    }

    @EventHandler
    public void onScarecrowDamage(EntityDamageByEntityEvent event) {
        // Only tagged endermen react; a projectile hit has the projectile as damager, so only
        // direct player hits can trigger knockback.
        if (!(event.getEntity() instanceof Enderman scarecrow))
            return;

        NamespacedKey bossKey = new NamespacedKey(plugin, "scarecrow_boss");
        if (!scarecrow.getPersistentDataContainer().has(bossKey, PersistentDataType.BYTE))
            return;

        if (event.getDamager() instanceof Player player) {
            // 40 percent chance per qualifying hit.
            if (random.nextDouble() < 0.4) {
                // Horizontal push away from the boss: a player 3 blocks east gives direction
                // (1,0,0), scaled to (1.5,0,0), then Y set to 0.5, giving (1.5,0.5,0).
                Vector knockback = player.getLocation().toVector().subtract(scarecrow.getLocation().toVector()).normalize().multiply(1.5).setY(0.5);
                player.setVelocity(knockback);
                player.sendMessage(ChatColor.GRAY + "The Scarecrow knocked you back!");
                scarecrow.getWorld().playSound(scarecrow.getLocation(), Sound.ENTITY_ENDERMAN_TELEPORT, 1.0f, 1.5f);
            }
        }
    }

    @EventHandler
    public void onScarecrowDeath(EntityDeathEvent event) {
        if (!(event.getEntity() instanceof Enderman scarecrow))
            return;

        NamespacedKey bossKey = new NamespacedKey(plugin, "scarecrow_boss");
        // The heart and the 1300 experience are added only for tagged bosses; an ordinary
        // enderman's drops are left alone.
        if (scarecrow.getPersistentDataContainer().has(bossKey, PersistentDataType.BYTE)) {

            ItemStack heart = new ItemStack(Material.BEETROOT);
            ItemMeta meta = heart.getItemMeta();
            NamespacedKey scarecrowHeartKey = new NamespacedKey(plugin, "scarecrow_heart_item");
            // Byte flag under "scarecrow_heart_item" marks the drop so it can be identified by key
            // rather than by name.
            meta.getPersistentDataContainer().set(scarecrowHeartKey, PersistentDataType.BYTE, (byte) 1);
            meta.setDisplayName(ChatColor.GOLD + "Scarecrow's Heart");
            meta.setLore(Arrays.asList(
                    ChatColor.GRAY + "Use this on the ground to summon",
                    ChatColor.GRAY + "a tame scarecrow that will",
                    ChatColor.GRAY + "help you with your chores."
            ));
            meta.addEnchant(Enchantment.DURABILITY, 1, true);
            meta.addItemFlags(ItemFlag.HIDE_ENCHANTS);
            heart.setItemMeta(meta);
            event.getDrops().add(heart);
            // Replaces the experience the enderman would otherwise drop.
            event.setDroppedExp(1300);
        }
    }

    @EventHandler
    public void onStrayDeath(EntityDeathEvent event) {
        // Any stray death, whatever killed it, has a 5 percent chance to add one hint book to the
        // drops.
        if (event.getEntityType() == EntityType.STRAY) {
            if (random.nextDouble() < 0.05) {
                event.getDrops().add(createScarecrowHintBook());
            }
        }
    }

    @EventHandler
    public void onChunkLoad(ChunkLoadEvent event) {
        // Every entity in the chunk is checked; each tagged enderman gets a new attack cycle.
        NamespacedKey bossKey = new NamespacedKey(plugin, "scarecrow_boss");
        for (Entity entity : event.getChunk().getEntities()) {
            if (entity instanceof Enderman scarecrow && scarecrow.getPersistentDataContainer().has(bossKey, PersistentDataType.BYTE)) {
                startScarecrowAttackCycle(scarecrow);
            }
        }
    }

    /**
     * First run comes 200 ticks after start, then every 240 ticks (10 s and 12 s at 20 ticks per
     * second); an unloaded entity is no longer valid, so the task cancels itself and onChunkLoad
     * starts a new one.
     */
    private void startScarecrowAttackCycle(Enderman scarecrow) {
        new BukkitRunnable() {
            @Override
            public void run() {
                if (scarecrow.isDead() || !scarecrow.isValid()) {
                    this.cancel();
                    return;
                }

                // With no live player target, the nearest survival or adventure player within 20
                // blocks is chosen; if none, this round is skipped but the task keeps running.
                if (scarecrow.getTarget() == null || !(scarecrow.getTarget() instanceof Player) || scarecrow.getTarget().isDead()) {
                    Player nearestPlayer = getNearestPlayer(scarecrow, 20.0);
                    if (nearestPlayer == null) {
                        return;
                    }
                    scarecrow.setTarget(nearestPlayer);
                }

                Player target = (Player) scarecrow.getTarget();
                if (target == null) return;

                // nextInt(5) returns 0 to 4 with equal chance, one value per attack below.
                int attack = random.nextInt(5);

                switch(attack) {
                    case 0: entangledRoots(scarecrow, target); break;
                    case 1: feastOfFear(scarecrow, target); break;
                    case 2: swarmAttack(scarecrow, target); break;
                    case 3: drainHunger(scarecrow, target); break;
                    case 4: disarm(scarecrow, target); break;
                }
            }
        }.runTaskTimer(plugin, 200L, 240L);
    }

    /**
     * Roots the target with Slowness at amplifier 255, then a one-second task deals 2 damage on
     * runs 0 to 6 (seven hits, 14 before armour) and removes the slowness on run 7, or earlier if
     * the target dies or leaves.
     */
    private void entangledRoots(Enderman scarecrow, Player target) {
        if (!target.isOnline() || target.isDead()) return;

        target.addPotionEffect(new PotionEffect(PotionEffectType.SLOW, 140, 255, false, false));
        target.sendMessage(ChatColor.DARK_GREEN + "The Scarecrow's roots have entangled you!");
        scarecrow.getWorld().playSound(target.getLocation(), Sound.BLOCK_GRASS_BREAK, 1.0f, 0.5f);

        new BukkitRunnable() {
            int ticks = 0;
            @Override
            public void run() {
                if (!target.isOnline() || target.isDead() || ticks >= 7) {
                    if (target.hasPotionEffect(PotionEffectType.SLOW)) {
                        target.removePotionEffect(PotionEffectType.SLOW);
                    }
                    this.cancel();
                    return;
                }
                // Passing the boss as the source credits the damage to it.
                target.damage(2.0, scarecrow);
                target.getWorld().spawnParticle(Particle.BLOCK_CRACK, target.getLocation(), 10, Material.OAK_LEAVES.createBlockData());
                ticks++;
            }
        }.runTaskTimer(plugin, 0L, 20L);
    }

    private void feastOfFear(Enderman scarecrow, Player target) {
        if (!target.isOnline() || target.isDead()) return;

        // Targets more than 1.5 blocks away are pulled in: direction points from target to boss,
        // so subtracting half of it places them 0.5 blocks from the boss on their own side; a
        // target 10 blocks east lands at the boss plus (0.5,0,0), facing the boss's yaw and pitch.
        if (scarecrow.getLocation().distance(target.getLocation()) > 1.5) {
            Vector direction = scarecrow.getLocation().toVector().subtract(target.getLocation().toVector()).normalize();
            target.teleport(scarecrow.getLocation().subtract(direction.multiply(0.5)));
        }

        target.addPotionEffect(new PotionEffect(PotionEffectType.POISON, 100, 0));
        target.sendMessage(ChatColor.DARK_PURPLE + "The Scarecrow begins to " + ChatColor.RED + "feed" + ChatColor.DARK_PURPLE + " on you!");
        scarecrow.getWorld().playSound(scarecrow.getLocation(), Sound.ENTITY_RAVAGER_ROAR, 1.0f, 0.8f);
    }

    private void swarmAttack(Enderman scarecrow, Player target) {
        if (!target.isOnline() || target.isDead()) return;

        scarecrow.getWorld().playSound(scarecrow.getLocation(), Sound.ENTITY_SILVERFISH_DEATH, 1.0f, 1.0f);
        target.sendMessage(ChatColor.DARK_GRAY + "A swarm of silverfish attacks!");
        // Four silverfish, each offset by a uniform random amount from -1.5 to 1.5 on X and Z and
        // 0.5 up, aimed at the target with Speed II for 10 seconds.
        for (int i = 0; i < 4; i++) {
            Location spawnLoc = scarecrow.getLocation().add(random.nextDouble() * 3 - 1.5, 0.5, random.nextDouble() * 3 - 1.5);
            Silverfish silverfish = (Silverfish) scarecrow.getWorld().spawnEntity(spawnLoc, EntityType.SILVERFISH);
            silverfish.setTarget(target);
            silverfish.addPotionEffect(new PotionEffect(PotionEffectType.SPEED, 200, 1));
        }
    }

    private void drainHunger(Enderman scarecrow, Player target) {
        if (!target.isOnline() || target.isDead()) return;

        int foodLevel = target.getFoodLevel();
        // Half the food level is removed, rounded down by the int cast: 20 drops to 10, 7 loses 3
        // and drops to 4; Math.max keeps the result at zero or above.
        int hungerLoss = (int) (foodLevel * 0.5);
        target.setFoodLevel(Math.max(0, foodLevel - hungerLoss));
        // Zero saturation means further hunger loss comes straight off the food bar.
        target.setSaturation(0);
        target.sendMessage(ChatColor.YELLOW + "The Scarecrow devoured your hunger!");
        scarecrow.getWorld().playSound(scarecrow.getLocation(), Sound.ENTITY_BLAZE_SHOOT, 1.0f, 0.5f);
        target.getWorld().spawnParticle(Particle.SMOKE_NORMAL, target.getLocation().add(0, 1, 0), 20, 0.5, 0.5, 0.5);
    }

    private void disarm(Enderman scarecrow, Player target) {
        if (!target.isOnline() || target.isDead()) return;

        // Main hand is tried first and the off hand only when the main hand is empty, so at most
        // one item drops per call; the slot is emptied before the stored stack is dropped on the
        // ground.
        ItemStack mainHand = target.getInventory().getItemInMainHand();
        if (mainHand.getType() != Material.AIR) {
            target.getInventory().setItemInMainHand(new ItemStack(Material.AIR));
            target.getWorld().dropItemNaturally(target.getLocation(), mainHand);
            target.sendMessage(ChatColor.RED + "The Scarecrow knocked your weapon from your hand!");
            scarecrow.getWorld().playSound(scarecrow.getLocation(), Sound.ENTITY_IRON_GOLEM_DAMAGE, 1.0f, 2.0f);
        } else {
            ItemStack offHand = target.getInventory().getItemInOffHand();
            if (offHand.getType() != Material.AIR) {
                target.getInventory().setItemInOffHand(new ItemStack(Material.AIR));
                target.getWorld().dropItemNaturally(target.getLocation(), offHand);
                target.sendMessage(ChatColor.RED + "The Scarecrow knocked the item from your off-hand!");
                scarecrow.getWorld().playSound(scarecrow.getLocation(), Sound.ENTITY_IRON_GOLEM_DAMAGE, 1.0f, 2.0f);
            }
        }
    }

    /**
     * Compares squared distances against radius squared to avoid square roots; the strict
     * less-than leaves out a player exactly at the radius, and the same-world check comes first
     * because Bukkit refuses distances between worlds.
     */
    private Player getNearestPlayer(Enderman scarecrow, double radius) {
        Player nearest = null;
        double closestDistanceSq = radius * radius;
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (player.getWorld().equals(scarecrow.getWorld()) && (player.getGameMode() == GameMode.SURVIVAL || player.getGameMode() == GameMode.ADVENTURE)) {
                double distanceSq = player.getLocation().distanceSquared(scarecrow.getLocation());
                if (distanceSq < closestDistanceSq) {
                    closestDistanceSq = distanceSq;
                    nearest = player;
                }
            }
        }
        return nearest;
    }

    @EventHandler
    public void onPlayerInteractWithScarecrow(PlayerInteractEntityEvent event) {
        // Main hand only, so the second event for the off hand does nothing.
        if (event.getHand() != EquipmentSlot.HAND)
            return;

        if (!(event.getRightClicked() instanceof Enderman scarecrow))
            return;

        NamespacedKey scarecrowBossKey = new NamespacedKey(plugin, "scarecrow_boss");
        if (!scarecrow.getPersistentDataContainer().has(scarecrowBossKey, PersistentDataType.BYTE))
            return;

        Player player = event.getPlayer();
        // Because of the hand filter this reads the main-hand item.
        ItemStack item = player.getInventory().getItem(event.getHand());
        if (item == null || item.getType() != Material.BOOK)
            return;

        ItemMeta meta = item.getItemMeta();
        if (meta == null || !meta.hasDisplayName())
            return;

        // Colour codes are stripped so the name matches whatever colouring the book was given.
        if (meta.getDisplayName() != null && ChatColor.stripColor(meta.getDisplayName()).equals("Book of Anomalies")) {
            // Cancelled so the click does not also go through as a normal interaction with the
            // enderman.
            event.setCancelled(true);

            // The anomaly code forms the config paths in both files and the AN- label in messages.
            String anomalyCode = "013";

            FileConfiguration playerConfig = getPlayerConfig(player);
            ConfigurationSection playerAnomalySection = playerConfig.getConfigurationSection("studied_anomalies." + anomalyCode);

            // A player who already studied it gets a reminder and nothing is written.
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

            // The player's record is saved before the shared file is checked, so a failed global
            // save does not undo it.
            savePlayerConfig(player, playerConfig);

            player.sendMessage(prefix + ChatColor.GRAY + "You have studied anomaly " + ChatColor.DARK_RED + "AN-" + anomalyCode + ChatColor.GRAY + ".");

            FileConfiguration globalAnomalyConfig = getAnomalyConfig();
            String globalDiscoveredPath = "anomalies." + anomalyCode + ".first_discovered";
            // Only the first player to study the anomaly, judged by the flag in anomalies.yml,
            // gets recorded as first discoverer and announced to the whole server.
            if (!globalAnomalyConfig.getBoolean(globalDiscoveredPath, false)) {
                globalAnomalyConfig.set(globalDiscoveredPath, true);
                globalAnomalyConfig.set("anomalies." + anomalyCode + ".first_discovered_by", player.getName());
                globalAnomalyConfig.set("anomalies." + anomalyCode + ".first_discovered_on", LocalDateTime.now().format(formatter));
                globalAnomalyConfig.set("anomalies." + anomalyCode + ".name", "Scarecrow");
                saveAnomalyConfig(globalAnomalyConfig);

                Bukkit.broadcastMessage(prefix + ChatColor.DARK_GRAY + "Anomaly AN-" + anomalyCode + ChatColor.GRAY + " was first studied by " + ChatColor.RED + player.getName() + ChatColor.GRAY + ".");
            }
        }
    }
}
