/*
 * JUnit tests that run the plugin's bosses inside a test server. Each test builds a trigger and
 * checks the boss's health and that its first attack message arrives at the expected tick. It then
 * makes the boss act again after a restart with its chunk unloaded and after a plain restart.
 * Finally it kills the boss and checks the named drops and the XP the plugin sets. The helpers at
 * the end do the host's part by firing Bukkit events directly, so deaths, restarts and chunk loads
 * happen exactly when a test calls them.
 */
package brireria.anomalyCraft;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.Container;
import org.bukkit.block.data.Ageable;
import org.bukkit.boss.BossBar;
import org.bukkit.entity.Creeper;
import org.bukkit.entity.Enderman;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Evoker;
import org.bukkit.entity.Item;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Skeleton;
import org.bukkit.entity.Villager;
import org.bukkit.event.block.Action;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.entity.EntityCombustEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDamageEvent.DamageCause;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.world.ChunkLoadEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BossesTest {
    /**
     * JUnit gives each test a fresh directory, and the test server is started on it, so no files
     * carry over between tests.
     */
    @TempDir
    File root;

    @Test
    void scarecrowRisesFromPumpkinOnTwoHayAttacksAndDropsItsHeart() throws Exception {
        // try-with-resources closes the server when the test ends, even after a failed assertion.
        try (TestServer s = TestServer.start(root)) {
            Player steve = s.join("Steve");
            steve.getInventory().setItemInMainHand(new ItemStack(Material.FLINT_AND_STEEL));
            set(s, 3, 64, 0, Material.HAY_BLOCK);
            set(s, 3, 65, 0, Material.CARVED_PUMPKIN);
            // A pumpkin on a single hay block is lit but raises nothing and stays in place, so the
            // summon needs two hay blocks.
            light(s, steve, s.world.getBlockAt(3, 65, 0));
            assertTrue(named(s, Enderman.class, "Scarecrow").isEmpty());
            assertEquals(Material.CARVED_PUMPKIN, s.world.getBlockAt(3, 65, 0).getType());

            // summonScarecrow builds its tower at z = 3, apart from the failed one at z = 0.
            Enderman boss = summonScarecrow(s, steve, 3);
            assertEquals(700.0, boss.getHealth());
            // The summon uses up the hay and the pumpkin.
            for (int y = 64; y <= 66; y++) {
                assertEquals(Material.AIR, s.world.getBlockAt(3, y, 3).getType());
            }
            // Nothing comes in the first 199 ticks, and an attack comes on tick 200. The attack is
            // chosen at random, so any of the five messages counts.
            s.tick(199);
            String[] attacks = {"roots have entangled you", "begins to feed on you", "swarm of silverfish attacks",
                    "devoured your hunger", "knocked your weapon from your hand"};
            assertFalse(Arrays.stream(attacks).anyMatch(a -> TestServer.received(steve, a)));
            s.tick(1);
            assertTrue(Arrays.stream(attacks).anyMatch(a -> TestServer.received(steve, a)), TestServer.messages(steve).toString());

            // The boss resumes first through a chunk load, then through the plugin's start.
            // Messages are cleared each time so the next check sees only new ones.
            restartWithItsChunkUnloaded(s, boss);
            steve.getMessages().clear();
            steve.getInventory().setItemInMainHand(new ItemStack(Material.FLINT_AND_STEEL));
            s.tick(200);
            assertTrue(Arrays.stream(attacks).anyMatch(a -> TestServer.received(steve, a)), TestServer.messages(steve).toString());
            restart(s);
            steve.getMessages().clear();
            steve.getInventory().setItemInMainHand(new ItemStack(Material.FLINT_AND_STEEL));
            s.tick(200);
            assertTrue(Arrays.stream(attacks).anyMatch(a -> TestServer.received(steve, a)), TestServer.messages(steve).toString());

            // kill puts 5 XP in the event, so 1300 shows the plugin replaced the XP rather than
            // added to it.
            EntityDeathEvent death = kill(s, boss, steve);
            assertEquals(List.of("Scarecrow's Heart"), names(death.getDrops()));
            assertEquals(1300, death.getDroppedExp());
        }
    }

    @Test
    void scarecrowHeartMakesAFarmScarecrowThatHarvestsIntoAChest() throws Exception {
        try (TestServer s = TestServer.start(root)) {
            Player steve = s.join("Steve");
            steve.getInventory().setItemInMainHand(new ItemStack(Material.FLINT_AND_STEEL));
            // The killed scarecrow's first drop is the heart. A clone is kept before it is used,
            // because using it takes it from the hand.
            ItemStack heart = kill(s, summonScarecrow(s, steve, 3), steve).getDrops().get(0);
            ItemStack secondHeart = heart.clone();
            steve.getInventory().setItemInMainHand(heart);

            set(s, 10, 63, 0, Material.STONE);
            set(s, 10, 65, 0, Material.STONE);
            // Stone at y 63 and 65 leaves only one air block above the clicked face, so the summon
            // is refused.
            s.call(new PlayerInteractEvent(steve, Action.RIGHT_CLICK_BLOCK, heart, s.world.getBlockAt(10, 63, 0), BlockFace.UP));
            assertTrue(TestServer.received(steve, "Not enough space to summon a scarecrow here!"));

            // Ripe wheat lies 5 blocks from the summon point at x 15, more ripe wheat lies 45
            // blocks away, and a full-grown melon stem lies 3 blocks away. The chest sits at x 22.
            ripe(s, Material.WHEAT, 20, 0);
            ripe(s, Material.WHEAT, 60, 0);
            ripe(s, Material.MELON_STEM, 18, 0);
            set(s, 22, 64, 0, Material.CHEST);
            set(s, 15, 63, 0, Material.STONE);
            s.call(new PlayerInteractEvent(steve, Action.RIGHT_CLICK_BLOCK, heart, s.world.getBlockAt(15, 63, 0), BlockFace.UP));
            assertTrue(TestServer.received(steve, "You have summoned a scarecrow!"));
            assertEquals(1, named(s, Enderman.class, "Scarecrow").size());
            assertEquals(Material.AIR, steve.getInventory().getItemInMainHand().getType());

            // After 110 ticks the near wheat has been cut and replanted at age 0, while the far
            // wheat and the stem are unchanged. The chest holds the wheat, then the seeds, in slot
            // order.
            s.tick(110);
            Ageable replanted = (Ageable) s.world.getBlockAt(20, 64, 0).getBlockData();
            assertEquals(Material.WHEAT, replanted.getMaterial());
            assertEquals(0, replanted.getAge());
            Ageable farAway = (Ageable) s.world.getBlockAt(60, 64, 0).getBlockData();
            assertEquals(farAway.getMaximumAge(), farAway.getAge());
            Ageable stem = (Ageable) s.world.getBlockAt(18, 64, 0).getBlockData();
            assertEquals(Material.MELON_STEM, stem.getMaterial());
            assertEquals(stem.getMaximumAge(), stem.getAge());
            Container chest = (Container) s.world.getBlockAt(22, 64, 0).getState();
            // getContents gives null for empty slots, and these are filtered out before comparing.
            List<Material> stored = Arrays.stream(chest.getInventory().getContents()).filter(i -> i != null).map(ItemStack::getType).toList();
            assertEquals(List.of(Material.WHEAT, Material.WHEAT_SEEDS), stored);

            // x 45 is 30 blocks from the first scarecrow at x 15, inside the 35-block radius, so
            // this one is refused and the heart stays in the hand unchanged.
            steve.getInventory().setItemInMainHand(secondHeart);
            set(s, 45, 63, 0, Material.STONE);
            s.call(new PlayerInteractEvent(steve, Action.RIGHT_CLICK_BLOCK, secondHeart, s.world.getBlockAt(45, 63, 0), BlockFace.UP));
            assertTrue(TestServer.received(steve, "Too close! There is already a scarecrow within a 35 block radius."));
            assertEquals(1, named(s, Enderman.class, "Scarecrow").size());
            assertEquals(secondHeart, steve.getInventory().getItemInMainHand());

            // A new ripe crop and 100 more ticks, then the scarecrow's death leaves wheat lying in
            // the world as an item entity.
            ripe(s, Material.WHEAT, 25, 0);
            s.tick(100);
            kill(s, named(s, Enderman.class, "Scarecrow").get(0), steve);
            assertTrue(s.world.getEntitiesByClass(Item.class).stream().anyMatch(i -> i.getItemStack().getType() == Material.WHEAT));
        }
    }

    @Test
    void echoShardOnEchoCreeperBringsTheSculkCreeperWhoseGunpowderStopsExplosions() throws Exception {
        try (TestServer s = TestServer.start(root)) {
            Player steve = s.join("Steve");
            // 14000 sets the world time to night before the creepers spawn.
            s.world.setTime(14000);
            set(s, 6, 63, 0, Material.SNOW_BLOCK);
            Creeper echo = null;
            // Up to 50 creepers are spawned with a NATURAL reason, one tick apart, until one is
            // renamed Echo Creeper. Rejected creepers stay in the world and are not checked again.
            for (int i = 0; i < 50 && echo == null; i++) {
                Creeper creeper = s.world.spawn(new Location(s.world, 6.5, 64, 0.5), Creeper.class);
                s.call(new CreatureSpawnEvent(creeper, CreatureSpawnEvent.SpawnReason.NATURAL));
                s.tick(1);
                echo = "Echo Creeper".equals(ChatColor.stripColor(creeper.getCustomName())) ? creeper : null;
            }
            assertNotNull(echo);
            steve.getInventory().setItemInMainHand(new ItemStack(Material.ECHO_SHARD, 2));
            s.call(new PlayerInteractEntityEvent(steve, echo, EquipmentSlot.HAND));
            // Of the two shards, the click uses one.
            assertEquals(1, steve.getInventory().getItemInMainHand().getAmount());
            // The boss rises between 60 and 62 ticks after the click: the echo creeper is still
            // there at 60, and at 62 it is gone and the Sculk Creeper is present.
            s.tick(60);
            assertTrue(echo.isValid());
            assertTrue(named(s, Creeper.class, "Sculk Creeper").isEmpty());
            s.tick(2);
            assertFalse(echo.isValid());
            Creeper boss = named(s, Creeper.class, "Sculk Creeper").get(0);
            assertEquals(2000.0, boss.getHealth());
            assertEquals(List.of("Sculk Creeper"), bars(s, steve));
            assertTrue(TestServer.received(steve, "An ancient horror has awakened from the echo..."));
            restartWithItsChunkUnloaded(s, boss);
            s.tick(140);
            // restart clears every bar, so a bar seen here within 140 ticks was made again by the
            // re-enabled plugin.
            assertEquals(List.of("Sculk Creeper"), bars(s, steve));
            restart(s);
            s.tick(140);
            assertEquals(List.of("Sculk Creeper"), bars(s, steve));

            // Both kinds of explosion damage to the boss are cancelled; an ordinary attack is not.
            assertTrue(s.call(new EntityDamageEvent(boss, DamageCause.ENTITY_EXPLOSION, 50)).isCancelled());
            assertTrue(s.call(new EntityDamageEvent(boss, DamageCause.BLOCK_EXPLOSION, 50)).isCancelled());
            assertFalse(s.call(new EntityDamageEvent(boss, DamageCause.ENTITY_ATTACK, 5)).isCancelled());

            EntityDeathEvent death = kill(s, boss, steve);
            assertEquals(List.of("Protective Gunpowder"), names(death.getDrops()));
            assertEquals(3000, death.getDroppedExp());
            // The boss's bar is gone once it dies.
            assertEquals(List.of(), bars(s, steve));

            // Before the player holds the gunpowder an explosion hurts them. With it in the
            // inventory, both explosion causes are cancelled and fall damage is not.
            assertFalse(s.call(new EntityDamageEvent(steve, DamageCause.ENTITY_EXPLOSION, 10)).isCancelled());
            steve.getInventory().addItem(death.getDrops().get(0));
            assertTrue(s.call(new EntityDamageEvent(steve, DamageCause.ENTITY_EXPLOSION, 10)).isCancelled());
            assertTrue(s.call(new EntityDamageEvent(steve, DamageCause.BLOCK_EXPLOSION, 10)).isCancelled());
            assertFalse(s.call(new EntityDamageEvent(steve, DamageCause.FALL, 10)).isCancelled());
        }
    }

    @Test
    void flamingSkeletonDyingUnderTheRedSunBecomesVermilionWhoPaysNearbyPlayersAndDropsTheRodThatShieldsFromIt() throws Exception {
        try (TestServer s = TestServer.start(root)) {
            Player steve = s.join("Steve");
            // Alex stands 200 blocks away, for the later check that the reward does not reach him.
            Player far = s.join("Alex", 200.5, 64, 0.5);
            set(s, 0, 120, 0, Material.STONE);
            set(s, 200, 120, 0, Material.STONE);
            s.world.setTime(14000);
            // Without the Red Sun a flaming skeleton's death keeps its 5 XP and brings no boss
            // within 110 ticks.
            EntityDeathEvent plain = kill(s, flamingSkeleton(s), steve);
            assertEquals(5, plain.getDroppedExp());
            s.tick(110);
            assertTrue(named(s, Skeleton.class, "Vermilion").isEmpty());

            // The redsun command needs operator rights.
            steve.setOp(true);
            steve.performCommand("redsun start 1");
            assertTrue(TestServer.received(steve, "The Red Sun has risen."));
            // Under the Red Sun the sacrifice's XP becomes 0, and Vermilion appears on tick 101
            // after the death, not on tick 100.
            EntityDeathEvent sacrifice = kill(s, flamingSkeleton(s), steve);
            assertEquals(0, sacrifice.getDroppedExp());
            s.tick(100);
            assertTrue(named(s, Skeleton.class, "Vermilion").isEmpty());
            s.tick(1);
            Skeleton boss = named(s, Skeleton.class, "Vermilion").get(0);
            assertEquals(3500.0, boss.getHealth());
            assertTrue(TestServer.received(steve, "have revived in the flames, summoning a new lord..."));
            restartWithItsChunkUnloaded(s, boss);
            s.tick(100);
            assertEquals(List.of("Vermilion"), bars(s, steve));
            restart(s);
            s.tick(100);
            assertEquals(List.of("Vermilion"), bars(s, steve));

            EntityDeathEvent death = kill(s, boss, steve);
            assertEquals(3500, death.getDroppedExp());
            assertEquals(List.of("Rod of the Red Sun"), names(death.getDrops()));
            // The economy is found through the services manager, where the Vault API registers it.
            // Steve is paid 1000 and Alex, 200 blocks away, gets nothing.
            Economy economy = s.server.getServicesManager().getRegistration(Economy.class).getProvider();
            assertEquals(1000.0, economy.getBalance(steve));
            assertEquals(0.0, economy.getBalance(far));
            assertTrue(TestServer.received(steve, "You received 1000$ for defeating Vermilion!"));

            // Bob holds the rod at x -100 and Carl stands empty-handed at x 100. After 40 ticks
            // Bob's health is recorded and must not fall over the next 100, while Carl must end
            // below the full 20.
            Player holder = s.join("Bob", -100.5, 64, 0.5);
            Player bare = s.join("Carl", 100.5, 64, 0.5);
            holder.getInventory().addItem(death.getDrops().get(0));
            s.tick(40);
            double health = holder.getHealth();
            s.tick(100);
            assertEquals(health, holder.getHealth(), "holds the Rod of the Red Sun");
            assertTrue(bare.getHealth() < 20);
        }
    }

    @Test
    void villagerKilledWithAnAxeBringsTheWoodsman() throws Exception {
        try (TestServer s = TestServer.start(root)) {
            Player steve = s.join("Steve");
            // The player joins holding the book in the main hand; it is kept here to study the
            // boss later.
            ItemStack book = steve.getInventory().getItemInMainHand();
            steve.getInventory().setItemInMainHand(new ItemStack(Material.IRON_SWORD));
            // Sword kills never summon: 100 of them bring no Woodsman.
            for (int i = 0; i < 100; i++) {
                kill(s, s.world.spawn(new Location(s.world, 3.5, 64, 0.5), Villager.class), steve);
            }
            assertTrue(named(s, Evoker.class, "The Woodsman").isEmpty());

            steve.getInventory().setItemInMainHand(new ItemStack(Material.IRON_AXE));
            // At 10% per axe kill, the odds of all 500 tries failing are 0.9^500, about 1e-23, so
            // in practice the loop stops early.
            for (int i = 0; i < 500 && named(s, Evoker.class, "The Woodsman").isEmpty(); i++) {
                kill(s, s.world.spawn(new Location(s.world, 3.5, 64, 0.5), Villager.class), steve);
            }
            Evoker boss = named(s, Evoker.class, "The Woodsman").get(0);
            assertEquals(2000.0, boss.getHealth());
            assertTrue(TestServer.received(steve, "The Woodsman has come for revenge!"));
            // The first attack comes on tick 200, the timer's initial delay.
            s.tick(200);
            String[] attacks = {"swings its axe", "plants a hungry sapling", "tosses you into the air",
                    "hurls a barrage of enchanted apples", "leaps through the forest behind you"};
            assertTrue(Arrays.stream(attacks).anyMatch(a -> TestServer.received(steve, a)), TestServer.messages(steve).toString());

            restartWithItsChunkUnloaded(s, boss);
            steve.getMessages().clear();
            // Health is restored before each round because the attacks hurt Steve and every attack
            // skips a dead target.
            steve.setHealth(20);
            s.tick(200);
            assertTrue(Arrays.stream(attacks).anyMatch(a -> TestServer.received(steve, a)), TestServer.messages(steve).toString());
            restart(s);
            steve.getMessages().clear();
            steve.setHealth(20);
            s.tick(200);
            assertTrue(Arrays.stream(attacks).anyMatch(a -> TestServer.received(steve, a)), TestServer.messages(steve).toString());

            steve.getInventory().setItemInMainHand(book);
            // Right-clicking the boss with the book records AN-019, and /anom 019 then shows its
            // name and who found it.
            s.call(new PlayerInteractEntityEvent(steve, boss, EquipmentSlot.HAND));
            assertTrue(TestServer.received(steve, "studied anomaly AN-019"));
            steve.performCommand("anom 019");
            assertTrue(TestServer.received(steve, "Name: The Woodsman"));
            assertTrue(TestServer.received(steve, "Discovered by: Steve"));

            EntityDeathEvent death = kill(s, boss, steve);
            assertEquals(List.of("The Woodsman's Apple"), names(death.getDrops()));
            // 2000 replaces the 5 XP that kill puts in the event.
            assertEquals(2000, death.getDroppedExp());
        }
    }

    private static void set(TestServer s, int x, int y, int z, Material type) {
        s.world.getBlockAt(x, y, z).setType(type);
    }

    private static void light(TestServer s, Player player, Block pumpkin) {
        // Right-clicks the top face of the block with whatever the main hand holds; with flint and
        // steel this lights the pumpkin.
        s.call(new PlayerInteractEvent(player, Action.RIGHT_CLICK_BLOCK, player.getInventory().getItemInMainHand(), pumpkin, BlockFace.UP));
    }

    /** Builds the pumpkin on two hay blocks at (x, 64, 3) and lights it. */
    private static Enderman summonScarecrow(TestServer s, Player player, int x) {
        set(s, x, 64, 3, Material.HAY_BLOCK);
        set(s, x, 65, 3, Material.HAY_BLOCK);
        set(s, x, 66, 3, Material.CARVED_PUMPKIN);
        light(s, player, s.world.getBlockAt(x, 66, 3));
        // Takes the first Scarecrow; if none exists, get(0) throws and the test fails.
        return named(s, Enderman.class, "Scarecrow").get(0);
    }

    /**
     * The crop is set at full age on farmland directly, with no growth ticks needed.
     */
    private static void ripe(TestServer s, Material crop, int x, int z) {
        set(s, x, 63, z, Material.FARMLAND);
        Ageable grown = (Ageable) crop.createBlockData();
        grown.setAge(grown.getMaximumAge());
        s.world.getBlockAt(x, 64, z).setBlockData(grown);
    }

    /** The server restarts (its boss bars go with it) with the boss in the spawn area, loaded from the start. */
    private static void restart(TestServer s) {
        s.server.getPluginManager().disablePlugins();
        // Clearing every bar's players means bars() afterwards sees only bars the re-enabled
        // plugin makes.
        s.server.getBossBars().forEach(BossBar::removeAll);
        s.server.getPluginManager().enablePlugins();
    }

    /** The server restarts with the boss's chunk unloaded, and the chunk loads again later. */
    private static void restartWithItsChunkUnloaded(TestServer s, Entity boss) {
        // Removing the boss first keeps it out of any scan of loaded chunks on enable. It comes
        // back only through the chunk load event fired below, the second path by which a boss
        // resumes.
        s.world.removeEntity(boss);
        restart(s);
        s.world.addEntity(boss, boss.getLocation());
        s.call(new ChunkLoadEvent(boss.getLocation().getChunk(), false));
    }

    private static Skeleton flamingSkeleton(TestServer s) {
        Skeleton skeleton = s.world.spawn(new Location(s.world, 5.5, 64, 0.5), Skeleton.class);
        // Fires up to 200 combust events, each lasting 8 seconds, until the skeleton gets a custom
        // name, since the change depends on chance.
        for (int i = 0; i < 200 && skeleton.getCustomName() == null; i++) {
            s.call(new EntityCombustEvent(skeleton, 8));
        }
        assertEquals("Flaming Skeleton", ChatColor.stripColor(skeleton.getCustomName()));
        return skeleton;
    }

    /** The player's blow kills the entity; the death event is fired as the host does (5 XP). */
    private static EntityDeathEvent kill(TestServer s, LivingEntity entity, Player killer) {
        // Damage equal to the current health brings the entity to zero, with the player as the
        // attacker.
        entity.damage(entity.getHealth(), killer);
        // The drop list is mutable so handlers can add to it.
        return s.call(new EntityDeathEvent(entity, new ArrayList<>(), 5));
    }

    private static <T extends Entity> List<T> named(TestServer s, Class<T> type, String name) {
        // stripColor gives null for a missing custom name, and null never equals the wanted name,
        // so unnamed entities drop out.
        return s.world.getEntitiesByClass(type).stream().filter(e -> name.equals(ChatColor.stripColor(e.getCustomName()))).toList();
    }

    private static List<String> names(List<ItemStack> items) {
        return items.stream().map(i -> ChatColor.stripColor(i.getItemMeta().getDisplayName())).toList();
    }

    private static List<String> bars(TestServer s, Player player) {
        // Keeps the bars whose player list contains the player and returns their titles without
        // colour codes.
        return s.server.getBossBars().stream().filter(b -> b.getPlayers().contains(player)).map(BossBar::getTitle).map(ChatColor::stripColor).toList();
    }
}
