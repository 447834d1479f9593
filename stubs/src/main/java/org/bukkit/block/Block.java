// Stand-in for org.bukkit.block.Block (Spigot 1.20.4 API): a view of one position of a World's sparse block map.
package org.bukkit.block;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.Ageable;
import org.bukkit.block.data.BlockData;
import org.bukkit.inventory.ItemStack;

public class Block {
    /** What a world keeps for a position that was set. */
    public static final class Stored {
        public final int x;
        public final int y;
        public final int z;
        public Material type = Material.AIR;
        public BlockData data = Material.AIR.createBlockData();
        public BlockState state;

        public Stored(int x, int y, int z) {
            this.x = x;
            this.y = y;
            this.z = z;
        }
    }

    private final World world;
    private final int x;
    private final int y;
    private final int z;

    public Block(World world, int x, int y, int z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public World getWorld() {
        return world;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getZ() {
        return z;
    }

    public Location getLocation() {
        return new Location(world, x, y, z);
    }

    public Chunk getChunk() {
        return world.getChunkAt(x >> 4, z >> 4);
    }

    public Material getType() {
        Stored stored = world.stored(x, y, z, false);
        return stored == null ? Material.AIR : stored.type;
    }

    public void setType(Material type) {
        // Nothing reacts to the change here, whereas Spigot's setType applies physics to
        // neighbouring blocks by default.
        Stored stored = world.stored(x, y, z, true);
        stored.type = type;
        stored.data = type.createBlockData();
        stored.state = null;
    }

    public BlockData getBlockData() {
        Stored stored = world.stored(x, y, z, false);
        return stored == null ? Material.AIR.createBlockData() : stored.data.clone();
    }

    public void setBlockData(BlockData data) {
        Stored stored = world.stored(x, y, z, true);
        if (stored.type != data.getMaterial()) {
            stored.state = null;
        }
        stored.type = data.getMaterial();
        stored.data = data.clone();
    }

    /** The block's state; signs and containers keep theirs with the block. */
    public BlockState getState() {
        Stored stored = world.stored(x, y, z, false);
        if (stored == null) {
            return new BlockState(this);
        }
        // Spigot hands out a fresh snapshot on each call, and edits to it take effect only after
        // update(). This stub keeps one state per stored position and returns that same object,
        // which setType or a change of material drops; a position never set gets a new, unkept
        // state on every call.
        if (stored.state == null) {
            String name = stored.type.name();
            if (name.endsWith("_SIGN")) {
                stored.state = new Sign(this);
            } else if (stored.type == Material.CHEST || stored.type == Material.TRAPPED_CHEST || stored.type == Material.BARREL) {
                stored.state = new Container(this);
            } else {
                stored.state = new BlockState(this);
            }
        }
        return stored.state;
    }

    public Block getRelative(BlockFace face) {
        return getRelative(face, 1);
    }

    public Block getRelative(BlockFace face, int distance) {
        return getRelative(face.getModX() * distance, face.getModY() * distance, face.getModZ() * distance);
    }

    public Block getRelative(int dx, int dy, int dz) {
        return world.getBlockAt(x + dx, y + dy, z + dz);
    }

    public boolean isEmpty() {
        return getType().isAir();
    }

    public boolean isLiquid() {
        return getType() == Material.WATER || getType() == Material.LAVA;
    }

    public boolean isPassable() {
        return !getType().isSolid();
    }

    public Biome getBiome() {
        return world.getBiome(x, y, z);
    }

    public void setBiome(Biome biome) {
        world.setBiome(x, y, z, biome);
    }

    /** 15 when nothing but air stands above the block, else 0 (no light spreads in the stand-in). */
    public byte getLightFromSky() {
        return world.getHighestBlockYAt(x, z) < y ? (byte) 15 : (byte) 0;
    }

    /** What breaking the block yields: a crop's produce when ripe (with seeds for wheat and beetroot), else its seed. */
    public Collection<ItemStack> getDrops() {
        List<ItemStack> drops = new ArrayList<>();
        Material type = getType();
        boolean ripe = getBlockData() instanceof Ageable ageable && ageable.getAge() == ageable.getMaximumAge();
        // The lists are fixed: a ripe carrot or potato always gives exactly 2, and ripe wheat
        // exactly one seed, where the game's loot tables give random counts.
        switch (type) {
            case WHEAT -> {
                if (ripe) {
                    drops.add(new ItemStack(Material.WHEAT));
                }
                drops.add(new ItemStack(Material.WHEAT_SEEDS));
            }
            case BEETROOTS -> {
                if (ripe) {
                    drops.add(new ItemStack(Material.BEETROOT));
                }
                drops.add(new ItemStack(Material.BEETROOT_SEEDS));
            }
            case CARROTS -> drops.add(new ItemStack(Material.CARROT, ripe ? 2 : 1));
            case POTATOES -> drops.add(new ItemStack(Material.POTATO, ripe ? 2 : 1));
            case MELON_STEM -> drops.add(new ItemStack(Material.MELON_SEEDS));
            case PUMPKIN_STEM -> drops.add(new ItemStack(Material.PUMPKIN_SEEDS));
            default -> {
                if (!type.isAir() && !isLiquid()) {
                    drops.add(new ItemStack(type));
                }
            }
        }
        return drops;
    }

    /** Turns the block into air; the stand-in drops nothing. */
    public boolean breakNaturally() {
        boolean wasBlock = !isEmpty();
        setType(Material.AIR);
        return wasBlock;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Block other && other.world == world && other.x == x && other.y == y && other.z == z;
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hash(world.getName(), x, y, z);
    }

    @Override
    public String toString() {
        return "Block{" + world.getName() + "," + x + "," + y + "," + z + ",type=" + getType() + "}";
    }
}
