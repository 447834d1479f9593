/*
 * Turns a zombie that is holding a golden apple and is struck by lightning into a persistent
 * Vampire boss. It then runs the boss's timed special attacks and handles what follows: study with
 * a named book, loot, and the effects of the blood item. Bosses and the blood item carry byte
 * flags in persistent data containers under plugin keys. The same flags hold the boss's
 * short-lived attack state, shared between event handlers and scheduled tasks. A right-clicked
 * golden apple is what arms an ordinary zombie for the lightning check. Each boss, whether just
 * spawned or found in a loaded chunk, gets its own repeating attack task.
 */
package brireria.anomalyCraft.listeners;

import java.io.File;
import java.io.IOException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Collection;
import java.util.Random;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Chunk;
import org.bukkit.Color;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Zombie;
import org.bukkit.entity.ZombieVillager;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.weather.LightningStrikeEvent;
import org.bukkit.event.world.ChunkLoadEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitRunnable;

public class VampireBossListener implements Listener {

	private final JavaPlugin plugin;
	private final Random random = new Random();
	/**
	 * Chat prefix for discovery messages and the blood placement warning; the leading empty string
	 * makes the + chain build a String from the ChatColor values.
	 */
	private final String prefix = "" + ChatColor.GRAY + "[" + ChatColor.DARK_RED + "Anomaly" + ChatColor.RED + "Craft" + ChatColor.GRAY + "]" + ChatColor.WHITE + " ";
	/**
	 * Formats discovery times as year-month-day and 24-hour time, to the second.
	 */
	private final DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
	/**
	 * Set once by setupAnomalyConfig in the constructor; every later load and save of the shared
	 * record uses this path.
	 */
	private File anomaliesConfigFile;

	public VampireBossListener(JavaPlugin plugin) {
		this.plugin = plugin;
		// Must run before anything reads or writes anomalies.yml, since getAnomalyConfig loads
		// from the file this sets.
		setupAnomalyConfig();

		// A boss in a chunk that is loaded already (a reload, or the spawn area at start) resumes now
		for (World world : Bukkit.getWorlds()) {
			for (Chunk chunk : world.getLoadedChunks()) {
				onChunkLoad(new ChunkLoadEvent(chunk, false));
			}
		}
	}

	// --- Anomaly and Player File Management ---
	private void setupAnomalyConfig() {
		anomaliesConfigFile = new File(plugin.getDataFolder(), "anomalies.yml");
		if (!anomaliesConfigFile.exists()) {
			// Creates the data folder if needed so createNewFile has a parent; a failure is only
			// logged, not thrown.
			anomaliesConfigFile.getParentFile().mkdirs();
			try {
				anomaliesConfigFile.createNewFile();
			} catch (IOException e) {
				plugin.getLogger().severe("Could not create anomalies.yml: " + e.getMessage());
			}
		}
	}

	private FileConfiguration getAnomalyConfig() {
		// Reads the file afresh on every call, so each caller works on its own copy and changes
		// last only once passed to saveAnomalyConfig.
		return YamlConfiguration.loadConfiguration(anomaliesConfigFile);
	}

	private void saveAnomalyConfig(FileConfiguration config) {
		try {
			config.save(anomaliesConfigFile);
		} catch (IOException e) {
			plugin.getLogger().severe("Could not save anomalies.yml: " + e.getMessage());
		}
	}

	private FileConfiguration getPlayerConfig(Player player) {
		// Each player has one file named by UUID under players in the data folder;
		// savePlayerConfig builds the same path, so the two must stay in step.
		File playerFile = new File(plugin.getDataFolder() + File.separator + "players", player.getUniqueId() + ".yml");
		if (!playerFile.exists()) {
			playerFile.getParentFile().mkdirs();
			try {
				playerFile.createNewFile();
			} catch (IOException e) {
				plugin.getLogger().severe("Could not create player file for " + player.getName() + ": " + e.getMessage());
			}
		}
		// A newly created empty file loads as an empty configuration, so a first-time player
		// simply has no studied_anomalies section.
		return YamlConfiguration.loadConfiguration(playerFile);
	}

	private void savePlayerConfig(Player player, FileConfiguration config) {
		File playerFile = new File(plugin.getDataFolder() + File.separator + "players", player.getUniqueId() + ".yml");
		try {
			config.save(playerFile);
		} catch (IOException e) {
			plugin.getLogger().severe("Could not save player file for " + player.getName() + ": " + e.getMessage());
		}
	}

