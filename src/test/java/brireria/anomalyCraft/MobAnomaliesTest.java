/*
 * Fires the Bukkit events the host would fire and checks the mob anomalies through them. Random
 * conversions are wrapped in until. The tests then check names, equipment, attributes, potion
 * effects, cancelled events, drops and the plugin's YAML files. A log handler goes on the "Server"
 * logger before each test and is checked after it, so any SEVERE record fails that test, such as
 * an exception thrown inside a plugin handler. The study and studied helpers tie each mob to its
 * code and display name through a right-click followed by /anom.
 */
package brireria.anomalyCraft;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.block.Biome;
import org.bukkit.block.Block;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Blaze;
import org.bukkit.entity.Cow;
import org.bukkit.entity.Creeper;
import org.bukkit.entity.Enderman;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.PigZombie;
import org.bukkit.entity.Player;
import org.bukkit.entity.Skeleton;
import org.bukkit.entity.SmallFireball;
import org.bukkit.entity.ThrownPotion;
import org.bukkit.entity.Zombie;
import org.bukkit.event.block.Action;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.entity.CreatureSpawnEvent.SpawnReason;
import org.bukkit.event.entity.EntityCombustEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDamageEvent.DamageCause;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.entity.PotionSplashEvent;
import org.bukkit.event.entity.ProjectileHitEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.world.ChunkLoadEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BookMeta;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** AN-001, 002, 003, 004, 010, 011 and 018: the host's trigger, what a player meets, and the study with the book. */
class MobAnomaliesTest {
    /**
     * JUnit gives each test its own empty directory, so no plugin data or player files carry over
     * between tests.
     */
    @TempDir
    File root;

    /** Errors thrown inside the plugin's handlers, as the host logs them. */
    private final List<String> errors = new ArrayList<>();
    /**
     * Records only SEVERE and higher levels, as the message plus the thrown exception's text.
     * flush and close are empty because nothing is buffered.
     */
    private final Handler errorLog = new Handler() {
        @Override
        public void publish(LogRecord r) {
            if (r.getLevel().intValue() >= Level.SEVERE.intValue()) {
                errors.add(r.getMessage() + ": " + r.getThrown());
            }
        }

        @Override
        public void flush() {
        }

        @Override
        public void close() {
        }
    };

    @BeforeEach
    void listen() {
        // java.util.logging loggers are shared across the JVM, so the handler is added for each
        // test and removed afterwards.
        Logger.getLogger("Server").addHandler(errorLog);
    }

    @AfterEach
    void noErrors() {
        // The handler is removed before the assertion, so a failing check does not leave it on the
        // shared logger for later tests.
        Logger.getLogger("Server").removeHandler(errorLog);
        assertEquals(List.of(), errors);
    }

    // --- helpers ---

    private static <T extends Entity> T spawn(TestServer s, double x, double y, double z, Class<T> type) {
        // Spawns at exact coordinates and returns the entity typed as the requested class.
        return s.world.spawn(new Location(s.world, x, y, z), type);
    }

    /** Repeats the host's trigger until the result shows, at most 500 times. */
    private static void until(BooleanSupplier triggerAndCheck) {
        // The supplier both fires the trigger and checks the result in one call. For a trigger
        // that works 5 % of the time, the chance that all 500 tries fail is 0.95^500, about 7 ×
        // 10^-12.
        for (int i = 0; i < 500; i++) {
            if (triggerAndCheck.getAsBoolean()) {
                return;
            }
        }
        throw new AssertionError("no result in 500 tries");
    }

    /**
     * Returns null for an unnamed entity instead of stripping null; otherwise the name without
     * colour codes.
     */
    private static String name(Entity e) {
        return e.getCustomName() == null ? null : ChatColor.stripColor(e.getCustomName());
    }

    /**
     * Asserts the effect is present, naming the type, so a missing effect fails here and not as a
     * NullPointerException on getAmplifier.
     */
    private static int amplifier(LivingEntity e, PotionEffectType type) {
        PotionEffect effect = e.getPotionEffect(type);
        assertNotNull(effect, type.getName());
        return effect.getAmplifier();
    }

