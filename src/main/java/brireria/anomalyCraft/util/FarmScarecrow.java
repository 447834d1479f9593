/*
 * Drives a Bukkit Enderman as a still scarecrow that harvests ripe crops around it and stores the
 * produce. The constructor resolves the owner and sets the mob's flags. startScarecrowBehavior
 * then schedules a once-per-second task that calls scanAndHarvestCrops every tenth run. While the
 * buffer holds items, the same task tries every fifth run to move them into the nearest container
 * with a free slot. Harvested drops collect in the shared itemBuffer; depositItems empties it into
 * a container, and dropItemsOnGround spills it at the mob when no container is found or the task
 * is stopped.
 */
package brireria.anomalyCraft.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.Container;
import org.bukkit.block.data.Ageable;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Enderman;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;

public class FarmScarecrow {
    private final JavaPlugin plugin;
    /**
     * Not final so setScarecrowMob can point this instance at another entity; the running task
     * reads this field on every run, so a swap takes effect on its next run.
     */
    private Enderman scarecrowMob;
    /**
     * Cached owner, possibly null; getOwner refills it from the mob's persistent data when it is
     * null or offline.
     */
    private Player owner;
    /**
     * Key under which the owner's UUID is stored as a string in the mob's persistent data
     * container.
     */
    private final NamespacedKey farmScarecrowKey;

    /**
     * Handle of the repeating task, kept so a restart or stop can cancel it; null before the first
     * start and after a stop.
     */
    private BukkitTask behaviorTask;

    private static final int SEARCH_RADIUS = 35;
    /**
     * Holds 1225.0 and is compared against distanceSquared, so the crop scan needs no square root;
     * an offset of x=25, z=25, y=0 gives 1250 and falls outside.
     */
    private static final double SEARCH_RADIUS_SQUARED = SEARCH_RADIUS * SEARCH_RADIUS; // Used for efficient distance checks
    private static final long DEPOSIT_CHECK_DELAY_TICKS = 100; // Delay for depositing items (5 seconds)

    /**
     * Divided by 20 in the task, this gives a crop scan every 10 runs of the one-second timer.
     */
    private static final long SCAN_CROPS_CHECK_DELAY_TICKS = 200; // Delay for scanning the area for crops (10 seconds)

    /**
     * Harvested drops waiting for deposit; similar items are merged up to their max stack size, so
     * entries are stacks rather than single items.
     */
    private final List<ItemStack> itemBuffer = new ArrayList<>();

    public FarmScarecrow(JavaPlugin plugin, Enderman scarecrowMob, Player owner, NamespacedKey farmScarecrowKey) {
        this.plugin = plugin;
        this.scarecrowMob = scarecrowMob;
        this.farmScarecrowKey = farmScarecrowKey;
        plugin.getLogger().info("DEBUG: FarmScarecrow constructor called for " + (scarecrowMob != null ? scarecrowMob.getUniqueId() : "NULL MOB") + ". Owner: " + (owner != null ? owner.getName() : "NULL"));

        // An online player passed in wins; otherwise the owner is looked up from the UUID stored
        // on the mob, and getPlayer yields null while that player is offline.
        if (owner != null && owner.isOnline()) {
            this.owner = owner;
        } else if (scarecrowMob != null) {
            PersistentDataContainer data = scarecrowMob.getPersistentDataContainer();
            if (data.has(farmScarecrowKey, PersistentDataType.STRING)) {
                // A stored value that is not a UUID string makes UUID.fromString throw
                // IllegalArgumentException out of the constructor.
                UUID ownerUUID = UUID.fromString(data.get(farmScarecrowKey, PersistentDataType.STRING));
                this.owner = plugin.getServer().getPlayer(ownerUUID);
                plugin.getLogger().info("DEBUG: FarmScarecrow constructor - Owner resolved from NBT: " + (this.owner != null ? this.owner.getName() : "NULL"));
            } else {
                plugin.getLogger().warning("WARN: FarmScarecrow constructor - No owner provided and no NBT owner found for " + scarecrowMob.getUniqueId());
            }
        } else {
            plugin.getLogger().warning("WARN: FarmScarecrow constructor - scarecrowMob was null, cannot resolve owner from NBT.");
        }

        // These flags keep the mob from despawning when players are far away and stop it acting on
        // its own; they are applied to whatever mob is passed in.
        if (scarecrowMob != null) {
            scarecrowMob.setPersistent(true);
            scarecrowMob.setRemoveWhenFarAway(false);
            scarecrowMob.setAI(false); // Disable default Enderman AI
            scarecrowMob.setInvulnerable(false); // MUST BE FALSE TO TAKE DAMAGE!
            scarecrowMob.setCanPickupItems(false); // Scarecrow does not pick up items from ground (only manages its buffer)
            scarecrowMob.setCarriedBlock(null); // Ensure it's not holding any blocks

            scarecrowMob.setCustomNameVisible(true);
            if (scarecrowMob.getCustomName() == null || !scarecrowMob.getCustomName().equals(ChatColor.GOLD + "Scarecrow")) {
                scarecrowMob.setCustomName(ChatColor.GOLD + "Scarecrow");
            }

        } else {
            plugin.getLogger().severe("ERROR: FarmScarecrow constructor called with null scarecrowMob!");
        }
    }

