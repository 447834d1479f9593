// Stand-in for org.bukkit.event.entity.PotionSplashEvent (Spigot 1.20.4 API): a thrown potion splashes.
package org.bukkit.event.entity;

import java.util.Collection;
import java.util.Map;

import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.ThrownPotion;

public class PotionSplashEvent extends CancellableEntityEvent {
    private final Map<LivingEntity, Double> affected;

    public PotionSplashEvent(ThrownPotion potion, Map<LivingEntity, Double> affectedEntities) {
        super(potion);
        this.affected = affectedEntities;
    }

    public ThrownPotion getPotion() {
        return (ThrownPotion) entity;
    }

    @Override
    public ThrownPotion getEntity() {
        return (ThrownPotion) entity;
    }

    public Collection<LivingEntity> getAffectedEntities() {
        // Gives a live view of the map's keys; Bukkit returns a new list.
        return affected.keySet();
    }
}
