// Stand-in for org.bukkit.entity.TNTPrimed (Spigot 1.20.4 API): lit TNT.
package org.bukkit.entity;

public class TNTPrimed extends Entity {
    private int fuseTicks = 80;
    private float yield = 4;

    public void setFuseTicks(int fuseTicks) {
        this.fuseTicks = fuseTicks;
    }

    public float getYield() {
        return yield;
    }

    public void setYield(float yield) {
        this.yield = yield;
    }

    /**
     * Only stored: there is no isIncendiary here, unlike Bukkit.
     */
    private boolean incendiary;

    public void setIsIncendiary(boolean incendiary) {
        this.incendiary = incendiary;
    }
}