    public Enderman getScarecrowMob() {
        return scarecrowMob;
    }

    public void setScarecrowMob(Enderman scarecrowMob) {
        this.scarecrowMob = scarecrowMob;
        plugin.getLogger().info("DEBUG: setScarecrowMob called for " + (scarecrowMob != null ? scarecrowMob.getUniqueId() : "NULL") + ". Updated internal mob reference.");
    }

    public Player getOwner() {
        // Re-resolves on every call while the cached owner is null or offline, so an owner who
        // logs back in is found on the next call; without the key the null or offline value is
        // returned as is.
        if ((owner == null || !owner.isOnline()) && scarecrowMob != null) {
            PersistentDataContainer data = scarecrowMob.getPersistentDataContainer();
            if (data.has(farmScarecrowKey, PersistentDataType.STRING)) {
                UUID ownerUUID = UUID.fromString(data.get(farmScarecrowKey, PersistentDataType.STRING));
                this.owner = plugin.getServer().getPlayer(ownerUUID);
            }
        }
        return owner;
    }

    public JavaPlugin getPlugin() {
        return plugin;
    }

    public static int getSearchRadius() {
        return SEARCH_RADIUS;
    }

    public static double getSearchRadiusSquared() {
        return SEARCH_RADIUS_SQUARED;
    }

    public void startScarecrowBehavior() {
        // Starting twice cancels the old timer first, so one behavior task drives this instance;
        // the new task's counter starts again at zero.
        if (behaviorTask != null && !behaviorTask.isCancelled()) {
            plugin.getLogger().info("Scarecrow behavior task was already running for " + scarecrowMob.getUniqueId() + ". Restarting.");
            behaviorTask.cancel();
        }

        behaviorTask = new BukkitRunnable() {
            // Counts runs, not game ticks: runs are 20 ticks apart, so n runs are about n seconds.
            int tickCounter = 0; // Counter for tasks executing at different intervals

            @Override
            public void run() {
                // Each of these checks cancels the task for good; nothing here restarts it, so
                // startScarecrowBehavior must be called again once the mob is valid and loaded.
                if (scarecrowMob == null) {
                    plugin.getLogger().warning("Scarecrow mob is null! Cancelling behavior task for unknown scarecrow.");
                    cancel();
                    return;
                }
                if (scarecrowMob.isDead()) {
                    plugin.getLogger().info("Scarecrow " + scarecrowMob.getUniqueId() + " is dead. Cancelling behavior task.");
                    cancel();
                    return;
                }
                if (!scarecrowMob.isValid()) {
                    plugin.getLogger().info("Scarecrow " + scarecrowMob.getUniqueId() + " is not valid. Cancelling behavior task.");
                    cancel();
                    return;
                }
                if (!scarecrowMob.getLocation().getChunk().isLoaded()) {
                    plugin.getLogger().info("Scarecrow " + scarecrowMob.getUniqueId() + " chunk is not loaded. Cancelling behavior task.");
                    cancel();
                    return;
                }

                // Reapplied every run, keeping the mob without AI and empty-handed even if these
                // are changed elsewhere between runs.
                scarecrowMob.setAI(false);
                scarecrowMob.setCarriedBlock(null);

                // All logic should run on the main thread.
                // Task for depositing items every 5 seconds (100 ticks)
                if (!itemBuffer.isEmpty() && (tickCounter % (DEPOSIT_CHECK_DELAY_TICKS / 20) == 0)) { // Runs on the 5-second mark, tickCounter * 20 ticks
                    Container targetChest = findNearbyChest(scarecrowMob.getLocation(), SEARCH_RADIUS);
                    if (targetChest != null) {
                        depositItems(targetChest);
                    } else {
                        plugin.getLogger().warning("Scarecrow " + scarecrowMob.getUniqueId() + ": chest not found to deposit items. Dropping on the ground.");
                        // dropItemsOnGround already removes what it drops from itemBuffer; the
                        // clear also covers the case where it returned without dropping.
                        dropItemsOnGround(itemBuffer); // Drop items if chest not found
                        itemBuffer.clear();
                    }
                }

                // Task for scanning the area for crops every 10 seconds (200 ticks)
                if (tickCounter % (SCAN_CROPS_CHECK_DELAY_TICKS / 20) == 0) {
                    // Also fires on the very first run, since the counter starts at 0.
                    scanAndHarvestCrops();
                }

                // Randomly rotate the scarecrow for a more "living" effect
                if (tickCounter % 200 == 0) { // About every 200 seconds
                    // Turns the yaw by a random amount in [-30, 30) degrees from its current value
                    // and levels the pitch to 0.
                    scarecrowMob.setRotation(scarecrowMob.getLocation().getYaw() + (float)(Math.random() * 60 - 30), 0);
                }

                tickCounter++;
            }
        }.runTaskTimer(plugin, 0L, 20L); // Task runs every second (20 ticks).
        plugin.getLogger().info("Scarecrow behavior task started for " + scarecrowMob.getUniqueId());
    }

