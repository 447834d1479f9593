/*
 * Drives the world-event anomalies through a full server started for each test in a temporary
 * folder: the tests set the world time, advance ticks and fire Bukkit events by hand, then check
 * the plugin's log, the chat players received and their /anom journal entries. Outcomes that are
 * not certain on every try are awaited in bounded loops that tick or repeat an action until a
 * sign, ghost or creature appears, and the test fails if the bound runs out. Shared helpers kill
 * mobs with a hand-fired death event, find entities by their colour-stripped custom name, count
 * matching messages and capture the lines one /anom call prints.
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

import org.bukkit.ChatColor;
import org.bukkit.GameRule;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.Sign;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Pig;
import org.bukkit.entity.Player;
import org.bukkit.entity.Zombie;
import org.bukkit.event.block.Action;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.entity.CreatureSpawnEvent.SpawnReason;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDamageEvent.DamageCause;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.player.PlayerInteractAtEntityEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.weather.WeatherChangeEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.Vector;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** AN-005 The Sound, AN-006 Silent Day, AN-012 Ghost Pig, AN-020 the Red Sun, AN-021 the Red Sun Creature. */
class WorldEventsTest {
    /**
     * Ticks in one Minecraft day; the moon phase is the day number modulo 8, so full time 4 * DAY
     * lands on phase 4, the new moon.
     */
    private static final long DAY = 24000L;

    @TempDir
    File root;

    @Test
    void silentDayBeginsAtNewMoonHoldsSpawnsAndRainAndEndsAfterADay() throws Exception {
        try (TestServer s = TestServer.start(root)) {
            Player steve = s.join("Steve");
            steve.setOp(true);
            s.world.setStorm(true);
            // A storm set on day 0 survives 20 ticks, so weather is only cleared once the new moon
            // comes.
            s.tick(20);
            assertTrue(s.world.hasStorm(), "no Silent Day before the new moon");
            // Day 4 is the new moon, so the next 20 ticks start the Silent Day and clear the
            // storm.
            s.world.setFullTime(4 * DAY);
            s.tick(20);
            assertTrue(s.log.contains("Silent Day started for world: world due to New Moon."));
            assertFalse(s.world.hasStorm());
            Zombie zombie = s.world.spawn(new Location(s.world, 3.5, 64, 0.5), Zombie.class);
            // Only NATURAL spawns are blocked; a CUSTOM spawn of the same zombie still passes.
            assertTrue(s.call(new CreatureSpawnEvent(zombie, SpawnReason.NATURAL)).isCancelled());
            assertFalse(s.call(new CreatureSpawnEvent(zombie, SpawnReason.CUSTOM)).isCancelled());
            // A change to rain is cancelled, while a change to clear weather goes through.
            assertTrue(s.call(new WeatherChangeEvent(s.world, true)).isCancelled());
            assertFalse(s.call(new WeatherChangeEvent(s.world, false)).isCancelled());
            // The Red Sun is refused while the Silent Day lasts, and the refusal goes to the log,
            // not to the player.
            steve.performCommand("redsun start 2");
            assertTrue(s.log.contains("Cannot force start Red Sun in world world because Silent Day is active."));
            assertFalse(TestServer.received(steve, "The Red Sun has risen"));

            // One full day of ticks ends the Silent Day and lifts both the spawn and the rain
            // blocks.
            s.tick((int) DAY);
            assertTrue(s.log.contains("Silent Day automatically ended for world: world"));
            assertFalse(s.call(new CreatureSpawnEvent(zombie, SpawnReason.NATURAL)).isCancelled());
            assertFalse(s.call(new WeatherChangeEvent(s.world, true)).isCancelled());
        }
    }

