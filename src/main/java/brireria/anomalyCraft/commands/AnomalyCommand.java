/*
 * Serves three player chat commands for a Minecraft plugin: reading the full entry of an anomaly
 * the player has studied, paging through the player's studied codes, and ranking all players by
 * how many codes they have studied. Each player's progress lives in its own YAML file under a
 * players folder in the plugin's data folder, keyed by UUID, while a shared anomalies.yml records
 * who first studied each code and when. markAnomalyAsDiscoveredForPlayer is the one method here
 * that writes both kinds of file; the command handlers only read them, loading each file fresh
 * from disk on every call. The entry texts are built once in memory at construction and carry
 * %who% and %when% tokens that are filled from anomalies.yml each time an entry is shown.
 */
package brireria.anomalyCraft.commands;

import java.io.File;
import java.io.IOException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.HoverEvent;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.chat.hover.content.Text;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * One instance is the executor for anom, anomlist and anomtop, and onCommand tells them apart by
 * command name. Other classes record study progress through markAnomalyAsDiscoveredForPlayer.
 * Apart from the description map and the page tracker, the instance keeps no copy of file
 * contents, so every read reflects whatever was last saved to disk.
 */
public class AnomalyCommand implements CommandExecutor {
    /**
     * Supplies the data folder that every file path is built from, the logger used for I/O
     * failures, the server used to resolve player names for the ranking, and the command
     * registration done in the constructor.
     */
    private final JavaPlugin plugin;
    /**
     * Assigned once by setupAnomalyConfig before anything else runs. getAnomalyConfig reads from
     * this file and markAnomalyAsDiscoveredForPlayer saves to it, so the constructor must set it
     * before either one is used.
     */
    private File anomaliesConfigFile;
    /**
     * Number of codes per /anomlist page. The page count is the ceiling of studied codes divided
     * by this value: 12 studied codes give ceil(12 / 5) = 3 pages, and the last page holds codes
     * 11 and 12.
     */
    private final int PAGE_SIZE = 5;
    /**
     * Holds the page number last sent to each player by UUID. sendAnomalyList stores the clamped
     * page, not the raw argument, so a request for page 99 out of 3 is stored as 3. An entry is
     * overwritten on each list request.
     */
    private final Map<UUID, Integer> pageTracker = new HashMap<>();
    /**
     * Keyed by zero-padded three-digit code strings, "001" through "025". Lookups use the player's
     * argument exactly as typed, so "/anom 1" finds nothing while "/anom 001" matches. Each value
     * is the ordered list of chat lines sent for that entry.
     */
    private final Map<String, List<String>> anomalyDescriptions = new HashMap<>();
    /**
     * Prepended to status and error messages. It ends in white followed by a space, so text
     * appended after it starts white unless the caller adds its own color, as most callers here
     * do.
     */
    private final String prefix = ChatColor.GRAY + "[" + ChatColor.DARK_RED + "Anomaly" + ChatColor.RED + "Craft" + ChatColor.GRAY + "]" + ChatColor.WHITE + " ";
    /**
     * Formats the first-discovery timestamp as year-month-day, a space, then 24-hour hours,
     * minutes and seconds. markAnomalyAsDiscoveredForPlayer stores the resulting string in
     * anomalies.yml, and /anom prints it unchanged in place of %when%.
     */
    private final DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    /**
     * Order matters here. The global file field must be set before any command can read or write
     * it, and the description map must be filled before the executor is registered so no command
     * ever sees it empty. Each of the three command names has to be declared in the plugin's
     * descriptor, because Bukkit's getCommand returns null for undeclared names and the chained
     * setExecutor call would then throw during construction.
     */
    public AnomalyCommand(JavaPlugin plugin) {
        this.plugin = plugin;
        // Runs first because getAnomalyConfig and markAnomalyAsDiscoveredForPlayer both depend on
        // anomaliesConfigFile being set.
        setupAnomalyConfig();
        loadDescriptions();
        // The same instance handles all three commands. onCommand checks cmd.getName(), which is
        // the registered command name rather than the typed label, so any aliases reach the same
        // branch.
        this.plugin.getCommand("anom").setExecutor(this);
        this.plugin.getCommand("anomlist").setExecutor(this);
        this.plugin.getCommand("anomtop").setExecutor(this);
    }

    /**
     * Makes sure anomalies.yml exists in the data folder, creating the folder and an empty file on
     * first start. A failed create is only logged and construction continues, with the field still
     * pointing at the path. The file is then created on the first successful save in
     * markAnomalyAsDiscoveredForPlayer.
     */
    private void setupAnomalyConfig() {
        anomaliesConfigFile = new File(plugin.getDataFolder(), "anomalies.yml");
        if (!anomaliesConfigFile.exists()) {
            // Creates the data folder and any missing parent folders. The boolean result is
            // ignored, because a folder that already exists also returns false and is not a
            // problem.
            anomaliesConfigFile.getParentFile().mkdirs();
            try {
                anomaliesConfigFile.createNewFile();
            } catch (IOException e) {
                plugin.getLogger().severe("Could not create anomalies.yml: " + e.getMessage());
            }
        }
    }

    /**
     * Parses the file again on every call and returns a new configuration object. Changes made to
     * one returned object are invisible to later calls until that object is saved back to
     * anomaliesConfigFile.
     */
    private FileConfiguration getAnomalyConfig() {
        return YamlConfiguration.loadConfiguration(anomaliesConfigFile);
    }

    /**
     * Used by the command paths and by markAnomalyAsDiscoveredForPlayer. If the player has no file
     * yet, it creates an empty players/<uuid>.yml before loading it. Because of this side effect,
     * a player who has only typed /anom or /anomlist gets a file, and sendAnomalyTop then lists
     * that player with 0 anomalies.
     */
    private FileConfiguration getPlayerConfig(Player player) {
        // The path must match the one savePlayerConfig builds. Otherwise a read and the following
        // save would touch different files and study progress would seem to vanish.
        File playerFile = new File(plugin.getDataFolder() + File.separator + "players", player.getUniqueId() + ".yml");
        if (!playerFile.exists()) {
            playerFile.getParentFile().mkdirs();
            try {
                playerFile.createNewFile();
            } catch (IOException e) {
                plugin.getLogger().severe("Could not create player file for " + player.getName() + ": " + e.getMessage());
            }
        }
        // A freshly created empty file loads as an empty configuration, so callers see a missing
        // studied_anomalies section and take their "not studied" branches.
        return YamlConfiguration.loadConfiguration(playerFile);
    }

    /**
     * Read-only variant keyed by UUID, for players who may be offline. Unlike the Player overload
     * it never creates a file. For an unknown UUID it returns an empty in-memory configuration, so
     * lookups fall back to their defaults and nothing is written to disk.
     */
    private FileConfiguration getPlayerConfig(UUID playerUUID) {
        File playerFile = new File(plugin.getDataFolder() + File.separator + "players", playerUUID + ".yml");
        if (!playerFile.exists()) {
            // The new configuration is not tied to any file, so anything set on it is lost unless
            // a caller saves it somewhere explicitly.
            return new YamlConfiguration();
        }
        return YamlConfiguration.loadConfiguration(playerFile);
    }

    /**
     * Writes the whole configuration over the player's file. A caller must first load with
     * getPlayerConfig, change the object, then pass it here; saving an object built from scratch
     * would replace every existing key. An I/O failure is only logged, and the caller is not told.
     */
    private void savePlayerConfig(Player player, FileConfiguration config) {
        File playerFile = new File(plugin.getDataFolder() + File.separator + "players", player.getUniqueId() + ".yml");
        try {
            config.save(playerFile);
        } catch (IOException e) {
            plugin.getLogger().severe("Could not save player file for " + player.getName() + ": " + e.getMessage());
        }
    }