    public void stopScarecrowBehavior() {
        // Acts only when a live task exists; a buffer left over while no task is running is not
        // dropped here.
        if (behaviorTask != null && !behaviorTask.isCancelled()) {
            behaviorTask.cancel();
            behaviorTask = null;
            plugin.getLogger().info("Scarecrow behavior task stopped for " + scarecrowMob.getUniqueId());
            if (!itemBuffer.isEmpty()) {
                plugin.getLogger().info("Dropping " + itemBuffer.size() + " items from scarecrow's buffer " + scarecrowMob.getUniqueId() + " on stop.");
                // The buffer is spilled at the mob, since nothing deposits it once the task is
                // gone.
                dropItemsOnGround(itemBuffer);
                itemBuffer.clear();
            }
        }
    }

    public void harvestCrop(Block cropBlock) {
        // Returns quietly for a missing or invalid mob, a null block or an unloaded chunk, so
        // scheduled harvests that outlive the mob do nothing.
        if (scarecrowMob == null || !scarecrowMob.isValid() || cropBlock == null || !cropBlock.getChunk().isLoaded()) {
            return;
        }

        BlockData blockData = cropBlock.getBlockData();
        if (blockData instanceof Ageable) {
            Ageable ageable = (Ageable) blockData;
            // Only these four crops are taken, and only at full age; scanAndHarvestCrops schedules
            // any fully grown Ageable, and others are ignored here.
            if (ageable.getAge() == ageable.getMaximumAge() && List.of(Material.WHEAT, Material.CARROTS, Material.POTATOES, Material.BEETROOTS).contains(cropBlock.getType())) {
                // Drops are taken before the block is cleared, so they come from the ripe state.
                Collection<ItemStack> drops = cropBlock.getDrops();
                Material seedType = null;

                // The replant type comes from the first drop that is a seed item: a wheat harvest
                // listing WHEAT then WHEAT_SEEDS skips the first and picks WHEAT from the second.
                // If no drop matches, seedType stays null and nothing is replanted.
                for (ItemStack drop : drops) {
                    if (drop.getType() == Material.WHEAT_SEEDS) {
                        seedType = Material.WHEAT;
                        break;
                    } else if (drop.getType() == Material.CARROT) {
                        seedType = Material.CARROTS;
                        break;
                    } else if (drop.getType() == Material.POTATO) {
                        seedType = Material.POTATOES;
                        break;
                    } else if (drop.getType() == Material.BEETROOT_SEEDS) {
                        seedType = Material.BEETROOTS;
                        break;
                    } else if (drop.getType() == Material.MELON_SLICE || drop.getType() == Material.MELON_SEEDS) {
                        seedType = Material.MELON_STEM;
                        break;
                    } else if (drop.getType() == Material.PUMPKIN || drop.getType() == Material.PUMPKIN_SEEDS) {
                        seedType = Material.PUMPKIN_STEM;
                        break;
                    }
                }

                // Cleared first, so the spot stays air unless the replant below happens.
                cropBlock.setType(Material.AIR);

                Block blockBelow = cropBlock.getRelative(BlockFace.DOWN);
                // Replanting needs farmland directly beneath and a known seed type; otherwise the
                // crop is simply removed.
                if (blockBelow != null && blockBelow.getChunk().isLoaded() && blockBelow.getType() == Material.FARMLAND && seedType != null) {
                    cropBlock.setType(seedType);
                    if (cropBlock.getBlockData() instanceof Ageable) {
                        Ageable newCropAgeable = (Ageable) cropBlock.getBlockData();
                        // Age is set to 0 explicitly so the replanted crop starts at its first
                        // stage.
                        newCropAgeable.setAge(0);
                        cropBlock.setBlockData(newCropAgeable);
                    }
                }

                // Every drop goes into the buffer; nothing is dropped into the world here.
                drops.forEach(this::addItemToScarecrowBuffer);

                scarecrowMob.getWorld().playSound(scarecrowMob.getLocation(), Sound.BLOCK_CROP_BREAK, 0.7f, 1.0f);
                // The 0.5 offsets centre the particles in the harvested block.
                scarecrowMob.getWorld().spawnParticle(Particle.VILLAGER_HAPPY, cropBlock.getLocation().add(0.5, 0.5, 0.5), 5, 0.2, 0.2, 0.2);
            }
        }
    }

