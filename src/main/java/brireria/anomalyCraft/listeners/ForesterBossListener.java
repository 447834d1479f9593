/*
 * Summons and runs a boss evoker. A villager killed by a player holding an axe has a one-in-ten
 * chance to spawn it at the villager's spot. The boss is tagged with a byte under the plugin's
 * "forester_boss" key in its persistent data, and the death and chunk handlers look for that tag.
 * Each boss gets a repeating task that picks one of five attacks against a player target, and some
 * attacks start short timers of their own. The tag survives unloading, so onChunkLoad and the
 * constructor's scan of already loaded chunks start that task again for a boss found later.
 */
package brireria.anomalyCraft.listeners;

import java.util.Arrays;
import java.util.Random;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Chunk;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.block.Block;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Evoker;
import org.bukkit.entity.Player;
import org.bukkit.entity.Villager;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.world.ChunkLoadEvent;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.util.Vector;

/**
 * Registered as a Bukkit listener; its three handlers receive every entity death and every chunk
 * load, so each one filters for its own case first.
 */
public class ForesterBossListener implements Listener {

    private final JavaPlugin plugin;
    /**
     * One generator shared by the spawn roll, the attack choice and the sapling offsets.
     */
    private final Random random = new Random();

    public ForesterBossListener(JavaPlugin plugin) {
        this.plugin = plugin;

        // A boss in a chunk that is loaded already (a reload, or the spawn area at start) resumes now
        for (World world : Bukkit.getWorlds()) {
            for (Chunk chunk : world.getLoadedChunks()) {
                // Calls the handler directly with a built event rather than firing it, so no other
                // listener sees these loads. It runs after plugin is set because onChunkLoad
                // builds its key from it and schedules tasks with it.
                onChunkLoad(new ChunkLoadEvent(chunk, false));
            }
        }
    }

    // --- Trigger: a villager killed with an axe ---
    @EventHandler
    public void onVillagerDeath(EntityDeathEvent event) {
        // Both death handlers get every entity death; this one goes on only for villagers and
        // binds the cast result for later use.
        if (!(event.getEntity() instanceof Villager villager))
            return;

        // getKiller is null unless a player landed the killing blow, so deaths from mobs, fire or
        // falls never summon the boss.
        Player killer = event.getEntity().getKiller();
        if (killer == null)
            return;

        ItemStack item = killer.getInventory().getItemInMainHand();
        // Matches by the suffix of the material name: IRON_AXE and NETHERITE_AXE pass, while
        // DIAMOND_PICKAXE does not, since its name ends in KAXE rather than _AXE. An empty hand is
        // AIR, which fails the same test.
        if (item == null || !item.getType().name().endsWith("_AXE"))
            return;

        // A 10% chance per qualifying kill; a failed roll does nothing and logs nothing.
        if (random.nextDouble() < 0.10) {
            spawnWoodsman(villager.getLocation(), killer);
            plugin.getLogger().info("The Woodsman was awakened by " + killer.getName() + " at " + villager.getLocation().toString());
        }
    }

    // --- Boss Spawn Logic ---
    private void spawnWoodsman(Location loc, Player killer) {
        World world = loc.getWorld();
        if (world == null)
            return;

        world.spawnParticle(Particle.BLOCK_CRACK, loc, 60, 0.5, 1, 0.5, Material.OAK_LEAVES.createBlockData());
        world.playSound(loc, Sound.ENTITY_EVOKER_PREPARE_ATTACK, 2.0f, 0.6f);
        world.playSound(loc, Sound.ENTITY_LIGHTNING_BOLT_THUNDER, 2.0f, 1.0f);

        // spawnEntity returns a plain Entity, so the cast relies on the EVOKER type asked for.
        Evoker boss = (Evoker) world.spawnEntity(loc, EntityType.EVOKER);
        boss.setCustomName(ChatColor.DARK_GREEN + "The Woodsman");
        boss.setCustomNameVisible(true);
        boss.setPersistent(true);

        // The base max health is raised first because setHealth rejects a value above the current
        // maximum. Health is then read back from getValue, which includes any modifiers on top of
        // the 2000 base.
        boss.getAttribute(Attribute.GENERIC_MAX_HEALTH).setBaseValue(2000.0);
        boss.setHealth(boss.getAttribute(Attribute.GENERIC_MAX_HEALTH).getValue());
        boss.getAttribute(Attribute.GENERIC_ATTACK_DAMAGE).setBaseValue(15.0);

        // This flag, not the custom name, is how onWoodsmanDeath and onChunkLoad recognise the
        // boss, so a plain evoker given the same name gets none of this behaviour.
        boss.getPersistentDataContainer().set(new NamespacedKey(plugin, "forester_boss"), PersistentDataType.BYTE, (byte) 1);

        // The attack cycle keeps this target for as long as it stays a living player.
        boss.setTarget(killer);
        killer.sendMessage(ChatColor.DARK_GREEN + "The forest remembers the spilled blood... " + ChatColor.RED + "The Woodsman" + ChatColor.DARK_GREEN + " has come for revenge!");

        startWoodsmanAttackCycle(boss);
    }

