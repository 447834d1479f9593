/*
 * Drives the plugin's player commands end to end on a fresh test server per test: the Book of
 * Anomalies with its first-join gift and cooldown, /anom, /anomlist, /anomtop and the
 * operator-only /redsun. Each test starts a TestServer on a JUnit temporary folder, joins players,
 * and fires commands or Bukkit events. It then reads back chat lines, clickable components, world
 * state or the plugin's YAML files. Studied anomalies come from the anomaly and study helpers.
 * These repeat the host-side trigger until the plugin converts a mob, then right-click that mob
 * with the book, so the command tests also depend on those conversions working.
 */
package brireria.anomalyCraft;

import static brireria.anomalyCraft.TestServer.messages;
import static brireria.anomalyCraft.TestServer.received;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.File;
import java.time.Instant;
import java.util.List;
import java.util.function.Function;

import net.md_5.bungee.api.chat.BaseComponent;

import org.bukkit.ChatColor;
import org.bukkit.GameRule;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.block.Biome;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.block.Action;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.entity.EntityCombustEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CommandsTest {
    /**
     * JUnit makes a new empty directory for each test, so every server starts with no plugin data,
     * player files or cooldowns left over from another test.
     */
    @TempDir
    File root;

    @Test
    void firstJoinGivesTheRedBookAndAReturningPlayerNone() throws Exception {
        // Try-with-resources closes the test server when the test ends, even after a failed
        // assertion.
        try (TestServer s = TestServer.start(root)) {
            Player steve = s.join("Steve");
            ItemStack book = steve.getInventory().getItemInMainHand();
            assertEquals(Material.BOOK, book.getType());
            assertEquals(ChatColor.RED + "Book of Anomalies", book.getItemMeta().getDisplayName());
            assertEquals(2, book.getItemMeta().getLore().size());

            // Quitting and rejoining under the same name must count as a returning player: the
            // rejoined player holds no Book of Anomalies at all, so the gift belongs only to the
            // first join.
            s.server.quit(steve);
            Player back = s.join("Steve");
            assertEquals(0, books(back));
        }
    }

    @Test
    void bookGivesTheBookAndSetsTheCooldown() throws Exception {
        try (TestServer s = TestServer.start(root)) {
            Player steve = s.join("Steve");
            // The first-join gift is cleared so that /book is not refused with the already-have
            // message, which is tested separately.
            steve.getInventory().clear();
            steve.performCommand("book");
            assertTrue(received(steve, "You have received the Book of Anomalies."));
            assertEquals(1, books(steve));

            steve.getInventory().clear();
            steve.performCommand("book");
            // The test expects a 24-hour cooldown. The regex also accepts 23h 59m because a minute
            // boundary may pass between the first /book and this one. Passing last(steve) as the
            // failure message shows the actual text.
            assertTrue(last(steve).matches(".*You can get the book again in (24h 0m|23h 59m)\\."), last(steve));
            assertEquals(0, books(steve));
        }
    }

    @Test
    void bookRefusesAHolderAndTheConsoleAndCountsTheCooldownInSeconds() throws Exception {
        try (TestServer s = TestServer.start(root)) {
            Player steve = s.join("Steve");
            steve.performCommand("book");
            // A player who still holds the book is refused, and the count stays at one.
            assertTrue(last(steve).endsWith("You already have a Book of Anomalies."));
            assertEquals(1, books(steve));

            s.server.dispatchCommand(s.server.getConsoleSender(), "book");
            assertTrue(s.server.getConsoleSender().getMessages().contains("This command can only be used by a player."));

            // The cooldown is kept in the player's persistent data container under this
            // plugin-namespaced key, as the epoch second of the last grant, so the test can
            // backdate it directly.
            NamespacedKey cooldown = new NamespacedKey(s.server.getPluginManager().getPlugin("AnomalyCraft"), "anomaly_book_cooldown");
            steve.getInventory().clear();
            // Backdated by 3630 s, the time left is 86400 − 3630 = 82770 s, which is 22 h 59 m 30
            // s. The expected text 22h 59m shows that leftover seconds are dropped, not rounded
            // up.
            steve.getPersistentDataContainer().set(cooldown, PersistentDataType.LONG, Instant.now().getEpochSecond() - 3630);
            steve.performCommand("book");
            assertTrue(last(steve).endsWith("You can get the book again in 22h 59m."), last(steve));
            // 86401 s ago is one second past 24 hours, so the cooldown has run out and a book is
            // given.
            steve.getPersistentDataContainer().set(cooldown, PersistentDataType.LONG, Instant.now().getEpochSecond() - 86401);
            steve.performCommand("book");
            assertEquals(1, books(steve));
        }
    }

    @Test
    void bookWithAFullInventoryGivesNothingAndSetsNoCooldown() throws Exception {
        try (TestServer s = TestServer.start(root)) {
            Player steve = s.join("Steve");
            // Every slot gets a full stack of stone, so no slot can take the book.
            for (int i = 0; i < steve.getInventory().getSize(); i++) {
                steve.getInventory().setItem(i, new ItemStack(Material.STONE, 64));
            }
            steve.performCommand("book");
            assertTrue(last(steve).endsWith("Your inventory is full."), last(steve));
            assertFalse(received(steve, "You have received the Book of Anomalies."));

            // After the clear, the book is given at once, which proves the refused attempt did not
            // start the cooldown.
            steve.getInventory().clear();
            steve.performCommand("book");
            assertEquals(1, books(steve));
        }
    }

    @Test
    void anomShowsAStudiedEntryWithItsDiscovererAndDate() throws Exception {
        try (TestServer s = TestServer.start(root)) {
            Player steve = s.join("Steve");
            study(s, steve, "001", flamingSkeleton(s));
            steve.performCommand("anom 001");
            // The expected date line is built from the stored value, not from the clock, so the
            // test does not depend on the plugin's date format.
            String when = YamlConfiguration.loadConfiguration(new File(s.dataFolder, "anomalies.yml")).getString("anomalies.001.first_discovered_on");
            assertNotNull(when);
            List<String> seen = messages(steve);
            assertTrue(seen.contains("AN-001 [ENTITY]"));
            assertTrue(seen.contains("Name: Flaming Skeleton"));
            assertTrue(seen.contains("Discovered by: Steve"));
            assertTrue(seen.contains("Date of discovery: " + when));
        }
    }

    @Test
    void anomNeedsACodeAndKeepsAnEntryClassifiedUntilThePlayerStudiesIt() throws Exception {
        try (TestServer s = TestServer.start(root)) {
            Player steve = s.join("Steve");
            Player alex = s.join("Alex", 5.5, 64, 0.5);
            // /anom without a code answers with the usage line.
            alex.performCommand("anom");
            assertTrue(last(alex).endsWith("Usage: /anom <code>"));

            LivingEntity skeleton = flamingSkeleton(s);
            study(s, steve, "001", skeleton);
            // Another player having studied 001 is not enough: access to an entry is per player.
            alex.performCommand("anom 001");
            assertTrue(last(alex).endsWith("Information about anomaly [001] is classified. Study it to gain access."));

            study(s, alex, "001", skeleton);
            alex.performCommand("anom 001");
            // The first discoverer is stored once per anomaly, so a later study by a second player
            // still credits the first.
            assertTrue(received(alex, "Discovered by: Steve"));
            assertFalse(received(alex, "Discovered by: Alex"));
        }
    }

    @Test
    void anomlistShowsFiveStudiedCodesAPageWithClickableNamesAndArrows() throws Exception {
        try (TestServer s = TestServer.start(root)) {
            Player steve = s.join("Steve");
            // The cave anomalies appear only below y = 0 (see caveMobsOnlyBelowYZero), hence y =
            // −20. The Soul Sand Ifrit needs the soul sand valley biome at its block.
            Location cave = new Location(s.world, 4.5, -20, 0.5);
            Location valley = new Location(s.world, -4.5, 64, 0.5);
            valley.getBlock().setBiome(Biome.SOUL_SAND_VALLEY);
            study(s, steve, "001", flamingSkeleton(s));
            study(s, steve, "002", anomaly(s, EntityType.CREEPER, new Location(s.world, 4.5, 64, 4.5), "Echo Creeper", CommandsTest::spawned));
            // The cave Enderman is named ??? in the world but is listed as "??? (White Enderman)",
            // as the page check expects.
            study(s, steve, "003", anomaly(s, EntityType.ENDERMAN, cave, "???", CommandsTest::spawned));
            study(s, steve, "004", anomaly(s, EntityType.ZOMBIE, cave, "Cave Zombie", CommandsTest::spawned));
            // anomaly scans every living entity for the name, so it finds the Blaze that appears
            // in place of the triggering skeleton.
            study(s, steve, "010", anomaly(s, EntityType.SKELETON, valley, "Soul Sand Ifrit", CommandsTest::spawned));
            steve.setOp(true);
            // AN-020 has no mob: while a Red Sun is active, a right-click into the air with the
            // book in the main hand studies it, which makes a sixth code.
            steve.performCommand("redsun start 1");
            s.call(new PlayerInteractEvent(steve, Action.RIGHT_CLICK_AIR, steve.getInventory().getItemInMainHand(), null, null));
            assertTrue(received(steve, "You have studied anomaly AN-020."));

            // Only messages sent after this count belong to the page.
            int before = steve.getMessages().size();
            steve.performCommand("anomlist");
            List<String> page1 = messages(steve).subList(before, steve.getMessages().size());
            assertTrue(page1.get(0).endsWith("Studied Anomalies (Page 1/2):"));
            // The five entries fill page 1 at indices 1 to 5, after the header, so six studied
            // codes make two pages. Codes are listed in ascending order.
            assertEquals(List.of("AN-001: Flaming Skeleton", "AN-002: Echo Creeper", "AN-003: ??? (White Enderman)",
                    "AN-004: Cave Zombie", "AN-010: Soul Sand Ifrit"), page1.subList(1, 6));
            // The last component message is the arrow row. Index 0 is the previous arrow, which
            // has no click on page 1, and index 2 is the next arrow.
            BaseComponent[] arrows = lastComponents(steve);
            assertNull(arrows[0].getClickEvent());
            String next = arrows[2].getClickEvent().getValue();
            assertEquals("/anomlist 2", next);

            before = steve.getMessages().size();
            // The next arrow's command is run exactly as a click would send it.
            steve.performCommand(next);
            List<String> page2 = messages(steve).subList(before, steve.getMessages().size());
            assertTrue(page2.get(0).endsWith("Studied Anomalies (Page 2/2):"));
            assertEquals("AN-020: The Red Sun", page2.get(1));
            // Page 2 holds the header, the single AN-020 entry and the arrow row.
            assertEquals(3, page2.size());
            // The second-to-last component message is the entry line. Its first extra part carries
            // the click that opens /anom for that code.
            BaseComponent[] entry = steve.getComponentMessages().get(steve.getComponentMessages().size() - 2);
            assertEquals("/anom 020", entry[0].getExtra().get(0).getClickEvent().getValue());
            arrows = lastComponents(steve);
            // On the last page, the previous arrow links back to page 1 and the next arrow has no
            // click.
            assertEquals("/anomlist 1", arrows[0].getClickEvent().getValue());
            assertNull(arrows[2].getClickEvent());
        }
    }

    @Test
    void anomtopRanksThePlayerWithMoreStudiesFirst() throws Exception {
        try (TestServer s = TestServer.start(root)) {
            Player alex = s.join("Alex", 5.5, 64, 0.5);
            Player steve = s.join("Steve");
            LivingEntity skeleton = flamingSkeleton(s);
            // Alex studies one anomaly and Steve two, so the ranking has a clear order.
            study(s, alex, "001", skeleton);
            study(s, steve, "001", skeleton);
            study(s, steve, "004", anomaly(s, EntityType.ZOMBIE, new Location(s.world, 4.5, -20, 0.5), "Cave Zombie", CommandsTest::spawned));

            int before = steve.getMessages().size();
            steve.performCommand("anomtop");
            List<String> top = messages(steve).subList(before, steve.getMessages().size());
            // Index 1 is skipped. The ranks start at index 2, with the higher count first.
            assertTrue(top.get(0).endsWith("Top Anomaly Researchers:"));
            assertEquals("#1. Steve — 2 anomalies", top.get(2));
            assertEquals("#2. Alex — 1 anomalies", top.get(3));
        }
    }

    @Test
    void withNothingStudiedAnomlistAndAnomtopSaySo() throws Exception {
        try (TestServer s = TestServer.start(root)) {
            Player steve = s.join("Steve");
            // With no studies anywhere, both commands send their own empty message rather than an
            // empty list.
            steve.performCommand("anomtop");
            assertTrue(last(steve).endsWith("No data on studied anomalies found."));
            steve.performCommand("anomlist");
            assertTrue(last(steve).endsWith("You haven't studied any anomalies yet."));
        }
    }

    @Test
    void redsunStartsReportsAndStopsTheRedSunInThePlayersWorld() throws Exception {
        try (TestServer s = TestServer.start(root)) {
            Player steve = s.join("Steve");
            steve.setOp(true);
            // Starting for 3 days sets the world time to 13000 and turns the daylight cycle off.
            // Stopping turns the cycle back on.
            steve.performCommand("redsun start 3");
            assertTrue(received(steve, "The Red Sun has risen. It seems these 3 days will be hot."));
            assertEquals(13000, s.world.getTime());
            assertFalse(s.world.getGameRuleValue(GameRule.DO_DAYLIGHT_CYCLE));
            steve.performCommand("redsun status");
            assertTrue(received(steve, "The Red Sun is active in the world world."));

            steve.performCommand("redsun stop");
            assertTrue(received(steve, "The Red Sun has receded. The world is returning to normal."));
            assertTrue(s.world.getGameRuleValue(GameRule.DO_DAYLIGHT_CYCLE));
            steve.performCommand("redsun status");
            assertEquals("The Red Sun is not active and not pre-announced in world world.", last(steve));
        }
    }

    @Test
    void redsunActsOnTheWorldThePlayerNames() throws Exception {
        try (TestServer s = TestServer.start(root)) {
            // A second world shows that the optional world argument targets that world and leaves
            // the player's own world inactive.
            s.server.createWorld("other", World.Environment.NORMAL);
            Player steve = s.join("Steve");
            steve.setOp(true);
            steve.performCommand("redsun start 2 other");
            steve.performCommand("redsun status other");
            assertTrue(received(steve, "The Red Sun is active in the world other."));
            steve.performCommand("redsun status");
            assertEquals("The Red Sun is not active and not pre-announced in world world.", last(steve));

            steve.performCommand("redsun stop other");
            steve.performCommand("redsun status other");
            assertEquals("The Red Sun is not active and not pre-announced in world other.", last(steve));
        }
    }

    @Test
    void redsunRefusesNonOpsBadDurationsAndAConsoleWithoutWorld() throws Exception {
        try (TestServer s = TestServer.start(root)) {
            Player steve = s.join("Steve");
            // A non-op is refused before any argument is looked at.
            steve.performCommand("redsun start 3");
            assertEquals("You do not have permission to use this command.", last(steve));
            steve.setOp(true);
            // 101 is just above the accepted range of 1 to 100 days, and a non-numeric duration
            // has its own message. The status check after them confirms neither one started the
            // Red Sun.
            steve.performCommand("redsun start 101");
            assertEquals("Duration must be between 1 and 100 days.", last(steve));
            steve.performCommand("redsun start three");
            assertEquals("Invalid duration format. Use a number.", last(steve));
            steve.performCommand("redsun status");
            assertTrue(last(steve).startsWith("The Red Sun is not active"));

            List<String> console = s.server.getConsoleSender().getMessages();
            // The console has no world of its own, so it is refused without a world name. With
            // "world" given, the Red Sun starts there and the player in that world sees the
            // announcement.
            s.server.dispatchCommand(s.server.getConsoleSender(), "redsun start 2");
            assertEquals(ChatColor.RED + "Specify a world name when running from the console.", console.get(console.size() - 1));
            s.server.dispatchCommand(s.server.getConsoleSender(), "redsun start 2 world");
            assertTrue(received(steve, "The Red Sun has risen. It seems these 2 days will be hot."));
        }
    }

    /** Spawns the type at the place and does the host's part for it until the plugin turns one into the named anomaly. */
    private static LivingEntity anomaly(TestServer s, EntityType type, Location at, String name, Function<LivingEntity, Event> trigger) {
        // Night is set first because the triggers depend on it: a skeleton burning by day stays
        // plain.
        s.world.setTime(14000);
        // Conversion is random, so the trigger is retried up to 500 times.
        for (int i = 0; i < 500; i++) {
            LivingEntity mob = (LivingEntity) s.world.spawnEntity(at, type);
            s.call(trigger.apply(mob));
            // Some conversions take effect only on the next tick, so one tick runs before the
            // search.
            s.tick(1);
            // Every living entity is searched, not just mob, because a conversion may replace the
            // mob with a different entity. Names are compared with colour codes stripped.
            for (LivingEntity living : s.world.getLivingEntities()) {
                if (name.equals(ChatColor.stripColor(living.getCustomName()))) {
                    return living;
                }
            }
            // A mob that did not convert is removed so the failed attempts do not pile up in the
            // world.
            mob.remove();
        }
        // fail always throws, so this return only satisfies the compiler.
        return fail("no " + name);
    }

    private static Event spawned(LivingEntity mob) {
        return new CreatureSpawnEvent(mob, CreatureSpawnEvent.SpawnReason.NATURAL);
    }

    private static LivingEntity flamingSkeleton(TestServer s) {
        // A combust event lasting 8 is the skeleton's trigger.
        return anomaly(s, EntityType.SKELETON, new Location(s.world, 2.5, 64, 0.5), "Flaming Skeleton", mob -> new EntityCombustEvent(mob, 8));
    }

    /** The player right-clicks the anomaly with the book in the main hand, as a player studies it. */
    private static void study(TestServer s, Player player, String code, LivingEntity anomaly) {
        // EquipmentSlot.HAND makes this a main-hand click, and the main hand is where the
        // first-join gift puts the book.
        s.call(new PlayerInteractEntityEvent(player, anomaly, EquipmentSlot.HAND));
        // The code is passed as the failure message, so a failure names the anomaly.
        assertTrue(received(player, "You have studied anomaly AN-" + code + "."), code);
    }

    private static long books(Player player) {
        // Counts stacks, not single items. It matches only books whose stripped display name is
        // exactly "Book of Anomalies", and skips null entries for empty slots.
        return java.util.Arrays.stream(player.getInventory().getContents())
                .filter(i -> i != null && i.getType() == Material.BOOK && "Book of Anomalies".equals(ChatColor.stripColor(i.getItemMeta().getDisplayName())))
                .count();
    }

    private static String last(Player player) {
        // Throws if the player has received no messages, because index −1 is out of range.
        List<String> seen = messages(player);
        return seen.get(seen.size() - 1);
    }

    private static BaseComponent[] lastComponents(Player player) {
        return player.getComponentMessages().get(player.getComponentMessages().size() - 1);
    }
}
