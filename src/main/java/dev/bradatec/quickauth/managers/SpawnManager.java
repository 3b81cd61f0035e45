/*
 * Stores named player locations in spawns.yml in the plugin data folder and teleports players to
 * them. setSpawn writes the caller's current world, coordinates, yaw and pitch under spawns.<type>
 * and saves the file at once; teleport reads the same keys back. The file is loaded once in the
 * constructor and held in memory, so later lookups use that copy.
 */
package dev.bradatec.quickauth.managers;

import dev.bradatec.quickauth.QuickAuth;

import java.io.File;
import java.io.IOException;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

public class SpawnManager {

    private final QuickAuth plugin;
    private final File spawnFile;
    private FileConfiguration spawnConfig;

    public SpawnManager(QuickAuth plugin) {
        this.plugin = plugin;
        this.spawnFile = new File(plugin.getDataFolder(), "spawns.yml");
        this.spawnConfig = YamlConfiguration.loadConfiguration(spawnFile);
    }

    /**
     * Overwrites any earlier location stored for this type, and the type string becomes part of
     * the YAML path.
     */
    public void setSpawn(Player player, String type) {
        Location loc = player.getLocation();
        spawnConfig.set("spawns." + type + ".world", loc.getWorld().getName());
        spawnConfig.set("spawns." + type + ".x", loc.getX());
        spawnConfig.set("spawns." + type + ".y", loc.getY());
        spawnConfig.set("spawns." + type + ".z", loc.getZ());
        spawnConfig.set("spawns." + type + ".yaw", loc.getYaw());
        spawnConfig.set("spawns." + type + ".pitch", loc.getPitch());
        saveConfig();
    }

    public void teleport(Player player, String type) {
        if (!spawnConfig.contains("spawns." + type)) {
            // No stored location for this type: fall back to the world spawn
            player.teleport(player.getWorld().getSpawnLocation());
            return;
        }

        String worldName = spawnConfig.getString("spawns." + type + ".world");
        World world = Bukkit.getWorld(worldName);
        // If the stored world is not loaded, the player is left where they are.
        if (world == null) return;

        double x = spawnConfig.getDouble("spawns." + type + ".x");
        double y = spawnConfig.getDouble("spawns." + type + ".y");
        double z = spawnConfig.getDouble("spawns." + type + ".z");
        // Yaw and pitch are read as doubles and narrowed back to float for Location.
        float yaw = (float) spawnConfig.getDouble("spawns." + type + ".yaw");
        float pitch = (float) spawnConfig.getDouble("spawns." + type + ".pitch");

        Location loc = new Location(world, x, y, z, yaw, pitch);
        player.teleport(loc);
    }

    /**
     * A failed write is printed and not rethrown, so the in-memory value stays in use while the
     * file keeps its old contents.
     */
    private void saveConfig() {
        try {
            spawnConfig.save(spawnFile);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