    /** Right-click with the Book of Anomalies, then /anom shows the entry. */
    private static void study(TestServer s, Player p, Entity entity, String code, String name) {
        // A main-hand click, where the first-join book is held.
        s.call(new PlayerInteractEntityEvent(p, entity, EquipmentSlot.HAND));
        studied(p, code, name);
    }

    /**
     * Kept apart from study so that AN-018, which is studied by right-clicking the air and not an
     * entity, can reuse the same checks.
     */
    private static void studied(Player p, String code, String name) {
        assertTrue(TestServer.received(p, "You have studied anomaly AN-" + code + "."), code);
        p.performCommand("anom " + code);
        assertTrue(TestServer.received(p, "Name: " + name), name);
        assertTrue(TestServer.received(p, "Discovered by: " + p.getName()));
    }

    /**
     * The meta is written back with setItemMeta so the display name takes effect on the stack.
     */
    private static ItemStack named(Material type, String displayName) {
        ItemStack item = new ItemStack(type);
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName(displayName);
        item.setItemMeta(meta);
        return item;
    }

    /**
     * Searches the dropped item entities for a book whose stripped title matches. Items whose meta
     * is not BookMeta fail the instanceof pattern and are skipped.
     */
    private static boolean droppedBook(TestServer s, String title) {
        return s.world.getEntitiesByClass(Item.class).stream().map(Item::getItemStack)
                .anyMatch(i -> i.getItemMeta() instanceof BookMeta b && title.equals(ChatColor.stripColor(b.getTitle())));
    }

    private static YamlConfiguration playerFile(TestServer s, Player p) {
        return YamlConfiguration.loadConfiguration(new File(s.dataFolder, "players/" + p.getUniqueId() + ".yml"));
    }

    // --- AN-001 ---

    @Test
    void flamingSkeletonAtNightIsStudiedOnce() throws Exception {
        try (TestServer s = TestServer.start(root)) {
            Player p = s.join("Steve");
            s.world.setTime(14000);
            Skeleton skeleton = spawn(s, 3, 64, 3, Skeleton.class);
            // A cancelled combust event shows that the plugin took over the skeleton. It is
            // retried because conversion is random.
            until(() -> s.call(new EntityCombustEvent(skeleton, 8)).isCancelled());
            assertEquals("Flaming Skeleton", name(skeleton));
            assertTrue(skeleton.isCustomNameVisible());
            assertTrue(skeleton.hasPotionEffect(PotionEffectType.FIRE_RESISTANCE));
            assertEquals(Material.GOLDEN_HELMET, skeleton.getEquipment().getHelmet().getType());
            assertEquals(Material.GOLDEN_CHESTPLATE, skeleton.getEquipment().getChestplate().getType());
            assertEquals(Material.GOLDEN_LEGGINGS, skeleton.getEquipment().getLeggings().getType());
            assertEquals(Material.GOLDEN_BOOTS, skeleton.getEquipment().getBoots().getType());
            ItemStack bow = skeleton.getEquipment().getItemInMainHand();
            assertEquals(Material.BOW, bow.getType());
            // The bow carries Flame at level 1.
            assertEquals(1, bow.getEnchantments().get(Enchantment.ARROW_FIRE));

            study(s, p, skeleton, "001", "Flaming Skeleton");
            assertTrue(TestServer.received(p, "Anomaly AN-001 was first studied by Steve."));
            // A second right-click on an already studied anomaly adds nothing new, and
            // anomalies.yml keeps the first discoverer.
            s.call(new PlayerInteractEntityEvent(p, skeleton, EquipmentSlot.HAND));
            assertTrue(TestServer.received(p, "Anomaly AN-001 has already been added to your journal."));
            assertEquals("Steve", YamlConfiguration.loadConfiguration(new File(s.dataFolder, "anomalies.yml"))
                    .getString("anomalies.001.first_discovered_by"));
        }
    }

