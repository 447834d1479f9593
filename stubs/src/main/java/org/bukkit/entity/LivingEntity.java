// Stand-in for org.bukkit.entity.LivingEntity (Spigot 1.20.4 API): health, attributes, potion effects and
// equipment; damage() lowers health, and at 0 the entity is dead and leaves its world.
package org.bukkit.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.Location;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.block.Block;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.projectiles.ProjectileSource;
import org.bukkit.util.Vector;

public class LivingEntity extends Entity implements ProjectileSource {
    private final Map<Attribute, AttributeInstance> attributes = new EnumMap<>(Attribute.class);
    private final Map<PotionEffectType, PotionEffect> effects = new LinkedHashMap<>();
    private final EntityEquipment equipment = new EntityEquipment();
    private double health = 20.0;
    private boolean ai = true;
    private boolean collidable = true;
    private boolean removeWhenFarAway = true;
    private boolean canPickupItems;
    private Player killer;

    public AttributeInstance getAttribute(Attribute attribute) {
        // Any attribute is created on first request, so this never returns null, whereas Bukkit
        // returns null for attributes the entity type lacks.
        return attributes.computeIfAbsent(attribute, AttributeInstance::new);
    }

    public double getHealth() {
        return health;
    }

    public void setHealth(double health) {
        double max = getAttribute(Attribute.GENERIC_MAX_HEALTH).getValue();
        if (health < 0 || health > max) {
            throw new IllegalArgumentException("Health must be between 0 and " + max + "(" + health + ")");
        }
        this.health = health;
        if (health == 0) {
            remove();
        }
    }

    public double getMaxHealth() {
        return getAttribute(Attribute.GENERIC_MAX_HEALTH).getValue();
    }

    public void damage(double amount) {
        damage(amount, null);
    }

    /** Lowers health unless invulnerable; a player's hit makes them the killer. */
    public void damage(double amount, Entity source) {
        if (isInvulnerable() || isDead()) {
            return;
        }
        if (source instanceof Player player) {
            killer = player;
        }
        // No damage event, armour or invulnerability time applies here. Health simply drops,
        // floored at 0.
        health = Math.max(0, health - amount);
        if (health == 0) {
            remove();
        }
    }

    public void attack(Entity target) {
        if (target instanceof LivingEntity living) {
            living.damage(getAttribute(Attribute.GENERIC_ATTACK_DAMAGE).getValue(), this);
        }
    }

    public Player getKiller() {
        return killer;
    }

    @Override
    public boolean isDead() {
        return super.isDead() || health <= 0;
    }

    public boolean addPotionEffect(PotionEffect effect) {
        effects.put(effect.getType(), effect);
        return true;
    }

    public boolean hasPotionEffect(PotionEffectType type) {
        return effects.containsKey(type);
    }

    public PotionEffect getPotionEffect(PotionEffectType type) {
        return effects.get(type);
    }

    public void removePotionEffect(PotionEffectType type) {
        effects.remove(type);
    }

    public Collection<PotionEffect> getActivePotionEffects() {
        return new ArrayList<>(effects.values());
    }

    public EntityEquipment getEquipment() {
        return equipment;
    }

    public boolean hasAI() {
        return ai;
    }

    public void setAI(boolean ai) {
        this.ai = ai;
    }

    public void setCollidable(boolean collidable) {
        this.collidable = collidable;
    }

    public void setRemoveWhenFarAway(boolean remove) {
        removeWhenFarAway = remove;
    }

    public void setCanPickupItems(boolean pickup) {
        canPickupItems = pickup;
    }

    /**
     * Fixed for every type here, whereas in Bukkit it depends on the entity.
     */
    public double getEyeHeight() {
        return 1.62;
    }

    public Location getEyeLocation() {
        Location eye = getLocation().add(0, getEyeHeight(), 0);
        return eye;
    }

    /** True when no solid block stands on the straight line between the two pairs of eyes. */
    public boolean hasLineOfSight(Entity other) {
        Location from = getEyeLocation();
        Location to = other instanceof LivingEntity living ? living.getEyeLocation() : other.getLocation();
        if (from.getWorld() != to.getWorld()) {
            return false;
        }
        double distance = from.distance(to);
        Vector step = to.toVector().subtract(from.toVector()).normalize().multiply(0.25);
        Location at = from.clone();
        // Samples a point every 0.25 blocks with no range cap, whereas Bukkit ray-traces block
        // shapes and returns false beyond 128 blocks.
        for (double walked = 0; walked < distance; walked += 0.25) {
            Block block = at.getBlock();
            if (block.getType().isSolid()) {
                return false;
            }
            at.add(step);
        }
        return true;
    }
}