	// --- Vampire Spawning ---
	@EventHandler
	public void onLightningStrike(LightningStrikeEvent event) {
		Location strikeLoc = event.getLightning().getLocation();
		World world = strikeLoc.getWorld();
		if (world == null) {
			return;
		}

		// A Vampire-named zombie within 5 blocks on each axis stops the strike from making a
		// second boss; names are compared with colour codes stripped, and an unnamed zombie never
		// matches.
		boolean vampireNearby = world.getNearbyEntities(strikeLoc, 5, 5, 5).stream()
				.anyMatch(e -> e.getType() == EntityType.ZOMBIE && ChatColor.stripColor(e.getCustomName() != null ? e.getCustomName() : "").equals("Vampire"));
		if (vampireNearby) {
			return;
		}

		// Only zombies within 2 blocks horizontally and 3 vertically of the bolt are candidates,
		// and the loop ends at the first one holding an apple, so one strike converts at most one
		// zombie.
		for (Entity entity : event.getLightning().getNearbyEntities(2, 3, 2)) {
			if (!(entity instanceof Zombie originalZombie)) {
				continue;
			}

			NamespacedKey checkedKey = new NamespacedKey(plugin, "checked_for_vampire");
			// Each zombie gets one roll only: the flag set below stays even when the roll fails,
			// so later strikes skip it.
			if (originalZombie.getPersistentDataContainer().has(checkedKey, PersistentDataType.BYTE)) {
				continue;
			}

			ItemStack itemInMainHand = originalZombie.getEquipment().getItemInMainHand();
			// The apple normally comes from onZombieRightClick, which puts one in a regular
			// zombie's main hand.
			if (itemInMainHand == null || (itemInMainHand.getType() != Material.GOLDEN_APPLE && itemInMainHand.getType() != Material.ENCHANTED_GOLDEN_APPLE)) {
				continue;
			}

			originalZombie.getPersistentDataContainer().set(checkedKey, PersistentDataType.BYTE, (byte) 1);

			// nextDouble lies in [0,1), so a draw of 0.80 or less converts the zombie; otherwise
			// it stays marked and unchanged.
			if (random.nextDouble() <= 0.80) { // ~80% chance
				Location loc = originalZombie.getLocation();
				world.spawnParticle(Particle.REDSTONE, loc, 100, 0.5, 1, 0.5, new Particle.DustOptions(Color.RED, 1.5F));
				world.playSound(loc, Sound.ENTITY_WITHER_SPAWN, 2.0f, 1.0f);
				world.strikeLightningEffect(loc);
				// The original is removed and a fresh zombie is spawned in its place, so the boss
				// carries neither the held apple nor the checked flag.
				originalZombie.remove();

				Zombie vampire = (Zombie) world.spawnEntity(loc, EntityType.ZOMBIE);
				vampire.setCustomName(ChatColor.DARK_RED + "Vampire");
				vampire.setCustomNameVisible(true);
				// Persistent so the boss is not despawned; onChunkLoad restarts its attacks when
				// its chunk loads again.
				vampire.setPersistent(true);
				vampire.setAdult();

				vampire.getAttribute(Attribute.GENERIC_MAX_HEALTH).setBaseValue(200);
				// Max health is raised first because setHealth rejects values above the current
				// maximum; the boss then starts at 200.
				vampire.setHealth(vampire.getAttribute(Attribute.GENERIC_MAX_HEALTH).getValue());
				vampire.getAttribute(Attribute.GENERIC_ATTACK_DAMAGE).setBaseValue(10);
				vampire.getAttribute(Attribute.GENERIC_MOVEMENT_SPEED).setBaseValue(0.35);

				// Amplifier 1 is level II, and an Integer.MAX_VALUE duration keeps the effect for
				// the boss's lifetime in practice.
				vampire.addPotionEffect(new PotionEffect(PotionEffectType.FIRE_RESISTANCE, Integer.MAX_VALUE, 1));
				vampire.addPotionEffect(new PotionEffect(PotionEffectType.SPEED, Integer.MAX_VALUE, 1));

				// This flag, not the name, is what the other handlers and onChunkLoad use to
				// recognise the boss.
				vampire.getPersistentDataContainer().set(new NamespacedKey(plugin, "vampire_boss"), PersistentDataType.BYTE, (byte) 1);

				// The repeating task lives only in memory, so the constructor and onChunkLoad
				// start it again for bosses found in loaded chunks.
				startAttackCycle(vampire);
			}
			break;
		}
	}

