/*
 * Turns about half of the zombies that spawn below Y 0 into tougher "Cave Zombie" mobs, flagged in
 * their persistent data. Those zombies poison what they hit, sometimes drop a tagged written
 * journal when they die, and record anomaly 004 when right-clicked with a book named "Book of
 * Anomalies". The flag is how the attack, death and interaction handlers recognize them, whatever
 * their visible name. Study records use the same per-player YAML files and the same anomalies.yml
 * as the enderman listener; each is re-read on access, and on first discovery the anomaly's name
 * is also stored.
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
import org.bukkit.attribute.Attribute;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Zombie;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BookMeta;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public class CaveZombieListener implements Listener {

    private final JavaPlugin plugin;
    /**
     * Flag key written on each converted zombie; it stays with the entity across saves and
     * renames.
     */
    private final NamespacedKey caveZombieKey;
    /**
     * Flag key stamped on each dropped journal so it can be told apart from other written books.
     */
    private final NamespacedKey hintBookKey;
    private final String prefix = ChatColor.GRAY + "[" + ChatColor.DARK_RED + "Anomaly" + ChatColor.RED + "Craft" + ChatColor.GRAY + "]" + ChatColor.WHITE + " ";
    private final Random random = new Random();
    private final DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    /**
     * Same anomalies.yml path as the enderman listener, so both write first-discovery records into
     * one shared file.
     */
    private File anomaliesConfigFile;

    public CaveZombieListener(JavaPlugin plugin) {
        this.plugin = plugin;
        this.caveZombieKey = new NamespacedKey(plugin, "cave_zombie");
        this.hintBookKey = new NamespacedKey(plugin, "vampire_hint_book");
        setupAnomalyConfig();
    }

    /**
     * Creates the data folder and an empty anomalies.yml when absent; a creation failure is only
     * logged.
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
     * Uses the path players/<uuid>.yml, created empty on first access and then loaded fresh each
     * call.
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
     * Must build the same path as getPlayerConfig for saved progress to be found again.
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
     * Builds a new written book on every call, with its three fixed pages; it is flagged only when
     * the meta is available, otherwise a plain written book is returned.
     */
    private ItemStack createVampireHintBook() {
        ItemStack book = new ItemStack(Material.WRITTEN_BOOK);
        BookMeta meta = (BookMeta) book.getItemMeta();

        if (meta != null) {
            meta.setTitle(ChatColor.DARK_RED + "Tainted Journal");
            meta.setAuthor(ChatColor.DARK_GRAY + "A Mad Researcher");
            meta.setDisplayName(ChatColor.GOLD + "A Tainted Journal");

            List<String> pages = Arrays.asList(
                "The flesh... it can be perfected. Not with science, but with... ascension. A catalyst is needed. Something of pure life, a golden fruit.",
                "The vessel must be one of the fallen, one of the walking dead. Give it the golden life to hold. It must be a willing, albeit mindless, participant.",
                "Then, the final element. A spark from the heavens themselves. The sky's pure wrath must strike the vessel. From this unholy baptism, a new hunger is born. Blood will be its sacrament."
            );

            meta.setPages(pages);
            meta.getPersistentDataContainer().set(hintBookKey, PersistentDataType.BYTE, (byte) 1);
            book.setItemMeta(meta);
        }
        return book;
    }

    @EventHandler
    public void onCaveZombieSpawn(CreatureSpawnEvent event) {
        if (event.getEntityType() != EntityType.ZOMBIE) return;

        // Uses the exact spawn Y, so any height below 0.0 qualifies.
        if (event.getLocation().getY() >= 0) return;

        // Continues when nextDouble() is at most 0.50, roughly half of deep zombie spawns.
        if (random.nextDouble() > 0.50) return;

        Zombie zombie = (Zombie) event.getEntity();
        zombie.setCustomName(ChatColor.DARK_GREEN + "Cave Zombie");
        zombie.setCustomNameVisible(true);
        
        // Max health is raised before setHealth, because Bukkit rejects a health value above the
        // current maximum.
        zombie.getAttribute(Attribute.GENERIC_MAX_HEALTH).setBaseValue(40.0);
        zombie.setHealth(40.0);
        zombie.getAttribute(Attribute.GENERIC_ATTACK_DAMAGE).setBaseValue(8.0);
        
        zombie.addPotionEffect(new PotionEffect(PotionEffectType.SLOW, Integer.MAX_VALUE, 0));

        PersistentDataContainer data = zombie.getPersistentDataContainer();
        data.set(caveZombieKey, PersistentDataType.BYTE, (byte) 1);
    }

    @EventHandler
    public void onCaveZombieAttack(EntityDamageByEntityEvent event) {
        // Only hits where the zombie itself is the damager count, and the target must be living to
        // take a potion effect.
        if (!(event.getDamager() instanceof Zombie zombie)) return;
        if (!(event.getEntity() instanceof LivingEntity target)) return;

        PersistentDataContainer data = zombie.getPersistentDataContainer();
        if (data.has(caveZombieKey, PersistentDataType.BYTE)) {
            // 60 ticks is three seconds of poison at level I, reapplied on each flagged hit.
            target.addPotionEffect(new PotionEffect(PotionEffectType.POISON, 60, 0));
        }
    }

    @EventHandler
    public void onCaveZombieDeath(EntityDeathEvent event) {
        if (!(event.getEntity() instanceof Zombie zombie)) return;

        PersistentDataContainer data = zombie.getPersistentDataContainer();
        if (!data.has(caveZombieKey, PersistentDataType.BYTE)) return;

        // About a 10% chance per flagged zombie death to add one journal to the normal drops.
        if (random.nextDouble() < 0.10) {
            event.getDrops().add(createVampireHintBook());
        }
    }

    @EventHandler
    public void onPlayerInteractWithCaveZombie(PlayerInteractEntityEvent event) {
        // Limits handling to the main hand so one click records at most once.
        if (event.getHand() != EquipmentSlot.HAND) return;
        
        if (!(event.getRightClicked() instanceof Zombie zombie)) return;
        
        PersistentDataContainer data = zombie.getPersistentDataContainer();
        if (!data.has(caveZombieKey, PersistentDataType.BYTE)) return;

        Player player = event.getPlayer();
        ItemStack item = player.getInventory().getItem(event.getHand());

        if (item == null || item.getType() != Material.BOOK) return;

        ItemMeta meta = item.getItemMeta();
        if (meta == null || !meta.hasDisplayName()) return;

        // Display name is compared with colors stripped.
        if (meta.getDisplayName() == null || !ChatColor.stripColor(meta.getDisplayName()).equals("Book of Anomalies")) return;

        // Cancelled so the click does nothing else to the zombie.
        event.setCancelled(true);

        String anomalyCode = "004";

        FileConfiguration playerConfig = getPlayerConfig(player);
        ConfigurationSection playerAnomalySection = playerConfig.getConfigurationSection("studied_anomalies." + anomalyCode);

        // Already studied: the original record is kept and only a notice is sent.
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

        // The player file is saved before the shared file is touched, so personal progress is kept
        // independently.
        savePlayerConfig(player, playerConfig);

        player.sendMessage(prefix + ChatColor.GRAY + "You have studied anomaly " + ChatColor.DARK_RED + "AN-" + anomalyCode + ChatColor.GRAY + ".");

        FileConfiguration globalAnomalyConfig = getAnomalyConfig();
        String globalDiscoveredPath = "anomalies." + anomalyCode + ".first_discovered";

        // True only when no earlier save set first_discovered; the name field is written only in
        // this first-discovery branch.
        if (!globalAnomalyConfig.getBoolean(globalDiscoveredPath, false)) {
            globalAnomalyConfig.set(globalDiscoveredPath, true);
            globalAnomalyConfig.set("anomalies." + anomalyCode + ".first_discovered_by", player.getName());
            globalAnomalyConfig.set("anomalies." + anomalyCode + ".first_discovered_on", LocalDateTime.now().format(formatter));
            globalAnomalyConfig.set("anomalies." + anomalyCode + ".name", "Cave Zombie");

            saveAnomalyConfig(globalAnomalyConfig);
            Bukkit.broadcastMessage(prefix + ChatColor.DARK_GRAY + "Anomaly AN-" + anomalyCode + ChatColor.GRAY + " was first studied by " + ChatColor.RED + player.getName() + ChatColor.GRAY + ".");
        }
    }
}
