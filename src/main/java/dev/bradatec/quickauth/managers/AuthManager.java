/*
 * Gates players behind password registration and login, keeping who is authenticated in memory
 * while account data lives in the database. Registration and login hash or verify the password and
 * do the database work off the main thread. They then return to the server thread through the
 * scheduler to call completeAuthentication, which marks the UUID authenticated, stamps its join
 * time and strips potion effects. Failed logins feed a per-UUID counter that escalates from a
 * message to a kick to an IP ban. The constructor starts scheduler timers for session expiry,
 * playtime flushing and an optional daily purge.
 */
package dev.bradatec.quickauth.managers;

import dev.bradatec.quickauth.QuickAuth;
import dev.bradatec.quickauth.data.PlayerData;
import dev.bradatec.quickauth.data.PlayerStats;
import dev.bradatec.quickauth.utils.database.Database;
import dev.bradatec.quickauth.utils.hashing.HashProvider;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import org.bukkit.BanList;
import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffect;

public class AuthManager {
    private final QuickAuth plugin;
    private final ConfigManager configManager;
    private final Database database;
    private final SpawnManager spawnManager;
    private final HashProvider hashProvider;

    // In-memory state
    private final Set<UUID> authenticatedPlayers = ConcurrentHashMap.newKeySet();
    /**
     * Consecutive failed logins per UUID; only a successful login removes an entry, so the count
     * carries across reconnects within one server run.
     */
    private final Map<UUID, Integer> loginAttempts = new ConcurrentHashMap<>();
    /**
     * IP-bound sessions keyed by UUID, written by saveSession, read by hasValidSession and swept
     * by the cleanup task.
     */
    private final Map<UUID, SessionData> sessions = new ConcurrentHashMap<>();
    /**
     * Millisecond timestamp from which the next playtime increment is measured; the tracking task
     * resets it after each flush, so it marks the last flush rather than the real join.
     */
    private final Map<UUID, Long> joinTime = new ConcurrentHashMap<>();

    // Unsafe passwords
    private final List<String> unsafePasswords = new ArrayList<>();

    // Compiled regex patterns
    private Pattern nicknamePattern;

    /**
     * Pairs the IP a session was saved from with its absolute expiry in epoch milliseconds.
     */
    private static class SessionData {
        final String ip;
        final long expiryTime;

        SessionData(String ip, long expiryTime) {
            this.ip = ip;
            this.expiryTime = expiryTime;
        }
    }

    /**
     * Order matters here: unsafe.txt must be written before it is read so a first start loads the
     * defaults, and the timers start only after the list and pattern are ready.
     */
    public AuthManager(QuickAuth plugin, ConfigManager configManager, Database database, SpawnManager spawnManager) {
        this.plugin = plugin;
        this.configManager = configManager;
        this.database = database;
        this.spawnManager = spawnManager;
        this.hashProvider = new HashProvider();
        generateUnsafeFile();
        loadUnsafePasswords();
        compilePatterns();
        startSessionCleanupTask();
        startPlaytimeTrackingTask();
        startAutoPurgeTask();
    }

    /**
     * If the configured regex is missing or fails to compile, the built-in pattern of 3 to 16
     * letters, digits and underscores is used, so nicknamePattern is set either way.
     */
    private void compilePatterns() {
        try {
            String nickRegex = plugin.getConfig().getString("settings.nickname_validation.regex", "^[a-zA-Z0-9_]{3,16}$");
            this.nicknamePattern = Pattern.compile(nickRegex);
        } catch (Exception e) {
            this.nicknamePattern = Pattern.compile("^[a-zA-Z0-9_]{3,16}$");
        }
    }

