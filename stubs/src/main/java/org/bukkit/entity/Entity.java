// Stand-in for org.bukkit.entity.Entity (Spigot 1.20.4 API): state of a thing in a world; no AI or physics.
package org.bukkit.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.metadata.MetadataValue;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.plugin.Plugin;
import org.bukkit.util.Vector;

/**
 * This is a class here, whereas in Bukkit Entity is an interface.
 */
public class Entity {
    private UUID uniqueId = UUID.randomUUID();
    private Location location;
    private Vector velocity = new Vector();
    private String customName;
    private boolean customNameVisible;
    private boolean persistent = true;
    private boolean silent;
    private boolean gravity = true;
    private boolean invulnerable;
    private boolean removed;
    private int fireTicks;
    private float fallDistance;
    private EntityDamageEvent lastDamageCause;
    private Entity vehicle;
    private final List<Entity> passengers = new ArrayList<>();
    private final PersistentDataContainer data = new PersistentDataContainer();
    private final Map<String, List<MetadataValue>> metadata = new HashMap<>();

    /** Where the world puts it (spawn, join). */
    public void place(Location at) {
        location = at;
    }

    /** An entity with a known id (a returning player, an NPC). */
    protected void setUniqueId(UUID id) {
        uniqueId = id;
    }

    public UUID getUniqueId() {
        return uniqueId;
    }

    public EntityType getType() {
        return EntityType.forClass(getClass());
    }

    /**
     * Without a custom name this gives the enum constant, such as ZOMBIE, whereas Bukkit gives the
     * readable type name.
     */
    public String getName() {
        return customName != null ? customName : getType().name();
    }

    public Location getLocation() {
        return location.clone();
    }

    public World getWorld() {
        return location.getWorld();
    }

    /**
     * This always succeeds. Bukkit returns false for an entity with passengers or one already
     * removed, and dismounts it from any vehicle first.
     */
    public boolean teleport(Location to) {
        World from = getWorld();
        if (to.getWorld() != null && to.getWorld() != from && from.getEntities().contains(this)) {
            from.removeEntity(this);
            to.getWorld().addEntity(this, to);
        }
        location = to.clone();
        if (location.getWorld() == null) {
            location.setWorld(from);
        }
        return true;
    }

    public void setRotation(float yaw, float pitch) {
        location.setYaw(yaw);
        location.setPitch(pitch);
    }

    /** Every entity is 1.8 blocks tall in the stand-in. */
    public double getHeight() {
        return 1.8;
    }

    public Vector getVelocity() {
        return velocity.clone();
    }

    /**
     * Non-finite components are accepted here, whereas Bukkit throws for them.
     */
    public void setVelocity(Vector velocity) {
        this.velocity = velocity.clone();
    }

    /**
     * This is judged by whether the block 0.01 below the feet is passable, not by the physics flag
     * Bukkit reads.
     */
    public boolean isOnGround() {
        return !getLocation().subtract(0, 0.01, 0).getBlock().isPassable();
    }

    public Collection<Entity> getNearbyEntities(double x, double y, double z) {
        Collection<Entity> found = getWorld().getNearbyEntities(getLocation(), x, y, z);
        found.remove(this);
        return found;
    }

    public String getCustomName() {
        return customName;
    }

    public void setCustomName(String name) {
        customName = name;
    }

    public boolean isCustomNameVisible() {
        return customNameVisible;
    }

    public void setCustomNameVisible(boolean visible) {
        customNameVisible = visible;
    }

    public void setPersistent(boolean persistent) {
        this.persistent = persistent;
    }

    public boolean isSilent() {
        return silent;
    }

    public void setSilent(boolean silent) {
        this.silent = silent;
    }

    public void setGravity(boolean gravity) {
        this.gravity = gravity;
    }

    public boolean isInvulnerable() {
        return invulnerable;
    }

    public void setInvulnerable(boolean invulnerable) {
        this.invulnerable = invulnerable;
    }

    public void setFireTicks(int ticks) {
        fireTicks = ticks;
    }

    public void setFallDistance(float distance) {
        fallDistance = distance;
    }

    public EntityDamageEvent getLastDamageCause() {
        return lastDamageCause;
    }

    public void setLastDamageCause(EntityDamageEvent event) {
        lastDamageCause = event;
    }

    public Entity getVehicle() {
        return vehicle;
    }

    public List<Entity> getPassengers() {
        return new ArrayList<>(passengers);
    }

    public boolean addPassenger(Entity passenger) {
        if (passenger.vehicle != null) {
            passenger.vehicle.removePassenger(passenger);
        }
        passengers.add(passenger);
        passenger.vehicle = this;
        return true;
    }

    public boolean removePassenger(Entity passenger) {
        passenger.vehicle = null;
        return passengers.remove(passenger);
    }

    public boolean leaveVehicle() {
        return vehicle != null && vehicle.removePassenger(this);
    }

    public PersistentDataContainer getPersistentDataContainer() {
        return data;
    }

    public void setMetadata(String key, MetadataValue value) {
        List<MetadataValue> values = metadata.computeIfAbsent(key, k -> new ArrayList<>());
        values.removeIf(v -> v.getOwningPlugin() == value.getOwningPlugin());
        values.add(value);
    }

    public boolean hasMetadata(String key) {
        return !metadata.getOrDefault(key, List.of()).isEmpty();
    }

    public void removeMetadata(String key, Plugin plugin) {
        List<MetadataValue> values = metadata.get(key);
        if (values != null) {
            values.removeIf(v -> v.getOwningPlugin() == plugin);
        }
    }

    /** Takes the entity out of its world. */
    public void remove() {
        removed = true;
        for (Entity passenger : getPassengers()) {
            removePassenger(passenger);
        }
        leaveVehicle();
        if (location != null) {
            getWorld().removeEntity(this);
        }
    }

    public boolean isDead() {
        return removed;
    }

    /**
     * Only removal or death counts here, whereas Bukkit also needs the entity's chunk loaded.
     */
    public boolean isValid() {
        return !isDead();
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{" + getName() + "}";
    }
}
