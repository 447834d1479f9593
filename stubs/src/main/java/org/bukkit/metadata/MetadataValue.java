// Stand-in for org.bukkit.metadata.MetadataValue (Spigot 1.20.4 API): a value a plugin attaches to an entity.
package org.bukkit.metadata;

import org.bukkit.plugin.Plugin;

public interface MetadataValue {
    Plugin getOwningPlugin();
}