    @Test
    void skeletonBurningByDayStaysPlain() throws Exception {
        try (TestServer s = TestServer.start(root)) {
            s.world.setTime(6000);
            Skeleton skeleton = spawn(s, 3, 64, 3, Skeleton.class);
            // At time 6000 (day), 200 combust events are never cancelled and the skeleton gets no
            // name, so the trigger works only at night.
            for (int i = 0; i < 200; i++) {
                assertFalse(s.call(new EntityCombustEvent(skeleton, 8)).isCancelled());
            }
            assertNull(skeleton.getCustomName());
        }
    }

    // --- AN-002 ---

    @Test
    void echoCreeperOnSnowAtNightExplodesHarmlessly() throws Exception {
        try (TestServer s = TestServer.start(root)) {
            Player p = s.join("Steve");
            // The second player joins 17 blocks further along both x and z, about 24 blocks from
            // the creeper, to check that the explosion's effects reach only nearby players.
            Player far = s.join("Alex", 20.5, 64, 20.5);
            s.world.setTime(14000);
            s.world.getBlockAt(3, 63, 3).setType(Material.SNOW_BLOCK);
            // A one-element array holds the result, because the lambda can only capture
            // effectively final locals.
            Creeper[] found = new Creeper[1];
            until(() -> {
                Creeper c = spawn(s, 3.5, 64, 3.5, Creeper.class);
                s.call(new CreatureSpawnEvent(c, SpawnReason.NATURAL));
                assertNull(c.getCustomName(), "changed only on the next tick");
                s.tick(1);
                found[0] = c;
                return c.getCustomName() != null;
            });
            Creeper creeper = found[0];
            assertEquals("Echo Creeper", name(creeper));
            // Explosion radius 0, silent, Speed II (amplifier 1) and Resistance I (amplifier 0).
            assertEquals(0, creeper.getExplosionRadius());
            assertTrue(creeper.isSilent());
            assertEquals(1, amplifier(creeper, PotionEffectType.SPEED));
            assertEquals(0, amplifier(creeper, PotionEffectType.DAMAGE_RESISTANCE));
            // Melee damage to the Echo Creeper is cancelled.
            assertTrue(s.call(new EntityDamageEvent(creeper, DamageCause.ENTITY_ATTACK, 5)).isCancelled());

            study(s, p, creeper, "002", "Echo Creeper");

            // The block under the player goes into the blast list to show the plugin empties it.
            // The yield is also set to 0, so nothing drops from the blast.
            Block stone = s.world.getBlockAt(p.getLocation().subtract(0, 1, 0));
            EntityExplodeEvent boom = s.call(new EntityExplodeEvent(creeper, creeper.getLocation(), new ArrayList<>(List.of(stone)), 1f));
            assertTrue(boom.blockList().isEmpty());
            assertEquals(0f, boom.getYield());
            // Amplifier 2 is Slowness III. The far player gets neither effect.
            assertEquals(2, amplifier(p, PotionEffectType.SLOW));
            assertTrue(p.hasPotionEffect(PotionEffectType.BLINDNESS));
            assertFalse(far.hasPotionEffect(PotionEffectType.SLOW) || far.hasPotionEffect(PotionEffectType.BLINDNESS));
            // The sculk book drops only by chance, so empty-list explosions are fired again until
            // one shows up.
            until(() -> {
                s.call(new EntityExplodeEvent(creeper, creeper.getLocation(), new ArrayList<>(), 1f));
                return droppedBook(s, "Whispers of the Sculk");
            });
        }
    }