    @EventHandler
    public void onWoodsmanDeath(EntityDeathEvent event) {
        if (!(event.getEntity() instanceof Evoker boss))
            return;

        NamespacedKey bossKey = new NamespacedKey(plugin, "forester_boss");
        // A new key is built on each call; NamespacedKey compares by namespace and key, so it
        // matches the one written at spawn.
        if (boss.getPersistentDataContainer().has(bossKey, PersistentDataType.BYTE)) {

            ItemStack apple = new ItemStack(Material.APPLE);
            ItemMeta meta = apple.getItemMeta();
            NamespacedKey appleKey = new NamespacedKey(plugin, "woodsman_apple_item");
            meta.getPersistentDataContainer().set(appleKey, PersistentDataType.BYTE, (byte) 1);
            meta.setDisplayName(ChatColor.GOLD + "The Woodsman's Apple");
            meta.setLore(Arrays.asList(
                    ChatColor.GRAY + "The last fruit of an ancient",
                    ChatColor.GRAY + "spirit of the forest."
            ));
            meta.addEnchant(Enchantment.DURABILITY, 1, true);
            meta.addItemFlags(ItemFlag.HIDE_ENCHANTS);
            apple.setItemMeta(meta);
            // The apple goes into the event's own drop list. The XP is set rather than added, so
            // an event carrying 5 XP ends with exactly 2000.
            event.getDrops().add(apple);
            event.setDroppedExp(2000);
        }
    }

    @EventHandler
    public void onChunkLoad(ChunkLoadEvent event) {
        NamespacedKey bossKey = new NamespacedKey(plugin, "forester_boss");
        for (Entity entity : event.getChunk().getEntities()) {
            // Every tagged evoker in the chunk gets a fresh attack task. A task started before the
            // unload ends itself at its next run, because its entity reference is no longer valid.
            if (entity instanceof Evoker boss && boss.getPersistentDataContainer().has(bossKey, PersistentDataType.BYTE)) {
                startWoodsmanAttackCycle(boss);
            }
        }
    }

    private void startWoodsmanAttackCycle(Evoker boss) {
        // Runs on the main thread with a 200-tick delay and a 240-tick period. At 20 ticks a
        // second, the first attack comes 10 s after the spawn or resume, then one every 12 s.
        new BukkitRunnable() {
            @Override
            public void run() {
                // isValid is false once the boss is removed or its chunk unloads, so the task ends
                // then instead of acting on a stale entity.
                if (boss.isDead() || !boss.isValid()) {
                    this.cancel();
                    return;
                }

                // A missing, non-player or dead target is replaced by the nearest survival or
                // adventure player within 20 blocks. If none is there, this round passes without
                // an attack and the timer tries again next period.
                if (boss.getTarget() == null || !(boss.getTarget() instanceof Player) || boss.getTarget().isDead()) {
                    Player nearestPlayer = getNearestPlayer(boss, 20.0);
                    if (nearestPlayer == null) {
                        return;
                    }
                    boss.setTarget(nearestPlayer);
                }

                // The cast holds because either the check above passed with a player target or one
                // was just set.
                Player target = (Player) boss.getTarget();
                if (target == null) return;

                // nextInt(5) gives 0 to 4 with equal odds, so each attack has a one-in-five chance
                // per round, and the switch covers every value.
                int attack = random.nextInt(5);

                switch (attack) {
                    case 0: axeSweep(boss, target); break;
                    case 1: treeSummon(boss, target); break;
                    case 2: toss(boss, target); break;
                    case 3: appleBarrage(boss, target); break;
                    case 4: forestLeap(boss, target); break;
                }
            }
        }.runTaskTimer(plugin, 200L, 240L);
    }

