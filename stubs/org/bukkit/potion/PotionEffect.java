// Stand-in for the server API (org.bukkit), written for the console host in stubs/: not the real server.
package org.bukkit.potion;

public class PotionEffect {
    private final PotionEffectType type;
    private final int duration;
    private final int amplifier;

    public PotionEffect(PotionEffectType type, int duration, int amplifier) {
        this.type = type;
        this.duration = duration;
        this.amplifier = amplifier;
    }

    public PotionEffectType getType() { return type; }

    @Override
    public String toString() {
        return type + ":" + (amplifier + 1) + " (" + duration + " ticks)";
    }
}