	@EventHandler
	public void onChunkLoad(ChunkLoadEvent event) {
		for (Entity entity : event.getChunk().getEntities()) {
			// Only zombies with the boss flag are touched; each one found gets a new attack cycle.
			if (entity instanceof Zombie vampire && vampire.getPersistentDataContainer().has(new NamespacedKey(plugin, "vampire_boss"), PersistentDataType.BYTE)) {
				// An attack cut off by the unload or restart leaves its state behind
				vampire.setAI(true);
				vampire.setInvulnerable(false);
				// Clearing these flags lets bloodAscension and vampireFrenzy start again; while a
				// flag remains, each of them returns at once.
				vampire.getPersistentDataContainer().remove(new NamespacedKey(plugin, "vampire_blood_ascension"));
				vampire.getPersistentDataContainer().remove(new NamespacedKey(plugin, "vampire_frenzy"));
				vampire.getPersistentDataContainer().remove(new NamespacedKey(plugin, "vampire_health_regen"));
				startAttackCycle(vampire);
			}
		}
	}

	// --- Anomaly Discovery ---
	@EventHandler
	public void onPlayerInteractWithVampire(PlayerInteractEntityEvent event) {
		// Only the main-hand event is handled, so the off-hand event for the same click does
		// nothing.
		if (event.getHand() != EquipmentSlot.HAND) {
			return;
		}
		if (!(event.getRightClicked() instanceof Zombie vampire)) {
			return;
		}

		NamespacedKey vampireBossKey = new NamespacedKey(plugin, "vampire_boss");
		if (!vampire.getPersistentDataContainer().has(vampireBossKey, PersistentDataType.BYTE)) {
			return;
		}

		Player player = event.getPlayer();
		ItemStack item = player.getInventory().getItem(event.getHand());

		// The item must be an actual book named Book of Anomalies once colour codes are stripped;
		// anything else leaves the click to proceed normally.
		if (item == null || item.getType() != Material.BOOK) {
			return;
		}
		ItemMeta meta = item.getItemMeta();
		if (meta == null || !meta.hasDisplayName()) {
			return;
		}
		if (meta.getDisplayName() == null || !ChatColor.stripColor(meta.getDisplayName()).equals("Book of Anomalies")) {
			return;
		}

		// Cancelled as soon as the book is confirmed, whether or not the record turns out to be
		// new.
		event.setCancelled(true);
		// The code keys both the player's record and the shared record, and appears in messages as
		// AN-008.
		String anomalyCode = "008";
		FileConfiguration playerConfig = getPlayerConfig(player);
		ConfigurationSection playerAnomalySection = playerConfig.getConfigurationSection("studied_anomalies." + anomalyCode);

		// A section with studied set to true means nothing is written, so repeat clicks only send
		// the reminder.
		if (playerAnomalySection != null && playerAnomalySection.getBoolean("studied", false)) {
			player.sendMessage(prefix + ChatColor.DARK_GRAY + "Anomaly AN-" + anomalyCode + " has already been added to your journal.");
			return;
		}

		if (playerAnomalySection == null) {
			playerAnomalySection = playerConfig.createSection("studied_anomalies." + anomalyCode);
		}
		playerAnomalySection.set("studied", true);
		playerAnomalySection.set("discovered_by", player.getName());
		playerAnomalySection.set("discovered_on", LocalDateTime.now().format(formatter));
		savePlayerConfig(player, playerConfig);

		player.sendMessage(prefix + ChatColor.GRAY + "You have studied anomaly " + ChatColor.DARK_RED + "AN-" + anomalyCode + ChatColor.GRAY + ".");

		// The shared file is read fresh here, so the first-discovery check sees any earlier
		// player's save.
		FileConfiguration globalAnomalyConfig = getAnomalyConfig();
		String globalDiscoveredPath = "anomalies." + anomalyCode + ".first_discovered";
		// Only the first player to study it sets first_discovered; after that the path reads true
		// and no broadcast is sent.
		if (!globalAnomalyConfig.getBoolean(globalDiscoveredPath, false)) {
			globalAnomalyConfig.set(globalDiscoveredPath, true);
			globalAnomalyConfig.set("anomalies." + anomalyCode + ".first_discovered_by", player.getName());
			globalAnomalyConfig.set("anomalies." + anomalyCode + ".first_discovered_on", LocalDateTime.now().format(formatter));
			globalAnomalyConfig.set("anomalies." + anomalyCode + ".name", "Vampire");
			saveAnomalyConfig(globalAnomalyConfig);
			Bukkit.broadcastMessage(prefix + ChatColor.DARK_GRAY + "Anomaly AN-" + anomalyCode + ChatColor.GRAY + " was first studied by " + ChatColor.RED + player.getName() + ChatColor.GRAY + ".");
		}
	}

