// Stand-in for org.bukkit.Particle (Spigot 1.20.4 API): the particles the plugin spawns (the stand-in shows none).
package org.bukkit;

public enum Particle {
    ASH, BLOCK_CRACK, CAMPFIRE_COSY_SMOKE, CLOUD, CRIT_MAGIC, DRIP_LAVA, EXPLOSION_HUGE, EXPLOSION_LARGE, FLAME,
    HEART, ITEM_CRACK, LAVA, PORTAL, REDSTONE, SCULK_CHARGE, SCULK_CHARGE_POP, SCULK_SOUL, SMOKE_LARGE,
    SMOKE_NORMAL, SONIC_BOOM, SOUL, SOUL_FIRE_FLAME, SWEEP_ATTACK, VILLAGER_ANGRY, VILLAGER_HAPPY;

    /** Colour and size of a REDSTONE particle. */
    public static class DustOptions {
        public DustOptions(Color color, float size) {
        }
    }
}
