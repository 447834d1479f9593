/*
 * JUnit tests for two chains of anomalies in which one boss's drop starts the next. A cave
 * zombie's kill of an iron golem may raise the Nightmare golem, whose ingot summons a guard golem
 * for its owner. A zombie given a golden apple and struck by lightning may become the Vampire; its
 * blood turns a slime into the Parasite, and the Parasite's drop makes a Good Slime companion. The
 * helpers near the end fire the events the host would and retry chance-based steps up to a cap,
 * failing the test when the cap is reached. They build on one another, so goodSlime runs the whole
 * vampire and parasite chain first.
 */
package brireria.anomalyCraft;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.BlockFace;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Entity;
import org.bukkit.entity.ExperienceOrb;
import org.bukkit.entity.IronGolem;
import org.bukkit.entity.Item;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Slime;
import org.bukkit.entity.Zombie;
import org.bukkit.event.block.Action;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent.DamageCause;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.EntityTargetEvent.TargetReason;
import org.bukkit.event.entity.EntityTargetLivingEntityEvent;
import org.bukkit.event.entity.SlimeSplitEvent;
import org.bukkit.event.player.PlayerInteractAtEntityEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerToggleSneakEvent;
import org.bukkit.event.weather.LightningStrikeEvent;
import org.bukkit.event.world.ChunkLoadEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.Vector;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** AN-007 Nightmare (boss and pet), AN-008 Vampire, AN-022 Parasite, AN-023 Good Slime, as the chain makes them. */
class ChainedBossesTest {
    /**
     * Any of these three messages counts as the Parasite having attacked.
     */
    private static final String[] PARASITE_ATTACKS = {"You have entered the Parasite's toxic zone!",
            "You feel something possessing you!", "The ground beneath you is shaking!"};

    /**
     * Each test runs the server on a fresh directory, so saved files such as nightmares.yml start
     * empty.
     */
    @TempDir
    File root;

    // --- AN-007 ---

    @Test
    void caveZombiesKillTurnsAnIronGolemIntoTheNightmareBoss() throws Exception {
        try (TestServer s = TestServer.start(root)) {
            Player p = s.join("Steve");
            // The killed golems do not stay, so afterwards the boss is the only iron golem in the
            // world.
            IronGolem boss = bossGolem(s, caveZombie(s));
            assertEquals(300, boss.getMaxHealth());
            assertTrue(boss.hasPotionEffect(PotionEffectType.DAMAGE_RESISTANCE) && boss.hasPotionEffect(PotionEffectType.FIRE_RESISTANCE));
            assertEquals(List.of(boss), List.copyOf(s.world.getEntitiesByClass(IronGolem.class)));
            study(s, p, boss, "007", "Name: ??? (Nightmare)");
        }
    }

    @Test
    void aPlainZombiesKillMakesNoBoss() throws Exception {
        try (TestServer s = TestServer.start(root)) {
            // Spawned without the NATURAL spawn event, so this zombie never becomes a Cave Zombie;
            // 30 golem kills by it raise no boss.
            Zombie plain = s.world.spawn(at(s, 20, 64, 0), Zombie.class);
            for (int i = 0; i < 30; i++) {
                killGolem(s, plain);
            }
            assertTrue(s.world.getEntitiesByClass(IronGolem.class).isEmpty());
        }
    }

    @Test
    void bossGolemsTimerActsAndItsDeathLeavesXpAndTheIngot() throws Exception {
        try (TestServer s = TestServer.start(root)) {
            Player p = s.join("Steve");
            IronGolem boss = bossGolem(s, caveZombie(s));
            // Takes the boss from 300 to 40 health, below the 50 at which it turns berserk.
            boss.damage(260);
            // The timer first acts on tick 200: at 199 there is no speed, and at 200 there is.
            s.tick(199);
            assertFalse(boss.hasPotionEffect(PotionEffectType.SPEED));
            s.tick(1);
            assertTrue(boss.hasPotionEffect(PotionEffectType.SPEED), "berserk below 50 HP");
            // Waits up to 20 periods of 200 ticks until the boss targets Steve.
            for (int i = 0; i < 20 && boss.getTarget() != p; i++) {
                s.tick(200);
            }
            assertSame(p, boss.getTarget());
            die(s, boss, p);
            // die puts 0 XP in the event, so the 1000 must arrive as an orb spawned in the world.
            assertTrue(s.world.getEntitiesByClass(ExperienceOrb.class).stream().anyMatch(o -> o.getExperience() == 1000));
            ItemStack ingot = ingot(s, p);
            assertEquals(Material.IRON_INGOT, ingot.getType());
            assertEquals(3, ingot.getItemMeta().getLore().size());
        }
    }