    /**
     * Writes the default blocklist only when unsafe.txt is absent, so edits to an existing file
     * are kept; $playername is replaced with the player's name at check time.
     */
    private void generateUnsafeFile() {
        File file = new File(plugin.getDataFolder(), "unsafe.txt");
        if (!file.exists()) {
            try (PrintWriter writer = new PrintWriter(new FileWriter(file))) {
                writer.println("$playername");
                writer.println("password");
                writer.println("123456");
                writer.println("123456789");
                writer.println("qwerty123");
                writer.println("qwerty123123");
                writer.println("qwe123");
                writer.println("qwe123123");
                writer.println("123456a");
                writer.println("register");
                writer.println("admin");
                writer.println("login");
                writer.println("welcome");
                writer.println("abc123");
                writer.println("654321");
                writer.println("123654");
                writer.println("000000");
                writer.println("123123");
                writer.println("321321");
                writer.println("qweqwe");
                writer.println("qweqwe123");
                writer.println("123qwe");
                writer.println("123qweqwe");
                writer.println("123123qwe");
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Every non-blank line is lowercased and trimmed so isPasswordUnsafe can compare
     * case-insensitively; on a read error the list keeps only what was read so far.
     */
    private void loadUnsafePasswords() {
        File file = new File(plugin.getDataFolder(), "unsafe.txt");
        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (!line.trim().isEmpty()) unsafePasswords.add(line.toLowerCase().trim());
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs asynchronously every 6000 ticks (five minutes at 20 ticks per second), which is why
     * sessions is a concurrent map; hasValidSession also drops expired entries on read, so this
     * sweep only bounds memory.
     */
    private void startSessionCleanupTask() {
        Bukkit.getScheduler().runTaskTimerAsynchronously(plugin, () -> {
            long now = System.currentTimeMillis();
            sessions.entrySet().removeIf(entry -> entry.getValue().expiryTime < now);
        }, 6000L, 6000L);
    }

    /**
     * Every 100 ticks (five seconds at 20 ticks per second) adds the whole seconds since the last
     * flush to each authenticated player's stored playtime. Example: joinTime 1000 and now 6400
     * give 5400 / 1000 = 5 seconds; the leftover 400 ms is dropped because joinTime is reset to
     * now.
     */
    private void startPlaytimeTrackingTask() {
        Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            for (Player player : Bukkit.getOnlinePlayers()) {
                if (isAuthenticated(player.getUniqueId())) {
                    // A missing entry defaults to now, which adds zero seconds this round instead
                    // of a huge jump.
                    long join = joinTime.getOrDefault(player.getUniqueId(), System.currentTimeMillis());
                    long playtime = (System.currentTimeMillis() - join) / 1000;
                    PlayerStats stats = database.getPlayerStats(player.getName());
                    // Players without a stats row get no update, but their joinTime is still reset
                    // below.
                    if (stats != null) {
                        database.updatePlaytime(player.getUniqueId(), stats.getPlaytimeSeconds() + playtime);
                    }
                    // Resetting after every flush makes each run add only the new interval, not
                    // the total since login.
                    joinTime.put(player.getUniqueId(), System.currentTimeMillis());
                }
            }
        }, 100L, 100L);
    }

    /**
     * The enabled flag and the day count are read once when the task is scheduled.
     */
    private void startAutoPurgeTask() {
        if (!plugin.getConfig().getBoolean("settings.auto_purge.enabled", false)) return;
        
        int days = plugin.getConfig().getInt("settings.auto_purge.days", 90);
        // 24 × 60 × 60 × 20 = 1,728,000 ticks, one day at the nominal tick rate; the first purge
        // also waits a full interval after startup.
        long interval = 24L * 60L * 60L * 20L;
        Bukkit.getScheduler().runTaskTimerAsynchronously(plugin, () -> {
            database.purge(days);
            plugin.getLogger().info("Auto-purge completed: Removed accounts inactive for " + days + " days");
        }, interval, interval);
    }

    /**
     * Checks run in the order length, regex, then blocklist, and the first failure returns false;
     * when validation is disabled every name passes.
     */
    public boolean validateNickname(String nickname) {
        if (!plugin.getConfig().getBoolean("settings.nickname_validation.enabled", true)) {
            return true;
        }

        int min = plugin.getConfig().getInt("settings.nickname_validation.min_length", 3);
        int max = plugin.getConfig().getInt("settings.nickname_validation.max_length", 16);

        if (nickname.length() < min || nickname.length() > max) {
            return false;
        }

        if (nicknamePattern != null && !nicknamePattern.matcher(nickname).matches()) {
            return false;
        }
        
        List<String> blocked = plugin.getConfig().getStringList("settings.nickname_validation.blocked_names");
        for (String blockedName : blocked) {
            // An entry ending in * bans every name starting with the rest of it, ignoring case, so
            // admin* rejects AdminBob, and a lone * has an empty prefix and rejects every name;
            // other entries must match the whole name ignoring case.
            if (blockedName.endsWith("*")) {
                String prefix = blockedName.substring(0, blockedName.length() - 1);
                if (nickname.toLowerCase().startsWith(prefix.toLowerCase())) {
                    return false;
                }
            } else if (blockedName.equalsIgnoreCase(nickname)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Hashing happens on the calling thread with the configured algorithm and the player's name.
     * The save runs in a background task, and all player messaging, authentication and command
     * dispatch go back onto the main server thread.
     */
    public void register(Player player, String password) {
        if (isPasswordUnsafe(player, password)) {
            player.sendMessage(configManager.getMessage("messages.unsafe_password"));
            return;
        }

        // Use configured algorithm
        String algorithm = plugin.getConfig().getString("security.hash_type", "QAUTHV1");
        String hashedPassword = hashProvider.hash(password, player.getName(), algorithm);
        String ip = player.getAddress().getAddress().getHostAddress();

        CompletableFuture.runAsync(() -> {
            // The algorithm name is stored with the hash so checkPassword verifies with the
            // algorithm used at registration even after security.hash_type changes.
            database.savePlayer(player.getUniqueId(), player.getName(), hashedPassword, ip, algorithm);
            Bukkit.getScheduler().runTask(plugin, () -> {
                completeAuthentication(player);
                player.sendMessage(configManager.getMessage("messages.register_success"));
                if (plugin.getConfig().getBoolean("settings.after_auth_messages.enabled", true)) {
                    List<String> welcomeMessages = configManager.getMessageList("messages.welcome_registration");
                    for (String msg : welcomeMessages) {
                        player.sendMessage(msg);
                    }
                }
                if (plugin.getConfig().getBoolean("settings.after_registration_commands.enabled", false)) {
                    List<String> commands = plugin.getConfig().getStringList("settings.after_registration_commands.commands");
                    for (String cmd : commands) {
                        // Commands run as the console with %player% replaced by the player's name.
                        Bukkit.dispatchCommand(Bukkit.getConsoleSender(), cmd.replace("%player%", player.getName()));
                    }
                }
            });
        });
    }

    /**
     * Looks up the account off the main thread, then verifies and applies the result on the main
     * thread. A missing account returns silently, without counting a failed attempt or running
     * onSuccess.
     */
    public void login(Player player, String password, Runnable onSuccess) {
        CompletableFuture.supplyAsync(() -> database.getPlayerData(player.getName())).thenAccept(data -> {
            Bukkit.getScheduler().runTask(plugin, () -> {
                if (data == null) return;

                if (checkPassword(player.getName(), password, data)) {
                    completeAuthentication(player);
                    database.updateLastLogin(player.getUniqueId());
                    database.incrementLoginCount(player.getUniqueId());
                    // Clearing the counter here is what makes handleFailedLogin count only
                    // consecutive failures.
                    loginAttempts.remove(player.getUniqueId());
                    player.sendMessage(configManager.getMessage("messages.login_success"));
                    if (plugin.getConfig().getBoolean("settings.after_auth_messages.enabled", true)) {
                        List<String> welcomeMessages = configManager.getMessageList("messages.welcome_login");
                        for (String msg : welcomeMessages) {
                            player.sendMessage(msg);
                        }
                    }
                    onSuccess.run();
                } else {
                    handleFailedLogin(player);
                }
            });
        });
    }

    /**
     * Verification uses the hash type stored with the account, not the current config, and passes
     * the player name just as hash does when creating it.
     */
    public boolean checkPassword(String playerName, String password, PlayerData data) {
        return hashProvider.check(password, data.getPasswordHash(), playerName, data.getHashType());
    }

    /**
     * Also reached from register after saving. Resetting joinTime makes playtime count from this
     * moment, and the teleport to the default spawn happens only when
     * settings.teleport_to_spawn_on_join is true.
     */
    public void completeAuthentication(Player player) {
        authenticatedPlayers.add(player.getUniqueId());
        joinTime.put(player.getUniqueId(), System.currentTimeMillis());
        for (PotionEffect effect : player.getActivePotionEffects()) {
            player.removePotionEffect(effect.getType());
        }
        if (plugin.getConfig().getBoolean("settings.teleport_to_spawn_on_join")) {
            spawnManager.teleport(player, "default");
        }
    }

    /**
     * Marks a UUID authenticated without a password check; unlike completeAuthentication it
     * accepts an offline UUID, clears effects only if the player is online and never teleports.
     */
    public void forceAuthenticate(UUID uuid) {
        authenticatedPlayers.add(uuid);
        joinTime.put(uuid, System.currentTimeMillis());
        Player player = Bukkit.getPlayer(uuid);
        if (player != null) {
            for (PotionEffect effect : player.getActivePotionEffects()) {
                player.removePotionEffect(effect.getType());
            }
        }
    }

    /**
     * Same effect as forceAuthenticate: no teleport, and effects are cleared only for an online
     * player.
     */
    public void restoreSession(UUID uuid) {
        authenticatedPlayers.add(uuid);
        joinTime.put(uuid, System.currentTimeMillis());
        Player player = Bukkit.getPlayer(uuid);
        if (player != null) {
            for (PotionEffect effect : player.getActivePotionEffects()) {
                player.removePotionEffect(effect.getType());
            }
        }
    }

    /**
     * settings.session_timeout is in seconds, and zero or less stores nothing; for example 3600
     * sets the expiry 3,600,000 ms after now.
     */
    public void saveSession(UUID uuid, String ip) {
        long sessionTimeout = plugin.getConfig().getLong("settings.session_timeout", 3600);
        if (sessionTimeout <= 0) return;
        long expiryTime = System.currentTimeMillis() + (sessionTimeout * 1000);
        sessions.put(uuid, new SessionData(ip, expiryTime));
    }

    /**
     * A session counts only if it exists, was saved from exactly the same IP string and has not
     * expired; an expired entry is removed here without waiting for the cleanup task.
     */
    public boolean hasValidSession(UUID uuid, String currentIp) {
        if (!plugin.getConfig().getBoolean("settings.session_timeout", true)) return false;
        SessionData session = sessions.get(uuid);
        if (session == null) return false;
        if (!session.ip.equals(currentIp)) return false;
        if (session.expiryTime <= System.currentTimeMillis()) {
            sessions.remove(uuid);
            return false;
        }
        return true;
    }

    public void clearSession(UUID uuid) {
        sessions.remove(uuid);
    }

    /**
     * The running count escalates. At ip_ban_at or more, the IP is banned for ip_ban_duration
     * minutes and the player kicked; otherwise at kick_at or more the player is kicked; below that
     * only a message is sent. With defaults 3 and 10, attempts 1–2 get a message, 3–9 a kick and
     * 10 up a ban. A threshold of 0 or less turns that step off.
     */
    public void handleFailedLogin(Player player) {
        if (!plugin.getConfig().getBoolean("settings.brute_force_protection.enabled", true)) {
            player.sendMessage(configManager.getMessage("messages.wrong_password"));
            return;
        }

        int attempts = loginAttempts.getOrDefault(player.getUniqueId(), 0) + 1;
        loginAttempts.put(player.getUniqueId(), attempts);

        int kickAt = plugin.getConfig().getInt("settings.brute_force_protection.kick_at", 3);
        int ipBanAt = plugin.getConfig().getInt("settings.brute_force_protection.ip_ban_at", 10);
        int ipBanDuration = plugin.getConfig().getInt("settings.brute_force_protection.ip_ban_duration", 10);

        if (attempts >= ipBanAt && ipBanAt > 0) {
            String ip = player.getAddress().getAddress().getHostAddress();
            // 10 minutes gives 10 × 60 × 1000 = 600,000 ms; the long literals keep the product in
            // long arithmetic.
            long banExpiry = System.currentTimeMillis() + (ipBanDuration * 60L * 1000L);
            Bukkit.getBanList(BanList.Type.IP).addBan(ip, "Too many failed attempts", new Date(banExpiry), "QuickAuth");
            player.kickPlayer(configManager.getMessage("messages.ip_ban").replace("%minutes%", String.valueOf(ipBanDuration)));
        } else if (attempts >= kickAt && kickAt > 0) {
            player.kickPlayer(configManager.getMessage("messages.wrong_password"));
        } else {
            player.sendMessage(configManager.getMessage("messages.wrong_password"));
        }
    }

    /**
     * Length bounds apply even when the blocklist check is off. The comparison ignores case, and
     * $playername becomes the lowercase name, so player Steve cannot use STEVE.
     */
    public boolean isPasswordUnsafe(Player player, String password) {
        int min = plugin.getConfig().getInt("settings.password_min", 5);
        int max = plugin.getConfig().getInt("settings.password_max", 32);
        if (password.length() < min || password.length() > max) return true;
        if (!plugin.getConfig().getBoolean("settings.check_unsafe_passwords", true)) return false;

        String lowerPassword = password.toLowerCase();
        for (String unsafe : unsafePasswords) {
            if (unsafe.replace("$playername", player.getName().toLowerCase()).equals(lowerPassword)) return true;
        }
        return false;
    }

    /**
     * Runs entirely on the calling thread, both database calls included. A missing account returns
     * with no message; otherwise the old password must verify before the new one is checked and
     * hashed with the current configured algorithm.
     */
    public void changePassword(Player player, String oldPassword, String newPassword) {
        PlayerData data = database.getPlayerData(player.getName());
        if (data == null) return;
        if (!checkPassword(player.getName(), oldPassword, data)) {
            player.sendMessage(configManager.getMessage("messages.wrong_password_current"));
            return;
        }
        if (isPasswordUnsafe(player, newPassword)) {
            player.sendMessage(configManager.getMessage("messages.unsafe_password"));
            return;
        }
        String algorithm = plugin.getConfig().getString("security.hash_type", "QAUTHV1");
        database.updatePassword(player.getName(), hashProvider.hash(newPassword, player.getName(), algorithm), algorithm);
        player.sendMessage(configManager.getMessage("messages.password_changed"));
    }

    /**
     * Returns false when no account exists and true after asking the database to delete it.
     */
    public boolean deleteAccount(String name) {
        PlayerData data = database.getPlayerData(name);
        if (data == null) return false;
        database.deletePlayer(name);
        return true;
    }

    public boolean isAuthenticated(UUID uuid) { return authenticatedPlayers.contains(uuid); }
    /**
     * Revoking also drops joinTime, so a later grant without completeAuthentication makes the
     * tracking task add zero for its first round.
     */
    public void setAuthenticated(UUID uuid, boolean status) {
        if (status) authenticatedPlayers.add(uuid);
        else {
            authenticatedPlayers.remove(uuid);
            joinTime.remove(uuid);
        }
    }
    /**
     * These pass straight through to the database on the calling thread.
     */
    public PlayerData getPlayerData(String name) { return database.getPlayerData(name); }
    public PlayerStats getPlayerStats(String name) { return database.getPlayerStats(name); }
    public int getRegCount(String ip) { return database.getRegCount(ip); }
    public List<String> getAlts(String ip) { return database.getAlts(ip); }
    public Database getDatabase() { return database; }
    public HashProvider getHashProvider() { return hashProvider; }
}