    @Test
    void creepySignOfASilentDayIsStudiedWithTheBookAndKeptThroughARedSunSave() throws Exception {
        try (TestServer s = TestServer.start(root)) {
            Player steve = s.join("Steve");
            // An 11 by 11 stone floor at y 63 gives a sign room to stand at y 64 within 5 blocks
            // of Steve.
            for (int x = -5; x <= 5; x++) {
                for (int z = -5; z <= 5; z++) {
                    s.world.getBlockAt(x, 63, z).setType(Material.STONE);
                }
            }
            // Freezing the daylight cycle keeps the full time on day 4 while up to 400 runs of
            // 6000 ticks wait for a sign.
            s.world.setGameRule(GameRule.DO_DAYLIGHT_CYCLE, false);
            s.world.setFullTime(4 * DAY);
            Block sign = null;
            for (int run = 0; run < 400 && sign == null; run++) {
                s.tick(6000);
                for (int x = -5; x <= 5 && sign == null; x++) {
                    for (int z = -5; z <= 5 && sign == null; z++) {
                        Block block = s.world.getBlockAt(x, 64, z);
                        // Any block that is not an oak sign resets sign to null, so the scan keeps
                        // going until the first sign is found.
                        sign = block.getType() == Material.OAK_SIGN ? block : null;
                    }
                }
            }
            assertNotNull(sign, "no creepy sign near the book holder");
            // The sign must carry some text once its colour codes are stripped.
            assertFalse(ChatColor.stripColor(String.join("", ((Sign) sign.getState()).getLines())).isBlank());

            // The first right click studies AN-006; a second one 10 ticks later only reports the
            // entry already in the journal, so the study message is still counted once.
            rightClick(s, steve, sign);
            assertEquals(1, count(steve, "You have studied anomaly AN-006."));
            s.tick(10);
            rightClick(s, steve, sign);
            assertEquals(1, count(steve, "You have studied anomaly AN-006."));
            assertTrue(TestServer.received(steve, "Anomaly AN-006 has already been added to your journal."));
            assertTrue(anom(steve, "006").containsAll(List.of("Name: Silent Day", "Discovered by: Steve")));

            // The Silent Day ends; the Red Sun then saves its state into anomalies.yml, keeping the 006 entry.
            s.world.setFullTime(5 * DAY);
            s.tick(20);
            steve.setOp(true);
            steve.performCommand("redsun start 1");
            // The risen message repeats the requested count, so one day reads as "these 1 day".
            assertTrue(TestServer.received(steve, "The Red Sun has risen. It seems these 1 day will be hot."));
            assertTrue(anom(steve, "006").contains("Discovered by: Steve"));
        }
    }

    @Test
    void pigDeathOnASilentDayBringsAGhostPigThatCannotBeHurtAndVanishes() throws Exception {
        try (TestServer s = TestServer.start(root)) {
            Player steve = s.join("Steve");
            // 500 pig deaths on day 0 must bring no Ghost Pig.
            for (int i = 0; i < 500; i++) {
                killPig(s, steve);
            }
            assertNull(named(s, "Ghost Pig"), "a Ghost Pig on a normal day");

            s.world.setFullTime(4 * DAY);
            s.tick(20);
            Entity found = null;
            // On the new moon pigs are killed one by one, up to 500, until a Ghost Pig shows up.
            for (int i = 0; i < 500 && found == null; i++) {
                killPig(s, steve);
                found = named(s, "Ghost Pig");
            }
            assertNotNull(found, "no Ghost Pig on a Silent Day");
            Pig ghost = (Pig) found;
            assertTrue(ghost.hasPotionEffect(PotionEffectType.LEVITATION));
            // Damage to the ghost is cancelled, while an ordinary pig beside it takes the same 5
            // damage.
            assertTrue(s.call(new EntityDamageEvent(ghost, DamageCause.ENTITY_ATTACK, 5)).isCancelled());
            Pig pig = s.world.spawn(new Location(s.world, 5.5, 64, 0.5), Pig.class);
            assertFalse(s.call(new EntityDamageEvent(pig, DamageCause.ENTITY_ATTACK, 5)).isCancelled());

            // Right-clicking the ghost studies AN-012, whose journal name "Pig Ghost" differs from
            // the entity's name.
            s.call(new PlayerInteractEntityEvent(steve, ghost, EquipmentSlot.HAND));
            assertEquals(1, count(steve, "You have studied anomaly AN-012."));
            assertTrue(anom(steve, "012").containsAll(List.of("Name: Pig Ghost", "Discovered by: Steve")));

            // 60 seconds (1200 ticks) are enough for the ghost to vanish and the plugin to log it.
            s.tick(60 * 20);
            assertFalse(ghost.isValid());
            assertNull(named(s, "Ghost Pig"));
            assertTrue(s.log.contains("A Ghost Pig has vanished."));
        }
    }

    @Test
    void theSoundPlaysOnItsTimerForABookHolderNearAChest() throws Exception {
        try (TestServer s = TestServer.start(root)) {
            // The daylight cycle is frozen so the long tick runs below leave the world time where
            // it is.
            s.world.setGameRule(GameRule.DO_DAYLIGHT_CYCLE, false);
            Player steve = s.join("Steve");
            // The chest stands 3 blocks from Steve, while Alex joins 1000 blocks away with no
            // chest near him.
            s.world.getBlockAt(3, 64, 0).setType(Material.CHEST);
            Player alex = s.join("Alex", 1000.5, 64, 0.5);
            // Each run advances 15 minutes (18000 ticks), for at most 80 runs, and stops once
            // Steve has studied AN-005.
            for (int run = 0; run < 80 && !TestServer.received(steve, "You have studied anomaly AN-005."); run++) {
                s.tick(15 * 60 * 20);
            }
            // Exactly one study message, even if the sound played more than once in the last run.
            assertEquals(1, count(steve, "You have studied anomaly AN-005."));
            assertFalse(TestServer.received(alex, "You have studied anomaly AN-005."), "nothing near Alex");
            assertTrue(anom(steve, "005").containsAll(List.of("Name: The Sound", "Discovered by: Steve")));
        }
    }