    /**
     * Tops up existing similar stacks that have room, then appends a clone of what is left.
     * Example: 60 wheat buffered with max 64 and 10 incoming moves 4 into that stack, making 64,
     * and adds a new stack of 6. The incoming stack's amount is lowered as it goes.
     */
    private void addItemToScarecrowBuffer(ItemStack item) {
        if (item == null || item.getAmount() <= 0) return;
        for (ItemStack bufferedItem : itemBuffer) {
            if (bufferedItem.isSimilar(item) && bufferedItem.getAmount() < bufferedItem.getMaxStackSize()) {
                int amountToTransfer = Math.min(item.getAmount(), bufferedItem.getMaxStackSize() - bufferedItem.getAmount());
                bufferedItem.setAmount(bufferedItem.getAmount() + amountToTransfer);
                item.setAmount(item.getAmount() - amountToTransfer);
                if (item.getAmount() == 0) return;
            }
        }
        if (item.getAmount() > 0) {
            // Cloned so the buffer does not share the ItemStack handed in.
            itemBuffer.add(item.clone());
        }
    }

    /**
     * Scans a full cube of side 2*radius+1, 71 for the default 35, skipping unloaded chunks, and
     * returns the closest block whose state is any Container, not only a chest, with at least one
     * empty slot, or null if there is none. On equal distance the first found is kept, because the
     * comparison is strict.
     */
    private Container findNearbyChest(Location center, int radius) {
        Container nearestChest = null;
        double minDistanceSq = Double.MAX_VALUE;

        for (int x = -radius; x <= radius; x++) {
            for (int y = -radius; y <= radius; y++) {
                for (int z = -radius; z <= radius; z++) {
                    Location checkLoc = center.clone().add(x, y, z);
                    if (!checkLoc.getChunk().isLoaded()) continue;
                    Block block = checkLoc.getBlock();
                    if (block.getState() instanceof Container) {
                        Container container = (Container) block.getState();
                        // firstEmpty is -1 when no slot is empty, so a container whose slots all
                        // hold partial stacks is passed over even if matching items would still
                        // fit.
                        if (container.getInventory().firstEmpty() != -1) {
                            double distanceSq = block.getLocation().distanceSquared(center);
                            if (distanceSq < minDistanceSq) {
                                minDistanceSq = distanceSq;
                                nearestChest = container;
                            }
                        }
                    }
                }
            }
        }
        return nearestChest;
    }

