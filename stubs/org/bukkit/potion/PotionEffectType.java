// Stand-in for the server API (org.bukkit), written for the console host in stubs/: not the real server.
package org.bukkit.potion;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class PotionEffectType {
    private static final Map<String, PotionEffectType> BY_NAME = new ConcurrentHashMap<>();

    public static final PotionEffectType BLINDNESS = new PotionEffectType("BLINDNESS");
    public static final PotionEffectType SLOWNESS = new PotionEffectType("SLOWNESS");
    public static final PotionEffectType DARKNESS = new PotionEffectType("DARKNESS");
    public static final PotionEffectType INVISIBILITY = new PotionEffectType("INVISIBILITY");

    private final String name;

    private PotionEffectType(String name) {
        this.name = name;
        BY_NAME.put(name, this);
    }

    /**
     * Only the four types above exist here, so a name such as SPEED gives null, unlike the server
     * API.
     */
    public static PotionEffectType getByName(String name) {
        return BY_NAME.get(name.toUpperCase());
    }

    @Override
    public String toString() {
        return name;
    }
}
