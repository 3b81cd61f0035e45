/*
 * Plays configured feedback sounds to a player for login success, login failure, registration and
 * logout. Each public method checks settings.sounds.enabled, which counts as true when absent,
 * then hands its event key to playSound. playSound reads that event's sound name, volume and pitch
 * from the plugin config on every call.
 */
package dev.bradatec.quickauth.managers;

import dev.bradatec.quickauth.QuickAuth;

import org.bukkit.Sound;
import org.bukkit.entity.Player;

public class SoundManager {

    private final QuickAuth plugin;

    public SoundManager(QuickAuth plugin) {
        this.plugin = plugin;
    }

    public void playLoginSuccess(Player player) {
        if (!plugin.getConfig().getBoolean("settings.sounds.enabled", true)) return;
        playSound(player, "login_success");
    }

    public void playLoginFail(Player player) {
        if (!plugin.getConfig().getBoolean("settings.sounds.enabled", true)) return;
        playSound(player, "login_fail");
    }

    public void playRegisterSuccess(Player player) {
        if (!plugin.getConfig().getBoolean("settings.sounds.enabled", true)) return;
        playSound(player, "register_success");
    }

    public void playLogout(Player player) {
        if (!plugin.getConfig().getBoolean("settings.sounds.enabled", true)) return;
        playSound(player, "logout");
    }

    /**
     * Reads settings.sounds.<path>.sound, .volume and .pitch, which default to
     * ENTITY_PLAYER_LEVELUP, 1.0 and 1.0. For path login_fail, the name comes from
     * settings.sounds.login_fail.sound.
     */
    private void playSound(Player player, String path) {
        try {
            String soundName = plugin.getConfig().getString("settings.sounds." + path + ".sound", "ENTITY_PLAYER_LEVELUP");
            Sound sound = Sound.valueOf(soundName);
            float volume = (float) plugin.getConfig().getDouble("settings.sounds." + path + ".volume", 1.0);
            float pitch = (float) plugin.getConfig().getDouble("settings.sounds." + path + ".pitch", 1.0);

            player.playSound(player.getLocation(), sound, volume, pitch);
        } catch (IllegalArgumentException e) {
            plugin.getLogger().warning("Invalid sound for " + path + ": " + e.getMessage());
        }
    }
}
