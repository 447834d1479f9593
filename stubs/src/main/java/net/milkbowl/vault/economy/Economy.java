// Stand-in for Vault's net.milkbowl.vault.economy.Economy: the economy service a plugin pays players through.
package net.milkbowl.vault.economy;

import org.bukkit.OfflinePlayer;

public interface Economy {
    EconomyResponse depositPlayer(OfflinePlayer player, double amount);

    double getBalance(OfflinePlayer player);
}