    /**
     * Fills the map with 25 entries, codes 001 through 025, each an unmodifiable List.of of
     * pre-colored chat lines. Every entry follows the same layout: a heading, a "Name: " line, a
     * hazard line, then description, behavior, features and recommendations. The last two lines
     * carry the %who% and %when% tokens. sendAnomalyList depends on the "Name: " line to label
     * list rows, so a new entry needs one.
     */
    private void loadDescriptions() {
        // Empty strings in these lists are sent as blank chat lines that separate the header, body
        // and discovery footer. The footer lines keep their tokens here, and onCommand replaces
        // them per viewer each time the entry is shown.
        anomalyDescriptions.put("001", List.of(
            ChatColor.DARK_RED + "AN-001 [ENTITY]",
            ChatColor.GRAY + "Name: " + ChatColor.RED + "Flaming Skeleton",
            ChatColor.GRAY + "Hazard: " + ChatColor.YELLOW + "\u26a0\ufe0f Yellow",
            "",
            ChatColor.GRAY + "Description: " + ChatColor.WHITE + "Appears at night with a 25% chance if a skeleton catches fire. Wears golden armor, wields a bow with flame, and has immunity to fire.",
            ChatColor.GRAY + "Behavior: " + ChatColor.WHITE + "Similar to a regular skeleton, but shoots flaming arrows.",
            ChatColor.GRAY + "Features:",
            ChatColor.WHITE + "- Immune to fire",
            ChatColor.WHITE + "- Does not appear during the day",
            ChatColor.GRAY + "Recommendations:",
            ChatColor.WHITE + "- Kill from a distance",
            ChatColor.WHITE + "- Do not set skeletons on fire at night",
            "",
            ChatColor.GRAY + "Discovered by: " + ChatColor.WHITE + "%who%",
            ChatColor.GRAY + "Date of discovery: " + ChatColor.WHITE + "%when%"
        ));
        anomalyDescriptions.put("002", List.of(
            ChatColor.DARK_RED + "AN-002 [ENTITY]",
            ChatColor.GRAY + "Name: " + ChatColor.RED + "Echo Creeper",
            ChatColor.GRAY + "Hazard: " + ChatColor.YELLOW + "\u26a0\ufe0f Yellow",
            "",
            ChatColor.GRAY + "Description: " + ChatColor.WHITE + "A creeper that appears at night, predominantly on snow. It doesn't explode but slows and blinds nearby players upon detonation.",
            ChatColor.GRAY + "Behavior: " + ChatColor.WHITE + "Moves with a speed effect and is resistant to damage.",
            ChatColor.GRAY + "Features:",
            ChatColor.WHITE + "- Does not break blocks upon explosion",
            ChatColor.WHITE + "- Inflicts slowness and blindness effects",
            ChatColor.WHITE + "- Invulnerable to damage",
            ChatColor.GRAY + "Recommendations:",
            ChatColor.WHITE + "- Do not throw slowness potions at regular creepers",
            ChatColor.WHITE + "- Avoid close contact",
            "",
            ChatColor.GRAY + "Discovered by: " + ChatColor.WHITE + "%who%",
            ChatColor.GRAY + "Date of discovery: " + ChatColor.WHITE + "%when%"
        ));
        // The display name here starts with "??? ", so the list row for 003 shows "??? (White
        // Enderman)" once color codes are stripped.
        anomalyDescriptions.put("003", List.of(
            ChatColor.DARK_RED + "AN-003 [ENTITY]",
            ChatColor.GRAY + "Name: " + ChatColor.RED + "??? (White Enderman)",
            ChatColor.GRAY + "Hazard: " + ChatColor.YELLOW + "\u26a0\ufe0f Yellow",
            "",
            ChatColor.GRAY + "Description: " + ChatColor.WHITE + "A white enderman appearing deep underground. Exhibits aggressive behavior when looked at, inflicting blindness and slowness.",
            ChatColor.GRAY + "Behavior: " + ChatColor.WHITE + "If a player looks at it, it inflicts blindness and slowness effects.",
            ChatColor.GRAY + "Features:",
            ChatColor.WHITE + "- Appears below Y=0 with a 50% chance",
            ChatColor.GRAY + "Recommendations:",
            ChatColor.WHITE + "- Do not look directly into its eyes",
            ChatColor.WHITE + "- Avoid encounters in caves",
            "",
            ChatColor.GRAY + "Discovered by: " + ChatColor.WHITE + "%who%",
            ChatColor.GRAY + "Date of discovery: " + ChatColor.WHITE + "%when%"
        ));
        anomalyDescriptions.put("004", List.of(
            ChatColor.DARK_RED + "AN-004 [ENTITY]",
            ChatColor.GRAY + "Name: " + ChatColor.RED + "Cave Zombie",
            ChatColor.GRAY + "Hazard: " + ChatColor.YELLOW + "\u26a0\ufe0f Yellow",
            "",
            ChatColor.GRAY + "Description: " + ChatColor.WHITE + "A modified zombie dwelling in deep levels. Slow, but possesses increased durability and poisonous attacks.",
            ChatColor.GRAY + "Behavior: " + ChatColor.WHITE + "Inflicts a poison effect on its victim upon attack.",
            ChatColor.GRAY + "Features:",
            ChatColor.WHITE + "- Appears below Y=0 with a 50% chance",
            ChatColor.WHITE + "- Has increased health and damage",
            ChatColor.WHITE + "- Permanently slowed",
            ChatColor.GRAY + "Recommendations:",
            ChatColor.WHITE + "- Avoid melee combat",
            ChatColor.WHITE + "- Avoid interaction with a c?????",
            "",
            ChatColor.GRAY + "Discovered by: " + ChatColor.WHITE + "%who%",
            ChatColor.GRAY + "Date of discovery: " + ChatColor.WHITE + "%when%"
        ));
        anomalyDescriptions.put("005", List.of(
            ChatColor.DARK_RED + "AN-005 [AUDIO]",
            ChatColor.GRAY + "Name: " + ChatColor.RED + "The Sound",
            ChatColor.GRAY + "Hazard: " + ChatColor.GREEN + "\u26a0\ufe0f Green",
            "",
            ChatColor.GRAY + "Description: " + ChatColor.WHITE + "Players periodically hear strange sounds, unconfirmed by the presence of nearby objects.",
            ChatColor.GRAY + "Behavior: " + ChatColor.WHITE + "Sounds appear at random moments, more often near objects or underground.",
            ChatColor.GRAY + "Features:",
            ChatColor.WHITE + "- Can be activated near chests, doors, or underground",
            ChatColor.WHITE + "- Not accompanied by physical impact",
            ChatColor.WHITE + "- Requires the Book of Anomalies to be documented",
            ChatColor.GRAY + "Recommendations:",
            ChatColor.WHITE + "- Continue observing the area",
            "",
            ChatColor.GRAY + "Discovered by: " + ChatColor.WHITE + "%who%",
            ChatColor.GRAY + "Date of discovery: " + ChatColor.WHITE + "%when%"
        ));
        anomalyDescriptions.put("006", List.of(
            ChatColor.DARK_RED + "AN-006 [EVENT]",
            ChatColor.GRAY + "Name: " + ChatColor.RED + "Silent Day",
            ChatColor.GRAY + "Hazard: " + ChatColor.GREEN + "\u26a0\ufe0f Green",
            "",
            ChatColor.GRAY + "Description: " + ChatColor.WHITE + "During a new moon, an anomalous 'Silent Day' occurs in the world. Music disappears, the weather is stable, creatures do not spawn, and eerie signs appear near players.",
            ChatColor.GRAY + "Behavior: " + ChatColor.WHITE + "The anomaly activates during the new moon phase. Players feel a growing tension and encounter signs with unsettling messages.",
            ChatColor.GRAY + "Features:",
            ChatColor.WHITE + "- Completely disables music and weather effects",
            ChatColor.WHITE + "- Blocks natural mob spawning",
            ChatColor.WHITE + "- Has a 5% chance to create signs with frightening text near the player",
            ChatColor.GRAY + "Recommendations:",
            ChatColor.WHITE + "- Document the anomaly by interacting with the signs",
            ChatColor.WHITE + "- Inform other players about the onset of a Silent Day",
            "",
            ChatColor.GRAY + "Discovered by: " + ChatColor.WHITE + "%who%",
            ChatColor.GRAY + "Date of discovery: " + ChatColor.WHITE + "%when%"
        ));
        anomalyDescriptions.put("007", List.of(
            ChatColor.DARK_RED + "AN-007 [ENTITY]",
            ChatColor.GRAY + "Name: " + ChatColor.RED + "??? (Nightmare)",
            ChatColor.GRAY + "Hazard: " + ChatColor.DARK_RED + "\u26a0\ufe0f Red",
            "",
            ChatColor.GRAY + "Description: " + ChatColor.WHITE + "An unknown phenomenon in which an iron golem, struck by a cave zombie, undergoes a mutation and transforms into an extremely aggressive anomaly with destructive abilities.",
            ChatColor.GRAY + "Behavior: " + ChatColor.WHITE + "After transformation, the creature attacks everything in sight. In combat, it exhibits unstable attacks, including jumps, explosions, and pulling victims.",
            ChatColor.GRAY + "Features:",
            ChatColor.WHITE + "- Increased durability (up to 300 health)",
            ChatColor.WHITE + "- Special attacks: jump, aftershock, pull, rage mode",
            ChatColor.WHITE + "- Drops a unique artifact with a 70% chance upon death",
            ChatColor.GRAY + "Recommendations:",
            ChatColor.WHITE + "- Fight as a group, avoid open spaces",
            ChatColor.WHITE + "- Use Potions of Fire Resistance and Protection",
            "",
            ChatColor.GRAY + "Discovered by: " + ChatColor.WHITE + "%who%",
            ChatColor.GRAY + "Date of discovery: " + ChatColor.WHITE + "%when%"
        ));
        anomalyDescriptions.put("008", List.of(
            ChatColor.DARK_RED + "AN-008 [ENTITY]",
            ChatColor.GRAY + "Name: " + ChatColor.RED + "Vampire",
            ChatColor.GRAY + "Hazard: " + ChatColor.DARK_RED + "\u26a0\ufe0f Red",
            "",
            ChatColor.GRAY + "Description: " + ChatColor.WHITE + "A zombie with a golden apple, struck by lightning, undergoes an anomalous mutation, transforming into a creature with vampiric traits and high combat capabilities.",
            ChatColor.GRAY + "Behavior: " + ChatColor.WHITE + "Actively hunts living creatures. Attacks quickly, periodically inflicting weakness and blindness. Can temporarily become invulnerable and regenerate health upon attacking.",
            ChatColor.GRAY + "Features:",
            ChatColor.WHITE + "- Increased speed and agility",
            ChatColor.WHITE + "- Special attacks: lifesteal, blinding, teleportation, regeneration",
            ChatColor.WHITE + "- Drops a rare artifact with a 50% chance upon death",
            ChatColor.GRAY + "Recommendations:",
            ChatColor.WHITE + "- Do not allow close contact",
            "",
            ChatColor.GRAY + "Discovered by: " + ChatColor.WHITE + "%who%",
            ChatColor.GRAY + "Date of discovery: " + ChatColor.WHITE + "%when%"
        ));
        // Codes go up in steps of one with three digits, so natural string sorting in
        // sendAnomalyList puts this entry right after 008 and before 010.
        anomalyDescriptions.put("009", List.of(
                ChatColor.DARK_RED + "AN-009 [ENTITY]",
                ChatColor.GRAY + "Name: " + ChatColor.RED + "??? (Player from the Past)",
                ChatColor.GRAY + "Hazard: " + ChatColor.GREEN + "\u26a0\ufe0f Green",
                "",
                ChatColor.GRAY + "Description: " + ChatColor.WHITE + "A mysterious figure, externally indistinguishable from a normal person, appears in places where silence recently reigned. Manifests spontaneously and disappears upon visual contact. Presumed to be a residual echo or phantom of past events.",
                ChatColor.GRAY + "Behavior: " + ChatColor.WHITE + "Does not interact directly with the surrounding world. Always appears behind the back when no one is nearby. Disappears without a trace when you try to turn around.",
                ChatColor.GRAY + "Features:",
                ChatColor.WHITE + "- Appears with a rare chance when alone",
                ChatColor.WHITE + "- Always spawns behind the victim",
                ChatColor.WHITE + "- Disappears upon visual contact",
                ChatColor.GRAY + "Recommendations:",
                ChatColor.WHITE + "- Do not attempt direct interaction",
                "",
                ChatColor.GRAY + "Discovered by: " + ChatColor.WHITE + "%who%",
                ChatColor.GRAY + "Date of discovery: " + ChatColor.WHITE + "%when%"
        ));
        anomalyDescriptions.put("010", List.of(
                ChatColor.DARK_RED + "AN-010 [ENTITY]",
                ChatColor.GRAY + "Name: " + ChatColor.RED + "Soul Sand Ifrit",
                ChatColor.GRAY + "Hazard: " + ChatColor.YELLOW + "\u26a0\ufe0f Yellow",
                "",
                ChatColor.GRAY + "Description: " + ChatColor.WHITE + "A mutated Blaze appearing in the Soul Sand Valley. It has increased durability and speed, and its attacks slow the victim.",
                ChatColor.GRAY + "Behavior: " + ChatColor.WHITE + "The Soul Sand Ifrit spawns instead of a regular skeleton in the 'Soul Sand Valley' biome with a 15% chance. It attacks players, inflicting a slowness effect.",
                ChatColor.GRAY + "Features:",
                ChatColor.WHITE + "- Has increased health and movement speed",
                ChatColor.WHITE + "- Attacks inflict a slowness effect on the player",
                ChatColor.WHITE + "- Immune to fire (like all blazes)",
                ChatColor.GRAY + "Recommendations:",
                ChatColor.WHITE + "- Avoid direct confrontations, especially in enclosed spaces",
                ChatColor.WHITE + "- Use ranged attacks",
                ChatColor.WHITE + "- Carry means to remove the slowness effect",
                "",
                ChatColor.GRAY + "Discovered by: " + ChatColor.WHITE + "%who%",
                ChatColor.GRAY + "Date of discovery: " + ChatColor.WHITE + "%when%"
        ));
        anomalyDescriptions.put("011", List.of(
                ChatColor.DARK_RED + "AN-011 [ENTITY]",
                ChatColor.GRAY + "Name: " + ChatColor.RED + "The Butcher",
                ChatColor.GRAY + "Hazard: " + ChatColor.YELLOW + "\u26a0\ufe0f Yellow",
                "",
                ChatColor.GRAY + "Description: " + ChatColor.WHITE + "Initially a normal cow, which mutates as a result of being killed by a player. It shows aggression towards other cows, absorbing their life force to become stronger.",
                ChatColor.GRAY + "Behavior: " + ChatColor.WHITE + "Appears with a certain chance when a regular cow is killed by a player. Attacks nearby cows, restoring health and increasing damage with each kill. After 10 kills, it switches to players, gaining increased speed and aggression.",
                ChatColor.GRAY + "Features:",
                ChatColor.WHITE + "- Increases maximum health and damage with each cow kill (up to 10 kills)",
                ChatColor.WHITE + "- After 10 cow kills, it actively pursues players",
                ChatColor.WHITE + "- High movement speed and attack frequency",
                ChatColor.WHITE + "- Emits eerie sounds and red particles when absorbing life force",
                ChatColor.GRAY + "Recommendations:",
                ChatColor.WHITE + "- Avoid the Butcher's appearance by not killing cows too often",
                ChatColor.WHITE + "- If it appears, focus fire on the Butcher, preventing it from killing other cows",
                ChatColor.WHITE + "- Use ranged weapons and traps",
                "",
                ChatColor.GRAY + "Discovered by: " + ChatColor.WHITE + "%who%",
                ChatColor.GRAY + "Date of discovery: " + ChatColor.WHITE + "%when%"
        ));
        anomalyDescriptions.put("012", List.of(
                ChatColor.DARK_RED + "AN-012 [ENTITY]",
                ChatColor.GRAY + "Name: " + ChatColor.RED + "Pig Ghost",
                ChatColor.GRAY + "Hazard: " + ChatColor.GREEN + "\u26a0\ufe0f Green",
                "",
                ChatColor.GRAY + "Description: " + ChatColor.WHITE + "A semi-transparent phantom of a pig, appearing during a 'Silent Day' at the place of a regular pig's death. It is invulnerable to damage and hovers in the air, disappearing after a while.",
                ChatColor.GRAY + "Behavior: " + ChatColor.WHITE + "Appears with a 5% chance upon the death of a regular pig during the 'Silent Day' anomaly. Does not interact with the world, hovering in the air. Disappears after 60 seconds.",
                ChatColor.GRAY + "Features:",
                ChatColor.WHITE + "- Only appears during the 'Silent Day' anomaly",
                ChatColor.WHITE + "- Invulnerable to any damage",
                ChatColor.WHITE + "- Disappears 60 seconds after appearing",
                ChatColor.GRAY + "Recommendations:",
                ChatColor.WHITE + "- Observation is required to document the anomaly",
                ChatColor.WHITE + "- Poses no threat",
                "",
                ChatColor.GRAY + "Discovered by: " + ChatColor.WHITE + "%who%",
                ChatColor.GRAY + "Date of discovery: " + ChatColor.WHITE + "%when%"
        ));
        anomalyDescriptions.put("013", List.of(
                ChatColor.DARK_RED + "AN-013 [ENTITY]",
                ChatColor.GRAY + "Name: " + ChatColor.RED + "Scarecrow",
                ChatColor.GRAY + "Hazard: " + ChatColor.DARK_RED + "\u26a0\ufe0f Red",
                "",
                ChatColor.GRAY + "Description: " + ChatColor.WHITE + "A sinister creature summoned through a specific structure of pumpkin and hay. It possesses incredible durability and an arsenal of paralyzing and attacking abilities.",
                ChatColor.GRAY + "Behavior: " + ChatColor.WHITE + "Summoned by igniting a carved pumpkin placed on two hay bales with flint and steel. Aggressively pursues the summoning player and others nearby. Has several unique attacks and can regenerate health.",
                ChatColor.GRAY + "Features:",
                ChatColor.WHITE + "- Summoned by lighting a pumpkin on a stack of two hay bales.",
                ChatColor.WHITE + "- Huge amount of health (700) and damage (15).",
                ChatColor.WHITE + "- Constantly gains damage resistance.",
                ChatColor.WHITE + "- Unique attacks: 'Ensnaring Roots' (slow and damage), 'Feast of Fear' (pull, poison, and damage), 'Swarm of Silverfish' (summons attacking silverfish), 'Hunger Absorption' (reduces player's hunger), 'Disarm' (knocks item from player's hand).",
                ChatColor.WHITE + "- Looking into its eyes inflicts blindness and knocks the player back.",
                ChatColor.WHITE + "- Drops 'Heart of the Scarecrow' (unique artifact) and 1300 experience upon death.",
                ChatColor.GRAY + "Recommendations:",
                ChatColor.WHITE + "- Requires coordinated teamwork and good equipment.",
                ChatColor.WHITE + "- Try to avoid direct eye contact with the Scarecrow.",
                ChatColor.WHITE + "- Have potions and food ready to combat its effects.",
                ChatColor.WHITE + "- Use hit-and-run tactics and control your surroundings.",
                "",
                ChatColor.GRAY + "Discovered by: " + ChatColor.WHITE + "%who%",
                ChatColor.GRAY + "Date of discovery: " + ChatColor.WHITE + "%when%"
        ));
        // The name for this entry is exactly "???", so its /anomlist row looks the same as the
        // fallback label used for a studied code that has no description in this map.
        anomalyDescriptions.put("014", List.of(
                ChatColor.DARK_RED + "AN-014 [PHENOMENON]",
                ChatColor.GRAY + "Name: " + ChatColor.RED + "???",
                ChatColor.GRAY + "Hazard: " + ChatColor.DARK_GRAY + "\u26a0\ufe0f Unknown",
                "",
                ChatColor.GRAY + "Description: " + ChatColor.WHITE + "Sometimes, deep underground, when you are alone, a voice is heard. A voice that does not belong to this world, yet seems familiar. It calls for help, and it might be an invitation to something greater.",
                ChatColor.GRAY + "Behavior: " + ChatColor.WHITE + "Occurs spontaneously when a player is at low levels (Y < 20) and no other players are nearby. First, a muffled, anxious whisper is heard, then chat messages appear, mimicking another player pleading for help. Attempting to respond or approach leads to the appearance of a strange, temporarily materialized entity, indistinguishable from a human, in a small stone room. Inside the room is a sign with a frightening message.",
                ChatColor.GRAY + "Features:",
                ChatColor.WHITE + "- Activates only underground (Y < 20) when alone.",
                ChatColor.WHITE + "- Manifests through chat messages that look like pleas for help from another player.",
                ChatColor.WHITE + "- Spawns a temporary copy of another player, trapped in a strange stone structure.",
                ChatColor.WHITE + "- The entity in the room disappears on direct visual contact, accompanied by unsettling sounds.",
                ChatColor.WHITE + "- The sign inside the structure contains a cryptic message.",
                ChatColor.GRAY + "Recommendations:",
                ChatColor.WHITE + "- Unknown. Approaching the source may reveal its nature, but could also lead to unforeseen consequences.",
                ChatColor.WHITE + "- Be careful. What calls for help may not be what it seems.",
                ChatColor.WHITE + "- Document the anomaly by interacting with the sign to record the first encounter.",
                "",
                ChatColor.GRAY + "Discovered by: " + ChatColor.WHITE + "%who%",
                ChatColor.GRAY + "Date of discovery: " + ChatColor.WHITE + "%when%"
        ));
        anomalyDescriptions.put("015", List.of(
                ChatColor.DARK_RED + "AN-015 [ENTITY]",
                ChatColor.GRAY + "Name: " + ChatColor.RED + "Eerie Enderman",
                ChatColor.GRAY + "Hazard: " + ChatColor.GREEN + "\u26a0\ufe0f Green",
                "",
                ChatColor.GRAY + "Description: " + ChatColor.WHITE + "Sometimes, after an encounter with the 'Echo from the Abyss', you might feel a presence near your shelter at night. A dark figure, resembling the silhouette of an Enderman, appears from nowhere, motionlessly watching your home.",
                ChatColor.GRAY + "Behavior: " + ChatColor.WHITE + "Appears randomly at night if you have already encountered anomaly AN-014. This entity appears on the ground within a 30-block radius of your home (places with chests, workbenches, etc.), but no closer than 15 blocks from you. It is motionless, non-aggressive, invulnerable to damage, and does not make Enderman sounds. However, eerie, barely audible sounds, like distant ambient noise or whispers, emanate from it.",
                ChatColor.GRAY + "Features:",
                ChatColor.WHITE + "- Activates only after studying anomaly AN-014.",
                ChatColor.WHITE + "- Appears only at night.",
                ChatColor.WHITE + "- Appears near structures containing interactive blocks (chests, furnaces, etc.).",
                ChatColor.WHITE + "- Invulnerable to damage, cannot be knocked back or attacked.",
                ChatColor.WHITE + "- Cannot teleport or pick up blocks.",
                ChatColor.WHITE + "- Emits eerie, ambient sounds within a 10-block radius.",
                ChatColor.WHITE + "- Disappears if looked at. To study it, you must look at it while holding the 'Book of Anomalies'.",
                ChatColor.WHITE + "- Disappears at dawn.",
                ChatColor.GRAY + "Recommendations:",
                ChatColor.WHITE + "- Keep the 'Book of Anomalies' with you to document this phenomenon.",
                ChatColor.WHITE + "- Do not panic. The entity poses no direct physical threat, but its nature and intentions remain a mystery.",
                ChatColor.WHITE + "- Understanding this phenomenon may be the key to deeper, and possibly more dangerous, anomalies.",
                "",
                ChatColor.GRAY + "Discovered by: " + ChatColor.WHITE + "%who%",
                ChatColor.GRAY + "Date of discovery: " + ChatColor.WHITE + "%when%"
        ));
        anomalyDescriptions.put("016", List.of(
                ChatColor.DARK_RED + "AN-016 [ENTITY]",
                ChatColor.GRAY + "Name: " + ChatColor.RED + "The Observer",
                ChatColor.GRAY + "Hazard: " + ChatColor.GREEN + "\u26a0\ufe0f Green",
                "",
                ChatColor.GRAY + "Description: " + ChatColor.WHITE + "After encounters with the 'Echo from the Abyss', you may notice something new. During the day, when you least expect it, a figure indistinguishable from another player may appear behind you. It follows you, its gaze seemingly fixed on your every move.",
                ChatColor.GRAY + "Behavior: " + ChatColor.WHITE + "Appears randomly during the day, only if you have already studied anomaly AN-014. It moves but does not attack and sends a cryptic message in chat, disguised as a message from other players.",
                ChatColor.GRAY + "Features:",
                ChatColor.WHITE + "- Activates only after studying anomaly AN-014.",
                ChatColor.WHITE + "- Appears only during the day.",
                ChatColor.WHITE + "- Invulnerable to damage, cannot be knocked back.",
                ChatColor.WHITE + "- When studied with the 'Book of Anomalies', an 'Eerie Enderman' appears.",
                ChatColor.GRAY + "Recommendations:",
                ChatColor.WHITE + "- Be aware of your surroundings, even during the day.",
                ChatColor.WHITE + "- Keep the 'Book of Anomalies' with you to document this phenomenon.",
                ChatColor.WHITE + "- Remember: what you see may not be what it seems.",
                ChatColor.WHITE + "- Brace yourself. You are becoming the center of attention for something...",
                "",
                ChatColor.GRAY + "Discovered by: " + ChatColor.WHITE + "%who%",
                ChatColor.GRAY + "Date of discovery: " + ChatColor.WHITE + "%when%"
        ));
        anomalyDescriptions.put("017", List.of(
                ChatColor.DARK_RED + "AN-017 [ENTITY]",
                ChatColor.GRAY + "Name: " + ChatColor.RED + "Cat's Shadow",
                ChatColor.GRAY + "Hazard: " + ChatColor.GREEN + "\u26a0\ufe0f Green",
                "",
                ChatColor.GRAY + "Description: " + ChatColor.WHITE + "As you delve deeper into anomalous phenomena, the line between reality and something else blurs. Soon you may notice a cat following you at night, at first glance.",
                ChatColor.GRAY + "Behavior: " + ChatColor.WHITE + "Appears randomly at night. It takes the form of a regular cat, but its movements are unnatural, and the sounds it makes are filled with terror and do not belong to an animal. This entity constantly follows you, maintaining a distance, not making direct contact or causing harm.",
                ChatColor.GRAY + "Features:",
                ChatColor.WHITE + "- Activates only at night.",
                ChatColor.WHITE + "- Appears as a cat but makes eerie, non-animal sounds.",
                ChatColor.WHITE + "- Invulnerable to damage and cannot be knocked back.",
                ChatColor.WHITE + "- When studied with the 'Book of Anomalies', an 'Eerie Enderman' appears.",
                ChatColor.GRAY + "Recommendations:",
                ChatColor.WHITE + "- Do not try to pet or shoo it away. This is not an animal.",
                ChatColor.WHITE + "- Keep the 'Book of Anomalies' with you to document this phenomenon.",
                ChatColor.WHITE + "- Realize that what you are experiencing is becoming more personal. These entities seem to have chosen you.",
                "",
                ChatColor.GRAY + "Discovered by: " + ChatColor.WHITE + "%who%",
                ChatColor.GRAY + "Date of discovery: " + ChatColor.WHITE + "%when%"
        ));
        anomalyDescriptions.put("018", List.of(
                ChatColor.DARK_RED + "AN-018 [PHENOMENON]",
                ChatColor.GRAY + "Name: " + ChatColor.RED + "Echoes of Blood",
                ChatColor.GRAY + "Hazard: " + ChatColor.YELLOW + "\u26a0\ufe0f Yellow",
                "",
                ChatColor.GRAY + "Description: " + ChatColor.WHITE + "A strange influence seeps into the world from the depths of unknown dimensions. It is drawn to acts of violence, especially those related to beings from other realities. Every drop of zombified piglin blood seems to leave a mark on you, immersing you in its twisted essence.",
                ChatColor.GRAY + "Behavior: " + ChatColor.WHITE + "This anomaly activates the moment you begin to actively exterminate zombified piglins. With each creature killed, their distorted energy accumulates around you. Upon reaching a certain number of kills, you begin to feel their presence: mysterious particles appear around you, and your body begins to slowly wither, subject to a strange ailment. The more zombified piglins you kill, the stronger the effect becomes. However, if you avoid the Nether for a long time, this connection weakens, and the anomaly recedes.",
                ChatColor.GRAY + "Features:",
                ChatColor.WHITE + "- Activates after killing a zombified piglin.",
                ChatColor.WHITE + "- Each kill increases the 'infection level' of the anomaly.",
                ChatColor.WHITE + "- At 20+ kills, soul particles begin to appear around the player.",
                ChatColor.WHITE + "- At 30+ kills, the player periodically receives a poison effect, the strength of which increases with the number of kills.",
                ChatColor.WHITE + "- The anomaly's effects gradually weaken and disappear if the player does not kill zombified piglins for 5 minutes in the overworld.",
                ChatColor.GRAY + "Recommendations:",
                ChatColor.WHITE + "- Be careful who you hunt in the Nether. Some shadows do not want to stay in the past.",
                ChatColor.WHITE + "- Track your 'infection'. Perhaps a break from hunting is the only way to stop its spread.",
                ChatColor.WHITE + "- Document this phenomenon to understand its true nature and consequences.",
                "",
                ChatColor.GRAY + "Discovered by: " + ChatColor.WHITE + "%who%",
                ChatColor.GRAY + "Date of discovery: " + ChatColor.WHITE + "%when%"
        ));
        // Lines may switch color partway through, for example to gold for an item name. That only
        // affects how /anom displays the line; the name extraction in sendAnomalyList strips every
        // color code.
        anomalyDescriptions.put("019", List.of(
                ChatColor.DARK_RED + "AN-019 [ENTITY]",
                ChatColor.GRAY + "Name: " + ChatColor.RED + "The Woodsman",
                ChatColor.GRAY + "Hazard: " + ChatColor.DARK_RED + "\u26a0\ufe0f Red",
                "",
                ChatColor.GRAY + "Description: " + ChatColor.WHITE + "An ancient spirit of the forest whose fury is awakened when harmony is disturbed. Every kill of an innocent villager with an axe in the world provokes its wrath, causing the Woodsman to be reborn and seek revenge for the spilled blood.",
                ChatColor.GRAY + "Behavior: " + ChatColor.WHITE + "The Woodsman is a powerful evoker that appears with a certain chance after a player kills a villager while holding an axe. It has a huge health pool (2000) and high damage (15). It attacks players using unique abilities related to trees and nature. The Woodsman will pursue its target until defeated or it loses sight of it.",
                ChatColor.GRAY + "Features:",
                ChatColor.WHITE + "- Has unique attacks: 'Axe Sweep' (area damage and strong slow), 'Tree Summon' (plants a sapling that pulls and poisons players), 'Toss' (throws the player into the air with a subsequent slow), 'Apple Barrage' (shoots a stream of enchanted apples), 'Forest Leap' (teleports behind the player and uses 'Toss').",
                ChatColor.WHITE + "- Upon death, drops a special artifact: " + ChatColor.GOLD + "The Woodsman's Apple" + ChatColor.GRAY + " and 2000 experience.",
                ChatColor.GRAY + "Recommendations:",
                ChatColor.WHITE + "- Prepare for a serious fight. The Woodsman requires tactics and coordinated work.",
                ChatColor.WHITE + "- Avoid killing villagers with axes if you are not prepared for its appearance.",
                ChatColor.WHITE + "- Study its attacks to anticipate and effectively dodge them.",
                ChatColor.WHITE + "- Keep moving to avoid slow and pull effects.",
                "",
                ChatColor.GRAY + "Discovered by: " + ChatColor.WHITE + "%who%",
                ChatColor.GRAY + "Date of discovery: " + ChatColor.WHITE + "%when%"
        ));
        anomalyDescriptions.put("020", List.of(
                ChatColor.DARK_RED + "AN-020 [EVENT]",
                ChatColor.GRAY + "Name: " + ChatColor.RED + "The Red Sun",
                ChatColor.GRAY + "Hazard: " + ChatColor.DARK_RED + "\u26a0\ufe0f Red",
                "",
                ChatColor.GRAY + "Description: " + ChatColor.WHITE + "This is a global anomalous event that colors the sky a sinister red and blocks the day-night cycle. It affects the entire overworld, making it extremely dangerous for the unprepared.",
                ChatColor.GRAY + "Behavior: " + ChatColor.WHITE + "Appears randomly, announced one day before it begins. Lasts from 1 to 15 game days. Cannot start during a 'Silent Day' anomaly (AN-006). The time of day is set to 'evening' (sunset), and the day-night cycle stops. Creatures and players outside of shelter take damage (1 health) every second. Creatures that take damage from the Red Sun and die from it have an 80% chance to respawn as a 'Creature of the Red Sun' (AN-021).",
                ChatColor.GRAY + "Features:",
                ChatColor.WHITE + "- Does not affect the Nether and the End",
                ChatColor.WHITE + "- Players can avoid damage by being under a solid block or in a place with a light level below 15",
                ChatColor.WHITE + "- Prohibits the spawning of normal mobs on the surface",
                ChatColor.GRAY + "Recommendations:",
                ChatColor.WHITE + "- Immediately seek shelter underground or in well-protected structures",
                ChatColor.WHITE + "- Avoid going to the surface for the duration of the anomaly",
                "",
                ChatColor.GRAY + "Discovered by: " + ChatColor.WHITE + "%who%",
                ChatColor.GRAY + "Date of discovery: " + ChatColor.WHITE + "%when%"
        ));
        anomalyDescriptions.put("021", List.of(
                ChatColor.DARK_RED + "AN-021 [ENTITY]",
                ChatColor.GRAY + "Name: " + ChatColor.RED + "Creature of the Red Sun",
                ChatColor.GRAY + "Hazard: " + ChatColor.YELLOW + "\u26a0\ufe0f Yellow",
                "",
                ChatColor.GRAY + "Description: " + ChatColor.WHITE + "Mutated creatures that appear during 'The Red Sun' anomaly (AN-020) from deceased mobs. They have increased durability and pose a serious threat.",
                ChatColor.GRAY + "Behavior: " + ChatColor.WHITE + "Appears with an 80% chance at the place of death of any mob (except the player) that took damage from the Red Sun. It has the appearance of a zombie, but with a special name: 'Creature of the Red Sun'. Aggressively pursues and attacks players. Has increased health (30) and damage (15). Is immune to fire.",
                ChatColor.GRAY + "Features:",
                ChatColor.WHITE + "- Immune to damage from the Red Sun",
                ChatColor.WHITE + "- Has a permanent fire resistance effect",
                ChatColor.GRAY + "Recommendations:",
                ChatColor.WHITE + "- Prioritize destroying these creatures upon appearance to prevent their accumulation",
                ChatColor.WHITE + "- Use ranged weapons and avoid direct contact",
                ChatColor.WHITE + "- Beware of their appearance when clearing territory during the Red Sun",
                "",
                ChatColor.GRAY + "Discovered by: " + ChatColor.WHITE + "%who%",
                ChatColor.GRAY + "Date of discovery: " + ChatColor.WHITE + "%when%"
        ));
        anomalyDescriptions.put("022", List.of(
                ChatColor.DARK_RED + "AN-022 [ENTITY]",
                ChatColor.GRAY + "Name: " + ChatColor.RED + "The Parasite",
                ChatColor.GRAY + "Hazard: " + ChatColor.DARK_RED + "\u26a0\ufe0f Red",
                "",
                ChatColor.GRAY + "Description: " + ChatColor.WHITE + "Initially a normal slime, mutated after contact with 'Vampire Blood'. This is a colossal and extremely aggressive creature with many dangerous abilities aimed at destroying players and the environment.",
                ChatColor.GRAY + "Behavior: " + ChatColor.WHITE + "Summoned by using 'Vampire Blood' on a normal slime. Has a huge health pool and powerful attacks. It has several unique abilities that it uses cyclically: 'Hyper-Leap', 'Parasitism', 'Burrowing', and 'Toxic Aura'. Does not split into smaller slimes when taking damage.",
                ChatColor.GRAY + "Features:",
                ChatColor.WHITE + "- Huge amount of health (2500) and high damage (25).",
                ChatColor.WHITE + "- Constantly gains damage resistance and has 'Jump Boost II'.",
                ChatColor.WHITE + "- Possesses unique attacks:",
                ChatColor.WHITE + "- Upon death, drops a special artifact: " + ChatColor.GREEN + "Friendly Slime" + ChatColor.GRAY + " and 2500 experience.",
                ChatColor.GRAY + "Recommendations:",
                ChatColor.WHITE + "- Requires coordinated teamwork and high-level equipment.",
                ChatColor.WHITE + "- Use ranged weapons and try to keep your distance.",
                ChatColor.WHITE + "- Be prepared for block destruction and avoid getting hit by the 'Hyper-Leap'.",
                ChatColor.WHITE + "- If you are infected with 'Parasitism', immediately move away from other players.",
                ChatColor.WHITE + "- Have potions and food ready to combat poison and slowness effects.",
                "",
                ChatColor.GRAY + "Discovered by: " + ChatColor.WHITE + "%who%",
                ChatColor.GRAY + "Date of discovery: " + ChatColor.WHITE + "%when%"
        ));
        anomalyDescriptions.put("023", List.of(
                ChatColor.DARK_RED + "AN-023 [ENTITY]",
                ChatColor.GRAY + "Name: " + ChatColor.RED + "Friendly Slime",
                ChatColor.GRAY + "Hazard: " + ChatColor.GREEN + "\u26a0\ufe0f Green",
                "",
                ChatColor.GRAY + "Description: " + ChatColor.WHITE + "A rare and unique creature created from an artifact left after defeating The Parasite (AN-022). Unlike normal slimes, it is completely harmless and can become a valuable companion, providing its owner with unusual advantages.",
                ChatColor.GRAY + "Behavior: " + ChatColor.WHITE + "Created by a player using the 'Friendly Slime' item (obtained from The Parasite) on any block. After creation, it will follow its owner. The player can 'wear' the Friendly Slime by having an empty hand and right-clicking it. In this mode, the slime shrinks, attaches to the player, and grants powerful effects. It can be removed by sneaking (Shift) or dismounting. Invulnerable to fall damage and does not split.",
                ChatColor.GRAY + "Features:",
                ChatColor.WHITE + "- Created from a unique item dropped by The Parasite (AN-022).",
                ChatColor.WHITE + "- Invulnerable to any damage while 'worn'.",
                ChatColor.WHITE + "- Invulnerable to fall damage in any state.",
                ChatColor.WHITE + "- Does not split into smaller slimes when taking damage.",
                ChatColor.WHITE + "- Does not attack players and cannot be attacked by other mobs.",
                ChatColor.WHITE + "- When worn (slime shrinks and attaches to the player):",
                ChatColor.WHITE + "  - Grants the player permanent " + ChatColor.BLUE + "Speed X" + ChatColor.WHITE + " and " + ChatColor.GREEN + "Jump Boost X" + ChatColor.WHITE + " effects.",
                ChatColor.WHITE + "  - Automatically teleports to and follows the player.",
                ChatColor.WHITE + "- When removed (Shift+Right-click or dismount), it returns to its normal state and size.",
                ChatColor.GRAY + "Recommendations:",
                ChatColor.WHITE + "- A valuable companion for exploration and travel.",
                ChatColor.WHITE + "- Use it for fast movement and overcoming obstacles.",
                ChatColor.WHITE + "- Remember that losing it means losing a unique companion obtained from battling The Parasite.",
                "",
                ChatColor.GRAY + "Discovered by: " + ChatColor.WHITE + "%who%",
                ChatColor.GRAY + "Date of discovery: " + ChatColor.WHITE + "%when%"
        ));
        // Only the 25 codes put into the map can show text through /anom. A code recorded as
        // studied without an entry here gets the "description is missing" message, and its list
        // row shows "???".
        anomalyDescriptions.put("024", List.of(
                ChatColor.DARK_RED + "AN-024 [ENTITY]",
                ChatColor.GRAY + "Name: " + ChatColor.RED + "Sculk Creeper",
                ChatColor.GRAY + "Hazard: " + ChatColor.DARK_RED + "\u26a0\ufe0f Red",
                "",
                ChatColor.GRAY + "Description: " + ChatColor.WHITE + "An ancient and extremely dangerous phenomenon awakened from an 'Echo Creeper' (AN-002) through interaction with an Echo Shard. This mutated Creeper possesses a colossal health pool, immunity to normal explosions, and an arsenal of destructive Sculk abilities.",
                ChatColor.GRAY + "Behavior: " + ChatColor.WHITE + "Immune to explosions. Attacks players using unique abilities: 'Dynamite Rain', 'Kaboom', 'Sculk Infestation', and 'On Target'.",
                ChatColor.GRAY + "Features:",
                ChatColor.WHITE + "- Colossal health (3000) and immunity to any explosive damage.",
                ChatColor.WHITE + "- Upon death, drops a special artifact: " + ChatColor.AQUA + "Warding Gunpowder" + ChatColor.GRAY + ", 3000 experience, and " + ChatColor.GOLD + "500$" + ChatColor.GRAY + ".",
                ChatColor.GRAY + "Recommendations:",
                ChatColor.WHITE + "- Requires coordinated teamwork and good equipment. The fight is best conducted in an open area.",
                ChatColor.WHITE + "- Avoid concentrating players in one spot to minimize damage from 'Kaboom' and 'On Target'.",
                ChatColor.WHITE + "- Be prepared for environmental destruction from 'Dynamite Rain' and 'Kaboom'.",
                ChatColor.WHITE + "- If you are targeted by 'On Target', try to move away from allies.",
                "",
                ChatColor.GRAY + "Discovered by: " + ChatColor.WHITE + "%who%",
                ChatColor.GRAY + "Date of discovery: " + ChatColor.WHITE + "%when%"
        ));
        anomalyDescriptions.put("025", List.of(
                ChatColor.DARK_RED + "AN-025 [ENTITY]",
                ChatColor.GRAY + "Name: " + ChatColor.RED + "Vermilion",
                ChatColor.GRAY + "Hazard: " + ChatColor.DARK_RED + "\u26a0\ufe0f Red",
                "",
                ChatColor.GRAY + "Description: " + ChatColor.WHITE + "An ancient lord of flame, reborn from the ashes of a 'Flaming Skeleton' (AN-001) during 'The Red Sun' anomaly (AN-020). This is a powerful skeleton in netherite armor with a sword, possessing incredible durability and a wide range of fiery and destructive abilities.",
                ChatColor.GRAY + "Behavior: " + ChatColor.WHITE + "Has a huge health pool and powerful melee attacks. Uses various fire abilities to attack players, such as 'Fire Rain', 'Fire Cage', 'Burning Gaze', 'Lasso', 'Fire Dash', 'Summon Ash', and 'Breach'. At low health, it can use a powerful 'Ultimate' attack.",
                ChatColor.GRAY + "Features:",
                ChatColor.WHITE + "- Colossal health (3500) and high damage (25).",
                ChatColor.WHITE + "- Immune to fire.",
                ChatColor.WHITE + "- Upon death, drops a unique artifact: " + ChatColor.GOLD + "Rod of the Red Sun" + ChatColor.GRAY + ", plus 3500 experience and " + ChatColor.GOLD + "1000$" + ChatColor.GRAY + ".",
                ChatColor.GRAY + "Recommendations:",
                ChatColor.WHITE + "- Requires maximum preparation, group fighting, and coordination.",
                ChatColor.WHITE + "- Use potions of fire resistance and protection.",
                ChatColor.WHITE + "- Avoid direct confrontations, use hit-and-run tactics.",
                ChatColor.WHITE + "- The 'Rod of the Red Sun' protects from 'The Red Sun's' damage, which can be useful for further exploration.",
                "",
                ChatColor.GRAY + "Discovered by: " + ChatColor.WHITE + "%who%",
                ChatColor.GRAY + "Date of discovery: " + ChatColor.WHITE + "%when%"
        ));
    }