    @Test
    void ingotOnABlockSummonsTheOwnersNightmareThatSparesItsOwnerAndFightsMonsters() throws Exception {
        try (TestServer s = TestServer.start(root)) {
            Player p = s.join("Steve");
            Player alex = s.join("Alex", 20.5, 64, 0.5);
            IronGolem pet = pet(s, p);
            // pet() starts from two ingots, and one is left.
            assertEquals(1, p.getInventory().getItemInMainHand().getAmount(), "one ingot used");
            // The pet stands at the block corner above the clicked stone, not at its centre.
            assertEquals(new Location(s.world, 0, 64, 0), pet.getLocation());
            assertEquals(300, pet.getHealth());
            // The owner's UUID is stored as a string under the plugin's "nightmare_golem" key, and
            // this is what the targeting checks compare against.
            assertEquals(p.getUniqueId().toString(), pet.getPersistentDataContainer().get(
                    new org.bukkit.NamespacedKey(plugin(s), "nightmare_golem"), org.bukkit.persistence.PersistentDataType.STRING));
            // Targeting its owner is cancelled; targeting another player is not.
            assertTrue(s.call(new EntityTargetLivingEntityEvent(pet, p, TargetReason.CLOSEST_PLAYER)).isCancelled());
            assertFalse(s.call(new EntityTargetLivingEntityEvent(pet, alex, TargetReason.CLOSEST_PLAYER)).isCancelled());
            // A zombie 5 blocks away is the pet's target within 40 ticks.
            Zombie zombie = s.world.spawn(at(s, 5, 64, 0), Zombie.class);
            s.tick(40);
            assertSame(zombie, pet.getTarget());
        }
    }

    @Test
    void aSingleIngotInTheOffHandIsTheOneUsedUp() throws Exception {
        try (TestServer s = TestServer.start(root)) {
            Player p = s.join("Steve");
            ItemStack ingot = ingot(s, p);
            p.getInventory().setItemInOffHand(ingot);
            // The click names the off hand, so the single ingot there is consumed, while the book
            // in the main hand is left alone.
            s.call(new PlayerInteractEvent(p, Action.RIGHT_CLICK_BLOCK, ingot, s.world.getBlockAt(0, 63, 0), BlockFace.UP, EquipmentSlot.OFF_HAND));
            assertEquals(1, count(s, IronGolem.class, "???"));
            assertEquals(Material.AIR, p.getInventory().getItemInOffHand().getType());
            assertEquals("Book of Anomalies", name(p.getInventory().getItemInMainHand()));
        }
    }

    @Test
    void nightmaresAreWrittenOnDisableAndStillGuardAfterARestart() throws Exception {
        try (TestServer s = TestServer.start(root)) {
            Player p = s.join("Steve");
            IronGolem pet = pet(s, p);
            s.server.getPluginManager().disablePlugins();
            // Disabling the plugin writes each golem's owner and entity UUID under an index in
            // nightmares.yml.
            YamlConfiguration saved = YamlConfiguration.loadConfiguration(new File(s.dataFolder, "nightmares.yml"));
            assertEquals(p.getUniqueId().toString(), saved.getString("golems.0.owner"));
            assertEquals(pet.getUniqueId().toString(), saved.getString("golems.0.uuid"));
            s.server.getPluginManager().enablePlugins();
            Zombie zombie = s.world.spawn(at(s, 5, 64, 0), Zombie.class);
            s.tick(40);
            assertSame(zombie, pet.getTarget(), "the pet's own task is gone; the global guard must act");
        }
    }