	// --- Vampire Cannot Be Cured ---
	@EventHandler
	public void onZombieRightClick(PlayerInteractEntityEvent event) {
		// Runs on the same click event as the discovery handler; here only a golden or enchanted
		// golden apple in the main hand matters.
		if (event.getHand() != EquipmentSlot.HAND) {
			return;
		}
		Player player = event.getPlayer();
		Entity entity = event.getRightClicked();

		ItemStack item = player.getInventory().getItemInMainHand();
		if (item.getType() != Material.GOLDEN_APPLE && item.getType() != Material.ENCHANTED_GOLDEN_APPLE) {
			return;
		}

		NamespacedKey vampireBossKey = new NamespacedKey(plugin, "vampire_boss");

		// ZombieVillager is a subtype of Zombie in Bukkit, so it must be tested first or villagers
		// would fall into the regular zombie branch.
		if (entity instanceof ZombieVillager zombieVillager) {
			boolean isSpecialZombie = zombieVillager.getPersistentDataContainer().has(vampireBossKey, PersistentDataType.BYTE);
			if (isSpecialZombie) {
				event.setCancelled(true);
				player.sendMessage(ChatColor.RED + "This zombie is too special to be cured!");
				return;
			}
			// Without Weakness the click is cancelled; with it, the event goes on and the game's
			// normal curing takes over.
			if (!zombieVillager.hasPotionEffect(PotionEffectType.WEAKNESS)) {
				event.setCancelled(true);
				player.sendMessage(ChatColor.RED + "This zombie villager needs a weakness effect to be cured with a golden apple!");
				return;
			}
			player.sendMessage(ChatColor.GREEN + "You gave a golden apple to the weakened zombie villager! It will begin to cure!");

		} else if (entity instanceof Zombie zombie) {
			boolean isSpecialZombie = zombie.getPersistentDataContainer().has(vampireBossKey, PersistentDataType.BYTE);
			if (isSpecialZombie) {
				event.setCancelled(true);
				player.sendMessage(ChatColor.RED + "This zombie is too special to be cured!");
				return;
			}
			player.sendMessage(ChatColor.GRAY + "The regular zombie took the golden apple. It won't help it.");

			// The zombie receives a single apple, taken before the player's stack shrinks
			ItemStack givenApple = item.clone();
			givenApple.setAmount(1);
			// Creative and spectator players keep their apple, but the zombie still gets one.
			if (player.getGameMode() == GameMode.SURVIVAL || player.getGameMode() == GameMode.ADVENTURE) {
				item.setAmount(item.getAmount() - 1);
			}
			zombie.getEquipment().setItemInMainHand(givenApple);
			// A drop chance of zero means the held apple is not dropped when the zombie dies.
			zombie.getEquipment().setItemInMainHandDropChance(0.0f);
		}
	}

