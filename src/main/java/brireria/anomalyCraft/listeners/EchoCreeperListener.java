/*
 * Turns some creepers into silent "Echo Creeper" variants and handles what they do afterwards; a
 * creeper counts as one only when its colour-stripped custom name is "Echo Creeper". Creepers get
 * the name from a random roll at night spawn or from a slowness splash potion. Their explosions
 * break no blocks and instead slow and blind nearby players, any damage to them is cancelled, and
 * name tags cannot give or replace that name. Right-clicking one with a book named "Book of
 * Anomalies" records anomaly 002 in a per-player YAML file. The first such record on the server is
 * also written to the shared anomalies.yml and broadcast; every config read reloads its file from
 * disk, so handlers see the last saved state.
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
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Creeper;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.entity.PotionSplashEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BookMeta;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitRunnable;

public class EchoCreeperListener implements Listener {

    private final Plugin plugin;
    private final Random random = new Random();
    /**
     * Chat prefix shared by the study message, the already-studied message and the server-wide
     * broadcast.
     */
    private final String prefix = ChatColor.GRAY + "[" + ChatColor.DARK_RED + "Anomaly" + ChatColor.RED + "Craft" + ChatColor.GRAY + "]" + ChatColor.WHITE + " ";
    /**
     * Timestamp format for the discovered_on and first_discovered_on values: year-month-day, then
     * 24-hour time with seconds.
     */
    private final DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    /**
     * Assigned once by setupAnomalyConfig during construction, then used by every anomalies.yml
     * load and save.
     */
    private File anomaliesConfigFile;
    /**
     * Key under which the hint book carries a byte flag, namespaced to the plugin so it is built
     * in the constructor.
     */
    private final NamespacedKey sculkTomeKey;

    public EchoCreeperListener(Plugin plugin) {
        this.plugin = plugin;
        this.sculkTomeKey = new NamespacedKey(plugin, "sculk_tome");
        // Runs before any event arrives, so the data folder and anomalies.yml exist when handlers
        // first read them.
        setupAnomalyConfig();
    }

    /**
     * Creates the special "Whispers of the Sculk" hint book that an exploding Echo Creeper may drop.
     */
    private ItemStack createSculkCreeperHintBook() {
        ItemStack book = new ItemStack(Material.WRITTEN_BOOK);
        BookMeta meta = (BookMeta) book.getItemMeta();
        // When no meta is available, the book is returned as a bare written book with no title,
        // pages or tag.
        if (meta != null) {
            meta.setTitle(ChatColor.DARK_AQUA + "Whispers of the Sculk");
            meta.setAuthor(ChatColor.DARK_GRAY + "An Eyewitness");
            List<String> pages = Arrays.asList(
                    "It doesn't hiss. It doesn't explode. It just... waits. A quiet echo of something greater, something hungry, sleeping in the darkest depths of the world.",
                    "I saw them pull shards of a frozen scream from the depths. They sing a silent song of darkness, a song that only an echo can hear.",
                    "Offer the silent harbinger the heart of an echo, and the silence will erupt into a roar. The void will take form, and the depths will rise to the surface."
            );
            meta.setPages(pages);
            // Tags the book with byte 1 so code can recognise it by data rather than by its title
            // text.
            meta.getPersistentDataContainer().set(sculkTomeKey, PersistentDataType.BYTE, (byte) 1);
            book.setItemMeta(meta);
        }
        return book;
    }

    // --- Config Handlers ---
    private void setupAnomalyConfig() {
        anomaliesConfigFile = new File(plugin.getDataFolder(), "anomalies.yml");
        if (!anomaliesConfigFile.exists()) {
            anomaliesConfigFile.getParentFile().mkdirs();
            // A creation failure is only logged; the constructor still completes and later loads
            // just find no values.
            try { anomaliesConfigFile.createNewFile(); } catch (IOException e) {
                plugin.getLogger().severe("Could not create anomalies.yml: " + e.getMessage());
            }
        }
    }
    /**
     * Parses the file fresh on every call, so edits only reach disk through saveAnomalyConfig.
     */
    private FileConfiguration getAnomalyConfig() { return YamlConfiguration.loadConfiguration(anomaliesConfigFile); }
    private void saveAnomalyConfig(FileConfiguration config) {
        try { config.save(anomaliesConfigFile); } catch (IOException e) {
            plugin.getLogger().severe("Could not save anomalies.yml: " + e.getMessage());
        }
    }
    private FileConfiguration getPlayerConfig(Player player) {
        // Path is <dataFolder>/players/<uuid>.yml; savePlayerConfig rebuilds the same path, so
        // both must change together.
        File playerFile = new File(plugin.getDataFolder() + File.separator + "players", player.getUniqueId() + ".yml");
        if (!playerFile.exists()) {
            playerFile.getParentFile().mkdirs();
            try { playerFile.createNewFile(); } catch (IOException e) {
                plugin.getLogger().severe("Could not create player file for " + player.getName() + ": " + e.getMessage());
            }
        }
        return YamlConfiguration.loadConfiguration(playerFile);
    }
    private void savePlayerConfig(Player player, FileConfiguration config) {
        File playerFile = new File(plugin.getDataFolder() + File.separator + "players", player.getUniqueId() + ".yml");
        try { config.save(playerFile); } catch (IOException e) {
            plugin.getLogger().severe("Could not save player file for " + player.getName() + ": " + e.getMessage());
        }
    }
    private boolean hasPlayerStudiedAnomaly(Player player, String anomalyCode) {
        FileConfiguration playerConfig = getPlayerConfig(player);
        // Returns false when the file, the section or the key is missing.
        return playerConfig.getBoolean("studied_anomalies." + anomalyCode + ".studied", false);
    }

    /**
     * Transforms a Creeper into an Echo Creeper.
     */
    private void transformToEchoCreeper(Creeper creeper) {
        // This name is the marker every other handler compares after stripping colour codes, so
        // changing the text here breaks all of them.
        creeper.setCustomName(ChatColor.GOLD + "Echo Creeper");
        creeper.setCustomNameVisible(false);
        // Radius 0 keeps the blast harmless; onEchoCreeperExplode also clears any block list and
        // drop yield.
        creeper.setExplosionRadius(0);
        creeper.setSilent(true);

        // Add effects to base stats
        // Speed II equivalent
        creeper.addPotionEffect(new PotionEffect(PotionEffectType.SPEED, Integer.MAX_VALUE, 1, true, false));
        // Damage Resistance I equivalent
        creeper.addPotionEffect(new PotionEffect(PotionEffectType.DAMAGE_RESISTANCE, Integer.MAX_VALUE, 0, true, false));
    }

    @EventHandler
    public void onCreeperSpawn(CreatureSpawnEvent event) {
        if (event.getEntityType() != EntityType.CREEPER) return;

        World world = event.getLocation().getWorld();
        if (world == null) return;

        // World time of day runs from 0 to 23999 ticks.
        long time = world.getTime();
        // Night is approx 13000 to 23000 ticks
        if (time < 13000 || time > 23000) return;

        Creeper creeper = (Creeper) event.getEntity();
        Material blockAtFeet = creeper.getLocation().getBlock().getType();
        Material blockBelow = creeper.getLocation().clone().subtract(0, 1, 0).getBlock().getType();
        // Either a snow layer in the creeper's own block or a full snow block underneath counts,
        // so a creeper in air above a snow block still qualifies.
        boolean isOnSnow = blockAtFeet == Material.SNOW || blockBelow == Material.SNOW_BLOCK;

        int chance = isOnSnow ? 95 : 5;

        // nextInt(100) yields 0 to 99, so chance 95 transforms 95 of 100 rolls and chance 5 only
        // 5.
        if (random.nextInt(100) < chance) {
            // Transform one tick after spawning
            new BukkitRunnable() {
                @Override
                public void run() {
                    // The creeper may have died or been removed during that tick, so the transform
                    // is skipped then.
                    if (creeper.isValid()) {
                        transformToEchoCreeper(creeper);
                    }
                }
            }.runTaskLater(plugin, 1L);
        }
    }

    @EventHandler
    public void onPotionHit(PotionSplashEvent event) {
        // Splashes whose thrower is not an entity, such as one from a block source, never
        // transform anything.
        if (!(event.getPotion().getShooter() instanceof Entity)) return;
        for (Entity entity : event.getAffectedEntities()) {
            if (entity instanceof Creeper creeper) {
                // Any slowness effect of any level qualifies; the check depends only on the
                // potion, so each affected creeper gets the same result.
                boolean isSlownessPotion = event.getPotion().getItem().getType() == Material.SPLASH_POTION &&
                        event.getPotion().getEffects().stream().anyMatch(effect -> effect.getType().equals(PotionEffectType.SLOW));
                // Creepers already named Echo Creeper are skipped, so their effects are not
                // applied a second time.
                if (isSlownessPotion && !"Echo Creeper".equals(ChatColor.stripColor(creeper.getCustomName()))) {
                    transformToEchoCreeper(creeper);
                }
            }
        }
    }

    @EventHandler
    public void onEchoCreeperExplode(EntityExplodeEvent event) {
        if (!(event.getEntity() instanceof Creeper creeper)) return;
        if (!"Echo Creeper".equals(ChatColor.stripColor(creeper.getCustomName()))) return;

        // With the block list empty and yield 0, the explosion neither breaks nor drops any
        // blocks.
        event.blockList().clear();
        event.setYield(0);

        creeper.getActivePotionEffects().forEach(effect -> creeper.removePotionEffect(effect.getType()));
        // Searches 5 blocks out from the creeper along each axis.
        creeper.getNearbyEntities(5, 5, 5).forEach(e -> {
            if (e instanceof Player player) {
                // 100 ticks is 5 seconds; amplifier 2 gives Slowness III, while blindness uses
                // amplifier 0.
                player.addPotionEffect(new PotionEffect(PotionEffectType.SLOW, 100, 2));
                player.addPotionEffect(new PotionEffect(PotionEffectType.BLINDNESS, 100, 0));
            }
        });

        // nextDouble returns a value in 0 inclusive to 1 exclusive, so the book drops on roughly
        // 15 of 100 explosions.
        if (random.nextDouble() <= 0.15) {
            creeper.getWorld().dropItemNaturally(creeper.getLocation(), createSculkCreeperHintBook());
        }
    }

    @EventHandler
    public void onEchoCreeperDamaged(EntityDamageEvent event) {
        Entity entity = event.getEntity();
        if (entity.getType() != EntityType.CREEPER) return;
        if (!"Echo Creeper".equals(ChatColor.stripColor(entity.getCustomName()))) return;
        // Every damage cause is cancelled, so an Echo Creeper leaves the world only by exploding
        // or other removal.
        event.setCancelled(true);
    }

    @EventHandler
    public void onPlayerRenameCreeper(PlayerInteractEntityEvent event) {
        if (!(event.getRightClicked() instanceof Creeper creeper)) return;

        // This handler has no hand filter, so it checks the item in whichever hand fired the
        // event.
        ItemStack item = event.getPlayer().getInventory().getItem(event.getHand());
        if (item == null || item.getType() != Material.NAME_TAG) return;
        ItemMeta meta = item.getItemMeta();
        if (meta == null || !meta.hasDisplayName()) return;
        // Blocks renaming an existing Echo Creeper and blocks giving any creeper that name, so the
        // marker can only come from transformToEchoCreeper.
        if (!"Echo Creeper".equals(ChatColor.stripColor(creeper.getCustomName())) && !"Echo Creeper".equals(ChatColor.stripColor(meta.getDisplayName()))) return;

        event.setCancelled(true);
        event.getPlayer().sendMessage(ChatColor.RED + "You cannot give a creature this name!");
    }

    @EventHandler
    public void onPlayerInteractWithEchoCreeper(PlayerInteractEntityEvent event) {
        // Off-hand events are skipped so one right-click records at most one study.
        if (event.getHand() != EquipmentSlot.HAND) return;
        if (!(event.getRightClicked() instanceof Creeper creeper)) return;
        if (!"Echo Creeper".equals(ChatColor.stripColor(creeper.getCustomName()))) return;

        Player player = event.getPlayer();
        ItemStack item = player.getInventory().getItem(event.getHand());

        if (item == null || item.getType() != Material.BOOK) return;

        ItemMeta meta = item.getItemMeta();
        if (meta == null || !meta.hasDisplayName()) return;

        // Compared after stripping colour codes, so a coloured "Book of Anomalies" name still
        // matches.
        if (meta.getDisplayName() == null || !ChatColor.stripColor(meta.getDisplayName()).equals("Book of Anomalies")) return;

        // The click is consumed only once the book matches; other items fall through to normal
        // handling.
        event.setCancelled(true);

        // Fixed code for this creature, used in both config paths and all three messages.
        String anomalyCode = "002";

        FileConfiguration playerConfig = getPlayerConfig(player);
        ConfigurationSection playerAnomalySection = playerConfig.getConfigurationSection("studied_anomalies." + anomalyCode);

        // Once studied, later clicks only repeat this message and write nothing.
        if (playerAnomalySection != null && playerAnomalySection.getBoolean("studied", false)) {
            player.sendMessage(this.prefix + ChatColor.DARK_GRAY + "Anomaly AN-" + anomalyCode + " has already been added to your journal.");
            return;
        }

        if (playerAnomalySection == null) {
            playerAnomalySection = playerConfig.createSection("studied_anomalies." + anomalyCode);
        }

        // Stored under studied_anomalies.002 as studied, discovered_by and discovered_on.
        playerAnomalySection.set("studied", true);
        playerAnomalySection.set("discovered_by", player.getName());
        playerAnomalySection.set("discovered_on", LocalDateTime.now().format(formatter));
        // The player's record is saved before the global check, so it is kept even if the
        // anomalies.yml save later fails.
        savePlayerConfig(player, playerConfig);

        player.sendMessage(prefix + ChatColor.GRAY + "You have studied anomaly " + ChatColor.DARK_RED + "AN-" + anomalyCode + ChatColor.GRAY + ".");

        FileConfiguration globalAnomalyConfig = getAnomalyConfig();
        String globalDiscoveredPath = "anomalies." + anomalyCode + ".first_discovered";
        // Only the first player ever to study anomaly 002 sets these keys and triggers the
        // broadcast; later studies see true and skip it.
        if (!globalAnomalyConfig.getBoolean(globalDiscoveredPath, false)) {
            globalAnomalyConfig.set(globalDiscoveredPath, true);
            globalAnomalyConfig.set("anomalies." + anomalyCode + ".first_discovered_by", player.getName());
            globalAnomalyConfig.set("anomalies." + anomalyCode + ".first_discovered_on", LocalDateTime.now().format(formatter));
            saveAnomalyConfig(globalAnomalyConfig);
            Bukkit.broadcastMessage(this.prefix + ChatColor.DARK_GRAY + "Anomaly AN-" + anomalyCode + ChatColor.GRAY + " was first studied by " + ChatColor.RED + player.getName() + ChatColor.GRAY + ".");
        }
    }
}
