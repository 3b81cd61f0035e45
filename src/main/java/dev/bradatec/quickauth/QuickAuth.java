/*
 * Plugin entry point that builds the authentication components when the server enables it and
 * closes the database when it is disabled. onEnable reads the config, creates the config and spawn
 * managers, chooses a MySQL or SQLite backend from the config and initialises it, then builds the
 * auth manager on top of those, followed by the backup, captcha, sound and particle helpers. The
 * same instances are handed to the player commands, the admin command, the event listener and the
 * public API. The API is also registered with the server's services manager so other plugins can
 * look it up.
 */
package dev.bradatec.quickauth;

import dev.bradatec.quickauth.api.QuickAuthAPI;
import dev.bradatec.quickauth.api.QuickAuthAPIImpl;
import dev.bradatec.quickauth.commands.AdminCommands;
import dev.bradatec.quickauth.commands.AuthCommands;
import dev.bradatec.quickauth.listeners.AuthListener;
import dev.bradatec.quickauth.managers.AuthManager;
import dev.bradatec.quickauth.managers.BackupManager;
import dev.bradatec.quickauth.managers.CaptchaManager;
import dev.bradatec.quickauth.managers.ConfigManager;
import dev.bradatec.quickauth.managers.ParticleManager;
import dev.bradatec.quickauth.managers.SoundManager;
import dev.bradatec.quickauth.managers.SpawnManager;
import dev.bradatec.quickauth.utils.database.Database;
import dev.bradatec.quickauth.utils.database.type.MySQL;
import dev.bradatec.quickauth.utils.database.type.SQLite;
import dev.bradatec.quickauth.utils.hashing.HashProvider;

import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;

public final class QuickAuth extends JavaPlugin {

    private ConfigManager configManager;
    private Database database;
    private AuthManager authManager;
    private SpawnManager spawnManager;
    private BackupManager backupManager;
    private QuickAuthAPI api;

    @Override
    public void onEnable() {

        // Copies the bundled config.yml into the data folder when none exists yet, so the reads
        // below find a file on a first start.
        saveDefaultConfig();


        this.configManager = new ConfigManager(this);


        this.spawnManager = new SpawnManager(this);


        // A missing key gives SQLITE, and any value other than MYSQL (case ignored), including a
        // typo, also ends up on SQLite.
        String dbType = getConfig().getString("database.type", "SQLITE");
        if (dbType.equalsIgnoreCase("MYSQL")) {
            this.database = new MySQL(this);
        } else {
            this.database = new SQLite(this);
        }
        // The backend is initialised before AuthManager is built, because that manager receives
        // this database.
        this.database.init();


        this.authManager = new AuthManager(this, configManager, database, spawnManager);


        this.backupManager = new BackupManager(this);


        CaptchaManager captchaManager = new CaptchaManager(this);
        SoundManager soundManager = new SoundManager(this);
        ParticleManager particleManager = new ParticleManager(this);
        this.api = new QuickAuthAPIImpl(this, authManager, configManager, captchaManager, soundManager, particleManager);

        AuthCommands authCommands = new AuthCommands(authManager, configManager, captchaManager, soundManager, particleManager, this);
        // getCommand returns null for a name not declared in plugin.yml, so these names must match
        // that file or enabling stops with a NullPointerException.
        getCommand("login").setExecutor(authCommands);
        getCommand("register").setExecutor(authCommands);
        getCommand("changepassword").setExecutor(authCommands);
        getCommand("logout").setExecutor(authCommands);
        getCommand("captcha").setExecutor(authCommands);


        AdminCommands adminCommands = new AdminCommands(authManager, configManager, spawnManager, backupManager);
        getCommand("quath").setExecutor(adminCommands);
        getCommand("quath").setTabCompleter(adminCommands);


        getServer().getPluginManager().registerEvents(new AuthListener(authManager, configManager, spawnManager, captchaManager), this);


        // Registered last, so a plugin that finds the service gets an API whose managers are all
        // in place.
        getServer().getServicesManager().register(QuickAuthAPI.class, api, this, ServicePriority.Normal);
    }

    @Override
    public void onDisable() {
        // The null check covers a disable that follows an onEnable which stopped before a backend
        // was created.
        if (database != null) {
            this.database.close();
        }
    }

    public QuickAuthAPI getAPI() {
        return api;
    }

    /**
     * Delegates to the auth manager, so it is only usable after onEnable has built it.
     */
    public HashProvider getHashProvider() {
        return authManager.getHashProvider();
    }

    public Database getDatabase() {
        return database;
    }

    public SpawnManager getSpawnManager() {
        return spawnManager;
    }
}
