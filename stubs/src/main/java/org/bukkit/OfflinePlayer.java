// Stand-in for org.bukkit.OfflinePlayer (Spigot 1.20.4 API): a player the server knows, online or not.
package org.bukkit;

import java.util.UUID;

public interface OfflinePlayer {
    String getName();

    UUID getUniqueId();

    boolean isOnline();

    boolean hasPlayedBefore();

    /** The player if online, else null. */
    org.bukkit.entity.Player getPlayer();

    /** A player this server has never seen: no name. */
    final class Unknown implements OfflinePlayer {
        private final UUID id;

        public Unknown(UUID id) {
            this.id = id;
        }

        public String getName() {
            return null;
        }

        public UUID getUniqueId() {
            return id;
        }

        public boolean isOnline() {
            return false;
        }

        public boolean hasPlayedBefore() {
            return false;
        }

        public org.bukkit.entity.Player getPlayer() {
            return null;
        }
    }
}