    @Test
    void redSunCommandHoldsDuskAndBurnsOnlyExposedPlayers() throws Exception {
        try (TestServer s = TestServer.start(root)) {
            Player steve = s.join("Steve");
            Player alex = s.join("Alex", 10.5, 64, 0.5);
            // The stone at y 70 above x 10, z 0 roofs Alex; Steve at the origin stands open to the
            // sky.
            s.world.getBlockAt(10, 70, 0).setType(Material.STONE);
            steve.setOp(true);
            steve.performCommand("redsun start 2");
            assertTrue(TestServer.received(alex, "The Red Sun has risen. It seems these 2 days will be hot."));
            // The full time when the Red Sun rises; it must not advance while the sun holds dusk.
            long held = s.world.getFullTime();
            s.tick(100);
            assertEquals(13000, s.world.getTime());
            assertEquals(held, s.world.getFullTime());
            assertTrue(steve.getHealth() < 20);
            assertEquals(20, alex.getHealth(), "under a roof");

            // Right-clicking air with the held book studies AN-020 during the Red Sun, with no
            // already-added message.
            s.call(new PlayerInteractEvent(steve, Action.RIGHT_CLICK_AIR, steve.getInventory().getItemInMainHand(), null, null));
            assertEquals(1, count(steve, "You have studied anomaly AN-020."));
            assertFalse(TestServer.received(steve, "already been added"));
            assertTrue(anom(steve, "020").containsAll(List.of("Name: The Red Sun", "Discovered by: Steve")));

            steve.performCommand("redsun stop");
            assertTrue(TestServer.received(steve, "The Red Sun has receded. The world is returning to normal."));
            double health = steve.getHealth();
            s.tick(100);
            // Stopping sets the time to 6000, the morning of the current day, and the clock then
            // runs; for held = 13000 that gives 0 + 6000 + 100 = 6100.
            assertEquals(held - held % DAY + 6000 + 100, s.world.getFullTime(), "the day runs again from morning");
            // Burning ends with the Red Sun, so Steve's health stays the same over 100 ticks.
            assertEquals(health, steve.getHealth());
        }
    }

    @Test
    void redSunInAnotherWorldKeepsBurningThisOne() throws Exception {
        try (TestServer s = TestServer.start(root)) {
            // A second world gets its own Red Sun from the console, with the world name as the
            // third argument.
            s.server.createWorld("other", World.Environment.NORMAL);
            Player steve = s.join("Steve");
            steve.setOp(true);
            steve.performCommand("redsun start 2");
            s.server.dispatchCommand(s.server.getConsoleSender(), "redsun start 2 other");
            double health = steve.getHealth();
            s.tick(40);
            // Steve in the first world still burns after the other world's Red Sun starts and
            // after it stops, so each world's sun is kept apart.
            assertTrue(steve.getHealth() < health, "the Red Sun stopped burning when another world's began");

            s.server.dispatchCommand(s.server.getConsoleSender(), "redsun stop other");
            health = steve.getHealth();
            s.tick(40);
            assertTrue(steve.getHealth() < health, "the Red Sun stopped burning when another world's ended");
        }
    }

    @Test
    void redSunCheckerPreAnnouncesThenStartsNextDay() throws Exception {
        try (TestServer s = TestServer.start(root)) {
            Player steve = s.join("Steve");
            steve.setOp(true);
            long day = 0;
            // Days are stepped up to day 3000 until the pre-announcement arrives, each step
            // setting the full time and ticking 20 so the checker sees the new day.
            while (!TestServer.received(steve, "The Red Sun will soon rise over the world.") && day < 3000) {
                day += day % 8 == 3 ? 2 : 1; // past new moons: no Silent Day
                s.world.setFullTime(day * DAY);
                s.tick(20);
            }
            assertTrue(TestServer.received(steve, "The Red Sun will soon rise over the world."));
            assertFalse(TestServer.received(steve, "The Red Sun has risen"));
            steve.performCommand("redsun status");
            // Status names the world and a one-day wait before the Red Sun rises.
            assertTrue(TestServer.received(steve, "The Red Sun is pre-announced for world world and will start in 1 day."));

            // If the announcement came on day 3, the next step goes to day 5, skipping the new
            // moon on day 4, and the Red Sun rises there.
            day += day % 8 == 3 ? 2 : 1;
            s.world.setFullTime(day * DAY);
            s.tick(20);
            assertTrue(TestServer.received(steve, "The Red Sun has risen. It seems these"));
            s.tick(40);
            assertEquals(13000, s.world.getTime());
            assertTrue(steve.getHealth() < 20);
        }
    }