    // --- AN-008 ---

    @Test
    void zombieGivenAGoldenAppleAndStruckByLightningBecomesTheVampire() throws Exception {
        try (TestServer s = TestServer.start(root)) {
            Player p = s.join("Steve");
            Zombie vampire = vampire(s, p);
            // vampire() gives a zombie an apple first, and that zombie answers with this message.
            assertTrue(TestServer.received(p, "The regular zombie took the golden apple. It won't help it."));
            // Of the two apples in slot 1, one is given.
            assertEquals(1, p.getInventory().getItemInMainHand().getAmount(), "one apple given");
            assertEquals(200, vampire.getHealth());
            assertEquals(200, vampire.getMaxHealth());
            assertTrue(vampire.hasPotionEffect(PotionEffectType.SPEED));
            // Slot 0 holds the book, which study needs in the main hand.
            hold(p, 0);
            study(s, p, vampire, "008", "Name: Vampire");
            restartWithItsChunkUnloaded(s, vampire);
            // Up to 20000 ticks are allowed for a bite or a frenzy message after each kind of
            // restart.
            assertTrue(receives(s, p, 20000, "The Vampire bit you!", "The Vampire enters a frenzy!"), "attacks again after a restart");
            restart(s);
            assertTrue(receives(s, p, 20000, "The Vampire bit you!", "The Vampire enters a frenzy!"), "attacks again after a reload");
        }
    }

    @Test
    void aZombieTakesOneAppleThoughTheClickComesForBothHands() throws Exception {
        try (TestServer s = TestServer.start(root)) {
            Player p = s.join("Steve");
            Zombie zombie = s.world.spawn(at(s, 4, 64, 0), Zombie.class);
            giveApple(s, p, zombie);
            // The server fires an interact event for each hand, so the off-hand event is sent
            // after the main-hand one; it must neither take a second apple nor repeat the message.
            s.call(new PlayerInteractEntityEvent(p, zombie, EquipmentSlot.OFF_HAND));
            assertEquals(1, p.getInventory().getItemInMainHand().getAmount());
            assertEquals(Material.GOLDEN_APPLE, p.getInventory().getItemInMainHand().getType());
            assertEquals(1, TestServer.messages(p).stream().filter(m -> m.contains("The regular zombie took the golden apple.")).count());
        }
    }

    @Test
    void lightningNeedsTheGoldenAppleAndNoVampireNearby() throws Exception {
        try (TestServer s = TestServer.start(root)) {
            Player p = s.join("Steve");
            // Zombies struck without an apple stay as they are in all ten tries.
            for (int i = 0; i < 10; i++) {
                Zombie bare = s.world.spawn(at(s, -20, 64, 0), Zombie.class);
                strike(s, bare);
                assertTrue(bare.isValid());
            }
            assertEquals(0, count(s, Zombie.class, "Vampire"));
            vampire(s, p);
            // With a Vampire already at x 4, apple-holding zombies struck 2 blocks away never turn
            // in ten tries, so only one Vampire remains.
            for (int i = 0; i < 10; i++) {
                Zombie next = s.world.spawn(at(s, 6, 64, 0), Zombie.class);
                giveApple(s, p, next);
                strike(s, next);
                assertTrue(next.isValid());
            }
            assertEquals(1, count(s, Zombie.class, "Vampire"));
        }
    }

    @Test
    void vampiresDeathGives500XpAndItsBlood() throws Exception {
        try (TestServer s = TestServer.start(root)) {
            Player p = s.join("Steve");
            // blood() also checks that every Vampire death sets 500 XP.
            ItemStack blood = blood(s, p);
            assertEquals(Material.REDSTONE, blood.getType());
            assertEquals(2, blood.getItemMeta().getLore().size());
        }
    }

    // --- AN-022 ---

