/*
 * Turns a specially tagged beetroot into a placed "scarecrow": an AI-less Enderman that harvests
 * fully grown crops near it. Right-clicking a block with the tagged item checks for free space and
 * spacing from other scarecrows, then spawns the mob and tags it with the owner's UUID. Each live
 * scarecrow is tracked in a map keyed by the mob's UUID and paired with a FarmScarecrow object
 * that runs its behavior. Tagged mobs are picked up again by a delayed scan of loaded worlds after
 * startup and on chunk load, and their behavior stops on chunk unload or death. Crop growth events
 * near a tracked mob hand the block to that scarecrow for harvesting.
 */
package brireria.anomalyCraft.listeners;

import java.util.HashMap;
import java.util.UUID;

import brireria.anomalyCraft.util.FarmScarecrow;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.data.Ageable;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Enderman;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockGrowEvent;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.EntityTargetLivingEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.world.ChunkLoadEvent;
import org.bukkit.event.world.ChunkUnloadEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitRunnable;

public class FarmScarecrowListener implements Listener {

    private final JavaPlugin plugin;
    private final NamespacedKey scarecrowHeartKey;
    private final NamespacedKey farmScarecrowKey;
    /**
     * Chat prefix put before every player message: the plugin name in dark red and red inside gray
     * brackets, followed by white text.
     */
    private final String prefix = ChatColor.GRAY + "[" + ChatColor.DARK_RED + "Anomaly" + ChatColor.RED + "Craft" + ChatColor.GRAY + "]" + ChatColor.WHITE + " ";

    /**
     * Maps an Enderman's UUID to its FarmScarecrow. Entries are added on spawn, on the startup
     * scan and on chunk load, and removed on death or when a delayed re-fetch finds the mob gone.
     * A chunk unload keeps the entry, so a later load takes the "existing" branch and only swaps
     * in the new mob reference.
     */
    private final HashMap<UUID, FarmScarecrow> activeFarmScarecrows = new HashMap<>();

    /**
     * Both keys are namespaced to the plugin. The heart key marks the item and the scarecrow key
     * marks the mob and stores the owner's UUID string. The startup scan is scheduled here, so
     * building the listener is enough to start it.
     */
    public FarmScarecrowListener(JavaPlugin plugin) {
        this.plugin = plugin;
        this.scarecrowHeartKey = new NamespacedKey(plugin, "scarecrow_heart_item");
        this.farmScarecrowKey = new NamespacedKey(plugin, "farm_scarecrow");

        startFarmScarecrowGlobalLogic();
    }

    @EventHandler
    public void onScarecrowHeartUse(PlayerInteractEvent event) {
        // Only right-clicks on a block qualify, because the clicked block is needed to place the
        // mob.
        if (event.getAction() != Action.RIGHT_CLICK_BLOCK) {
            return;
        }

        // Ignores the off-hand copy of the interact event, so one click is handled once and the
        // item below is known to be in the main hand.
        if (event.getHand() != EquipmentSlot.HAND) {
            return;
        }

        // getItem is null for an empty hand, and any item other than a beetroot is ignored without
        // cancelling the event.
        ItemStack item = event.getItem();
        if (item != null && item.getType() == Material.BEETROOT) {
            ItemMeta meta = item.getItemMeta();
            if (meta == null) {
                return;
            }
            // A plain beetroot lacks the BYTE tag under the heart key and falls through to normal
            // use. Only a tagged one is consumed.
            if (!meta.getPersistentDataContainer().has(scarecrowHeartKey, PersistentDataType.BYTE)) {
                return;
            }

            // Cancels the vanilla interaction, so the beetroot is not used on the clicked block.
            event.setCancelled(true);
            Player player = event.getPlayer();
            // Centers the spawn point on the block directly above the one clicked, for example
            // clicking (10, 64, 3) gives (10.5, 65, 3.5).
            Location spawnLoc = event.getClickedBlock().getLocation().add(0.5, 1, 0.5);

            // The scarecrow needs two free blocks above the clicked block
            if (!spawnLoc.getBlock().getType().isAir() || !spawnLoc.clone().add(0, 1, 0).getBlock().getType().isAir()) {
                player.sendMessage(prefix + ChatColor.RED + "Not enough space to summon a scarecrow here!");
                return;
            }

            // Squared distances avoid a square root. Spawning is refused when an existing
            // scarecrow is strictly closer than the search radius. If the radius were 10, the
            // limit is 100, so one 8 blocks away (64) blocks the spawn and one exactly 10 away
            // (100) does not. Dead mobs and mobs in other worlds are skipped.
            double minDistanceSq = FarmScarecrow.getSearchRadiusSquared();
            for (FarmScarecrow existingScarecrow : activeFarmScarecrows.values()) {
                if (existingScarecrow != null && existingScarecrow.getScarecrowMob() != null && !existingScarecrow.getScarecrowMob().isDead()
                        && existingScarecrow.getScarecrowMob().getWorld().equals(spawnLoc.getWorld())) {
                    if (existingScarecrow.getScarecrowMob().getLocation().distanceSquared(spawnLoc) < minDistanceSq) {
                        player.sendMessage(prefix + ChatColor.RED + "Too close! There is already a scarecrow within a " + FarmScarecrow.getSearchRadius() + " block radius.");
                        return;
                    }
                }
            }

            // The item is only used up after every check has passed. A stack of several loses one,
            // and a last single item clears the main hand.
            if (item.getAmount() > 1) {
                item.setAmount(item.getAmount() - 1);
            } else {
                player.getInventory().setItemInMainHand(null);
            }

            spawnFarmScarecrow(spawnLoc, player);
            player.sendMessage(prefix + ChatColor.GREEN + "You have summoned a scarecrow!");
        }
    }

