// Stand-in for org.bukkit.event.entity.CreatureSpawnEvent (Spigot 1.20.4 API): a creature is about to spawn.
package org.bukkit.event.entity;

import org.bukkit.Location;
import org.bukkit.entity.LivingEntity;

public class CreatureSpawnEvent extends CancellableEntityEvent {
    /**
     * Only five of Bukkit's many spawn reasons exist here.
     */
    public enum SpawnReason {
        NATURAL, SPAWNER, BREEDING, CUSTOM, DEFAULT
    }

    private final SpawnReason spawnReason;

    public CreatureSpawnEvent(LivingEntity spawnee, SpawnReason spawnReason) {
        super(spawnee);
        this.spawnReason = spawnReason;
    }

    @Override
    public LivingEntity getEntity() {
        return (LivingEntity) entity;
    }

    public Location getLocation() {
        return entity.getLocation();
    }

    public SpawnReason getSpawnReason() {
        return spawnReason;
    }
}