    private void axeSweep(Evoker boss, Player target) {
        // Each attack returns at once if its target logged off or died between the choice and the
        // call.
        if (!target.isOnline() || target.isDead()) return;

        target.sendMessage(ChatColor.DARK_GREEN + "The Woodsman swings its axe in a wide arc!");
        boss.getWorld().playSound(boss.getLocation(), Sound.ENTITY_PLAYER_ATTACK_SWEEP, 1.5f, 0.6f);
        boss.getWorld().spawnParticle(Particle.SWEEP_ATTACK, boss.getLocation().add(0, 1, 0), 10, 2.5, 0.3, 2.5);

        // Hits every player in a box reaching 5 blocks sideways and 3 up or down from the boss,
        // not just the target. Naming the boss as damager makes the hit count as its attack.
        // Amplifier 3 is Slowness IV, here for 100 ticks (5 s).
        for (Entity entity : boss.getNearbyEntities(5, 3, 5)) {
            if (entity instanceof Player p) {
                p.damage(10.0, boss);
                p.addPotionEffect(new PotionEffect(PotionEffectType.SLOW, 100, 3));
            }
        }
    }

    private void treeSummon(Evoker boss, Player target) {
        if (!target.isOnline() || target.isDead()) return;

        // nextInt(5) - 2 maps 0..4 to -2..2, so the sapling lands up to 2 blocks off the target on
        // x and z, at the level of its feet.
        Block block = target.getLocation().add(random.nextInt(5) - 2, 0, random.nextInt(5) - 2).getBlock();
        // A non-air pick falls back to the target's own block. If that is not air either, the
        // attack ends with no sapling and no message.
        if (block.getType() != Material.AIR) {
            block = target.getLocation().getBlock();
            if (block.getType() != Material.AIR) return;
        }

        // Copied to a final local so the inner task can refer to it.
        final Block sapling = block;
        sapling.setType(Material.OAK_SAPLING);
        Location center = sapling.getLocation().add(0.5, 0.5, 0.5);
        target.sendMessage(ChatColor.DARK_GREEN + "The Woodsman plants a hungry sapling!");
        boss.getWorld().playSound(center, Sound.BLOCK_GRASS_BREAK, 1.0f, 0.5f);

        // Runs every 10 ticks, starting now. Runs 0 to 9 pull players; the eleventh run, 100 ticks
        // in, clears the sapling if it is still a sapling and stops the task.
        new BukkitRunnable() {
            int ticks = 0;
            @Override
            public void run() {
                if (ticks >= 10) {
                    if (sapling.getType() == Material.OAK_SAPLING) {
                        sapling.setType(Material.AIR);
                    }
                    this.cancel();
                    return;
                }
                center.getWorld().spawnParticle(Particle.VILLAGER_HAPPY, center, 10, 0.5, 0.5, 0.5);
                for (Entity entity : center.getWorld().getNearbyEntities(center, 6, 6, 6)) {
                    if (entity instanceof Player p && p.getLocation().distanceSquared(center) > 1.0) {
                        Vector pull = center.toVector().subtract(p.getLocation().toVector()).normalize().multiply(0.5);
                        p.setVelocity(pull);
                        p.addPotionEffect(new PotionEffect(PotionEffectType.POISON, 60, 0));
                    }
                }
                ticks++;
            }
        }.runTaskTimer(plugin, 0L, 10L);
    }

