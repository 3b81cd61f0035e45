/*
 * Declares the player-account storage operations the plugin relies on. Lookups, deletion and
 * password changes take a username, while playtime, last-login, login-count and first-join updates
 * take a UUID. Registration counts and alt lists are queried by IP address.
 */
package dev.bradatec.quickauth.utils.database;

import dev.bradatec.quickauth.data.PlayerData;
import dev.bradatec.quickauth.data.PlayerStats;

import java.util.List;
import java.util.UUID;

public interface Database {
    void init();
    void close();
    void savePlayer(UUID uuid, String username, String passwordHash, String ip, String hashType);
    PlayerData getPlayerData(String username);
    int getRegCount(String ip);
    List<String> getAlts(String ip);
    void deletePlayer(String username);
    void updatePassword(String username, String newPasswordHash, String newHashType);
    void purge(int days);

    void updatePlaytime(UUID uuid, long totalSeconds);

    void updateLastLogin(UUID uuid);

    void incrementLoginCount(UUID uuid);

    PlayerStats getPlayerStats(String username);

    void saveFirstJoin(UUID uuid, String name, String ip);
}
