/*
 * An immutable record of one account's stored login data: the name, its password hash with the
 * hash type, the last IP and the last login time, all read back through getters.
 */
package dev.bradatec.quickauth.data;

public class PlayerData {
    private final String playerName;
    private final String passwordHash;
    private final String hashType;
    private final String lastIp;
    /**
     * The constructor stores the timestamp as given, so its unit is whatever the caller passes.
     */
    private final long lastLoginTimestamp;

    public PlayerData(String playerName, String passwordHash, String hashType, String lastIp, long lastLoginTimestamp) {
        this.playerName = playerName;
        this.passwordHash = passwordHash;
        this.hashType = hashType;
        this.lastIp = lastIp;
        this.lastLoginTimestamp = lastLoginTimestamp;
    }

    public String getPlayerName() { return playerName; }
    public String getPasswordHash() { return passwordHash; }
    public String getHashType() { return hashType; }
    public String getLastIp() { return lastIp; }
    public long getLastLoginTimestamp() { return lastLoginTimestamp; }
}