	// --- Vampire Attack Logic ---
	private void vampireFrenzy(Zombie vampire) {
		// Starts a 10-second frenzy in which onVampireAttack heals the boss; the frenzy flag
		// blocks overlap, so a roll during an active frenzy does nothing.
		NamespacedKey frenzyKey = new NamespacedKey(plugin, "vampire_frenzy");
		NamespacedKey vampireHealthRegenKey = new NamespacedKey(plugin, "vampire_health_regen");

		if (vampire.getPersistentDataContainer().has(frenzyKey, PersistentDataType.BYTE)) {
			return; // Frenzy already active
		}

		vampire.getPersistentDataContainer().set(frenzyKey, PersistentDataType.BYTE, (byte) 1);
		// Warns players within 10 blocks on each axis; the box also returns non-players, which are
		// filtered out.
		vampire.getWorld().getNearbyEntities(vampire.getLocation(), 10, 10, 10).stream()
				.filter(e -> e instanceof Player)
				.map(e -> (Player) e)
				.forEach(p -> p.sendMessage(ChatColor.DARK_RED + "The Vampire enters a frenzy! It restores health on attack!"));

		// The regen flag is the one onVampireAttack reads; the delayed task clears it together
		// with the frenzy flag.
		vampire.getPersistentDataContainer().set(vampireHealthRegenKey, PersistentDataType.BYTE, (byte) 1);

		new BukkitRunnable() {
			@Override
			public void run() {
				vampire.getPersistentDataContainer().remove(frenzyKey);
				vampire.getPersistentDataContainer().remove(vampireHealthRegenKey);
			}
		}.runTaskLater(plugin, 200L); // 10 seconds
	}

	@EventHandler
	public void onVampireAttack(EntityDamageByEntityEvent event) {
		// Runs for any zombie hitting a player, but only a zombie carrying the regen flag, which
		// vampireFrenzy sets on the boss, is healed.
		if (!(event.getDamager() instanceof Zombie vampire)) {
			return;
		}
		if (!(event.getEntity() instanceof Player)) {
			return;
		}

		NamespacedKey vampireHealthRegenKey = new NamespacedKey(plugin, "vampire_health_regen");

		if (!vampire.getPersistentDataContainer().has(vampireHealthRegenKey, PersistentDataType.BYTE)) {
			return;
		}

		double vampireHealth = vampire.getHealth();
		double vampireMaxHealth = vampire.getAttribute(Attribute.GENERIC_MAX_HEALTH).getValue();
		double healAmount = 2.0;
		// Each hit heals 2 up to the maximum: at 199 of 200 the boss reaches 200, not 201.
		vampire.setHealth(Math.min(vampireHealth + healAmount, vampireMaxHealth));
	}

	@EventHandler
	public void onVampireDeath(EntityDeathEvent event) {
		if (!(event.getEntity() instanceof Zombie vampire)) {
			return;
		}
		NamespacedKey bossKey = new NamespacedKey(plugin, "vampire_boss");

		if (vampire.getPersistentDataContainer().has(bossKey, PersistentDataType.BYTE)) {
			// About half of boss deaths drop one Vampire's Blood; the experience below is set on
			// every boss death.
			if (random.nextDouble() < 0.50) {
				ItemStack blood = new ItemStack(Material.REDSTONE);
				ItemMeta meta = blood.getItemMeta();
				NamespacedKey vampiricBloodKey = new NamespacedKey(plugin, "vampiric_blood_item");
				// The hidden flag is what onPlayerAttackWithBlood and onBlockPlace check, so plain
				// redstone renamed to match does not count.
				meta.getPersistentDataContainer().set(vampiricBloodKey, PersistentDataType.BYTE, (byte) 1);
				meta.setDisplayName(ChatColor.DARK_RED + "Vampire's Blood");
				meta.setLore(Arrays.asList(
						ChatColor.GRAY + "Also, by holding this item in your off-hand,",
						ChatColor.GRAY + "you can regenerate health by dealing damage."
				));
				// The enchantment, hidden by the flag below, gives the item its glint without
				// listing the enchantment.
				meta.addEnchant(Enchantment.PROTECTION_ENVIRONMENTAL, 1, true);
				meta.addItemFlags(ItemFlag.HIDE_ENCHANTS);
				blood.setItemMeta(meta);
				event.getDrops().add(blood);
			}
			event.setDroppedExp(500);
		}
	}

	private void startAttackCycle(Zombie vampire) {
		new BukkitRunnable() {
			@Override
			public void run() {
				// Stops the timer once the boss is dead or no longer valid, for example removed or
				// unloaded; onChunkLoad starts a new one when its chunk loads.
				if (vampire.isDead() || !vampire.isValid()) {
					this.cancel();
					return;
				}
				// Every 200 ticks the boss acts about half the time, and nextInt(4) then picks one
				// of four attacks evenly, so each attack comes up about once in eight cycles.
				if (random.nextDouble() > 0.5) {
					return;
				}

				int attack = random.nextInt(4);
				switch (attack) {
					case 0 -> bloodAscension(vampire);
					case 1 -> biteAttack(vampire);
					case 2 -> bloodPool(vampire);
					case 3 -> vampireFrenzy(vampire);
				}
			}
		}.runTaskTimer(plugin, 200L, 200L);
	}

