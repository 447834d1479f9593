// Stand-in for org.bukkit.event.world.ChunkUnloadEvent (Spigot 1.20.4 API).
package org.bukkit.event.world;

import org.bukkit.Chunk;
import org.bukkit.event.Event;

/**
 * There is no save-chunk flag here, unlike Bukkit.
 */
public class ChunkUnloadEvent extends Event {
    private final Chunk chunk;

    public ChunkUnloadEvent(Chunk chunk) {
        this.chunk = chunk;
    }

    public Chunk getChunk() {
        return chunk;
    }
}