    private void depositItems(Container chest) {
        if (itemBuffer.isEmpty()) return;
        // The block's state is read again, so a container broken since it was found is caught; the
        // buffer is then dropped instead.
        if (chest == null || !chest.getChunk().isLoaded() || !(chest.getBlock().getState() instanceof Container)) {
            plugin.getLogger().warning("Attempted to deposit items to an invalid or unloaded chest. Dropping items.");
            dropItemsOnGround(itemBuffer);
            itemBuffer.clear();
            return;
        }

        // Works on a copy so itemBuffer can be cleared and then refilled with only the leftovers
        // that addItem returns.
        List<ItemStack> itemsToProcess = new ArrayList<>(itemBuffer);
        itemBuffer.clear();

        for (ItemStack item : itemsToProcess) {
            if (item == null || item.getAmount() <= 0) continue;
            // Need to get the inventory from the state object
            Map<Integer, ItemStack> remaining = chest.getInventory().addItem(item);
            if (!remaining.isEmpty()) {
                remaining.values().forEach(itemBuffer::add);
                plugin.getLogger().warning("Scarecrow " + scarecrowMob.getUniqueId() + ": chest is full, " + leftoverAmount(remaining) + " items remaining.");
                scarecrowMob.getWorld().playSound(scarecrowMob.getLocation(), Sound.BLOCK_CHEST_LOCKED, 0.5f, 0.8f);
            }
        }
        // The pickup sound marks a deposit in which every item fit.
        if (itemBuffer.isEmpty() && !itemsToProcess.isEmpty()) {
            scarecrowMob.getWorld().playSound(scarecrowMob.getLocation(), Sound.ENTITY_ITEM_PICKUP, 0.5f, 1.0f);
        }
    }

    /**
     * Drops each non-empty stack half a block above the mob and removes it from the given list,
     * which callers pass as itemBuffer itself. Returns without dropping if the mob is missing, the
     * list is empty or the mob's chunk is unloaded.
     */
    private void dropItemsOnGround(List<ItemStack> items) {
        if (scarecrowMob == null || items.isEmpty() || !scarecrowMob.getLocation().getChunk().isLoaded()) return;
        Location dropLoc = scarecrowMob.getLocation().add(0, 0.5, 0);
        for (Iterator<ItemStack> iterator = items.iterator(); iterator.hasNext(); ) {
            ItemStack item = iterator.next();
            if (item != null && item.getAmount() > 0) {
                scarecrowMob.getWorld().dropItemNaturally(dropLoc, item);
                iterator.remove();
            }
        }
        // Clears whatever the loop left, which is only null or empty entries.
        if (!items.isEmpty()) {
            items.clear();
        }
        scarecrowMob.getWorld().playSound(scarecrowMob.getLocation(), Sound.ENTITY_ITEM_BREAK, 0.5f, 0.5f);
    }

    /**
     * Sums the amounts of the stacks addItem could not place, for the log message.
     */
    private int leftoverAmount(Map<Integer, ItemStack> remainingItems) {
        int total = 0;
        for (ItemStack item : remainingItems.values()) {
            if (item != null) {
                total += item.getAmount();
            }
        }
        return total;
    }

    /**
     * Scans the area around the scarecrow for ripe crops and schedules their harvest.
     */
    private void scanAndHarvestCrops() {
        Location scarecrowCenter = scarecrowMob.getLocation();
        int scanRadius = SEARCH_RADIUS;

        // Iterate through a cubic area, but we will check distance to make it spherical
        for (int x = -scanRadius; x <= scanRadius; x++) {
            // Covers 71 by 71 columns but only the five layers from two below to two above the
            // mob's block height, so crops further up or down are never seen.
            for (int z = -scanRadius; z <= scanRadius; z++) {
                // A slight Y range around the scarecrow
                for (int y = -2; y <= 2; y++) {

                    Location blockLoc = scarecrowCenter.clone().add(x, y, z);

                    // Ensure the chunk is loaded to prevent errors
                    if (!blockLoc.getChunk().isLoaded()) {
                        continue;
                    }

                    // Use distanceSquared for efficiency to make the scan spherical
                    if (scarecrowCenter.distanceSquared(blockLoc) > SEARCH_RADIUS_SQUARED) {
                        continue;
                    }

                    Block block = blockLoc.getBlock();
                    BlockData blockData = block.getBlockData();

                    if (blockData instanceof Ageable && ((Ageable) blockData).getAge() == ((Ageable) blockData).getMaximumAge()) {
                        // Harvest in a scheduled task, re-checking that the crop is still ripe
                        plugin.getServer().getScheduler().runTask(plugin, () -> {
                            BlockData currentData = block.getBlockData();
                            if (currentData instanceof Ageable && ((Ageable) currentData).getAge() == ((Ageable) currentData).getMaximumAge()) {
                                harvestCrop(block);
                            }
                        });
                    }
                }
            }
        }
    }
}
