package dev.bradatec.quickauth.managers;

import dev.bradatec.quickauth.QuickAuth;

import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.entity.Player;

public class ParticleManager {
    private final QuickAuth plugin;
    //Constructor for the ParticleManager, stores the plugin instance.
    public ParticleManager(QuickAuth plugin) {
        this.plugin = plugin;
    }

    //Spawns particles around the player if particles are enabled in the config.
    public void spawnAuthParticles(Player player) {
        //If particles disabled, returns nothing
        if (!plugin.getConfig().getBoolean("settings.particles.enabled", false)) {
            return;
        }

        //catches error, if particle name in config invalid
        try {
            String particleName = plugin.getConfig().getString("settings.particles.type", "HEART");
            // Upper-cased first, so "heart" also works. An unknown name makes valueOf throw
            // IllegalArgumentException, handled below.
            Particle particle = Particle.valueOf(particleName.toUpperCase());

            int count = plugin.getConfig().getInt("settings.particles.count", 30); //how many particles to spawn
            double speed = plugin.getConfig().getDouble("settings.particles.speed", 0.5); //Speed of the particles
            double spread = plugin.getConfig().getDouble("settings.particles.spread", 0.5); //how spread out particles are
            double offsetY = plugin.getConfig().getDouble("settings.particles.offset_y", 1.0); //Y offset from player position

            //Get the player's current location, offset by Y to spawn particles above them
            Location location = player.getLocation().add(0, offsetY, 0);

            //Spawn the particles at the computed location
            player.getWorld().spawnParticle(particle, location, count, spread, spread, spread, speed);

            //Catch invalid particle type
        } catch (IllegalArgumentException e) {
            plugin.getLogger().warning("Invalid particle type: " + plugin.getConfig().getString("settings.particles.type") + ". Using HEART instead.");
            //spawn fallback HEART particle with the default settings
            Location location = player.getLocation().add(0, 1, 0);
            // The fallback uses fixed values, so configured count, speed, spread and offset are
            // ignored here.
            player.getWorld().spawnParticle(Particle.HEART, location, 30, 0.5, 0.5, 0.5, 0.5);
        }
    }
}
