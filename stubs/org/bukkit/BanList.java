// Stand-in for the server API (org.bukkit), written for the console host in stubs/: not the real server.
package org.bukkit;

import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Bans by target, each with its expiry (null: never).
 */
public class BanList {
    public enum Type { NAME, IP }

    private final Map<String, Long> expiries = new ConcurrentHashMap<>();

    public void addBan(String target, String reason, Date expires, String source) {
        expiries.put(target, expires == null ? Long.MAX_VALUE : expires.getTime());
    }

    public boolean isBanned(String target) {
        Long expiry = expiries.get(target);
        if (expiry == null) return false;
        if (expiry <= System.currentTimeMillis()) {
            expiries.remove(target);
            return false;
        }
        return true;
    }
}