    private void spawnFarmScarecrow(Location loc, Player owner) {
        // spawnEntity returns the new entity, which is cast straight to Enderman because ENDERMAN
        // was requested.
        Enderman scarecrowMob = (Enderman) loc.getWorld().spawnEntity(loc, EntityType.ENDERMAN);

        scarecrowMob.setCustomName(ChatColor.GOLD + "Scarecrow");
        scarecrowMob.setCustomNameVisible(true);
        scarecrowMob.setPersistent(true);
        scarecrowMob.setRemoveWhenFarAway(false);
        // With AI off the mob stays where it was placed, and it is made persistent so it is not
        // despawned when players move away.
        scarecrowMob.setAI(false);
        scarecrowMob.setInvulnerable(false);
        scarecrowMob.setCanPickupItems(false);
        scarecrowMob.setCarriedBlock(null);

        // Mark the mob as a scarecrow and remember its owner
        PersistentDataContainer data = scarecrowMob.getPersistentDataContainer();
        // The stored owner UUID string is what the scans, chunk load and death handler later parse
        // back with UUID.fromString.
        data.set(farmScarecrowKey, PersistentDataType.STRING, owner.getUniqueId().toString());

        FarmScarecrow farmScarecrow = new FarmScarecrow(plugin, scarecrowMob, owner, farmScarecrowKey);
        // Registers the mob before starting its behavior, so the crop growth handler can find it
        // straight away.
        activeFarmScarecrows.put(scarecrowMob.getUniqueId(), farmScarecrow);
        farmScarecrow.startScarecrowBehavior();

        plugin.getLogger().info("Farm Scarecrow (Enderman) spawned by " + owner.getName() + " at " + loc.toString());
        loc.getWorld().playSound(loc, Sound.BLOCK_RESPAWN_ANCHOR_CHARGE, 1f, 1.5f);
        // Location.add changes loc itself. The sound above still plays at the feet, and the
        // particles appear 1.5 blocks higher, so this call must stay last.
        loc.getWorld().spawnParticle(Particle.PORTAL, loc.add(0, 1.5, 0), 20, 0.5, 0.5, 0.5);
    }

