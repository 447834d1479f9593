/*
 * Handles the book command, giving a player one named Book of Anomalies at most once every 24
 * hours. It first refuses non-players, then refuses players who already carry the book, matched by
 * its color-stripped display name. Next it checks a per-player timestamp stored as epoch seconds
 * in the player's persistent data container. Only when the book actually fits in the inventory
 * does it write the new timestamp.
 */
package brireria.anomalyCraft.commands;

import java.time.Instant;
import java.util.Arrays;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.java.JavaPlugin;

public class BookCommand implements CommandExecutor {

    /**
     * Keyed to the owning plugin; its stored value is the epoch second of the last successful
     * hand-out, and it is kept with the player's data.
     */
    private final NamespacedKey cooldownKey;
    private final String prefix = ChatColor.GRAY + "[" +
            ChatColor.DARK_RED + "Anomaly" +
            ChatColor.RED + "Craft" +
            ChatColor.GRAY + "]" +
            ChatColor.WHITE + " ";

    public BookCommand(JavaPlugin plugin) {
        this.cooldownKey = new NamespacedKey(plugin, "anomaly_book_cooldown");
    }

    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
        // Returns true even on refusal so Bukkit does not print the command's usage text.
        if (!(sender instanceof Player)) {
            sender.sendMessage("This command can only be used by a player.");
            return true;
        }

        Player player = (Player) sender;

        // 1. Oyuncunun envanterinde zaten kitap olup olmadığını kontrol et
        boolean hasBook = false;
        // A match needs type BOOK and the exact name after colors are stripped; lore is not
        // checked, so any book renamed to that name also counts.
        for (ItemStack item : player.getInventory().getContents()) {
            if (item != null && item.getType() == Material.BOOK && item.hasItemMeta()) {
                ItemMeta meta = item.getItemMeta();
                if (meta != null && meta.hasDisplayName() && ChatColor.stripColor(meta.getDisplayName()).equals("Book of Anomalies")) {
                    hasBook = true;
                    break;
                }
            }
        }

        if (hasBook) {
            player.sendMessage(prefix + ChatColor.GRAY + "You already have a Book of Anomalies.");
            return true;
        }

        // 2. Bekleme süresini kontrol et
        PersistentDataContainer data = player.getPersistentDataContainer();
        long now = Instant.now().getEpochSecond();
        // Defaults to 0 for players who never received the book, which makes now minus lastTime
        // far above 86400 and skips the wait.
        long lastTime = data.getOrDefault(cooldownKey, PersistentDataType.LONG, 0L);

        // 24 saat = 86400 saniye
        if (now - lastTime < 86400) {
            // Worked example: last given 10,000 seconds ago gives remaining 76,400, shown as 21h
            // (76,400 / 3600) and 13m (800 / 60), with leftover seconds dropped.
            long remaining = 86400 - (now - lastTime);
            long hours = remaining / 3600;
            long minutes = (remaining % 3600) / 60;
            player.sendMessage(prefix + ChatColor.DARK_GRAY + "You can get the book again in " + hours + "h " + minutes + "m.");
            return true;
        }

        // 3. Kitabı oluştur ve ver
        ItemStack book = new ItemStack(Material.BOOK);
        ItemMeta meta = book.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(ChatColor.RED + "Book of Anomalies");
            meta.setLore(Arrays.asList(
                    ChatColor.DARK_GRAY + "Use this book when you see something strange.",
                    ChatColor.DARK_GRAY + "It seems this is the only way to get an answer..."
            ));
            book.setItemMeta(meta);
        }

        // addItem returns the stacks that did not fit; non-empty means the single book was not
        // added, and the cooldown is left untouched so the player can retry.
        if (!player.getInventory().addItem(book).isEmpty()) {
            player.sendMessage(prefix + ChatColor.DARK_GRAY + "Your inventory is full.");
            return true;
        }

        // Bekleme süresini güncelle
        data.set(cooldownKey, PersistentDataType.LONG, now);

        player.sendMessage(prefix + ChatColor.GRAY + "You have received the Book of Anomalies.");
        return true;
    }
}