    @Test
    void vampiresBloodOnASlimeMakesTheParasite() throws Exception {
        try (TestServer s = TestServer.start(root)) {
            Player p = s.join("Steve");
            Slime slime = s.world.spawn(at(s, 3, 64, 0), Slime.class);
            Slime parasite = parasite(s, p, slime);
            // The slime is replaced rather than changed, so the original entity is gone.
            assertFalse(slime.isValid());
            assertTrue(TestServer.received(p, "You felt a strange energy emanating from the slime!"));
            // Of the two bloods in slot 1, one is used.
            assertEquals(1, p.getInventory().getItemInMainHand().getAmount(), "one blood used");
            assertEquals(2500, parasite.getHealth());
            assertEquals(8, parasite.getSize());
            hold(p, 0);
            study(s, p, parasite, "022", "Name: The Parasite");
            // Up to 16000 ticks are allowed for any Parasite attack after each kind of restart.
            restartWithItsChunkUnloaded(s, parasite);
            assertTrue(receives(s, p, 16000, PARASITE_ATTACKS), "attacks again after a restart");
            restart(s);
            assertTrue(receives(s, p, 16000, PARASITE_ATTACKS), "attacks again after a reload");
        }
    }

    @Test
    void bloodMustBeTheVampiresAndMakesNoSecondParasite() throws Exception {
        try (TestServer s = TestServer.start(root)) {
            Player p = s.join("Steve");
            Slime parasite = parasite(s, p, s.world.spawn(at(s, 3, 64, 0), Slime.class));
            // Clicking a Parasite with blood gives a message and uses no blood.
            s.call(new PlayerInteractEntityEvent(p, parasite, EquipmentSlot.HAND));
            assertTrue(TestServer.received(p, "This slime is already a Parasite!"));
            assertEquals(1, p.getInventory().getItemInMainHand().getAmount());
            // Redstone given the same coloured display name does not count as the Vampire's blood,
            // so the check must rest on more than the name and material; the slime stays a slime.
            ItemStack forged = new ItemStack(Material.REDSTONE);
            ItemMeta meta = forged.getItemMeta();
            meta.setDisplayName(ChatColor.DARK_RED + "Vampire's Blood");
            forged.setItemMeta(meta);
            p.getInventory().setItemInMainHand(forged);
            Slime slime = s.world.spawn(at(s, -3, 64, 0), Slime.class);
            s.call(new PlayerInteractEntityEvent(p, slime, EquipmentSlot.HAND));
            assertTrue(slime.isValid());
            assertEquals(1, count(s, Slime.class, "Parasite"));
        }
    }

    @Test
    void parasitesDeathGivesOnlyTheGoodSlimeItemAnd2500XpAndNoSplit() throws Exception {
        try (TestServer s = TestServer.start(root)) {
            Player p = s.join("Steve");
            Slime parasite = parasite(s, p, s.world.spawn(at(s, 3, 64, 0), Slime.class));
            Slime plain = s.world.spawn(at(s, -3, 64, 0), Slime.class);
            // Splitting is cancelled for the Parasite but not for a plain slime.
            assertTrue(s.call(new SlimeSplitEvent(parasite, 4)).isCancelled());
            assertFalse(s.call(new SlimeSplitEvent(plain, 4)).isCancelled());
            parasite.damage(parasite.getHealth(), p);
            // The three slime balls passed in are replaced by the single Good Slime item, and the
            // 10 XP by 2500.
            EntityDeathEvent death = s.call(new EntityDeathEvent(parasite, new ArrayList<>(List.of(new ItemStack(Material.SLIME_BALL, 3))), 10));
            assertEquals(1, death.getDrops().size());
            assertEquals("Good Slime", name(death.getDrops().get(0)));
            assertEquals(Material.SLIME_BALL, death.getDrops().get(0).getType());
            assertEquals(2500, death.getDroppedExp());
            assertTrue(TestServer.received(p, "The Parasite has been defeated!"));
        }
    }

    @Test
    void parasitesToxicAuraLastsFiveSeconds() throws Exception {
        try (TestServer s = TestServer.start(root)) {
            Player p = s.join("Steve");
            parasite(s, p, s.world.spawn(at(s, 3, 64, 0), Slime.class));
            // Waits for the aura's message, then 100 ticks, after which no new aura message may
            // arrive within 50 ticks.
            assertTrue(receives(s, p, 16000, "You have entered the Parasite's toxic zone!"));
            s.tick(100);
            assertFalse(receives(s, p, 50, "You have entered the Parasite's toxic zone!"), "the aura is over");
        }
    }

