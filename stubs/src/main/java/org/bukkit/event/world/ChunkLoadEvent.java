// Stand-in for org.bukkit.event.world.ChunkLoadEvent (Spigot 1.20.4 API).
package org.bukkit.event.world;

import org.bukkit.Chunk;
import org.bukkit.event.Event;

public class ChunkLoadEvent extends Event {
    private final Chunk chunk;

    /**
     * newChunk is dropped; Bukkit returns it from isNewChunk.
     */
    public ChunkLoadEvent(Chunk chunk, boolean newChunk) {
        this.chunk = chunk;
    }

    public Chunk getChunk() {
        return chunk;
    }
}
