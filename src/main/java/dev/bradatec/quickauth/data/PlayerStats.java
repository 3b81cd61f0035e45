/*
 * An immutable snapshot of one player's tracked statistics: identity, first and last seen dates,
 * playtime, last IP, login count and the names of alternate accounts. It is read through getters,
 * and two of them are derived: the alt count and an hours:minutes:seconds playtime string.
 */
package dev.bradatec.quickauth.data;

import java.util.Date;
import java.util.List;
import java.util.UUID;

public class PlayerStats {
    private final UUID uuid;
    private final String playerName;
    private final Date firstSeen;
    private final Date lastSeen;
    private final long playtimeSeconds;
    private final String lastIp;
    private final int loginCount;
    /**
     * The list is kept as the caller passed it, not copied, and getAltCount needs it non-null.
     */
    private final List<String> altAccounts;

    public PlayerStats(UUID uuid, String playerName, Date firstSeen, Date lastSeen, 
                       long playtimeSeconds, String lastIp, int loginCount, List<String> altAccounts) {
        this.uuid = uuid;
        this.playerName = playerName;
        this.firstSeen = firstSeen;
        this.lastSeen = lastSeen;
        this.playtimeSeconds = playtimeSeconds;
        this.lastIp = lastIp;
        this.loginCount = loginCount;
        this.altAccounts = altAccounts;
    }

    public UUID getUuid() { return uuid; }
    public String getPlayerName() { return playerName; }
    public Date getFirstSeen() { return firstSeen; }
    public Date getLastSeen() { return lastSeen; }
    public long getPlaytimeSeconds() { return playtimeSeconds; }
    public String getLastIp() { return lastIp; }
    public int getLoginCount() { return loginCount; }
    public List<String> getAltAccounts() { return altAccounts; }
    public int getAltCount() { return altAccounts.size(); }


    /**
     * Splits the seconds into whole hours, minutes and seconds, each padded to two digits, with
     * hours not capped at 24: 3725 seconds gives 1, 2 and 5, so "01:02:05", and 360000 gives
     * "100:00:00".
     */
    public String getFormattedPlaytime() {
        long hours = playtimeSeconds / 3600;
        long minutes = (playtimeSeconds % 3600) / 60;
        long seconds = playtimeSeconds % 60;
        return String.format("%02d:%02d:%02d", hours, minutes, seconds);
    }
}
