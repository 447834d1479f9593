/*
 * Bukkit plugin entry point. On enable it stores a static self-reference, tries to hook the Vault
 * economy service, then registers the two commands and the event listeners, in that order. Most
 * listeners get only the plugin, but some share objects. The AnomalyCommand built in
 * registerCommands is passed to AnomalyBookListener, and a SilentDayManager is handed to a
 * RedSunManager, which feeds VermilionBossListener together with the economy. The nightmare
 * listener is kept in a field so onDisable can save its data, and listeners that need Vault or
 * Citizens are registered only when those are available.
 */
package brireria.anomalyCraft;

import brireria.anomalyCraft.commands.AnomalyCommand;
import brireria.anomalyCraft.commands.BookCommand;
import brireria.anomalyCraft.listeners.Anomaly014Listener;
import brireria.anomalyCraft.listeners.Anomaly015Listener;
import brireria.anomalyCraft.listeners.Anomaly016Listener;
import brireria.anomalyCraft.listeners.Anomaly017Listener;
import brireria.anomalyCraft.listeners.AnomalyBookListener;
import brireria.anomalyCraft.listeners.BossGolemListener;
import brireria.anomalyCraft.listeners.ButcherCowListener;
import brireria.anomalyCraft.listeners.CaveEndermanListener;
import brireria.anomalyCraft.listeners.CaveZombieListener;
import brireria.anomalyCraft.listeners.EchoCreeperListener;
import brireria.anomalyCraft.listeners.FarmScarecrowListener;
import brireria.anomalyCraft.listeners.FlamingSkeletonListener;
import brireria.anomalyCraft.listeners.ForesterBossListener;
import brireria.anomalyCraft.listeners.GoodSlimeListener;
import brireria.anomalyCraft.listeners.JoinListener;
import brireria.anomalyCraft.listeners.NPCPopupListener;
import brireria.anomalyCraft.listeners.NightmareSummonListener;
import brireria.anomalyCraft.listeners.ParasiteBossListener;
import brireria.anomalyCraft.listeners.PiglinZombieAnomalyListener;
import brireria.anomalyCraft.listeners.RandomSoundEventManager;
import brireria.anomalyCraft.listeners.RedSunManager;
import brireria.anomalyCraft.listeners.ScarecrowBossListener;
import brireria.anomalyCraft.listeners.SculkCreeperBossListener;
import brireria.anomalyCraft.listeners.SilentDayManager;
import brireria.anomalyCraft.listeners.SoulSandIfritListener;
import brireria.anomalyCraft.listeners.VampireBossListener;
import brireria.anomalyCraft.listeners.VermilionBossListener;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.java.JavaPlugin;

public final class AnomalyCraft extends JavaPlugin {

    /**
     * Null until onEnable runs, so getInstance returns null for any caller that runs before
     * enable.
     */
    private static AnomalyCraft instance;

    // Olayların referanslarını main class'ta tutalım ki erişimleri kolay olsun.
    private Economy economy = null;
    /**
     * Stays null if registerListeners did not reach its assignment, which is why onDisable checks
     * it before saving.
     */
    private NightmareSummonListener nightmareListener;
    /**
     * Assigned in registerCommands and reused by AnomalyBookListener, so registerCommands must run
     * before registerListeners or the book listener would get null.
     */
    private AnomalyCommand anomalyCommand;


    // Getter for the instance to be used in other classes
    public static AnomalyCraft getInstance() {
        return instance;
    }

    @Override
    public void onEnable() {
        // Set before anything else so code reached during the rest of enable can already use
        // getInstance.
        instance = this;

        getLogger().info("========================================");
        getLogger().info("AnomalyCraft is enabling...");
        getLogger().info("Developed by: Morvane");

        // Vault (Ekonomi) entegrasyonu
        if (!setupEconomy()) {
            getLogger().severe("Vault not found! Economy features will be disabled.");
        } else {
            getLogger().info("Successfully hooked into Vault.");
        }

        // Order matters: setupEconomy has already decided whether economy is set, which gates
        // VermilionBossListener, and commands come before listeners because AnomalyBookListener
        // needs anomalyCommand.
        registerCommands();
        registerListeners();

        getLogger().info("AnomalyCraft has been successfully enabled!");
        getLogger().info("========================================");
    }

    @Override
    public void onDisable() {
        getLogger().info("========================================");
        getLogger().info("AnomalyCraft is disabling...");

        // Sunucu kapanırken kabusları kaydet
        if (nightmareListener != null) {
            // Saves the same listener instance whose data was loaded at startup in
            // registerListeners.
            nightmareListener.saveNightmares();
            getLogger().info("Nightmare data saved.");
        }

        getLogger().info("AnomalyCraft has been disabled.");
        getLogger().info("========================================");
    }

