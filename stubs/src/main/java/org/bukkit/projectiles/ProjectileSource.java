// Stand-in for org.bukkit.projectiles.ProjectileSource (Spigot 1.20.4 API): whatever can shoot a projectile.
package org.bukkit.projectiles;

public interface ProjectileSource {
}
