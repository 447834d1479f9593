/*
 * Tests the Citizens-based anomalies 009, 014, 015, 016 and 017 by running a real test server per
 * case with the daylight cycle frozen at a chosen time. Each test joins players at set coordinates
 * and drives the plugin in one of three ways: firing chat, move, interact, damage or NPC click
 * events, turning players with teleports, or advancing ticks until a condition holds. It then
 * checks the Citizens NPC registry, entity validity, placed blocks and the messages players
 * received. A study is confirmed by the study message and then by the output of the "anom"
 * command. Tests needing 014 as a prerequisite write the player's data file before waiting for the
 * anomaly.
 */
package brireria.anomalyCraft;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.function.BooleanSupplier;

import net.citizensnpcs.api.CitizensAPI;
import net.citizensnpcs.api.event.NPCRightClickEvent;
import net.citizensnpcs.api.npc.NPC;

import org.bukkit.ChatColor;
import org.bukkit.GameRule;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.Sign;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Cat;
import org.bukkit.entity.Enderman;
import org.bukkit.entity.Entity;
import org.bukkit.entity.HumanEntity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.block.Action;
import org.bukkit.event.entity.EntityDamageEvent.DamageCause;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.potion.PotionEffectType;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CitizensAnomaliesTest {
    /**
     * World time 6000 is noon and 18000 is midnight in Minecraft's 24000-tick day, so with the
     * cycle frozen the plugin always sees full day or full night.
     */
    private static final int DAY = 6000;
    private static final int NIGHT = 18000;

    /**
     * JUnit gives each test method its own empty directory here, so plugin data files written by
     * one test are not seen by the next.
     */
    @TempDir
    File root;

    @Test
    void chatAloneBringsThePlayerFromThePastBehindAndLookingAtItWithTheBookStudies009() throws Exception {
        // Try-with-resources shuts the server down even when an assertion fails, so each test
        // starts fresh.
        try (TestServer s = start(DAY)) {
            Player steve = s.join("Steve"); // looks south (+Z)
            // Spawning is a chance per chat message, so the test keeps chatting, up to 500
            // messages, until an NPC exists.
            chatUntil(s, steve, () -> !npcs().isEmpty());
            Entity body = onlyNpc().getEntity();
            assertTrue(body instanceof HumanEntity);
            assertEquals("Steve", body.getName());
            // Steve faces +Z, so z = -1.5 puts the copy two blocks behind him.
            assertAt(body, 0.5, 64, -1.5);

            move(s, steve); // looking away
            assertFalse(TestServer.received(steve, "AN-009"));
            assertTrue(body.isValid());
            Thread.sleep(300); // the listener checks a player's moves at most every 250 ms
            // Moving while facing the copy, with the book still in the inventory, is what triggers
            // the study.
            face(steve, body);
            move(s, steve);
            assertStudied(steve, "009", "??? (Player from the Past)");
            assertFalse(body.isValid());
            assertTrue(npcs().isEmpty());
        }
    }

    @Test
    void thePlayerFromThePastNeedsSolitudeVanishesUnstudiedWithoutTheBookAndGoesWhenThePlayerQuits() throws Exception {
        try (TestServer s = start(DAY)) {
            Player steve = s.join("Steve");
            Player alex = s.join("Alex", 90.5, 64, 0.5);
            // Alex at x = 90.5 is about 90 blocks from Steve and blocks the spawn, while at x =
            // 110.5 below he no longer does, so the solitude radius lies between those distances.
            chatUntil(s, steve, () -> s.log.contains("NPC spawn suppressed via chat for Steve: other players too close."));
            assertTrue(npcs().isEmpty());

            alex.teleport(new Location(s.world, 110.5, 64, 0.5));
            chatUntil(s, steve, () -> !npcs().isEmpty());
            Entity body = onlyNpc().getEntity();
            // Clearing the inventory removes the book, so facing the copy makes it vanish without
            // a study.
            steve.getInventory().clear();
            face(steve, body);
            move(s, steve);
            assertFalse(body.isValid());
            assertTrue(npcs().isEmpty());
            assertFalse(TestServer.received(steve, "AN-009"));

            chatUntil(s, steve, () -> !npcs().isEmpty());
            body = onlyNpc().getEntity();
            s.server.quit(steve);
            // One tick after the quit is enough for the copy to be removed.
            s.tick(1);
            assertFalse(body.isValid());
            assertTrue(npcs().isEmpty());
        }
    }

    @Test
    void deepDownWithAnotherPlayerOnlineTheTrappedGhostPleadsFromAStoneRoomAndItsSignStudies014() throws Exception {
        try (TestServer s = start(DAY)) {
            s.join("Alex");
            Player steve = s.join("Steve", 0.5, 10, 0.5);
            look(steve, 0, -90); // up, so as not to see the ghost by chance
            // Checks every 200 ticks for up to 8000 checks; the chat line in the ghost's name is
            // the sign that it has called.
            tickUntil(s, 200, 8000, () -> TestServer.received(steve, "[L] [Player] Alex: "));
            NPC npc = onlyNpc();
            Entity body = npc.getEntity();
            assertTrue(body instanceof HumanEntity);
            assertEquals("Alex", body.getName());
            assertTrue(body.isInvulnerable());
            Location at = body.getLocation();
            // The ghost stands one block below Steve's block, at y 9 for a player at y 10.
            assertEquals(9, at.getBlockY());
            // The stone room is checked at three points: a wall three blocks west, the floor two
            // blocks below and the ceiling two above the ghost.
            assertEquals(Material.STONE, block(s, at, -3, 0, 0).getType());
            assertEquals(Material.STONE, block(s, at, 0, -2, 0).getType());
            assertEquals(Material.STONE, block(s, at, 0, 2, 0).getType());
            Block signBlock = block(s, at, -1, 0, -3);
            assertEquals(Material.OAK_WALL_SIGN, signBlock.getType());
            Sign sign = (Sign) signBlock.getState();
            assertEquals(List.of("Let's start a game,", "Steve!", ":)"),
                    List.of(strip(sign.getLine(0)), strip(sign.getLine(1)), strip(sign.getLine(2))));

            // Right-clicking the sign block, not the NPC, is what studies 014; it also clears the
            // sign to air and removes the ghost.
            s.call(new PlayerInteractEvent(steve, Action.RIGHT_CLICK_BLOCK, steve.getInventory().getItemInMainHand(),
                    signBlock, BlockFace.SOUTH));
            assertStudied(steve, "014", "???");
            assertEquals(Material.AIR, signBlock.getType());
            assertFalse(body.isValid());
            assertTrue(npcs().isEmpty());
        }
    }

    @Test
    void belowZeroTheTrappedGhostsRoomIsCarvedAroundThePlayer() throws Exception {
        try (TestServer s = start(DAY)) {
            s.join("Alex");
            Player steve = s.join("Steve", 0.5, -30, 0.5);
            look(steve, 0, -90);
            tickUntil(s, 200, 8000, () -> TestServer.received(steve, "[L] [Player] Alex: "));
            Location at = onlyNpc().getEntity().getLocation();
            // Below zero the same one-block offset holds: a player at y -30 gets the ghost at y
            // -31.
            assertEquals(-31, at.getBlockY());
            assertEquals(Material.STONE, block(s, at, 0, -2, 0).getType());
        }
    }

    @Test
    void aboveY20TheTrappedGhostNeverCalls() throws Exception {
        try (TestServer s = start(DAY)) {
            List<Player> players = new ArrayList<>();
            // Ten players spaced 10 blocks apart on x all stand at y 21, one block above the limit
            // in the test name.
            for (int i = 0; i < 10; i++) {
                players.add(s.join("P" + i, 0.5 + 10 * i, 21, 0.5));
            }
            s.tick(200 * 600); // 6000 rolls of 0.09 % if Y were not checked
            for (Player player : players) {
                // The player's name is the failure message, so a failure shows which player
                // received the call.
                assertFalse(TestServer.received(player, "[L] [Player]"), player.getName());
            }
            assertTrue(npcs().isEmpty());
        }
    }

    @Test
    void atNightNearHomeTheHomeGhostStandsStillImmuneAndLookingAtItWithTheBookStudies015() throws Exception {
        try (TestServer s = start(NIGHT)) {
            Player steve = s.join("Steve");
            homeAndStudied014(s, steve);
            // Yaw 180 faces north while the home lies east. The ghost appears only while it is not
            // being looked at.
            look(steve, 180, 0); // north, away from the home
            tickUntil(s, 200, 15000, () -> ghost(s) != null);
            Enderman ghost = ghost(s);
            // The ghost stands on the stone placed at (20, 63, 0), centred on the block above it.
            assertAt(ghost, 20.5, 64, 0.5);
            assertFalse(ghost.hasAI());
            assertTrue(ghost.isInvulnerable());
            // A player's melee hit on the ghost must come back cancelled; after 100 more ticks it
            // has neither moved nor died.
            assertTrue(s.call(new EntityDamageByEntityEvent(steve, ghost, DamageCause.ENTITY_ATTACK, 5)).isCancelled());
            s.tick(100);
            assertTrue(ghost.isValid());
            assertEquals(20.5, ghost.getLocation().getX());

            face(steve, ghost);
            s.tick(5);
            assertStudied(steve, "015", "Eerie Enderman");
            assertFalse(ghost.isValid());
        }
    }

    @Test
    void theHomeGhostVanishesUnstudiedWithoutTheBookGoesByDayAndNeverComesBefore014() throws Exception {
        try (TestServer s = start(NIGHT)) {
            Player steve = s.join("Steve");
            // Alex stands two blocks from Steve and near the same chest, but has no 014 record,
            // and the last check shows he never receives any Enderman message.
            Player alex = s.join("Alex", 0.5, 64, 2.5); // near the same home, 014 not studied
            homeAndStudied014(s, steve);
            look(steve, 180, 0);
            steve.getInventory().clear();
            tickUntil(s, 200, 15000, () -> ghost(s) != null);
            Enderman ghost = ghost(s);
            face(steve, ghost);
            s.tick(5);
            assertTrue(TestServer.received(steve, "The Enderman vanished. If you had the 'Book of Anomalies'"));
            assertFalse(TestServer.received(steve, "AN-015"));
            assertFalse(ghost.isValid());

            // Turning away again lets a second ghost appear, used to check removal once it turns
            // day.
            look(steve, 180, 0);
            tickUntil(s, 200, 15000, () -> ghost(s) != null);
            ghost = ghost(s);
            s.world.setTime(DAY);
            // Setting the time to day and ticking 200 is enough for the night-end cleanup to run.
            s.tick(200);
            assertFalse(ghost.isValid());
            assertTrue(s.log.contains("Cleaning up all active Anomaly 015 instances (night ended)."));
            assertFalse(TestServer.received(alex, "Enderman"));
        }
    }

    @Test
    void byDayTheObserverFollowsAndCloseAndLookingWithTheBookStudies016AndBlinds() throws Exception {
        try (TestServer s = start(DAY)) {
            // Alex is 40 blocks east, online but away, so the observer takes his name and skin.
            s.join("Alex", 40.5, 64, 0.5);
            Player steve = s.join("Steve");
            studied014(s, steve);
            tickUntil(s, 100, 20000, () -> TestServer.received(steve, "[L] [Player] Alex: "));
            NPC npc = onlyNpc();
            Entity body = npc.getEntity();
            assertTrue(body instanceof HumanEntity);
            assertEquals("Alex", body.getName());
            assertAt(body, 0.5, 64, -2.5);
            // The observer's navigator is aimed at Steve's current location, meaning it follows
            // him.
            assertEquals(steve.getLocation(), npc.getNavigator().getTargetAsLocation());

            face(steve, body);
            s.call(new NPCRightClickEvent(npc, steve));
            assertStudied(steve, "016", "The Observer");
            assertTrue(steve.hasPotionEffect(PotionEffectType.BLINDNESS));
            assertFalse(body.isValid());
            assertTrue(npcs().isEmpty());
            // A marked Enderman appears right after the study and is gone 40 ticks later.
            Enderman after = ghost(s);
            assertNotNull(after);
            s.tick(40);
            assertFalse(after.isValid());
        }
    }

    @Test
    void theObserverIgnoresClicksFarAwayLookingAwayOrWithoutTheBookAndGoesWhenThePlayerQuits() throws Exception {
        try (TestServer s = start(DAY)) {
            s.join("Alex", 40.5, 64, 0.5);
            Player steve = s.join("Steve");
            studied014(s, steve);
            tickUntil(s, 100, 20000, () -> !npcs().isEmpty());
            NPC npc = onlyNpc();
            Entity body = npc.getEntity();
            // Each of the three clicks below fails one condition in turn: facing, distance, then
            // the book.
            s.call(new NPCRightClickEvent(npc, steve)); // looking away
            steve.teleport(new Location(s.world, 0.5, 64, 3.5));
            face(steve, body);
            // From z = 3.5 to the observer at z = -2.5 is 6 blocks, too far for a click to count.
            s.call(new NPCRightClickEvent(npc, steve)); // 6 blocks away
            steve.teleport(new Location(s.world, 0.5, 64, 0.5));
            face(steve, body);
            steve.getInventory().clear();
            s.call(new NPCRightClickEvent(npc, steve)); // no book
            assertFalse(TestServer.received(steve, "AN-016"));
            assertFalse(steve.hasPotionEffect(PotionEffectType.BLINDNESS));
            assertTrue(body.isValid());

            s.server.quit(steve);
            // No tick is run here, so removal happens within the quit call itself.
            assertFalse(body.isValid());
            assertTrue(npcs().isEmpty());
        }
    }

    @Test
    void theObserverStartsNoMoreTasksWhileItFollows() throws Exception {
        try (TestServer s = start(DAY)) {
            s.join("Alex", 40.5, 64, 0.5);
            Player steve = s.join("Steve");
            studied014(s, steve);
            tickUntil(s, 100, 20000, () -> !npcs().isEmpty());
            // The probe task takes the next free id, so after 1000 ticks an id of exactly before +
            // 1 means nothing scheduled any task in between.
            int before = nextTaskId(s);
            s.tick(100 * 10); // ten more rounds of the observer's scheduler
            assertEquals(before + 1, nextTaskId(s));
        }
    }

    @Test
    void atNightTheCatFollowsAndClickingItWithTheBookStudies017() throws Exception {
        try (TestServer s = start(NIGHT)) {
            Player steve = s.join("Steve");
            studied014(s, steve);
            tickUntil(s, 100, 20000, () -> !npcs().isEmpty());
            NPC npc = onlyNpc();
            Entity cat = npc.getEntity();
            assertTrue(cat instanceof Cat);
            assertTrue(cat.isInvulnerable());
            // sqrt(18) ≈ 4.24 is the length of a (3, 0, 3) offset, the cat's allowed distance from
            // Steve.
            assertTrue(cat.getLocation().distance(steve.getLocation()) <= Math.sqrt(18));
            assertEquals(steve.getLocation(), npc.getNavigator().getTargetAsLocation());

            // Standing two blocks east of the cat keeps the click within reach.
            steve.teleport(cat.getLocation().add(2, 0, 0));
            face(steve, cat);
            s.call(new NPCRightClickEvent(npc, steve));
            assertTrue(TestServer.received(steve, "You have studied anomaly AN-017."));
            assertStudied(steve, "017", "Cat's Shadow");
            assertTrue(steve.hasPotionEffect(PotionEffectType.BLINDNESS));
            assertFalse(cat.isValid());
        }
    }

    // --- helpers ---

    private TestServer start(int time) throws IOException {
        TestServer s = TestServer.start(root);
        // Freezing the daylight cycle keeps DAY or NIGHT fixed, however many ticks a test runs.
        s.world.setGameRule(GameRule.DO_DAYLIGHT_CYCLE, false);
        s.world.setTime(time);
        return s;
    }

    private static List<NPC> npcs() {
        List<NPC> npcs = new ArrayList<>();
        // Copies the registry into a list so tests can take its size and index it.
        CitizensAPI.getNPCRegistry().forEach(npcs::add);
        return npcs;
    }

    private static NPC onlyNpc() {
        List<NPC> npcs = npcs();
        // Fails unless there is exactly one NPC and it has a spawned entity; the result is never
        // null.
        assertEquals(1, npcs.size());
        assertTrue(npcs.get(0).isSpawned());
        return npcs.get(0);
    }

    /** The id of a task scheduled now: one more than that of the last task anything scheduled. */
    private static int nextTaskId(TestServer s) {
        return s.server.getScheduler().runTask(s.server.getPluginManager().getPlugin("AnomalyCraft"), () -> { }).getTaskId();
    }

    private static Enderman ghost(TestServer s) {
        // Finds the first Enderman whose name, with colours stripped, is a single "?"; it returns
        // null rather than failing, so callers can poll it.
        return s.world.getEntitiesByClass(Enderman.class).stream()
                .filter(e -> "?".equals(strip(e.getCustomName()))).findFirst().orElse(null);
    }

    private static void tickUntil(TestServer s, int step, int times, BooleanSupplier done) {
        // The condition is checked before each step, so no ticks run if it already holds; at most
        // times × step ticks pass, for example 200 × 8000 = 1,600,000.
        for (int i = 0; i < times && !done.getAsBoolean(); i++) {
            s.tick(step);
        }
        assertTrue(done.getAsBoolean(), "did not come within " + times * step + " ticks");
    }

    private static void chatUntil(TestServer s, Player player, BooleanSupplier done) {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            // Each round sends an asynchronous "hello" with no recipients, then runs two ticks so
            // any scheduled plugin work runs before the next check.
            s.call(new AsyncPlayerChatEvent(true, player, "hello", new HashSet<>()));
            s.tick(2);
        }
        assertTrue(done.getAsBoolean(), "did not come within 500 chat messages");
    }

    private static void move(TestServer s, Player player) {
        // From and to are the same location, so the event carries only the player's current
        // facing; one tick lets work the listener schedules run.
        s.call(new PlayerMoveEvent(player, player.getLocation(), player.getLocation()));
        s.tick(1);
    }

    /**
     * Yaw 0 faces south (+Z) and 180 north; pitch -90 looks straight up.
     */
    private static void look(Player player, float yaw, float pitch) {
        Location at = player.getLocation();
        at.setYaw(yaw);
        at.setPitch(pitch);
        player.teleport(at);
    }

    /** Turns the player's eyes to the entity's eyes. */
    private static void face(Player player, Entity target) {
        Location eyes = ((LivingEntity) target).getEyeLocation();
        Location at = player.getLocation();
        // The direction runs from the player's eyes to the target's eyes, and setDirection turns
        // it into yaw and pitch; a target that is not a LivingEntity throws ClassCastException.
        at.setDirection(eyes.toVector().subtract(player.getEyeLocation().toVector()));
        player.teleport(at);
    }

    private static void assertAt(Entity entity, double x, double y, double z) {
        // The distance must be within 1e-9 of zero; the supplier builds the actual location text
        // only on failure.
        assertEquals(0, entity.getLocation().distance(new Location(entity.getWorld(), x, y, z)), 1e-9, entity.getLocation()::toString);
    }

    private static Block block(TestServer s, Location at, int dx, int dy, int dz) {
        // The offsets are added to the block coordinates of the location, not to its exact
        // coordinates.
        return s.world.getBlockAt(at.getBlockX() + dx, at.getBlockY() + dy, at.getBlockZ() + dz);
    }

    private static String strip(String text) {
        return ChatColor.stripColor(text);
    }

    private static void studied014(TestServer s, Player player) throws IOException {
        YamlConfiguration data = new YamlConfiguration();
        // The nested key becomes studied_anomalies → 014 → studied: true in YAML.
        data.set("studied_anomalies.014.studied", true);
        // Written to players/<uuid>.yml in the plugin data folder, replacing any file already
        // there.
        data.save(new File(s.dataFolder, "players/" + player.getUniqueId() + ".yml"));
    }

    /** A chest 10 blocks east of the player and the one free stone floor 20 blocks east. */
    private static void homeAndStudied014(TestServer s, Player player) throws IOException {
        s.world.getBlockAt(10, 64, 0).setType(Material.CHEST);
        // Stone under (20, 64, 0) gives the ghost a floor; test 169 expects it at 20.5, 64, 0.5.
        s.world.getBlockAt(20, 63, 0).setType(Material.STONE);
        studied014(s, player);
    }

    private static void assertStudied(Player player, String code, String name) {
        assertTrue(TestServer.received(player, "You have studied anomaly AN-" + code + "."));
        // Clearing the messages first means the checks below see only the command's reply.
        player.getMessages().clear();
        player.performCommand("anom " + code);
        // On failure, prints every message the player holds.
        assertTrue(TestServer.received(player, "Name: " + name), () -> TestServer.messages(player).toString());
        assertTrue(TestServer.received(player, "Discovered by: " + player.getName()));
    }
}
