/*
 * Records anomaly 019 for a player who right-clicks, with the main hand, an entity carrying this
 * plugin's forester_boss byte tag while holding a BOOK named Book of Anomalies. Each check returns
 * early, so any other click passes through untouched. Only a full match cancels the event and
 * hands the player, the id "019" and the player's name to the shared AnomalyCommand.
 */
package brireria.anomalyCraft.listeners;

import brireria.anomalyCraft.AnomalyCraft;
import brireria.anomalyCraft.commands.AnomalyCommand;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;

public class AnomalyBookListener implements Listener {

    private final AnomalyCraft plugin;
    private final AnomalyCommand anomalyCommand;

    public AnomalyBookListener(AnomalyCraft plugin, AnomalyCommand anomalyCommand) {
        this.plugin = plugin;
        this.anomalyCommand = anomalyCommand;
    }

    // Book of Anomalies used on an anomaly studied by no other listener (AN-019 The Woodsman)
    @EventHandler
    public void onBookUseOnAnomaly(PlayerInteractEntityEvent event) {
        // The event fires once for each hand, and the off-hand call would read the same main-hand
        // book, so skipping OFF_HAND keeps one click from recording twice.
        if (event.getHand() != EquipmentSlot.HAND)
            return;

        Player player = event.getPlayer();
        ItemStack item = player.getInventory().getItemInMainHand();
        if (item == null || item.getType() != Material.BOOK)
            return;

        ItemMeta meta = item.getItemMeta();
        if (meta == null || !meta.hasDisplayName())
            return;

        // Colour codes are removed before an exact, case-sensitive compare, so a gold-coloured
        // title still matches.
        if (meta.getDisplayName() == null || !ChatColor.stripColor(meta.getDisplayName()).equals("Book of Anomalies"))
            return;

        NamespacedKey foresterBossKey = new NamespacedKey(plugin, "forester_boss");
        if (!event.getRightClicked().getPersistentDataContainer().has(foresterBossKey, PersistentDataType.BYTE))
            return;

        event.setCancelled(true);
        anomalyCommand.markAnomalyAsDiscoveredForPlayer(player, "019", player.getName());
    }
}