    @Test
    void aParasiteKilledJustAfterItsHyperJumpLandsLeavesTheNextOneItsAttacks() throws Exception {
        try (TestServer s = TestServer.start(root)) {
            Player p = s.join("Steve");
            Slime first = parasite(s, p, s.world.spawn(at(s, 3, 64, 0), Slime.class));
            // The Parasite spawned at y 64, so reaching y 70 marks its hyper jump.
            for (int i = 0; i < 16000 && first.getLocation().getY() < 70; i++) {
                s.tick(1);
            }
            // Steve's velocity is zeroed so the next non-zero vertical velocity can only come from
            // the landing, expected to be 1.8.
            p.setVelocity(new Vector());
            for (int i = 0; i < 100 && p.getVelocity().getY() == 0; i++) {
                s.tick(1);
            }
            assertEquals(1.8, p.getVelocity().getY(), "thrown up by the landing");
            // Killing the first Parasite right after its landing must not stop a second Parasite
            // from attacking.
            die(s, first, p);
            parasite(s, p, s.world.spawn(at(s, 3, 64, 0), Slime.class));
            assertTrue(receives(s, p, 16000, PARASITE_ATTACKS));
        }
    }

    // --- AN-023 ---

    @Test
    void goodSlimeItemMakesTheOwnersCompanionWornForSpeedAndJumpTakenOffBySneaking() throws Exception {
        try (TestServer s = TestServer.start(root)) {
            Player p = s.join("Steve");
            Slime good = goodSlime(s, p);
            assertTrue(TestServer.received(p, "You have created a Good Slime companion!"));
            assertEquals(300, good.getHealth());
            assertEquals(4, good.getSize());
            // Slot 2 is empty, so the interaction is made bare-handed.
            hold(p, 2);
            s.call(new PlayerInteractAtEntityEvent(p, good, new Vector(), EquipmentSlot.HAND));
            assertTrue(TestServer.received(p, "You have equipped the Good Slime!"));
            // Amplifier 9 is level 10 of Speed and of Jump, and a worn slime shrinks to size 1.
            assertEquals(9, p.getPotionEffect(PotionEffectType.SPEED).getAmplifier());
            assertEquals(9, p.getPotionEffect(PotionEffectType.JUMP).getAmplifier());
            assertEquals(1, good.getSize());
            p.teleport(at(s, 5.5, 64, 0.5));
            s.tick(1);
            // One tick after Steve moves, the slime sits 0.5 blocks above his eyes.
            assertEquals(p.getLocation().add(0, p.getEyeHeight() + 0.5, 0), good.getLocation(), "worn on the head");
            p.setSneaking(true);
            // Sneaking takes the slime off, removes both effects and restores size 4.
            s.call(new PlayerToggleSneakEvent(p, true));
            assertTrue(TestServer.received(p, "You have unequipped the Good Slime!"));
            assertFalse(p.hasPotionEffect(PotionEffectType.SPEED) || p.hasPotionEffect(PotionEffectType.JUMP));
            assertEquals(4, good.getSize());
            hold(p, 0);
            // A right-click in the air with the book is expected to record AN-023.
            s.call(new PlayerInteractEvent(p, Action.RIGHT_CLICK_AIR, p.getInventory().getItemInMainHand(), null, null));
            assertTrue(TestServer.received(p, "You have studied anomaly AN-023."));
            p.performCommand("anom 023");
            assertTrue(TestServer.received(p, "Name: Friendly Slime"));
            assertTrue(TestServer.received(p, "Discovered by: Steve"));
            // Clicking the slime again only reports that the entry already exists.
            s.call(new PlayerInteractEntityEvent(p, good, EquipmentSlot.HAND));
            assertTrue(TestServer.received(p, "Anomaly AN-023 has already been added to your journal."));
        }
    }