    private void toss(Evoker boss, Player target) {
        if (!target.isOnline() || target.isDead()) return;

        // An upward velocity of 1.5 launches the target. 30 ticks later, if it is still online and
        // alive, it gets Slowness III (amplifier 2) for 80 ticks.
        target.setVelocity(new Vector(0, 1.5, 0));
        target.sendMessage(ChatColor.DARK_GREEN + "The Woodsman tosses you into the air!");
        boss.getWorld().playSound(target.getLocation(), Sound.ENTITY_ENDER_DRAGON_FLAP, 1.0f, 0.8f);

        new BukkitRunnable() {
            @Override
            public void run() {
                if (target.isOnline() && !target.isDead()) {
                    target.addPotionEffect(new PotionEffect(PotionEffectType.SLOW, 80, 2));
                }
            }
        }.runTaskLater(plugin, 30L);
    }

    private void appleBarrage(Evoker boss, Player target) {
        if (!target.isOnline() || target.isDead()) return;

        target.sendMessage(ChatColor.GOLD + "The Woodsman hurls a barrage of enchanted apples!");
        // Used only as item data for the trail particles.
        ItemStack apple = new ItemStack(Material.ENCHANTED_GOLDEN_APPLE);

        // Fires every 5 ticks. shots runs 0 to 5, so there are at most six hits of 3 damage, 18 in
        // all. It stops early if the boss dies or goes invalid, or the target dies or logs off.
        new BukkitRunnable() {
            int shots = 0;
            @Override
            public void run() {
                if (shots >= 6 || boss.isDead() || !boss.isValid() || !target.isOnline() || target.isDead()) {
                    this.cancel();
                    return;
                }
                Location from = boss.getLocation().add(0, 1.5, 0);
                Location to = target.getLocation().add(0, 1, 0);
                // Places a particle every 0.5 blocks from the boss's upper body to the target's:
                // for a distance of 4, points fall at d = 0, 0.5 … 3.5, eight in all. The damage
                // is applied directly, not by a projectile.
                double distance = from.distance(to);
                Vector step = to.toVector().subtract(from.toVector()).normalize().multiply(0.5);
                Location point = from.clone();
                for (double d = 0; d < distance; d += 0.5) {
                    boss.getWorld().spawnParticle(Particle.ITEM_CRACK, point, 2, apple);
                    point.add(step);
                }
                boss.getWorld().playSound(from, Sound.ENTITY_SKELETON_SHOOT, 1.0f, 0.8f);
                target.damage(3.0, boss);
                shots++;
            }
        }.runTaskTimer(plugin, 0L, 5L);
    }

    private void forestLeap(Evoker boss, Player target) {
        if (!target.isOnline() || target.isDead()) return;

        // getDirection is the unit vector of where the target looks, so the boss lands 2 blocks
        // opposite its gaze: lower if it looks up, higher if it looks down.
        Location behind = target.getLocation().subtract(target.getLocation().getDirection().multiply(2));
        boss.teleport(behind);
        target.sendMessage(ChatColor.DARK_GREEN + "The Woodsman leaps through the forest behind you!");
        boss.getWorld().playSound(behind, Sound.ENTITY_ENDERMAN_TELEPORT, 1.0f, 0.7f);
        boss.getWorld().spawnParticle(Particle.SMOKE_LARGE, behind, 20, 0.5, 1, 0.5);
        // Ends by reusing toss, so this attack also throws the target upward and slows it.
        toss(boss, target);
    }

    /**
     * Starting the best distance at radius squared means only players strictly inside the radius
     * count: with 20, a player at squared distance 399 qualifies and one at 400 does not. The
     * world check comes first because distanceSquared throws for locations in different worlds.
     * Creative and spectator players are skipped, ties keep the first player found, and null means
     * no one qualified.
     */
    private Player getNearestPlayer(Evoker boss, double radius) {
        Player nearest = null;
        double closestDistanceSq = radius * radius;
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (player.getWorld().equals(boss.getWorld()) && (player.getGameMode() == GameMode.SURVIVAL || player.getGameMode() == GameMode.ADVENTURE)) {
                double distanceSq = player.getLocation().distanceSquared(boss.getLocation());
                if (distanceSq < closestDistanceSq) {
                    closestDistanceSq = distanceSq;
                    nearest = player;
                }
            }
        }
        return nearest;
    }
}