	/**
	 * The flag stops a second ascension from overlapping one already running.
	 */
	private void bloodAscension(Zombie vampire) {
		NamespacedKey bloodAscensionKey = new NamespacedKey(plugin, "vampire_blood_ascension");
		if (vampire.getPersistentDataContainer().has(bloodAscensionKey, PersistentDataType.BYTE)) {
			return;
		}
		vampire.getPersistentDataContainer().set(bloodAscensionKey, PersistentDataType.BYTE, (byte) 1);

		World world = vampire.getWorld();
		Location baseLoc = vampire.getLocation();
		// Both positions are fixed when the attack starts, so the boss returns to where it rose
		// from.
		Location floatLoc = baseLoc.clone().add(0, 6, 0);

		vampire.setAI(false);
		vampire.setInvulnerable(true);

		new BukkitRunnable() {
			int ticks = 0;
			final Particle.DustOptions redDust = new Particle.DustOptions(Color.RED, 1.5f);

			@Override
			public void run() {
				// The teleport happens on the first run, and a delay of 0 makes that run come on
				// the next tick.
				if (ticks == 0) {
					vampire.teleport(floatLoc);
					world.playSound(vampire.getLocation(), Sound.ENTITY_BAT_TAKEOFF, 1.5f, 0.5f);
				}
				world.spawnParticle(Particle.REDSTONE, vampire.getLocation(), 30, 1.2, 1.0, 1.2, 0, redDust);

				for (Player p : world.getPlayers()) {
					// world.getPlayers holds only this world's players, so distance can be taken
					// directly; each run deals 1.5 to players within 8 blocks.
					if (p.getLocation().distance(vampire.getLocation()) <= 8) {
						world.spawnParticle(Particle.DRIP_LAVA, p.getLocation(), 5, 0.2, 0.3, 0.2);
						p.damage(1.5, vampire);
					}
				}

				// Runs every 10 ticks and ends on the 60th run, so the float lasts 600 ticks, 30
				// seconds; a player in range the whole time takes 60 hits of 1.5, 90 requested in
				// total.
				if (++ticks >= 60) {
					vampire.teleport(baseLoc);
					vampire.setAI(true);
					vampire.setInvulnerable(false);
					vampire.getPersistentDataContainer().remove(bloodAscensionKey);
					cancel();
				}
			}
		}.runTaskTimer(plugin, 0, 10);
	}

	private void biteAttack(Zombie vampire) {
		// With no player in range the rolled attack does nothing this cycle.
		Player target = getNearestPlayer(vampire, 5);
		if (target == null) {
			return;
		}

		// 200 ticks is 10 seconds; Slowness amplifier 3 is level IV.
		target.addPotionEffect(new PotionEffect(PotionEffectType.BLINDNESS, 200, 1));
		target.addPotionEffect(new PotionEffect(PotionEffectType.SLOW, 200, 3));
		target.sendMessage(ChatColor.DARK_RED + "The Vampire bit you! You are blinded and immobilized!");
		vampire.getWorld().playSound(target.getLocation(), Sound.ENTITY_WITHER_HURT, 1.0f, 0.8f);
	}

	private void bloodPool(Zombie vampire) {
		// The pool's centre is fixed here and stays put even if the boss moves.
		Location loc = vampire.getLocation();
		World world = vampire.getWorld();
		world.spawnParticle(Particle.REDSTONE, loc, 100, 1, 0, 1, new Particle.DustOptions(Color.RED, 1.2f));

		new BukkitRunnable() {
			int ticks = 0;

			@Override
			public void run() {
				if (vampire.isDead() || !vampire.isValid()) {
					cancel();
					return;
				}
				// A squared distance of 16 is a radius of 4 blocks; the world is compared first
				// because Bukkit does not measure distance between worlds.
				Collection<Player> players = Bukkit.getOnlinePlayers().stream()
						.filter(candidate -> candidate.getWorld().equals(world) && candidate.getLocation().distanceSquared(loc) <= 16)
						.collect(Collectors.toList());

				for (Player p : players) {
					// Slowness of 40 ticks is renewed every 5 ticks, so it holds while the player
					// stays in range and wears off about 2 seconds after leaving.
					p.addPotionEffect(new PotionEffect(PotionEffectType.SLOW, 40, 3));
					p.damage(1.0, vampire);
					p.spawnParticle(Particle.BLOCK_CRACK, p.getLocation(), 5, Material.RED_CONCRETE.createBlockData());
				}

				// 40 runs at 5-tick intervals is 200 ticks, so a player who stays inside takes up
				// to 40 damage.
				if (++ticks >= 40) {
					cancel();
				}
			}
		}.runTaskTimer(plugin, 0, 5);
	}

