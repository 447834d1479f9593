// Stand-in for org.bukkit.entity.Creeper (Spigot 1.20.4 API): a creeper.
package org.bukkit.entity;

/**
 * There is no isPowered or getMaxFuseTicks here, unlike Spigot.
 */
public class Creeper extends Monster {
    private int explosionRadius = 3;
    private int maxFuseTicks = 30;
    private boolean powered = false;

    public int getExplosionRadius() {
        return explosionRadius;
    }

    public void setExplosionRadius(int explosionRadius) {
        this.explosionRadius = explosionRadius;
    }

    public void setMaxFuseTicks(int maxFuseTicks) {
        this.maxFuseTicks = maxFuseTicks;
    }

    public void setPowered(boolean powered) {
        this.powered = powered;
    }
}