    @Test
    void aWornGoodSlimeThatIsGoneTakesItsSpeedAndJumpAlong() throws Exception {
        try (TestServer s = TestServer.start(root)) {
            Player p = s.join("Steve");
            Slime good = goodSlime(s, p);
            hold(p, 2);
            s.call(new PlayerInteractAtEntityEvent(p, good, new Vector(), EquipmentSlot.HAND));
            assertTrue(p.hasPotionEffect(PotionEffectType.SPEED));
            // Once the slime is removed, both effects are gone by the next tick.
            good.remove();
            s.tick(1);
            assertFalse(p.hasPotionEffect(PotionEffectType.SPEED) || p.hasPotionEffect(PotionEffectType.JUMP));
        }
    }

    @Test
    void goodSlimeIsOnePerOwnerWornOnlyByItAndHarmsNoPlayer() throws Exception {
        try (TestServer s = TestServer.start(root)) {
            Player p = s.join("Steve");
            Player alex = s.join("Alex", 2.5, 64, 0.5);
            Slime good = goodSlime(s, p);
            ItemStack second = p.getInventory().getItemInMainHand();
            // A second item while a companion exists gives a message, and the item is not used up.
            s.call(new PlayerInteractEvent(p, Action.RIGHT_CLICK_BLOCK, second, s.world.getBlockAt(0, 63, 0), BlockFace.UP));
            assertTrue(TestServer.received(p, "You already have a Good Slime companion!"));
            assertEquals(1, second.getAmount());
            assertEquals(1, count(s, Slime.class, "Good Slime"));
            alex.getInventory().setItemInMainHand(null);
            // Alex's bare-handed interaction neither equips the slime nor shrinks it.
            s.call(new PlayerInteractAtEntityEvent(alex, good, new Vector(), EquipmentSlot.HAND));
            assertFalse(alex.hasPotionEffect(PotionEffectType.SPEED));
            assertEquals(4, good.getSize());
            // Damage dealt by the slime to Alex and its targeting of Alex are both cancelled.
            assertTrue(s.call(new EntityDamageByEntityEvent(good, alex, DamageCause.ENTITY_ATTACK, 2)).isCancelled());
            assertTrue(s.call(new EntityTargetLivingEntityEvent(good, alex, TargetReason.CLOSEST_PLAYER)).isCancelled());
        }
    }

    // --- the host's part and the chain ---

    private static Location at(TestServer s, double x, double y, double z) {
        return new Location(s.world, x, y, z);
    }

    private static org.bukkit.plugin.Plugin plugin(TestServer s) {
        // Looked up by name so tests can build keys in the plugin's own namespace.
        return s.server.getPluginManager().getPlugin("AnomalyCraft");
    }

    private static String name(ItemStack item) {
        ItemMeta meta = item.getItemMeta();
        // Returns null for an item without meta, such as air.
        return meta == null ? null : ChatColor.stripColor(meta.getDisplayName());
    }

    private static <T extends Entity> T named(TestServer s, Class<T> type, String name) {
        // Unlike BossesTest's list, this returns the first match or null.
        return s.world.getEntitiesByClass(type).stream().filter(e -> name.equals(ChatColor.stripColor(e.getCustomName()))).findFirst().orElse(null);
    }

    private static long count(TestServer s, Class<? extends Entity> type, String name) {
        return s.world.getEntitiesByClass(type).stream().filter(e -> name.equals(ChatColor.stripColor(e.getCustomName()))).count();
    }

    private static void hold(Player p, int slot) {
        p.getInventory().setHeldItemSlot(slot);
    }

    private static EntityDeathEvent die(TestServer s, LivingEntity entity, Player killer) {
        entity.damage(entity.getHealth(), killer);
        // 0 XP in the event, so any XP checked afterwards is what the plugin set.
        return s.call(new EntityDeathEvent(entity, new ArrayList<>(), 0));
    }