    private void startFarmScarecrowGlobalLogic() {
        new BukkitRunnable() {
            @Override
            public void run() {
                // Runs once, 60 ticks after construction, and looks only at chunks loaded at that
                // moment. Scarecrows in chunks loaded later are picked up by onChunkLoad.
                plugin.getLogger().info("Starting global scarecrow scan...");

                for (World world : Bukkit.getWorlds()) {
                    for (Chunk loadedChunk : world.getLoadedChunks()) {
                        for (Entity entity : loadedChunk.getEntities()) {
                            if (entity instanceof Enderman scarecrowMob) {
                                PersistentDataContainer data = scarecrowMob.getPersistentDataContainer();
                                // Only Endermen carrying the scarecrow key count. Other Endermen
                                // are never touched.
                                if (data.has(farmScarecrowKey, PersistentDataType.STRING)) {
                                    UUID scarecrowUUID = scarecrowMob.getUniqueId();

                                    // Re-fetch the entity later so it is fully loaded before restoring its behavior
                                    new BukkitRunnable() {
                                        @Override
                                        public void run() {
                                            // Looks the mob up again by UUID after another 60
                                            // ticks, about 120 ticks after construction in total,
                                            // and restores it only if it still exists, is alive
                                            // and valid, and stands in a loaded chunk.
                                            Entity currentEntity = Bukkit.getEntity(scarecrowUUID);
                                            if (currentEntity instanceof Enderman && !currentEntity.isDead() && currentEntity.isValid() && currentEntity.getLocation().getChunk().isLoaded()) {
                                                FarmScarecrow farmScarecrow;
                                                Enderman reloadedScarecrowMob = (Enderman) currentEntity;

                                                // An untracked mob gets a new FarmScarecrow built
                                                // from the owner UUID in its data. A tracked one
                                                // keeps its object and only has the mob reference
                                                // replaced, because the entity object may have
                                                // changed since the entry was made.
                                                if (!activeFarmScarecrows.containsKey(scarecrowUUID)) {
                                                    UUID ownerUUID = UUID.fromString(data.get(farmScarecrowKey, PersistentDataType.STRING));
                                                    // Bukkit.getPlayer returns null for an offline
                                                    // owner, so the FarmScarecrow may be built with a
                                                    // null owner.
                                                    Player owner = Bukkit.getPlayer(ownerUUID);
                                                    farmScarecrow = new FarmScarecrow(plugin, reloadedScarecrowMob, owner, farmScarecrowKey);
                                                    activeFarmScarecrows.put(scarecrowUUID, farmScarecrow);
                                                    plugin.getLogger().info("Loaded and added new Farm Scarecrow (Enderman): " + scarecrowUUID + " during global scan.");
                                                } else {
                                                    // The key can exist with a null value, so a null
                                                    // here is rebuilt from the mob's stored owner as in
                                                    // the untracked case.
                                                    farmScarecrow = activeFarmScarecrows.get(scarecrowUUID);
                                                    if (farmScarecrow != null) {
                                                        farmScarecrow.setScarecrowMob(reloadedScarecrowMob);
                                                        plugin.getLogger().info("Updated mob reference for existing Farm Scarecrow (Enderman): " + scarecrowUUID + " during global scan.");
                                                    } else {
                                                        plugin.getLogger().warning("WARN: Existing FarmScarecrow object was null for " + scarecrowUUID + " during global scan. Recreating.");
                                                        UUID ownerUUID = UUID.fromString(data.get(farmScarecrowKey, PersistentDataType.STRING));
                                                        Player owner = Bukkit.getPlayer(ownerUUID);
                                                        farmScarecrow = new FarmScarecrow(plugin, reloadedScarecrowMob, owner, farmScarecrowKey);
                                                        activeFarmScarecrows.put(scarecrowUUID, farmScarecrow);
                                                    }
                                                }
                                                // Behavior is started in every branch, including for
                                                // objects that were already tracked.
                                                if (farmScarecrow != null) {
                                                    farmScarecrow.startScarecrowBehavior();
                                                    plugin.getLogger().info("Ensured Farm Scarecrow (Enderman) behavior is running for " + scarecrowUUID + " on startup scan.");
                                                }
                                            } else {
                                                // A mob that vanished or whose chunk unloaded during
                                                // the delay is dropped from the map, so crop growth
                                                // never reaches it.
                                                plugin.getLogger().warning("WARN: Scarecrow " + scarecrowUUID + " is not valid/dead/chunk unloaded after re-fetch on startup scan. Behavior NOT started.");
                                                activeFarmScarecrows.remove(scarecrowUUID);
                                            }
                                        }
                                    }.runTaskLater(plugin, 60L);
                                }
                            }
                        }
                    }
                }
            }
        }.runTaskLater(plugin, 60L);
    }

