// Stand-in for Citizens' net.citizensnpcs.api.npc.NPC: an NPC that spawns as an entity of its type (a
// player-like body for PLAYER, never counted among online players).
package net.citizensnpcs.api.npc;

import java.util.UUID;

import net.citizensnpcs.api.ai.Navigator;

import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.HumanEntity;

public class NPC {
    private final NPCRegistry registry;
    private final int id;
    private final UUID uniqueId = UUID.randomUUID();
    private final EntityType type;
    private final String name;
    private final Navigator navigator = new Navigator();
    private boolean protectedNpc = true;
    private Entity entity;
    private Location storedLocation;

    NPC(NPCRegistry registry, int id, EntityType type, String name) {
        this.registry = registry;
        this.id = id;
        this.type = type;
        this.name = name;
    }

    public int getId() {
        return id;
    }

    public UUID getUniqueId() {
        return uniqueId;
    }

    public String getName() {
        return name;
    }

    public void setProtected(boolean isProtected) {
        protectedNpc = isProtected;
        if (entity != null) {
            entity.setInvulnerable(isProtected);
        }
    }

    public boolean spawn(Location location) {
        if (isSpawned()) {
            return false;
        }
        entity = location.getWorld().spawnEntity(location, type);
        if (entity instanceof HumanEntity human) {
            human.setName(name);
        } else if (!name.isEmpty()) {
            entity.setCustomName(name);
        }
        entity.setInvulnerable(protectedNpc);
        storedLocation = location.clone();
        navigator.attach(entity);
        return true;
    }

    public boolean isSpawned() {
        return entity != null && entity.isValid();
    }

    public Entity getEntity() {
        return isSpawned() ? entity : null;
    }

    public Location getStoredLocation() {
        return isSpawned() ? entity.getLocation() : storedLocation;
    }

    public Navigator getNavigator() {
        return navigator;
    }

    public boolean despawn() {
        if (!isSpawned()) {
            return false;
        }
        storedLocation = entity.getLocation();
        entity.remove();
        entity = null;
        return true;
    }

    public void destroy() {
        despawn();
        registry.deregister(this);
    }
}
