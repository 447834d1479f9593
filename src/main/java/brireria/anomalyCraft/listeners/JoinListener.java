/*
 * Gives each player one book on their first join, named Book of Anomalies with two lore lines;
 * hasPlayedBefore is true on later joins, so rejoining gives nothing.
 */
package brireria.anomalyCraft.listeners;

import java.util.Arrays;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public class JoinListener implements Listener {

    @EventHandler
    public void onFirstJoin(PlayerJoinEvent e) {
        if (!e.getPlayer().hasPlayedBefore()) {
            ItemStack book = new ItemStack(Material.BOOK);
            ItemMeta meta = book.getItemMeta();
            if (meta != null) {
                // The anomaly listeners strip the red colour before comparing, so only this text
                // must stay exactly Book of Anomalies for the book to record studies.
                meta.setDisplayName(ChatColor.RED + "Book of Anomalies");
                meta.setLore(Arrays.asList(
                        ChatColor.DARK_GRAY + "Use this book when you see something strange.",
                        ChatColor.DARK_GRAY + "It seems this is the only way to get an answer..."
                ));
                book.setItemMeta(meta);
            }
            e.getPlayer().getInventory().addItem(book);
        }
    }
}