    @EventHandler
    public void onBlockGrow(BlockGrowEvent event) {
        Block block = event.getBlock();

        if (block.getBlockData() instanceof Ageable ageable) {
            // getBlock still holds the old state during the event, so the finished age is read
            // from getNewState. For wheat, whose maximum age is 7, only the growth step that
            // reaches 7 continues.
            if (((Ageable) event.getNewState().getBlockData()).getAge() == ((Ageable) event.getNewState().getBlockData()).getMaximumAge()) {
                // Scarecrows that are dead, invalid, in an unloaded chunk or in another world are
                // skipped.
                for (FarmScarecrow scarecrow : activeFarmScarecrows.values()) {
                    if (scarecrow != null && scarecrow.getScarecrowMob() != null && !scarecrow.getScarecrowMob().isDead()
                            && scarecrow.getScarecrowMob().isValid() && scarecrow.getScarecrowMob().getLocation().getChunk().isLoaded()
                            && scarecrow.getScarecrowMob().getWorld().equals(block.getWorld())) {
                        // Unlike the spacing check on spawn, this comparison is inclusive, so a
                        // crop exactly at the search radius is still harvested.
                        if (scarecrow.getScarecrowMob().getLocation().distanceSquared(block.getLocation()) <= FarmScarecrow.getSearchRadiusSquared()) {
                            // Harvest on the next tick, once the grown state has been applied
                            plugin.getServer().getScheduler().runTask(plugin, () -> {
                                // Re-reads the block one tick later, when the grown state has been
                                // applied, and harvests only if it is still at maximum age.
                                BlockData blockData = block.getBlockData();
                                if (blockData instanceof Ageable currentAgeable) {
                                    if (currentAgeable.getAge() == currentAgeable.getMaximumAge()) {
                                        scarecrow.harvestCrop(block);
                                    }
                                }
                            });
                            // Stops after the first scarecrow in range, so overlapping scarecrows
                            // never both harvest the same crop.
                            return;
                        }
                    }
                }
            }
        }
    }

    @EventHandler
    public void onEntityTarget(EntityTargetLivingEntityEvent event) {
        if (event.getEntity() instanceof Enderman scarecrowMob) {
            PersistentDataContainer data = scarecrowMob.getPersistentDataContainer();
            if (data.has(farmScarecrowKey, PersistentDataType.STRING)) {
                // Cancels every target a tagged Enderman would pick, so a scarecrow never turns on
                // players or mobs.
                event.setCancelled(true);
            }
        }
    }

    @EventHandler
    public void onCreatureSpawn(CreatureSpawnEvent event) {
        if (event.getEntity() instanceof Enderman scarecrowMob) {
            PersistentDataContainer data = scarecrowMob.getPersistentDataContainer();
            if (!data.has(farmScarecrowKey, PersistentDataType.STRING)) {
                return;
            }

            // Tagged Endermen from a spawner keep their spawned settings. All other spawn reasons
            // get the scarecrow settings below.
            if (event.getSpawnReason() == CreatureSpawnEvent.SpawnReason.SPAWNER) {
                return;
            }

            scarecrowMob.setPersistent(true);
            scarecrowMob.setRemoveWhenFarAway(false);
            scarecrowMob.setAI(false);
            scarecrowMob.setCarriedBlock(null);
            // Unlike spawnFarmScarecrow, which leaves the mob vulnerable, this handler makes it
            // invulnerable.
            scarecrowMob.setInvulnerable(true);
            scarecrowMob.setCanPickupItems(false);
            scarecrowMob.setCustomName(ChatColor.GOLD + "Scarecrow");
            scarecrowMob.setCustomNameVisible(true);
        }
    }

    @EventHandler
    public void onFarmScarecrowDeath(EntityDeathEvent event) {
        if (event.getEntity() instanceof Enderman scarecrowMob) {
            PersistentDataContainer data = scarecrowMob.getPersistentDataContainer();
            if (data.has(farmScarecrowKey, PersistentDataType.STRING)) {
                // Removing first and then stopping means the crop growth handler cannot reach this
                // scarecrow after its death.
                FarmScarecrow farmScarecrow = activeFarmScarecrows.remove(scarecrowMob.getUniqueId());
                if (farmScarecrow != null) {
                    farmScarecrow.stopScarecrowBehavior();
                }
                // Drops one beetroot at the mob's location, created without item meta.
                scarecrowMob.getWorld().dropItemNaturally(scarecrowMob.getLocation(), new ItemStack(Material.BEETROOT, 1));
                String ownerUUID = data.get(farmScarecrowKey, PersistentDataType.STRING);
                // The owner is only told when they are online, since getPlayer returns null for an
                // offline owner.
                Player owner = Bukkit.getPlayer(UUID.fromString(ownerUUID));
                if (owner != null && owner.isOnline()) {
                    owner.sendMessage(prefix + ChatColor.RED + " Your scarecrow has perished!");
                }
                plugin.getLogger().info("Farm Scarecrow (Enderman) " + scarecrowMob.getUniqueId() + " died.");
            }
        }
    }

