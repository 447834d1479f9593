// Stand-in for org.bukkit.event.entity.ProjectileHitEvent (Spigot 1.20.4 API): a projectile hits something.
package org.bukkit.event.entity;

import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Projectile;

public class ProjectileHitEvent extends CancellableEntityEvent {
    private final Entity hitEntity;

    /**
     * The hit block and face are dropped; Bukkit keeps both.
     */
    public ProjectileHitEvent(Projectile projectile, Entity hitEntity, Block hitBlock, BlockFace hitFace) {
        super(projectile);
        this.hitEntity = hitEntity;
    }

    @Override
    public Projectile getEntity() {
        return (Projectile) entity;
    }

    public Entity getHitEntity() {
        return hitEntity;
    }
}