    /**
     * Returns true only if the Vault plugin is present, an Economy provider is registered with the
     * services manager, and that provider is non-null. For example, Vault installed without any
     * economy plugin gives a null registration, returns false, and leaves economy null.
     */
    private boolean setupEconomy() {
        if (getServer().getPluginManager().getPlugin("Vault") == null) {
            return false;
        }
        RegisteredServiceProvider<Economy> rsp = getServer().getServicesManager().getRegistration(Economy.class);
        if (rsp == null) {
            return false;
        }
        economy = rsp.getProvider();
        return economy != null;
    }

    private void registerCommands() {
        // Komutları ve referanslarını burada bir kez oluşturup atıyoruz.
        this.anomalyCommand = new AnomalyCommand(this);
        // Both "anom" and "book" must be declared in the plugin descriptor, since getCommand
        // returns null for undeclared commands.
        getCommand("anom").setExecutor(anomalyCommand);
        getCommand("book").setExecutor(new BookCommand(this));

        getLogger().info("Commands registered.");
    }

    private void registerListeners() {
        PluginManager pm = getServer().getPluginManager();

        pm.registerEvents(new JoinListener(), this);
        pm.registerEvents(new RandomSoundEventManager(this), this);
        pm.registerEvents(new FlamingSkeletonListener(this), this);
        pm.registerEvents(new EchoCreeperListener(this), this);
        pm.registerEvents(new CaveEndermanListener(this), this);
        pm.registerEvents(new CaveZombieListener(this), this);
        pm.registerEvents(new ButcherCowListener(this), this);
        pm.registerEvents(new FarmScarecrowListener(this), this);
        pm.registerEvents(new BossGolemListener(this), this);

        // Bu listener'ı bir değişkene atıyoruz ki sunucu kapanırken verilerini kaydedebilelim.
        this.nightmareListener = new NightmareSummonListener(this);
        pm.registerEvents(this.nightmareListener, this);
        // Saved nightmare data is loaded after registration and before startGlobalNightmareLogic
        // is called; saveNightmares in onDisable is the matching save.
        this.nightmareListener.loadNightmaresOnStartup();
        this.nightmareListener.startGlobalNightmareLogic();

        // Bosslar
        pm.registerEvents(new VampireBossListener(this), this);
        pm.registerEvents(new ScarecrowBossListener(this), this);
        pm.registerEvents(new ForesterBossListener(this), this);
        pm.registerEvents(new ParasiteBossListener(this), this);
        pm.registerEvents(new GoodSlimeListener(this), this);
        pm.registerEvents(new SoulSandIfritListener(this), this);
        pm.registerEvents(new SculkCreeperBossListener(this), this);
        pm.registerEvents(new NPCPopupListener(this), this);
        pm.registerEvents(new PiglinZombieAnomalyListener(this), this);


        // Sistemler
        // Bu listener'ları da değişkene atıyoruz ki birbirleriyle konuşabilsinler.
        SilentDayManager silentDayManager = new SilentDayManager(this);

        // Neither manager is passed to registerEvents in this method; they are only constructed
        // and handed along, with silentDayManager reaching VermilionBossListener through
        // redSunManager.
        RedSunManager redSunManager = new RedSunManager(this, silentDayManager);

        // VermilionBossListener, hem Vault'a hem de kırmızı güneş sistemine ihtiyaç duyar.
        if (economy != null) {
            // Reached only when setupEconomy succeeded, so the listener always receives a non-null
            // Economy.
            pm.registerEvents(new VermilionBossListener(this, economy, redSunManager), this);
        } else {
            getLogger().warning("VermilionBossListener could not be registered because Vault (Economy) is not available.");
        }

        // Gets the same AnomalyCommand instance that handles "anom", so both share its state.
        pm.registerEvents(new AnomalyBookListener(this, this.anomalyCommand), this);

        // --- Citizens Bağımlı Olaylar ---
        if (isCitizensEnabled()) {
            // Checked once during enable, so these four listeners are added only if Citizens is
            // already enabled at this point.
            getLogger().info("Citizens plugin found. Registering Citizens-dependent anomalies...");
            // Bunlar Citizens NPC'lerine ihtiyaç duyar
            pm.registerEvents(new Anomaly014Listener(this), this);
            pm.registerEvents(new Anomaly015Listener(this), this);
            pm.registerEvents(new Anomaly016Listener(this), this);
            pm.registerEvents(new Anomaly017Listener(this), this);
        } else {
            getLogger().warning("Citizens plugin not found! Anomalies 014, 015, 016, 017 will not work.");
        }

        getLogger().info("Listeners registered.");
    }

    public boolean isCitizensEnabled() {
        // Requires Citizens to be both present and enabled; a Citizens plugin that is loaded but
        // disabled returns false.
        return getServer().getPluginManager().getPlugin("Citizens") != null && getServer().getPluginManager().getPlugin("Citizens").isEnabled();
    }
}