    /** The book in the main hand, right-click, then /anom shows the entry. */
    private static void study(TestServer s, Player p, Entity anomaly, String code, String nameLine) {
        s.call(new PlayerInteractEntityEvent(p, anomaly, EquipmentSlot.HAND));
        assertTrue(TestServer.received(p, "You have studied anomaly AN-" + code + "."));
        p.performCommand("anom " + code);
        assertTrue(TestServer.received(p, nameLine));
        assertTrue(TestServer.received(p, "Discovered by: Steve"));
    }

    /** The plugins reload, or the server restarts with the boss in the spawn area, loaded from the start. */
    private static void restart(TestServer s) {
        s.server.getPluginManager().disablePlugins();
        s.server.getPluginManager().enablePlugins();
    }

    /** The server restarts with the boss's chunk unloaded, and the chunk loads again later. */
    private static void restartWithItsChunkUnloaded(TestServer s, Entity boss) {
        s.world.removeEntity(boss);
        restart(s);
        s.world.addEntity(boss, boss.getLocation());
        s.call(new ChunkLoadEvent(boss.getLocation().getChunk(), false));
    }

    /** Ticks, at most the given number, until the player receives one of the texts anew; whether one came. */
    private static boolean receives(TestServer s, Player p, int ticks, String... texts) {
        // Counts the messages already received so that only ones arriving after this point can
        // match.
        int seen = p.getMessages().size();
        for (int i = 0; i < ticks; i++) {
            s.tick(1);
            if (TestServer.messages(p).stream().skip(seen).anyMatch(m -> Arrays.stream(texts).anyMatch(m::contains))) {
                return true;
            }
        }
        return false;
    }

    private static Zombie caveZombie(TestServer s) {
        for (int i = 0; i < 200; i++) {
            // Each try spawns at y -20 and fires the NATURAL spawn event by hand. Zombies that
            // were not renamed are removed so they do not pile up.
            Zombie zombie = s.world.spawn(at(s, 20, -20, 0), Zombie.class);
            s.call(new CreatureSpawnEvent(zombie, CreatureSpawnEvent.SpawnReason.NATURAL));
            if ("Cave Zombie".equals(ChatColor.stripColor(zombie.getCustomName()))) {
                return zombie;
            }
            zombie.remove();
        }
        // fail is generic and throws, so it can stand as the return value.
        return fail("no Cave Zombie");
    }

    /** An iron golem at (10, 64, 0) whose last damage came from the killer dies. */
    private static void killGolem(TestServer s, Zombie killer) {
        IronGolem golem = s.world.spawn(at(s, 10, 64, 0), IronGolem.class);
        // The last damage cause is set so the death handler can find the zombie as the killer,
        // since the death event itself names none.
        golem.setLastDamageCause(new EntityDamageByEntityEvent(killer, golem, DamageCause.ENTITY_ATTACK, 20));
        golem.damage(20, killer);
        s.call(new EntityDeathEvent(golem, new ArrayList<>(), 0));
    }

    private static IronGolem bossGolem(TestServer s, Zombie caveZombie) {
        for (int i = 0; i < 100; i++) {
            killGolem(s, caveZombie);
            // Up to 100 golem kills, until one leaves a golem named "???".
            IronGolem boss = named(s, IronGolem.class, "???");
            if (boss != null) {
                return boss;
            }
        }
        return fail("no boss golem");
    }

    /** Bosses killed by the player until one drops "Nightmare's Calling"; picked up. */
    private static ItemStack ingot(TestServer s, Player p) {
        Zombie caveZombie = null;
        for (int i = 0; i < 50; i++) {
            // The ingot is looked for among items lying in the world, since die passes an empty
            // drop list. The item entity is removed and its stack returned, as if picked up.
            for (Item drop : s.world.getEntitiesByClass(Item.class)) {
                if ("Nightmare's Calling".equals(name(drop.getItemStack()))) {
                    drop.remove();
                    return drop.getItemStack();
                }
            }
            // The same cave zombie is reused for every boss after the first.
            caveZombie = caveZombie != null ? caveZombie : caveZombie(s);
            die(s, bossGolem(s, caveZombie), p);
        }
        return fail("no Nightmare's Calling");
    }

