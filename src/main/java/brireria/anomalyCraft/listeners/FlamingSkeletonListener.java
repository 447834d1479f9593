/*
 * Turns a burning skeleton into a Flaming Skeleton at night, at a 25% chance per combust event. It
 * blocks renaming one with a named name tag, and lets a player record anomaly AN-001 by
 * right-clicking one with the Book of Anomalies. Flaming Skeletons are recognised only by their
 * custom name with colour stripped, so naming and matching must use the same text. Study records
 * go to players/<uuid>.yml and the shared anomalies.yml. Both are reloaded from disk on every use
 * and written with the same keys GhostPigListener uses.
 */
package brireria.anomalyCraft.listeners;

import java.io.File;
import java.io.IOException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Random;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Skeleton;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityCombustEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public class FlamingSkeletonListener implements Listener {
    private final Random random = new Random();
    /**
     * Compared against random.nextDouble(); a roll of 0.25 or less converts the skeleton, so
     * roughly one combust event in four at night does.
     */
    private final double chance = 0.25;
    /**
     * Put before every chat message here; it ends with a white colour code and a space, so the
     * text that follows starts in white.
     */
    private final String prefix = ChatColor.GRAY + "[" + ChatColor.DARK_RED + "Anomaly" + ChatColor.RED + "Craft" + ChatColor.GRAY + "]" + ChatColor.WHITE + " ";
    private final JavaPlugin plugin;
    /**
     * A skeleton whose persistent data holds a BYTE under this key never burns and is never turned
     * into a Flaming Skeleton.
     */
    private final NamespacedKey vermilionBossKey;
    private File anomaliesConfigFile;
    /**
     * discovered_on timestamps use a 24-hour clock to the second, taken from LocalDateTime.now()
     * in server local time.
     */
    private final DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    public FlamingSkeletonListener(JavaPlugin plugin) {
        this.plugin = plugin;
        this.vermilionBossKey = new NamespacedKey(plugin, "vermilion_boss");
        setupAnomalyConfig();
    }

    /**
     * mkdirs runs first because createNewFile fails when the data folder does not exist yet; a
     * failure is only logged, so construction still completes.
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
     * Reads the file afresh on each call and caches nothing, so each check sees the last saved
     * state, including writes by other listeners sharing the file.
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
     * Records are keyed by UUID, so a name change keeps the same file; a missing file is created
     * empty first, and if that fails the error is logged and loading still goes ahead.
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
     * Builds the same path as getPlayerConfig, so a config loaded there for this player saves back
     * to the file it came from.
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
     * Reads studied_anomalies.<code>.studied, with false when the file, section or key is absent.
     */
    private boolean hasPlayerStudiedAnomaly(Player player, String anomalyCode) {
        FileConfiguration playerConfig = getPlayerConfig(player);
        return playerConfig.getBoolean("studied_anomalies." + anomalyCode + ".studied", false);
    }

    @EventHandler
    public void onEntityCombust(EntityCombustEvent event) {
        Entity entity = event.getEntity();
        if (!(entity instanceof Skeleton skeleton)) {
            return;
        }

        // Marked skeletons never burn, and the early return keeps them out of the transformation
        // below.
        if (skeleton.getPersistentDataContainer().has(vermilionBossKey, PersistentDataType.BYTE)) {
            event.setCancelled(true);
            return;
        }

        // Only world time 13000 to 23000 inclusive continues; e.g. 18000 passes, while 12000 or
        // 23500 returns and the skeleton burns normally.
        long time = entity.getWorld().getTime();
        if (time < 13000 || time > 23000) return;

        // nextDouble() lies in [0, 1); e.g. 0.6 returns and leaves the fire alone, 0.1 carries on.
        if (random.nextDouble() > chance) return;

        // Cancelling stops this ignition, setFireTicks(0) clears fire already on the mob, and fire
        // resistance of Integer.MAX_VALUE duration guards it from later fire.
        event.setCancelled(true);

        skeleton.setFireTicks(0);
        // onNameTagUse and onPlayerInteractWithBook match exactly this text after stripping
        // colour, so changing it means changing both checks.
        skeleton.setCustomName(ChatColor.GOLD + "Flaming Skeleton");
        skeleton.setCustomNameVisible(true);
        skeleton.addPotionEffect(new PotionEffect(PotionEffectType.FIRE_RESISTANCE, Integer.MAX_VALUE, 0));

        // When getEquipment returns null the name and effect still apply, but no gear is given.
        EntityEquipment equipment = skeleton.getEquipment();
        if (equipment != null) {
            equipment.clear();

            equipment.setHelmet(new ItemStack(Material.GOLDEN_HELMET));
            equipment.setChestplate(new ItemStack(Material.GOLDEN_CHESTPLATE));
            equipment.setLeggings(new ItemStack(Material.GOLDEN_LEGGINGS));
            equipment.setBoots(new ItemStack(Material.GOLDEN_BOOTS));

            ItemStack bow = new ItemStack(Material.BOW);
            bow.addEnchantment(Enchantment.ARROW_FIRE, 1);
            equipment.setItemInMainHand(bow);
        }
    }

    /**
     * Cancels the interaction only when the main-hand item is a name tag that has a display name;
     * a tag without a name passes through.
     */
    @EventHandler
    public void onNameTagUse(PlayerInteractEntityEvent event) {
        Entity rightClicked = event.getRightClicked();
        if (!(rightClicked instanceof Skeleton skeleton)) return;

        // The null check must come first because an unnamed mob has no custom name to strip and
        // compare.
        if (skeleton.getCustomName() == null || !ChatColor.stripColor(skeleton.getCustomName()).equals("Flaming Skeleton")) return;

        ItemStack item = event.getPlayer().getInventory().getItemInMainHand();
        if (item == null || item.getType() != Material.NAME_TAG) return;

        ItemMeta meta = item.getItemMeta();
        if (meta != null && meta.hasDisplayName()) {
            event.setCancelled(true);
            event.getPlayer().sendMessage(ChatColor.RED + "This skeleton burns with pride and will not accept another name!");
        }
    }

    /**
     * Records AN-001 when a player right-clicks a Flaming Skeleton holding a book named Book of
     * Anomalies, with colour ignored. The record goes to the player's file, and also to
     * anomalies.yml with a server-wide broadcast if nobody has studied it yet.
     */
    @EventHandler
    public void onPlayerInteractWithBook(PlayerInteractEntityEvent event) {
        // This event can fire once per hand, so only the main-hand call goes on and one click
        // records once.
        if (event.getHand() != EquipmentSlot.HAND) {
            return;
        }

        Entity entity = event.getRightClicked();
        if (!(entity instanceof Skeleton skeleton)) {
            return;
        }

        if (skeleton.getCustomName() == null ||
                !ChatColor.stripColor(skeleton.getCustomName()).equals("Flaming Skeleton")) {
            return;
        }

        Player player = event.getPlayer();
        ItemStack item = player.getInventory().getItemInMainHand();

        if (item == null || item.getType() != Material.BOOK) {
            return;
        }

        ItemMeta meta = item.getItemMeta();
        if (meta == null || !meta.hasDisplayName()) {
            return;
        }

        if (meta.getDisplayName() == null || !ChatColor.stripColor(meta.getDisplayName()).equals("Book of Anomalies")) {
            return;
        }

        // Cancelled before any file work so the normal interaction does not also happen.
        event.setCancelled(true);
        String anomalyCode = "001";

        FileConfiguration playerConfig = getPlayerConfig(player);
        ConfigurationSection playerAnomalySection = playerConfig.getConfigurationSection("studied_anomalies." + anomalyCode);
        // Three cases: already studied returns with a notice; no section creates one; a section
        // whose studied flag is false is reused and overwritten.
        if (playerAnomalySection != null && playerAnomalySection.getBoolean("studied", false)) {
            player.sendMessage(prefix + ChatColor.DARK_GRAY + "Anomaly AN-" + anomalyCode + " has already been added to your journal.");
            return;
        } else if (playerAnomalySection == null) {
            playerAnomalySection = playerConfig.createSection("studied_anomalies." + anomalyCode);
        }

        playerAnomalySection.set("studied", true);
        playerAnomalySection.set("discovered_by", player.getName());
        playerAnomalySection.set("discovered_on", LocalDateTime.now().format(formatter));
        // Both saves log failures instead of throwing, so the steps after a failed save still run.
        savePlayerConfig(player, playerConfig);
        player.sendMessage(prefix + ChatColor.GRAY + "You have studied anomaly " + ChatColor.DARK_RED + "AN-" + anomalyCode + ChatColor.GRAY + ".");

        // Only reached on a player's first study. For example, the first player ever sets
        // first_discovered with their name and time and triggers the broadcast, while later
        // players only get their own record.
        FileConfiguration globalAnomalyConfig = getAnomalyConfig();
        String globalDiscoveredPath = "anomalies." + anomalyCode + ".first_discovered";
        if (!globalAnomalyConfig.getBoolean(globalDiscoveredPath, false)) {
            globalAnomalyConfig.set(globalDiscoveredPath, true);
            globalAnomalyConfig.set("anomalies." + anomalyCode + ".first_discovered_by", player.getName());
            globalAnomalyConfig.set("anomalies." + anomalyCode + ".first_discovered_on", LocalDateTime.now().format(formatter));
            saveAnomalyConfig(globalAnomalyConfig);
            Bukkit.broadcastMessage(prefix + ChatColor.DARK_GRAY + "Anomaly AN-" + anomalyCode + ChatColor.GRAY + " was first studied by " + ChatColor.RED + player.getName() + ChatColor.GRAY + ".");
        }
    }
}
