// Stand-in for org.bukkit.entity.Fireball (Spigot 1.20.4 API): a fireball.
package org.bukkit.entity;

import org.bukkit.util.Vector;

public class Fireball extends Projectile {
    private float yield = 1;
    private Vector direction = new Vector();

    public float getYield() {
        return yield;
    }

    public void setYield(float yield) {
        this.yield = yield;
    }

    public Vector getDirection() {
        return direction;
    }

    public void setDirection(Vector direction) {
        this.direction = direction;
    }

    private boolean incendiary;

    public void setIsIncendiary(boolean incendiary) {
        this.incendiary = incendiary;
    }
}