	/**
	 * Returns the closest survival or adventure player in the boss's world within radius, or null
	 * if there is none.
	 */
	private Player getNearestPlayer(Zombie vampire, double radius) {
		Location vampireLoc = vampire.getLocation();
		Player nearest = null;
		// Starts at the radius squared, 25 for radius 5, so farther players never qualify; each
		// closer player lowers the bound, and because of <= a tie goes to the later player.
		double closestDistanceSq = radius * radius;
		for (Player player : Bukkit.getOnlinePlayers()) {
			if (!player.getWorld().equals(vampireLoc.getWorld()) || player.getGameMode() == GameMode.SPECTATOR || player.getGameMode() == GameMode.CREATIVE) {
				continue;
			}
			double distanceSq = player.getLocation().distanceSquared(vampireLoc);
			if (distanceSq <= closestDistanceSq) {
				closestDistanceSq = distanceSq;
				nearest = player;
			}
		}
		return nearest;
	}

	@EventHandler
	public void onPlayerAttackWithBlood(EntityDamageByEntityEvent event) {
		// Works against any living target, not only the boss.
		if (!(event.getDamager() instanceof Player player)) {
			return;
		}
		if (!(event.getEntity() instanceof LivingEntity)) {
			return;
		}

		ItemStack offhand = player.getInventory().getItemInOffHand();
		if (offhand == null || offhand.getType() != Material.REDSTONE || !offhand.hasItemMeta()) {
			return;
		}

		ItemMeta meta = offhand.getItemMeta();
		if (meta == null || !meta.hasDisplayName()) {
			return;
		}

		String displayName = ChatColor.stripColor(meta.getDisplayName());
		// The name compare ignores case and colour, but the persistent flag below is still
		// required.
		if (!displayName.equalsIgnoreCase("Vampire's Blood")) {
			return;
		}

		NamespacedKey vampiricBloodKey = new NamespacedKey(plugin, "vampiric_blood_item");
		if (!meta.getPersistentDataContainer().has(vampiricBloodKey, PersistentDataType.BYTE)) {
			return;
		}

		double damage = event.getDamage();
		// Heals a fifth of the event's damage, capped at max health: a 7-damage hit heals 1.4.
		double healAmount = damage * 0.2;
		double currentHealth = player.getHealth();
		double maxHealth = player.getAttribute(Attribute.GENERIC_MAX_HEALTH).getValue();
		player.setHealth(Math.min(currentHealth + healAmount, maxHealth));

		player.getWorld().spawnParticle(Particle.HEART, player.getLocation().add(0, 1.5, 0), 3, 0.3, 0.4, 0.3);
	}

	@EventHandler
	public void onBlockPlace(BlockPlaceEvent event) {
		// Redstone can be placed as wire, so without this check the blood item could be placed and
		// used up.
		ItemStack itemInHand = event.getItemInHand();
		if (itemInHand == null || itemInHand.getType() != Material.REDSTONE || !itemInHand.hasItemMeta()) {
			return;
		}

		ItemMeta meta = itemInHand.getItemMeta();
		if (meta == null || !meta.hasDisplayName()) {
			return;
		}

		String displayName = ChatColor.stripColor(meta.getDisplayName());
		if (!displayName.equalsIgnoreCase("Vampire's Blood")) {
			return;
		}

		NamespacedKey vampiricBloodKey = new NamespacedKey(plugin, "vampiric_blood_item");
		// Only the flagged item is blocked; ordinary redstone named Vampire's Blood can still be
		// placed.
		if (meta.getPersistentDataContainer().has(vampiricBloodKey, PersistentDataType.BYTE)) {
			event.setCancelled(true);
			event.getPlayer().sendMessage(prefix + ChatColor.RED + "This substance cannot be placed on the ground!");
		}
	}
}
