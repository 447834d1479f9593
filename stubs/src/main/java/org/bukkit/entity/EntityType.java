// Stand-in for org.bukkit.entity.EntityType (Spigot 1.20.4 API): each type with the stand-in class it spawns.
package org.bukkit.entity;

public enum EntityType {
    PLAYER(Player.class), ZOMBIE(Zombie.class), ZOMBIE_VILLAGER(ZombieVillager.class), ZOMBIFIED_PIGLIN(PigZombie.class),
    SKELETON(Skeleton.class), STRAY(Stray.class), CREEPER(Creeper.class), ENDERMAN(Enderman.class), BLAZE(Blaze.class),
    SILVERFISH(Silverfish.class), PILLAGER(Pillager.class), EVOKER(Evoker.class), COW(Cow.class), PIG(Pig.class),
    SHEEP(Sheep.class), CHICKEN(Chicken.class), CAT(Cat.class), VILLAGER(Villager.class), SQUID(Squid.class),
    IRON_GOLEM(IronGolem.class), SLIME(Slime.class), ARMOR_STAND(ArmorStand.class), PRIMED_TNT(TNTPrimed.class),
    EXPERIENCE_ORB(ExperienceOrb.class), DROPPED_ITEM(Item.class), LIGHTNING(LightningStrike.class), ARROW(Arrow.class),
    FIREBALL(Fireball.class), SMALL_FIREBALL(SmallFireball.class), SPLASH_POTION(ThrownPotion.class), UNKNOWN(null);

    private final Class<? extends Entity> entityClass;

    EntityType(Class<? extends Entity> entityClass) {
        this.entityClass = entityClass;
    }

    public Class<? extends Entity> getEntityClass() {
        return entityClass;
    }

    /** The type whose class the entity is, or the nearest one it extends. */
    public static EntityType forClass(Class<?> type) {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            for (EntityType entityType : values()) {
                if (entityType.entityClass == c) {
                    return entityType;
                }
            }
        }
        return UNKNOWN;
    }
}
