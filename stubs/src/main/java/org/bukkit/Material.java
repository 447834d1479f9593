// Stand-in for org.bukkit.Material (Spigot 1.20.4 API): the materials the plugin and the stand-in name, with
// whether each is a block, solid, its stack size and, for crops, the maximum age.
package org.bukkit;

import org.bukkit.block.data.Ageable;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.type.SculkShrieker;
import org.bukkit.block.data.type.WallSign;

/**
 * Only the constants listed here exist, so valueOf with any other Bukkit material name throws.
 */
public enum Material {
    AIR(Kind.PASSABLE, 64, 0),
    CAVE_AIR(Kind.PASSABLE, 64, 0),
    LAVA(Kind.PASSABLE, 64, 0),
    OAK_SAPLING(Kind.PASSABLE, 64, 0),
    OAK_SIGN(Kind.PASSABLE, 64, 0),
    OAK_WALL_SIGN(Kind.PASSABLE, 64, 0),
    SNOW(Kind.PASSABLE, 64, 0),
    TORCH(Kind.PASSABLE, 64, 0),
    WATER(Kind.PASSABLE, 64, 0),
    BARREL(Kind.SOLID, 64, 0),
    BARRIER(Kind.SOLID, 64, 0),
    BEDROCK(Kind.SOLID, 64, 0),
    BELL(Kind.SOLID, 64, 0),
    BLAST_FURNACE(Kind.SOLID, 64, 0),
    CARVED_PUMPKIN(Kind.SOLID, 64, 0),
    CHEST(Kind.SOLID, 64, 0),
    CHISELED_DEEPSLATE(Kind.SOLID, 64, 0),
    COBBLESTONE(Kind.SOLID, 64, 0),
    CRAFTING_TABLE(Kind.SOLID, 64, 0),
    CRIMSON_NYLIUM(Kind.SOLID, 64, 0),
    DEEPSLATE(Kind.SOLID, 64, 0),
    DIRT(Kind.SOLID, 64, 0),
    ENDER_CHEST(Kind.SOLID, 64, 0),
    FARMLAND(Kind.SOLID, 64, 0),
    FURNACE(Kind.SOLID, 64, 0),
    GRASS_BLOCK(Kind.SOLID, 64, 0),
    GRAVEL(Kind.SOLID, 64, 0),
    HAY_BLOCK(Kind.SOLID, 64, 0),
    MELON(Kind.SOLID, 64, 0),
    NETHERRACK(Kind.SOLID, 64, 0),
    OAK_DOOR(Kind.SOLID, 64, 0),
    OAK_LEAVES(Kind.SOLID, 64, 0),
    OAK_LOG(Kind.SOLID, 64, 0),
    OAK_PLANKS(Kind.SOLID, 64, 0),
    OBSIDIAN(Kind.SOLID, 64, 0),
    PUMPKIN(Kind.SOLID, 64, 0),
    RED_CONCRETE(Kind.SOLID, 64, 0),
    SAND(Kind.SOLID, 64, 0),
    SCULK(Kind.SOLID, 64, 0),
    SCULK_CATALYST(Kind.SOLID, 64, 0),
    SCULK_SENSOR(Kind.SOLID, 64, 0),
    SCULK_SHRIEKER(Kind.SOLID, 64, 0),
    SMOKER(Kind.SOLID, 64, 0),
    SNOW_BLOCK(Kind.SOLID, 64, 0),
    SOUL_SAND(Kind.SOLID, 64, 0),
    STONE(Kind.SOLID, 64, 0),
    TRAPPED_CHEST(Kind.SOLID, 64, 0),
    WHEAT(Kind.PASSABLE, 64, 7),
    CARROTS(Kind.PASSABLE, 64, 7),
    POTATOES(Kind.PASSABLE, 64, 7),
    BEETROOTS(Kind.PASSABLE, 64, 3),
    MELON_STEM(Kind.PASSABLE, 64, 7),
    PUMPKIN_STEM(Kind.PASSABLE, 64, 7),
    APPLE(Kind.ITEM, 64, 0),
    ARROW(Kind.ITEM, 64, 0),
    BEETROOT(Kind.ITEM, 64, 0),
    BEETROOT_SEEDS(Kind.ITEM, 64, 0),
    BLAZE_ROD(Kind.ITEM, 64, 0),
    BONE(Kind.ITEM, 64, 0),
    BOOK(Kind.ITEM, 64, 0),
    CARROT(Kind.ITEM, 64, 0),
    ECHO_SHARD(Kind.ITEM, 64, 0),
    ENCHANTED_GOLDEN_APPLE(Kind.ITEM, 64, 0),
    GOLDEN_APPLE(Kind.ITEM, 64, 0),
    GUNPOWDER(Kind.ITEM, 64, 0),
    IRON_INGOT(Kind.ITEM, 64, 0),
    MELON_SEEDS(Kind.ITEM, 64, 0),
    MELON_SLICE(Kind.ITEM, 64, 0),
    NAME_TAG(Kind.ITEM, 64, 0),
    POTATO(Kind.ITEM, 64, 0),
    PUMPKIN_SEEDS(Kind.ITEM, 64, 0),
    REDSTONE(Kind.ITEM, 64, 0),
    ROTTEN_FLESH(Kind.ITEM, 64, 0),
    SLIME_BALL(Kind.ITEM, 64, 0),
    WHEAT_SEEDS(Kind.ITEM, 64, 0),
    WRITTEN_BOOK(Kind.ITEM, 16, 0),
    BOW(Kind.ITEM, 1, 0),
    DIAMOND_AXE(Kind.ITEM, 1, 0),
    DIAMOND_SWORD(Kind.ITEM, 1, 0),
    FLINT_AND_STEEL(Kind.ITEM, 1, 0),
    GOLDEN_AXE(Kind.ITEM, 1, 0),
    GOLDEN_BOOTS(Kind.ITEM, 1, 0),
    GOLDEN_CHESTPLATE(Kind.ITEM, 1, 0),
    GOLDEN_HELMET(Kind.ITEM, 1, 0),
    GOLDEN_LEGGINGS(Kind.ITEM, 1, 0),
    IRON_AXE(Kind.ITEM, 1, 0),
    IRON_SWORD(Kind.ITEM, 1, 0),
    NETHERITE_AXE(Kind.ITEM, 1, 0),
    NETHERITE_HELMET(Kind.ITEM, 1, 0),
    NETHERITE_SWORD(Kind.ITEM, 1, 0),
    SPLASH_POTION(Kind.ITEM, 1, 0),
    STONE_AXE(Kind.ITEM, 1, 0),
    WOODEN_AXE(Kind.ITEM, 1, 0),
    WRITABLE_BOOK(Kind.ITEM, 1, 0);

    private enum Kind {
        ITEM, SOLID, PASSABLE
    }

    private final Kind kind;
    private final int maxStackSize;
    private final int maximumAge;

    Material(Kind kind, int maxStackSize, int maximumAge) {
        this.kind = kind;
        this.maxStackSize = maxStackSize;
        this.maximumAge = maximumAge;
    }

    public boolean isSolid() {
        return kind == Kind.SOLID;
    }

    public boolean isAir() {
        return this == AIR || this == CAVE_AIR;
    }

    public int getMaxStackSize() {
        return maxStackSize;
    }

    /**
     * Only ageable crops, the wall sign and the sculk shrieker get a specific data type. Every
     * other material, items included, gets plain BlockData, whereas Bukkit gives each block its
     * own subtype, such as Chest or Door, and rejects non-block materials.
     */
    public BlockData createBlockData() {
        if (maximumAge > 0) {
            return new Ageable(this, maximumAge);
        }
        if (this == OAK_WALL_SIGN) {
            return new WallSign(this);
        }
        if (this == SCULK_SHRIEKER) {
            return new SculkShrieker(this);
        }
        return new BlockData(this);
    }
}