    /**
     * Reads the player's file from disk and returns the stored studied flag, or false when the key
     * is missing. It goes through the Player overload of getPlayerConfig, so asking about a player
     * with no file creates an empty one.
     */
    private boolean hasPlayerStudiedAnomaly(Player player, String anomalyCode) {
        FileConfiguration playerConfig = getPlayerConfig(player);
        // The key path studied_anomalies.<code>.studied is the same one
        // markAnomalyAsDiscoveredForPlayer writes, and the one /anom and /anomlist read.
        return playerConfig.getBoolean("studied_anomalies." + anomalyCode + ".studied", false);
    }

    /**
     * Rejects non-player senders before looking at the command name, then routes on that name.
     * Every handled case returns true so Bukkit prints nothing more. The method returns false only
     * when a player reaches it with a command name that is none of the three, and Bukkit then
     * shows that command's usage text.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
        // The pattern binding gives a typed player variable, which every branch needs for its
        // UUID, file and spigot message API.
        if (sender instanceof Player player) {
            if (cmd.getName().equalsIgnoreCase("anom")) {
                // With no code there is nothing to look up, so the usage hint is sent and the
                // player's file is left untouched.
                if (args.length == 0) {
                    player.sendMessage(prefix + ChatColor.GRAY + "Usage: /anom <code>");
                    return true;
                }
                // Only the first argument is used and extra ones are ignored. It is used verbatim
                // as a config path segment and a map key, so the player must type the zero-padded
                // form such as 007.
                String code = args[0];
                // Reading through the Player overload creates an empty file for a player who has
                // none, even when the lookup then fails.
                FileConfiguration playerConfig = getPlayerConfig(player);
                // Null when the player never studied this code, or when the code does not exist at
                // all.
                ConfigurationSection studiedAnomalyData = playerConfig.getConfigurationSection("studied_anomalies." + code);

                // Both checks are needed: the section can be missing, or it can be present with
                // studied stored as false. In either case the entry stays hidden.
                if (studiedAnomalyData != null && studiedAnomalyData.getBoolean("studied", false)) {
                    List<String> description = anomalyDescriptions.get(code);
                    // A studied code with no entry in the map reaches the else branch, for example
                    // one recorded by another part of the plugin for a code beyond 025.
                    if (description != null && !description.isEmpty()) {
                        // Loaded on every view, so a first discovery saved a moment ago shows up
                        // straight away.
                        FileConfiguration globalAnomalyConfig = getAnomalyConfig();
                        // Falls back to "???" when anomalies.yml has no record for the code, for
                        // example if the save in markAnomalyAsDiscoveredForPlayer failed. The
                        // player still sees the entry, only without the discoverer's name and
                        // time.
                        String globalWho = globalAnomalyConfig.getString("anomalies." + code + ".first_discovered_by", "???");
                        String globalWhen = globalAnomalyConfig.getString("anomalies." + code + ".first_discovered_on", "???");
                        // Each line is sent as its own chat message. Both replace calls change
                        // every occurrence of their token and leave lines without tokens
                        // unchanged, so only the two footer lines differ from the stored text.
                        for (String line : description) {
                            player.sendMessage(line.replace("%who%", globalWho).replace("%when%", globalWhen));
                        }
                    } else {
                        player.sendMessage(prefix + ChatColor.RED + "Description for anomaly [" + code + "] is missing.");
                    }
                } else {
                    // Unknown codes and known but unstudied codes get this same reply, so a player
                    // cannot use /anom to find out which codes exist.
                    player.sendMessage(prefix + ChatColor.DARK_GRAY + "Information about anomaly [" + code + "] is classified. Study it to gain access.");
                }
                return true;
            } else if (cmd.getName().equalsIgnoreCase("anomlist")) {
                // Defaults to 1 when no argument is given, when the argument is not an integer, or
                // when there are two or more arguments, because only a single argument is parsed.
                // Zero, negative and too-large numbers are accepted here and clamped in
                // sendAnomalyList.
                int page = 1;
                if (args.length == 1) {
                    try {
                        // A NumberFormatException leaves page at 1, so "/anomlist abc" shows the
                        // first page instead of an error.
                        page = Integer.parseInt(args[0]);
                    } catch (NumberFormatException ignored) {}
                }
                sendAnomalyList(player, page);
                return true;
            } else if (cmd.getName().equalsIgnoreCase("anomtop")) {
                // Any arguments are ignored; the ranking always shows the top ten.
                sendAnomalyTop(player);
                return true;
            }
        } else {
            sender.sendMessage("Only a player can use this command.");
            return true;
        }
        // Reached only by a player whose command name matched none of the three branches.
        return false;
    }

    /**
     * Lists the player's studied codes in sorted order, five per page, with each name clickable to
     * open its entry, then a line with previous and next arrows. Navigation works by the arrows
     * running /anomlist with the neighbouring page number, so every page change goes through
     * onCommand again and rereads the player's file.
     */
    private void sendAnomalyList(Player player, int page) {
        FileConfiguration playerConfig = getPlayerConfig(player);
        ConfigurationSection studiedAnomalies = playerConfig.getConfigurationSection("studied_anomalies");

        // A missing section or one without child keys ends the command early with only this
        // message, so no page header or arrows are sent. This also keeps totalPages from being 0
        // further down.
        if (studiedAnomalies == null || studiedAnomalies.getKeys(false).isEmpty()) {
            player.sendMessage(prefix + ChatColor.RED + "You haven't studied any anomalies yet.");
            return;
        }

        // Every direct child key under studied_anomalies counts as studied here, whatever its
        // studied value is, unlike /anom, which also checks the flag.
        List<String> studiedCodes = new ArrayList<>(studiedAnomalies.getKeys(false));
        // Plain string order. Because codes are zero-padded to three digits this matches numeric
        // order, for example 009 before 010. Unpadded codes would not sort this way, since "10"
        // comes before "9".
        studiedCodes.sort(Comparator.naturalOrder());

        // The double division avoids integer truncation: 7 codes give ceil(7 / 5.0) = ceil(1.4) =
        // 2 pages, whereas integer division would give 1 and hide codes 6 and 7.
        int totalPages = (int) Math.ceil((double) studiedCodes.size() / PAGE_SIZE);
        // Clamps the requested page into the range from 1 to totalPages. A request for 0 or −3
        // becomes 1, and a request for 9 with 2 pages becomes 2. The early return above guarantees
        // totalPages is at least 1.
        page = Math.max(1, Math.min(page, totalPages));
        pageTracker.put(player.getUniqueId(), page);

        player.sendMessage(prefix + ChatColor.GRAY + "Studied Anomalies (Page " + page + "/" + totalPages + "):");
        // Zero-based index bounds. For page 2 of 7 codes, start = (2 − 1) × 5 = 5 and end = min(5
        // + 5, 7) = 7, so indices 5 and 6 are shown.
        int start = (page - 1) * PAGE_SIZE;
        int end = Math.min(start + PAGE_SIZE, studiedCodes.size());

        for (int i = start; i < end; i++) {
            String code = studiedCodes.get(i);
            // Kept for codes that have no description or whose description has no "Name: " line.
            String name = "???";
            // Takes the display name from the first "Name: " line of the description
            if (anomalyDescriptions.containsKey(code)) {
                List<String> desc = anomalyDescriptions.get(code);
                if (!desc.isEmpty()) {
                    for (String line : desc) {
                        if (line.contains("Name: ")) {
                            // Takes everything after the first "Name: " in the line, trims it,
                            // then strips color codes. The gray code in front of "Name: " and the
                            // red code after it are both dropped, so entry 001 gives "Flaming
                            // Skeleton".
                            name = ChatColor.stripColor(line.substring(line.indexOf("Name: ") + "Name: ".length()).trim());
                            // Stops at the first matching line so that a later line containing
                            // "Name: " cannot override the header name.
                            break;
                        }
                    }
                }
            }

            // Each row is sent as its own message. Only the name part is clickable; the red
            // AN-code prefix is plain text.
            TextComponent line = new TextComponent(ChatColor.DARK_RED + "AN-" + code + ": ");
            TextComponent namePart = new TextComponent(ChatColor.GRAY + name);
            // RUN_COMMAND makes the client send "/anom <code>" as if the player typed it, so the
            // click goes back through onCommand with the code as args[0] and gets the same studied
            // check as a typed command.
            namePart.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/anom " + code));
            namePart.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, new Text("View Entry")));
            line.addExtra(namePart);
            player.spigot().sendMessage(line);
        }

        // The two arrows always appear. The click and hover actions below decide whether each one
        // actually navigates.
        TextComponent left = new TextComponent(ChatColor.GRAY + "\u2190");
        TextComponent right = new TextComponent(ChatColor.GRAY + "\u2192");
        // Plain spaces that keep the two arrows apart on the single navigation line.
        BaseComponent space = new TextComponent("    ");
        // On page 1 there is nothing earlier to show, so the left arrow gets no click action and
        // is drawn in dark gray.
        if (page > 1) {
            left.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/anomlist " + (page - 1)));
            left.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, new Text("Previous Page")));
        } else {
            left.setColor(net.md_5.bungee.api.ChatColor.DARK_GRAY);
        }
        // On the last page the right arrow likewise has no action. When the list fits on one page,
        // both arrows are inactive.
        if (page < totalPages) {
            right.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/anomlist " + (page + 1)));
            right.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, new Text("Next Page")));
        } else {
            right.setColor(net.md_5.bungee.api.ChatColor.DARK_GRAY);
        }
        // The three components are sent together so the arrows and the gap appear on one chat
        // line.
        player.spigot().sendMessage(left, space, right);
    }

    /**
     * Builds a leaderboard by reading every .yml file in the players folder, counting the child
     * keys under studied_anomalies in each, sorting the counts from high to low and printing the
     * first ten with names looked up by UUID. Nothing is cached, so every call lists and parses
     * all player files again, and the cost grows with the number of players who have a file.
     */
    private void sendAnomalyTop(Player sender) {
        Map<UUID, Integer> playerAnomalyCounts = new HashMap<>();
        File playersFolder = new File(plugin.getDataFolder() + File.separator + "players");

        // The players folder only exists once getPlayerConfig(Player) or a save has created it, so
        // before any player activity this message is what everyone sees.
        if (!playersFolder.exists() || !playersFolder.isDirectory()) {
            sender.sendMessage(prefix + ChatColor.RED + "No data on studied anomalies found.");
            return;
        }

        // listFiles returns null when the folder cannot be read, and an empty array when it has no
        // .yml files. Both cases get the same message below.
        File[] playerFiles = playersFolder.listFiles((dir, name) -> name.endsWith(".yml"));
        if (playerFiles == null || playerFiles.length == 0) {
            sender.sendMessage(prefix + ChatColor.RED + "No data on studied anomalies found.");
            return;
        }

        for (File playerFile : playerFiles) {
            try {
                // The file name without ".yml" must be a valid UUID string. Any other .yml file in
                // the folder makes UUID.fromString throw IllegalArgumentException, which the catch
                // below logs before skipping that file.
                UUID playerUUID = UUID.fromString(playerFile.getName().replace(".yml", ""));
                // Each file is parsed directly here, so a player's count is whatever was last
                // saved to disk.
                FileConfiguration playerConfig = YamlConfiguration.loadConfiguration(playerFile);
                ConfigurationSection studiedAnomalies = playerConfig.getConfigurationSection("studied_anomalies");
                if (studiedAnomalies != null) {
                    // Counts keys the same way sendAnomalyList does, so the number ranked here
                    // matches the number of rows that player sees in their own list.
                    playerAnomalyCounts.put(playerUUID, studiedAnomalies.getKeys(false).size());
                } else {
                    // Players whose file has no studied_anomalies section are kept with a count of
                    // 0. These include anyone who only ran /anom or /anomlist, since those
                    // commands create an empty file.
                    playerAnomalyCounts.put(playerUUID, 0);
                }
            } catch (IllegalArgumentException e) {
                plugin.getLogger().warning("Failed to parse UUID from filename: " + playerFile.getName());
            }
        }

        List<Map.Entry<UUID, Integer>> sortedPlayers = new ArrayList<>(playerAnomalyCounts.entrySet());
        // Sorts in descending order of count. List.sort is stable, so players with equal counts
        // keep the order of the HashMap's entry set, and HashMap does not define that order.
        sortedPlayers.sort(Map.Entry.<UUID, Integer>comparingByValue(Comparator.reverseOrder()));

        sender.sendMessage(prefix + ChatColor.DARK_RED + "Top Anomaly Researchers:");
        sender.sendMessage(ChatColor.DARK_GRAY + "\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550");
        int rank = 1;
        // At most ten rows. With fewer files every player is listed, players with 0 included.
        for (int i = 0; i < Math.min(sortedPlayers.size(), 10); i++) {
            Map.Entry<UUID, Integer> entry = sortedPlayers.get(i);
            UUID playerUUID = entry.getKey();
            int count = entry.getValue();
            // Bukkit returns a null name for UUIDs the server has no record of, which is handled
            // right after this.
            String playerName = plugin.getServer().getOfflinePlayer(playerUUID).getName();
            if (playerName == null) {
                // Shows the first eight characters of the UUID string, which is its first
                // dash-separated group, so unknown players can still be told apart.
                playerName = ChatColor.DARK_GRAY + "Unknown (" + playerUUID.toString().substring(0, 8) + "...)";
            }
            ChatColor rankColor;
            // Rank 1 is red, ranks 2 and 3 share dark red, and ranks 4 to 10 are gray.
            if (rank == 1) {
                rankColor = ChatColor.RED;
            } else if (rank == 2) {
                rankColor = ChatColor.DARK_RED;
            } else if (rank == 3) {
                rankColor = ChatColor.DARK_RED;
            } else {
                rankColor = ChatColor.GRAY;
            }
            // rank moves in step with i, so it always equals i + 1 and players with equal counts
            // still get different rank numbers.
            sender.sendMessage(rankColor + "#" + rank + ". " + ChatColor.RED + playerName + ChatColor.DARK_GRAY + " \u2014 " + ChatColor.WHITE + count + " anomalies");
            rank++;
        }
        sender.sendMessage(ChatColor.DARK_GRAY + "\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550");
    }

    /**
     * Records that the player studied the code, then records a global first discovery if none
     * exists yet. Calling it again for a code the player already studied returns straight away
     * without writing or messaging. discoveredBy is stored exactly as given, so the caller decides
     * the name shown after "Discovered by:". The player file is saved before the global file, so a
     * failed global save still leaves the player's access in place.
     */
    public void markAnomalyAsDiscoveredForPlayer(Player player, String anomalyCode, String discoveredBy) {
        FileConfiguration playerConfig = getPlayerConfig(player);
        ConfigurationSection studiedAnomalySection = playerConfig.getConfigurationSection("studied_anomalies." + anomalyCode);
        // Checking the stored flag instead of only whether the section exists keeps a section with
        // studied set to false from blocking the write.
        if (studiedAnomalySection != null && studiedAnomalySection.getBoolean("studied", false)) {
            return;
        }
        // Writes only the studied flag. Setting this dotted path creates the studied_anomalies
        // section and the code's subsection if they are missing.
        playerConfig.set("studied_anomalies." + anomalyCode + ".studied", true);
        // Saved before the global file is touched, so /anom and /anomlist can show the code even
        // if the global save below fails.
        savePlayerConfig(player, playerConfig);

        FileConfiguration globalAnomalyConfig = getAnomalyConfig();
        // The first_discovered_by key alone decides whether this is a first discovery.
        // first_discovered_on is written in the same step, so the two keys are set together and
        // neither is overwritten later.
        if (!globalAnomalyConfig.contains("anomalies." + anomalyCode + ".first_discovered_by")) {
            globalAnomalyConfig.set("anomalies." + anomalyCode + ".first_discovered_by", discoveredBy);
            // Uses the server's local date and time at the moment of this call.
            globalAnomalyConfig.set("anomalies." + anomalyCode + ".first_discovered_on", LocalDateTime.now().format(formatter));
            try {
                // On failure the error is logged and the code carries on, so the player is still
                // told they were first even though anomalies.yml was not updated. The next player
                // to study the code then finds no record and is recorded as first instead.
                globalAnomalyConfig.save(anomaliesConfigFile);
            } catch (IOException e) {
                plugin.getLogger().severe("Could not save global anomalies.yml: " + e.getMessage());
            }
            player.sendMessage(prefix + ChatColor.GREEN + "You are the first to have studied anomaly AN-" + anomalyCode + "!");
        } else {
            // Reached when another player, or an earlier save, already holds the first-discovery
            // record for this code.
            player.sendMessage(prefix + ChatColor.GREEN + "You have studied anomaly AN-" + anomalyCode + "!");
        }
    }
}