    @Test
    void mobBurntByTheRedSunComesBackAsARedSunCreature() throws Exception {
        try (TestServer s = TestServer.start(root)) {
            Player steve = s.join("Steve");
            // Stone at y 70 roofs Steve at the origin, so only mobs out in the open burn.
            s.world.getBlockAt(0, 70, 0).setType(Material.STONE);
            steve.setOp(true);
            steve.performCommand("redsun start 2");
            List<Zombie> sheltered = new ArrayList<>();
            // Twenty zombies stand under their own roofs at x 20 to 39, out of the sun's reach.
            for (int i = 0; i < 20; i++) {
                s.world.getBlockAt(20 + i, 70, 0).setType(Material.STONE);
                sheltered.add(s.world.spawn(new Location(s.world, 20.5 + i, 64, 0.5), Zombie.class));
            }
            s.tick(20);
            // Sheltered zombies stay at 20 health, and killing all of them brings back no
            // creature.
            for (Zombie zombie : sheltered) {
                assertEquals(20, zombie.getHealth());
                kill(s, steve, zombie);
            }
            assertNull(named(s, "Red Sun Creature"), "a creature from a mob the sun never burnt");

            Entity found = null;
            // Up to 50 zombies are spawned in the open at x 5, burnt for 20 ticks and killed,
            // until one returns as a Red Sun Creature.
            for (int i = 0; i < 50 && found == null; i++) {
                Zombie zombie = s.world.spawn(new Location(s.world, 5.5, 64, 0.5), Zombie.class);
                s.tick(20);
                assertTrue(zombie.getHealth() < 20);
                kill(s, steve, zombie);
                found = named(s, "Red Sun Creature");
            }
            assertNotNull(found, "no Red Sun Creature");
            Zombie creature = (Zombie) found;
            s.tick(40);
            // The creature keeps 30 health through 40 more ticks in the sun and carries fire
            // resistance.
            assertEquals(30, creature.getHealth(), "the sun spares its creature");
            assertTrue(creature.hasPotionEffect(PotionEffectType.FIRE_RESISTANCE));

            // The interact-at-entity event is the one that studies AN-021 here.
            s.call(new PlayerInteractAtEntityEvent(steve, creature, new Vector(), EquipmentSlot.HAND));
            assertEquals(1, count(steve, "You have studied anomaly AN-021."));
            assertFalse(TestServer.received(steve, "already been added"));
            assertTrue(anom(steve, "021").contains("Discovered by: Steve"));
        }
    }

    private static void rightClick(TestServer s, Player player, Block block) {
        // Fires a right click on the block's north face with whatever the player holds in the main
        // hand.
        s.call(new PlayerInteractEvent(player, Action.RIGHT_CLICK_BLOCK, player.getInventory().getItemInMainHand(), block, BlockFace.NORTH));
    }

    private static void killPig(TestServer s, Player killer) {
        kill(s, killer, s.world.spawn(new Location(s.world, 3.5, 64, 0.5), Pig.class));
    }

    private static void kill(TestServer s, Player killer, LivingEntity entity) {
        // Damage of 1000 credits the killer; the death event is then fired by hand with no drops
        // and no experience, so death listeners run.
        entity.damage(1000, killer);
        s.call(new EntityDeathEvent(entity, new ArrayList<>(), 0));
    }

    /**
     * Returns the first entity whose colour-stripped custom name equals the name exactly, or null.
     */
    private static Entity named(TestServer s, String name) {
        return s.world.getEntities().stream()
                .filter(e -> e.getCustomName() != null && ChatColor.stripColor(e.getCustomName()).equals(name))
                .findFirst().orElse(null);
    }

    private static long count(Player player, String text) {
        // Counts every received message that contains the text, so repeats show up.
        return TestServer.messages(player).stream().filter(m -> m.contains(text)).count();
    }

    /** The lines /anom code shows now. */
    private static List<String> anom(Player player, String code) {
        // The message count taken before the command marks where the lines that /anom adds begin,
        // and stripping colours keeps one message per line, so the sublist bounds still match.
        int before = player.getMessages().size();
        player.performCommand("anom " + code);
        return TestServer.messages(player).subList(before, player.getMessages().size());
    }
}