    @EventHandler
    public void onChunkLoad(ChunkLoadEvent event) {
        // Scans only the entities of the chunk that just loaded and queues a re-fetch for each
        // tagged Enderman.
        for (Entity entity : event.getChunk().getEntities()) {
            if (entity instanceof Enderman scarecrowMob) {
                PersistentDataContainer data = scarecrowMob.getPersistentDataContainer();
                if (data.has(farmScarecrowKey, PersistentDataType.STRING)) {
                    UUID scarecrowUUID = scarecrowMob.getUniqueId();

                    // Re-fetch the entity later so it is fully loaded before restoring its behavior
                    new BukkitRunnable() {
                        @Override
                        public void run() {
                            // The re-fetch runs 40 ticks later. If the startup scan reaches the
                            // same mob, whichever runs second finds the entry and only updates the
                            // mob reference.
                            Entity currentEntity = Bukkit.getEntity(scarecrowUUID);
                            if (currentEntity instanceof Enderman && !currentEntity.isDead() && currentEntity.isValid() && currentEntity.getLocation().getChunk().isLoaded()) {
                                Enderman reloadedScarecrowMob = (Enderman) currentEntity;
                                FarmScarecrow farmScarecrow;

                                if (!activeFarmScarecrows.containsKey(scarecrowUUID)) {
                                    UUID ownerUUID = UUID.fromString(data.get(farmScarecrowKey, PersistentDataType.STRING));
                                    Player owner = Bukkit.getPlayer(ownerUUID);
                                    farmScarecrow = new FarmScarecrow(plugin, reloadedScarecrowMob, owner, farmScarecrowKey);
                                    activeFarmScarecrows.put(scarecrowUUID, farmScarecrow);
                                    plugin.getLogger().info("Loaded and added new Farm Scarecrow (Enderman): " + scarecrowUUID + " on chunk load.");
                                } else {
                                    farmScarecrow = activeFarmScarecrows.get(scarecrowUUID);
                                    if (farmScarecrow != null) {
                                        farmScarecrow.setScarecrowMob(reloadedScarecrowMob);
                                        plugin.getLogger().info("Updated mob reference for existing Farm Scarecrow (Enderman): " + scarecrowUUID + " on chunk load.");
                                    } else {
                                        plugin.getLogger().warning("WARN: Existing FarmScarecrow object was null for " + scarecrowUUID + " on chunk load. Recreating.");
                                        UUID ownerUUID = UUID.fromString(data.get(farmScarecrowKey, PersistentDataType.STRING));
                                        Player owner = Bukkit.getPlayer(ownerUUID);
                                        farmScarecrow = new FarmScarecrow(plugin, reloadedScarecrowMob, owner, farmScarecrowKey);
                                        activeFarmScarecrows.put(scarecrowUUID, farmScarecrow);
                                    }
                                }
                                if (farmScarecrow != null) {
                                    farmScarecrow.startScarecrowBehavior();
                                    plugin.getLogger().info("Ensured Farm Scarecrow (Enderman) behavior is running for " + scarecrowUUID + " on chunk load.");
                                }
                            } else {
                                // As in the startup scan, a mob that is gone or whose chunk
                                // unloaded again by the time the task runs is removed from the
                                // map.
                                plugin.getLogger().warning("WARN: Scarecrow " + scarecrowUUID + " is not valid/dead/chunk unloaded after re-fetch on chunk load. Behavior NOT started.");
                                activeFarmScarecrows.remove(scarecrowUUID);
                            }
                        }
                    }.runTaskLater(plugin, 40L);
                }
            }
        }
    }

    @EventHandler
    public void onChunkUnload(ChunkUnloadEvent event) {
        // Stops the behavior of each tracked scarecrow in the unloading chunk so its FarmScarecrow
        // does not keep running for an unloaded mob.
        for (Entity entity : event.getChunk().getEntities()) {
            if (entity instanceof Enderman scarecrowMob) {
                PersistentDataContainer data = scarecrowMob.getPersistentDataContainer();
                if (data.has(farmScarecrowKey, PersistentDataType.STRING)) {
                    // The map entry stays, so a later chunk load reuses the same FarmScarecrow
                    // with a refreshed mob reference.
                    FarmScarecrow farmScarecrow = activeFarmScarecrows.get(scarecrowMob.getUniqueId());
                    if (farmScarecrow != null) {
                        farmScarecrow.stopScarecrowBehavior();
                        plugin.getLogger().info("Stopped Farm Scarecrow (Enderman) behavior for " + scarecrowMob.getUniqueId() + " on chunk unload.");
                    }
                }
            }
        }
    }
}
