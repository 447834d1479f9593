// Stand-in for org.bukkit.event.entity.EntityDamageEvent (Spigot 1.20.4 API): an entity is about to be hurt.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;

public class EntityDamageEvent extends CancellableEntityEvent {
    public enum DamageCause {
        ENTITY_ATTACK, PROJECTILE, FALL, FIRE, FIRE_TICK, LAVA, BLOCK_EXPLOSION, ENTITY_EXPLOSION, MAGIC, POISON, CUSTOM
    }

    private final DamageCause cause;
    /**
     * There is no setDamage here, unlike Bukkit, so listeners cannot change the damage.
     */
    private double damage;

    public EntityDamageEvent(Entity damagee, DamageCause cause, double damage) {
        super(damagee);
        this.cause = cause;
        this.damage = damage;
    }

    public DamageCause getCause() {
        return cause;
    }

    public double getDamage() {
        return damage;
    }
}