    @Test
    void echoCreeperRulesOfSpawnAndSlownessPotion() throws Exception {
        try (TestServer s = TestServer.start(root)) {
            Player p = s.join("Steve");
            s.world.getBlockAt(3, 63, 3).setType(Material.SNOW_BLOCK);
            // by day: never, even on snow; at night off snow: rare (5 %), on snow: nearly always (95 %)
            s.world.setTime(6000);
            // Each call converts out of 100 creepers. The bounds of 20 and 80 leave wide room
            // around the 5 % and 95 % rates, so the random result does not make the test flaky.
            assertEquals(0, echoes(s, 3.5, 100));
            s.world.setTime(14000);
            assertTrue(echoes(s, 10.5, 100) < 20);
            assertTrue(echoes(s, 3.5, 100) > 80);

            // A slowness potion thrown by a player is a second trigger. A poison-only splash
            // leaves the creeper plain. Adding slowness to the same potion converts it at once,
            // without a tick.
            Creeper creeper = spawn(s, 8, 64, 8, Creeper.class);
            ThrownPotion potion = spawn(s, 8, 65, 8, ThrownPotion.class);
            potion.setShooter(p);
            potion.getEffects().add(new PotionEffect(PotionEffectType.POISON, 100, 0));
            s.call(new PotionSplashEvent(potion, Map.of(creeper, 1.0)));
            assertNull(creeper.getCustomName());
            potion.getEffects().add(new PotionEffect(PotionEffectType.SLOW, 100, 0));
            s.call(new PotionSplashEvent(potion, Map.of(creeper, 1.0)));
            assertEquals("Echo Creeper", name(creeper));
        }
    }

