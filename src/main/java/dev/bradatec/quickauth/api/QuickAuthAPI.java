/*
 * Contract that other plugins use to read and drive authentication: checking or clearing a
 * player's logged-in state, reading stored account data and stats, registering, logging in,
 * changing passwords, deleting accounts and finding accounts by IP. It also exposes the captcha,
 * sound and particle helpers so callers can reuse the same feedback as the built-in commands.
 * Operations that may touch stored accounts mostly return CompletableFuture. UUID and Player
 * overloads of the same operation sit side by side.
 */
package dev.bradatec.quickauth.api;

import dev.bradatec.quickauth.data.PlayerData;
import dev.bradatec.quickauth.data.PlayerStats;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.bukkit.entity.Player;

public interface QuickAuthAPI {

    boolean isAuthenticated(UUID playerId);
    boolean isAuthenticated(Player player);

    CompletableFuture<PlayerData> getPlayerData(String playerName);
    /**
     * Blocking counterpart of getPlayerData, which answers on the caller's own thread.
     */
    PlayerData getPlayerDataSync(String playerName);

    CompletableFuture<PlayerStats> getPlayerStats(String playerName);

    CompletableFuture<Boolean> registerPlayer(Player player, String password);
    CompletableFuture<Boolean> loginPlayer(Player player, String password);

    void forceAuthenticate(UUID playerId);
    void forceAuthenticate(Player player);
    void logoutPlayer(UUID playerId);
    void logoutPlayer(Player player);

    CompletableFuture<Boolean> changePassword(String playerName, String newPassword);
    CompletableFuture<Boolean> deleteAccount(String playerName);

    /**
     * Takes an IP address and completes with the account names linked to it.
     */
    CompletableFuture<List<String>> getAltAccounts(String ip);

    long getPlaytime(UUID playerId);
    long getLastLogin(UUID playerId);


    void resetAuthentication(Player player);
    void resetAuthentication(UUID playerId);


    void clearSession(UUID playerId);


    String generateCaptcha(Player player);
    boolean hasCaptcha(Player player);
    boolean checkCaptcha(Player player, String userAnswer);
    void removeCaptcha(Player player);
    boolean isCaptchaEnabled();
    boolean isCaptchaRequiredOnLogin();
    boolean isCaptchaRequiredOnRegister();


    void playSound(Player player, String soundType);


    void spawnParticles(Player player);


    String getCaptchaCommand(Player player);
}