    /** Two ingots in hand, right-click the stone under the player. */
    private static IronGolem pet(TestServer s, Player p) {
        ItemStack ingot = ingot(s, p);
        // Two ingots, so the tests can see that one is left.
        ingot.setAmount(2);
        p.getInventory().setItemInMainHand(ingot);
        s.call(new PlayerInteractEvent(p, Action.RIGHT_CLICK_BLOCK, ingot, s.world.getBlockAt(0, 63, 0), BlockFace.UP));
        IronGolem pet = named(s, IronGolem.class, "???");
        // Exactly one iron golem, the pet, is in the world.
        assertEquals(1, s.world.getEntitiesByClass(IronGolem.class).size());
        return pet;
    }

    private static void giveApple(TestServer s, Player p, Zombie zombie) {
        // Slot 1 holds two apples so the tests can see that one was given.
        p.getInventory().setItem(1, new ItemStack(Material.GOLDEN_APPLE, 2));
        hold(p, 1);
        s.call(new PlayerInteractEntityEvent(p, zombie, EquipmentSlot.HAND));
    }

    private static void strike(TestServer s, Entity near) {
        // strikeLightning makes the bolt, and the event is fired for it by hand.
        s.call(new LightningStrikeEvent(s.world, s.world.strikeLightning(near.getLocation())));
    }

    private static Zombie vampire(TestServer s, Player p) {
        for (int i = 0; i < 50; i++) {
            Zombie zombie = s.world.spawn(at(s, 4, 64, 0), Zombie.class);
            giveApple(s, p, zombie);
            // A zombie given an apple holds it in its main hand, and that is what the lightning
            // check finds.
            assertEquals(Material.GOLDEN_APPLE, zombie.getEquipment().getItemInMainHand().getType());
            strike(s, zombie);
            Zombie vampire = named(s, Zombie.class, "Vampire");
            if (vampire != null) {
                // The struck zombie is replaced, so it is no longer valid.
                assertFalse(zombie.isValid());
                return vampire;
            }
        }
        return fail("no Vampire");
    }

    private static ItemStack blood(TestServer s, Player p) {
        for (int i = 0; i < 30; i++) {
            // Up to 30 Vampires are killed until one drops the blood.
            EntityDeathEvent death = die(s, vampire(s, p), p);
            assertEquals(500, death.getDroppedExp());
            for (ItemStack drop : death.getDrops()) {
                if ("Vampire's Blood".equals(name(drop))) {
                    return drop;
                }
            }
        }
        return fail("no Vampire's Blood");
    }

    /** Two bloods in slot 1, right-click the slime. */
    private static Slime parasite(TestServer s, Player p, Slime slime) {
        ItemStack blood = blood(s, p);
        blood.setAmount(2);
        p.getInventory().setItem(1, blood);
        hold(p, 1);
        s.call(new PlayerInteractEntityEvent(p, slime, EquipmentSlot.HAND));
        Slime parasite = named(s, Slime.class, "Parasite");
        // A valid Parasite must exist, or the helper fails.
        assertTrue(parasite != null && parasite.isValid());
        return parasite;
    }

    /** Two of the Parasite's drop in slot 1, right-click the stone under the player. */
    private static Slime goodSlime(TestServer s, Player p) {
        Slime parasite = parasite(s, p, s.world.spawn(at(s, 3, 64, 0), Slime.class));
        // The Parasite's death leaves one drop, the Good Slime item.
        ItemStack item = die(s, parasite, p).getDrops().get(0);
        item.setAmount(2);
        p.getInventory().setItem(1, item);
        hold(p, 1);
        s.call(new PlayerInteractEvent(p, Action.RIGHT_CLICK_BLOCK, item, s.world.getBlockAt(0, 63, 0), BlockFace.UP));
        Slime good = named(s, Slime.class, "Good Slime");
        // The companion stands at the centre of the block above the clicked stone, and no Parasite
        // remains.
        assertEquals(new Location(s.world, 0.5, 64, 0.5), good.getLocation());
        assertNull(named(s, Slime.class, "Parasite"));
        assertEquals(1, item.getAmount(), "one item used");
        return good;
    }
}
