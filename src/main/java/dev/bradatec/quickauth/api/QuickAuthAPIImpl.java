/*
 * Implements the public API by delegating to the auth, captcha, sound and particle managers given
 * at construction, with the plugin used for config values, the hash provider and the scheduler.
 * Future-returning calls run their work through CompletableFuture.supplyAsync on the common
 * fork-join pool. Steps that act on the player in the world, such as completing a login or
 * teleporting to spawn, are handed back to the server's main thread through the scheduler.
 * Register, login and password change report each refusal as a false result rather than an
 * exception.
 */
package dev.bradatec.quickauth.api;

import dev.bradatec.quickauth.QuickAuth;
import dev.bradatec.quickauth.data.PlayerData;
import dev.bradatec.quickauth.data.PlayerStats;
import dev.bradatec.quickauth.managers.AuthManager;
import dev.bradatec.quickauth.managers.CaptchaManager;
import dev.bradatec.quickauth.managers.ConfigManager;
import dev.bradatec.quickauth.managers.ParticleManager;
import dev.bradatec.quickauth.managers.SoundManager;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public class QuickAuthAPIImpl implements QuickAuthAPI {

    private final QuickAuth plugin;
    private final AuthManager authManager;
    private final ConfigManager configManager;
    private final CaptchaManager captchaManager;
    private final SoundManager soundManager;
    private final ParticleManager particleManager;

    public QuickAuthAPIImpl(QuickAuth plugin, AuthManager authManager, ConfigManager configManager,
                            CaptchaManager captchaManager, SoundManager soundManager, ParticleManager particleManager) {
        this.plugin = plugin;
        this.authManager = authManager;
        this.configManager = configManager;
        this.captchaManager = captchaManager;
        this.soundManager = soundManager;
        this.particleManager = particleManager;
    }

    @Override
    public boolean isAuthenticated(UUID playerId) {
        return authManager.isAuthenticated(playerId);
    }

    @Override
    public boolean isAuthenticated(Player player) {
        return authManager.isAuthenticated(player.getUniqueId());
    }

    @Override
    public CompletableFuture<PlayerData> getPlayerData(String playerName) {
        // No executor is passed, so the lookup runs on the common fork-join pool; a null result
        // means no account exists under that name, as registerPlayer and loginPlayer treat it.
        return CompletableFuture.supplyAsync(() -> authManager.getPlayerData(playerName));
    }

    @Override
    public PlayerData getPlayerDataSync(String playerName) {
        // Runs on the caller's thread, so a caller on the main thread waits for the lookup.
        return authManager.getPlayerData(playerName);
    }

    @Override
    public CompletableFuture<PlayerStats> getPlayerStats(String playerName) {
        return CompletableFuture.supplyAsync(() -> authManager.getPlayerStats(playerName));
    }

    @Override
    public CompletableFuture<Boolean> registerPlayer(Player player, String password) {
        return CompletableFuture.supplyAsync(() -> {
            // The existing-account check comes first, so a taken name is refused before the
            // password is examined.
            if (authManager.getPlayerData(player.getName()) != null) return false;
            if (authManager.isPasswordUnsafe(player, password)) return false;

            authManager.register(player, password);
            return true;
        });
    }

    @Override
    public CompletableFuture<Boolean> loginPlayer(Player player, String password) {
        return CompletableFuture.supplyAsync(() -> {
            PlayerData data = authManager.getPlayerData(player.getName());
            if (data == null) return false;
            // An already authenticated player is refused even with the right password, so a
            // repeated call does not run completion twice.
            if (authManager.isAuthenticated(player.getUniqueId())) return false;

            if (authManager.checkPassword(player.getName(), password, data)) {
                // Completion is scheduled on the main thread, but the future completes with true
                // as soon as the password matches, before that task has run.
                Bukkit.getScheduler().runTask(plugin, () -> {
                    authManager.completeAuthentication(player);
                });
                return true;
            }
            return false;
        });
    }

    @Override
    public void forceAuthenticate(UUID playerId) {
        authManager.forceAuthenticate(playerId);
    }

    @Override
    public void forceAuthenticate(Player player) {
        authManager.forceAuthenticate(player.getUniqueId());
    }

    @Override
    public void logoutPlayer(UUID playerId) {
        authManager.setAuthenticated(playerId, false);
    }

    @Override
    public void logoutPlayer(Player player) {
        authManager.setAuthenticated(player.getUniqueId(), false);
    }

    @Override
    public CompletableFuture<Boolean> changePassword(String playerName, String newPassword) {
        return CompletableFuture.supplyAsync(() -> {
            PlayerData data = authManager.getPlayerData(playerName);
            if (data == null) return false;

            // The password safety check needs an online player, so offline players are refused.
            Player p = Bukkit.getPlayer(playerName);
            if (p == null || !p.isOnline()) return false;

            // The hash type comes from security.hash_type, defaulting to QAUTHV1, and is saved
            // together with the new hash by updatePassword.
            String algorithm = plugin.getConfig().getString("security.hash_type", "QAUTHV1");
            if (authManager.isPasswordUnsafe(p, newPassword)) return false;

            // Writes straight to the database and leaves the player's current session and
            // authenticated state as they are.
            authManager.getDatabase().updatePassword(playerName, plugin.getHashProvider().hash(newPassword, playerName, algorithm), algorithm);
            return true;
        });
    }

    @Override
    public CompletableFuture<Boolean> deleteAccount(String playerName) {
        return CompletableFuture.supplyAsync(() -> authManager.deleteAccount(playerName));
    }

    @Override
    public CompletableFuture<List<String>> getAltAccounts(String ip) {
        return CompletableFuture.supplyAsync(() -> authManager.getAlts(ip));
    }

    @Override
    public long getPlaytime(UUID playerId) {
        // The name comes from Bukkit.getOfflinePlayer, which can give a null name for a player the
        // server has never seen; when no stats are found the result is 0. Unlike the
        // future-returning methods, this runs on the caller's thread.
        PlayerStats stats = authManager.getPlayerStats(Bukkit.getOfflinePlayer(playerId).getName());
        return stats != null ? stats.getPlaytimeSeconds() : 0L;
    }

    @Override
    public long getLastLogin(UUID playerId) {
        PlayerStats stats = authManager.getPlayerStats(Bukkit.getOfflinePlayer(playerId).getName());
        // 0 doubles as the value for a player with no stored stats.
        return stats != null ? stats.getLastSeen().getTime() : 0L;
    }

    @Override
    public void resetAuthentication(Player player) {
        resetAuthentication(player.getUniqueId());
    }

    @Override
    public void resetAuthentication(UUID playerId) {

        // Unlike logoutPlayer, this also clears the session and may send the player back to spawn.
        authManager.setAuthenticated(playerId, false);
        clearSession(playerId);


        Player player = Bukkit.getPlayer(playerId);
        if (player != null && player.isOnline()) {
            // The teleport is deferred to the main thread, and the setting is read when the task
            // runs. A missing or false settings.teleport_to_spawn_on_join leaves the player where
            // they stand; when it is true they go to the spawn named default.
            Bukkit.getScheduler().runTask(plugin, () -> {
                if (plugin.getConfig().getBoolean("settings.teleport_to_spawn_on_join")) {
                    plugin.getSpawnManager().teleport(player, "default");
                }
            });
        }
    }

    @Override
    public void clearSession(UUID playerId) {
        authManager.clearSession(playerId);
    }


    @Override
    public String generateCaptcha(Player player) {
        return captchaManager.generateCaptcha(player);
    }

    @Override
    public boolean hasCaptcha(Player player) {
        return captchaManager.hasCaptcha(player);
    }

    @Override
    public boolean checkCaptcha(Player player, String userAnswer) {
        return captchaManager.checkCaptcha(player, userAnswer);
    }

    @Override
    public void removeCaptcha(Player player) {
        captchaManager.removeCaptcha(player);
    }

    @Override
    public boolean isCaptchaEnabled() {
        return captchaManager.isEnabled();
    }

    @Override
    public boolean isCaptchaRequiredOnLogin() {
        return captchaManager.requiresCaptchaOnLogin();
    }

    @Override
    public boolean isCaptchaRequiredOnRegister() {
        return captchaManager.requiresCaptchaOnRegister();
    }


    @Override
    public void playSound(Player player, String soundType) {
        // Lower-casing makes matching case-insensitive, so LOGIN_SUCCESS plays the login success
        // sound, while an unknown name such as join plays nothing and a null name throws
        // NullPointerException.
        switch (soundType.toLowerCase()) {
            case "login_success":
                soundManager.playLoginSuccess(player);
                break;
            case "login_fail":
                soundManager.playLoginFail(player);
                break;
            case "register_success":
                soundManager.playRegisterSuccess(player);
                break;
            case "logout":
                soundManager.playLogout(player);
                break;
            default:
                break;
        }
    }


    @Override
    public void spawnParticles(Player player) {
        particleManager.spawnAuthParticles(player);
    }


    @Override
    public String getCaptchaCommand(Player player) {
        return captchaManager.getCaptchaCommand(player);
    }
}