    /** How many of n creepers spawned at (x, 64, 3.5) became Echo Creepers. */
    private static int echoes(TestServer s, double x, int n) {
        // All n creepers are spawned and triggered first, then a single tick lets the plugin apply
        // the deferred change to every one. They are removed before counting so later batches do
        // not see them, and their names can still be read.
        List<Creeper> creepers = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            Creeper c = spawn(s, x, 64, 3.5, Creeper.class);
            s.call(new CreatureSpawnEvent(c, SpawnReason.NATURAL));
            creepers.add(c);
        }
        s.tick(1);
        creepers.forEach(Entity::remove);
        return (int) creepers.stream().filter(c -> "Echo Creeper".equals(name(c))).count();
    }

    // --- AN-003 ---

    @Test
    void caveEndermanBlindsWhoLooksAtIt() throws Exception {
        try (TestServer s = TestServer.start(root)) {
            // The player stands below y = 0, where the cave mobs convert.
            Player p = s.join("Steve", 0.5, -20, 0.5);
            Enderman[] found = new Enderman[1];
            until(() -> {
                found[0] = spawn(s, 0.5, -20, 3.5, Enderman.class);
                s.call(new CreatureSpawnEvent(found[0], SpawnReason.NATURAL));
                return found[0].getCustomName() != null;
            });
            Enderman enderman = found[0];
            assertEquals("???", name(enderman));
            assertTrue(enderman.isCustomNameVisible());

            p.setRotation(180, 0); // looking away
            // A move event whose from and to are the same place is enough to make the plugin
            // recheck where the player is looking.
            s.call(new PlayerMoveEvent(p, p.getLocation(), p.getLocation()));
            assertFalse(p.hasPotionEffect(PotionEffectType.BLINDNESS));
            p.setRotation(0, 0); // looking at it
            s.call(new PlayerMoveEvent(p, p.getLocation(), p.getLocation()));
            // Blindness lasts 40 ticks and slowness 20, which is two seconds and one second at 20
            // ticks per second.
            assertEquals(40, p.getPotionEffect(PotionEffectType.BLINDNESS).getDuration());
            assertEquals(20, p.getPotionEffect(PotionEffectType.SLOW).getDuration());

            study(s, p, enderman, "003", "??? (White Enderman)");
        }
    }

    // --- AN-004 ---

    @Test
    void caveZombieIsStrongPoisonsAndDropsTheJournal() throws Exception {
        try (TestServer s = TestServer.start(root)) {
            Player p = s.join("Steve", 0.5, -20, 0.5);
            Zombie[] found = new Zombie[1];
            until(() -> {
                found[0] = spawn(s, 3.5, -20, 3.5, Zombie.class);
                s.call(new CreatureSpawnEvent(found[0], SpawnReason.NATURAL));
                return found[0].getCustomName() != null;
            });
            Zombie zombie = found[0];
            assertEquals("Cave Zombie", name(zombie));
            assertEquals(40.0, zombie.getMaxHealth());
            assertEquals(40.0, zombie.getHealth());
            assertEquals(8.0, zombie.getAttribute(Attribute.GENERIC_ATTACK_DAMAGE).getValue());
            assertTrue(zombie.hasPotionEffect(PotionEffectType.SLOW));

            // Hitting the player with a plain zombie leaves no poison, so the 60 ticks of poison
            // that follow come only from the Cave Zombie.
            Zombie plain = spawn(s, 5.5, -20, 3.5, Zombie.class);
            s.call(new EntityDamageByEntityEvent(plain, p, DamageCause.ENTITY_ATTACK, 3));
            assertFalse(p.hasPotionEffect(PotionEffectType.POISON));
            s.call(new EntityDamageByEntityEvent(zombie, p, DamageCause.ENTITY_ATTACK, 8));
            assertEquals(60, p.getPotionEffect(PotionEffectType.POISON).getDuration());

            study(s, p, zombie, "004", "Cave Zombie");

            // Damage with the player as the source kills the 40-health zombie. The death event is
            // retried because the journal drop is random.
            zombie.damage(40, p);
            until(() -> s.call(new EntityDeathEvent(zombie, new ArrayList<>(), 5)).getDrops().stream()
                    .anyMatch(i -> i.getType() == Material.WRITTEN_BOOK
                            && "A Tainted Journal".equals(ChatColor.stripColor(i.getItemMeta().getDisplayName()))));
        }
    }

    @Test
    void caveMobsOnlyBelowYZero() throws Exception {
        try (TestServer s = TestServer.start(root)) {
            // y = 0 itself is excluded: in 100 tries, neither cave mob converts there.
            for (int i = 0; i < 100; i++) {
                Enderman enderman = spawn(s, 3.5, 0, 3.5, Enderman.class);
                Zombie zombie = spawn(s, 3.5, 0, 3.5, Zombie.class);
                s.call(new CreatureSpawnEvent(enderman, SpawnReason.NATURAL));
                s.call(new CreatureSpawnEvent(zombie, SpawnReason.NATURAL));
                assertNull(enderman.getCustomName());
                assertNull(zombie.getCustomName());
            }
        }
    }

    // --- AN-010 ---

    @Test
    void soulSandIfritTakesASkeletonsPlaceAndSlows() throws Exception {
        try (TestServer s = TestServer.start(root)) {
            Player p = s.join("Steve");
            Player alex = s.join("Alex", 6.5, 64, 6.5);
            s.world.getBlockAt(3, 64, 3).setBiome(Biome.SOUL_SAND_VALLEY);
            // For the Ifrit, the skeleton's spawn event is cancelled and a Blaze appears in its
            // place. The cancelled skeleton is removed by hand, so only the Blaze is left.
            until(() -> {
                Skeleton skeleton = spawn(s, 3.5, 64, 3.5, Skeleton.class);
                if (s.call(new CreatureSpawnEvent(skeleton, SpawnReason.NATURAL)).isCancelled()) {
                    skeleton.remove();
                    return true;
                }
                return false;
            });
            // Only the try that succeeded made a Blaze, so exactly one must exist.
            List<Blaze> blazes = new ArrayList<>(s.world.getEntitiesByClass(Blaze.class));
            assertEquals(1, blazes.size());
            Blaze ifrit = blazes.get(0);
            assertEquals("Soul Sand Ifrit", name(ifrit));
            assertTrue(ifrit.isCustomNameVisible());
            assertEquals(40.0, ifrit.getMaxHealth());
            assertEquals(40.0, ifrit.getHealth());
            assertEquals(0.35, ifrit.getAttribute(Attribute.GENERIC_MOVEMENT_SPEED).getValue());
            assertTrue(ifrit.hasPotionEffect(PotionEffectType.FIRE_RESISTANCE));

            // A melee hit gives Slowness II (amplifier 1). A fireball whose shooter is set to the
            // Ifrit gives another player 100 ticks of slowness when it hits.
            s.call(new EntityDamageByEntityEvent(ifrit, p, DamageCause.ENTITY_ATTACK, 6));
            assertEquals(1, amplifier(p, PotionEffectType.SLOW));
            SmallFireball fireball = spawn(s, 5, 65, 5, SmallFireball.class);
            fireball.setShooter(ifrit);
            s.call(new ProjectileHitEvent(fireball, alex, null, null));
            assertEquals(100, alex.getPotionEffect(PotionEffectType.SLOW).getDuration());

            study(s, p, ifrit, "010", "Soul Sand Ifrit");
        }
    }

    @Test
    void noIfritOutsideTheSoulSandValley() throws Exception {
        try (TestServer s = TestServer.start(root)) {
            for (int i = 0; i < 200; i++) {
                assertFalse(s.call(new CreatureSpawnEvent(spawn(s, 3.5, 64, 3.5, Skeleton.class), SpawnReason.NATURAL)).isCancelled());
            }
            assertTrue(s.world.getEntitiesByClass(Blaze.class).isEmpty());
        }
    }

    // --- AN-011 ---

    /** A cow that the player kills becomes the Butcher at (3.5, 64, 3.5), the only cow left. */
    private static Cow butcher(TestServer s, Player p) {
        // damage(20, p) kills the cow with the player credited. The plugin empties the drop list
        // when it makes the Butcher, and that ends the loop.
        until(() -> {
            Cow cow = spawn(s, 3.5, 64, 3.5, Cow.class);
            cow.damage(20, p);
            List<ItemStack> drops = new ArrayList<>(List.of(new ItemStack(Material.ROTTEN_FLESH)));
            s.call(new EntityDeathEvent(cow, drops, 2));
            return drops.isEmpty();
        });
        // The Butcher is looked up in the world and not taken from the loop. The cows from failed
        // tries died, so exactly one cow must remain.
        List<Cow> cows = new ArrayList<>(s.world.getEntitiesByClass(Cow.class));
        assertEquals(1, cows.size());
        return cows.get(0);
    }

    /** A weak cow next to the Butcher, after at most 100 ticks. */
    private static Cow cowNextToTheButcher(TestServer s) {
        // Spawned one block east of the Butcher with 4 health. Ticking stops early once the cow
        // dies, and the caller checks isValid to see whether the Butcher killed it.
        Cow cow = spawn(s, 4.5, 64, 3.5, Cow.class);
        cow.setHealth(4);
        for (int t = 0; t < 100 && cow.isValid(); t++) {
            s.tick(1);
        }
        return cow;
    }

    @Test
    void butcherGrowsOnCowsThenHuntsPlayers() throws Exception {
        try (TestServer s = TestServer.start(root)) {
            Player p = s.join("Steve");
            Cow butcher = butcher(s, p);
            assertEquals("Butcher", name(butcher));
            assertEquals(30.0, butcher.getHealth());
            study(s, p, butcher, "011", "The Butcher");

            for (int kill = 1; kill <= 10; kill++) {
                Cow cow = cowNextToTheButcher(s);
                assertFalse(cow.isValid(), "the Butcher kills the cow next to it");
                // The test fires the Butcher's hit and the cow's death itself, as the host would.
                // Each credited kill adds 2 to both max and current health, so after kill 10 both
                // are 30 + 20 = 50.
                s.call(new EntityDamageByEntityEvent(butcher, cow, DamageCause.ENTITY_ATTACK, 4));
                s.call(new EntityDeathEvent(cow, new ArrayList<>(), 1));
                assertEquals(30.0 + 2 * kill, butcher.getMaxHealth());
                assertEquals(30.0 + 2 * kill, butcher.getHealth());
            }
            // The player starts at full health. After 60 ticks beside the Butcher, the test
            // expects 9 damage, the 4 + 10 / 2 in the message, which leaves 11.
            assertEquals(20.0, p.getHealth());
            p.teleport(new Location(s.world, 4.5, 64, 3.5));
            s.tick(60);
            assertEquals(11.0, p.getHealth(), "4 + 10 kills / 2");
        }
    }

    @Test
    void butcherWhoseTargetWentThroughAPortalHuntsTheNextCow() throws Exception {
        try (TestServer s = TestServer.start(root)) {
            Cow butcher = butcher(s, s.join("Steve"));
            Cow wanderer = spawn(s, 5.5, 64, 3.5, Cow.class);
            // Five ticks let the Butcher pick the nearby cow as its target.
            s.tick(5); // the Butcher's target
            // A target moved into another world must not keep the Butcher locked on it. The
            // Butcher goes for the new cow, and the wanderer survives.
            wanderer.teleport(new Location(s.server.createWorld("world_nether", World.Environment.NETHER), 0.5, 64, 0.5));
            assertFalse(cowNextToTheButcher(s).isValid(), "the Butcher kills the cow next to it");
            assertTrue(wanderer.isValid());
        }
    }

    @Test
    void butcherHuntsAgainAfterARestart() throws Exception {
        try (TestServer s = TestServer.start(root)) {
            Cow butcher = butcher(s, s.join("Steve"));
            // The plugin is disabled, the Butcher is removed, the plugin is enabled again, and the
            // Butcher is re-added with a chunk load event. The plugin must pick the Butcher up
            // again when its chunk loads.
            s.server.getPluginManager().disablePlugins();
            s.world.removeEntity(butcher);
            s.server.getPluginManager().enablePlugins();
            s.world.addEntity(butcher, butcher.getLocation());
            s.call(new ChunkLoadEvent(butcher.getLocation().getChunk(), false));
            assertFalse(cowNextToTheButcher(s).isValid(), "the Butcher kills the cow next to it once its chunk loads");

            // A second restart, with the Butcher already in a loaded chunk, checks that enabling
            // the plugin alone picks it up, with no chunk load event.
            s.server.getPluginManager().disablePlugins();
            s.server.getPluginManager().enablePlugins();
            assertFalse(cowNextToTheButcher(s).isValid(), "the Butcher in a loaded chunk kills the cow next to it");
        }
    }

    // --- AN-018 ---

    @Test
    void zombifiedPiglinKillsCountIntoParticlesPoisonAndTheStudy() throws Exception {
        try (TestServer s = TestServer.start(root)) {
            Player p = s.join("Steve");
            // The same right-click into the air is fired twice: once at 19 kills and once after
            // 30.
            PlayerInteractEvent click = new PlayerInteractEvent(p, Action.RIGHT_CLICK_AIR, p.getInventory().getItemInMainHand(), null, null);
            // Each piglin dies from the player's damage, so each kill is credited. The count is
            // saved to the player's file after every kill.
            for (int kill = 1; kill <= 30; kill++) {
                PigZombie piglin = spawn(s, 3.5, 64, 3.5, PigZombie.class);
                piglin.damage(20, p);
                s.call(new EntityDeathEvent(piglin, new ArrayList<>(), 5));
                assertTrue(TestServer.received(p, "You killed a zombified piglin! Total kills: " + kill));
                assertEquals(kill, playerFile(s, p).getInt("piglin_zombie_kills"));
                // The swarm message starts at 20 kills and the poison at 30. received checks every
                // message so far, so once true it stays true.
                assertEquals(kill >= 20, TestServer.received(p, "You feel something swarming around you..."), "kill " + kill);
                assertEquals(kill >= 30, p.hasPotionEffect(PotionEffectType.POISON), "kill " + kill);
                // At 19 kills the click studies nothing, so AN-018 needs more than 19 kills.
                if (kill == 19) {
                    s.call(click);
                    assertFalse(TestServer.received(p, "AN-018"), "not yet studied at 19");
                }
            }
            assertTrue(TestServer.received(p, "You feel a poison start to seep into your body..."));
            s.call(click);
            studied(p, "018", "Echoes of Blood");

            // neither another mob nor a piglin that no player killed counts
            Zombie zombie = spawn(s, 3.5, 64, 3.5, Zombie.class);
            zombie.damage(20, p);
            s.call(new EntityDeathEvent(zombie, new ArrayList<>(), 5));
            // Damage with no source means no player killed this piglin, so the count stays at 30.
            PigZombie piglin = spawn(s, 3.5, 64, 3.5, PigZombie.class);
            piglin.damage(20);
            s.call(new EntityDeathEvent(piglin, new ArrayList<>(), 5));
            assertEquals(30, playerFile(s, p).getInt("piglin_zombie_kills"));
        }
    }

    @Test
    void piglinKillsFromThePlayerFileFadeAfterFiveMinutes() throws Exception {
        // The file is written before the server starts, named after the offline-mode UUID built
        // from "OfflinePlayer:" plus the name. The test relies on this matching the UUID the
        // joined player gets.
        File file = new File(root, "plugins/AnomalyCraft/players/"
                + java.util.UUID.nameUUIDFromBytes("OfflinePlayer:Steve".getBytes()) + ".yml");
        file.getParentFile().mkdirs();
        YamlConfiguration saved = new YamlConfiguration();
        saved.set("piglin_zombie_kills", 25);
        // 25 kills, with the last one six minutes ago, past the five-minute window.
        saved.set("last_piglin_zombie_kill_time", System.currentTimeMillis() - 6 * 60 * 1000);
        saved.save(file);
        try (TestServer s = TestServer.start(root)) {
            Player p = s.join("Steve");
            // Poison is added by hand so the test can see that the fading removes it.
            p.addPotionEffect(new PotionEffect(PotionEffectType.POISON, 100, 0));
            // The 25 kills read from the file are enough to study AN-018 straight away.
            s.call(new PlayerInteractEvent(p, Action.RIGHT_CLICK_AIR, p.getInventory().getItemInMainHand(), null, null));
            assertTrue(TestServer.received(p, "You have studied anomaly AN-018."), "25 kills read back from the file");
            // 1200 ticks is one minute at 20 ticks per second. In that time the plugin sees the
            // stale kill time, resets the count to 0 and removes the poison.
            s.tick(1200);
            assertTrue(TestServer.received(p, "The effects of the 'Piglin-Hunter' anomaly are fading from you."));
            assertEquals(0, playerFile(s, p).getInt("piglin_zombie_kills"));
            assertFalse(p.hasPotionEffect(PotionEffectType.POISON));
        }
    }

    // --- name tags ---

    @Test
    void namedNameTagIsRefusedByTheAnomalies() throws Exception {
        try (TestServer s = TestServer.start(root)) {
            Player p = s.join("Steve");
            p.getInventory().setItemInMainHand(named(Material.NAME_TAG, "Bob"));
            // Each row gives the mob class, the anomaly name the mob is given in gold, and the
            // refusal expected for a name tag reading "Bob".
            Object[][] cases = {
                    {Skeleton.class, "Flaming Skeleton", "This skeleton burns with pride and will not accept another name!"},
                    {Creeper.class, "Echo Creeper", "You cannot give a creature this name!"},
                    {Enderman.class, "???", "This creature refuses to accept a new name..."},
                    {Blaze.class, "Soul Sand Ifrit", "This Ifrit cannot be renamed!"}};
            for (Object[] c : cases) {
                @SuppressWarnings("unchecked")
                Entity mob = spawn(s, 3.5, 64, 3.5, (Class<? extends Entity>) c[0]);
                // Giving the mob the anomaly's name with a colour prefix is enough for the plugin
                // to treat it as that anomaly here.
                mob.setCustomName(ChatColor.GOLD + (String) c[1]);
                assertTrue(s.call(new PlayerInteractEntityEvent(p, mob, EquipmentSlot.HAND)).isCancelled(), (String) c[1]);
                assertTrue(TestServer.received(p, (String) c[2]), (String) c[1]);
            }
            // A tag carrying an anomaly's name is refused even on a plain creeper, so those names
            // cannot be handed out with a tag.
            p.getInventory().setItemInMainHand(named(Material.NAME_TAG, "Echo Creeper"));
            assertTrue(s.call(new PlayerInteractEntityEvent(p, spawn(s, 3.5, 64, 3.5, Creeper.class), EquipmentSlot.HAND)).isCancelled(), "a plain creeper");
        }
    }
}
