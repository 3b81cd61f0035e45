// Stand-in for the server API (org.bukkit), written for the console host in stubs/: not the real server.
package org.bukkit;

import java.util.Collection;
import java.util.UUID;

import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.scheduler.BukkitScheduler;

/**
 * Static door to the one running server, as plug-ins reach it.
 */
public final class Bukkit {
    private static Server server;

    private Bukkit() {
    }

    /**
     * Unlike Bukkit, which refuses to replace a server once set, this stub silently swaps in each
     * new server, which lets every restart install a fresh one.
     */
    public static void setServer(Server newServer) {
        server = newServer;
    }

    public static BukkitScheduler getScheduler() {
        return server.getScheduler();
    }

    public static Collection<Player> getOnlinePlayers() {
        return server.getOnlinePlayers();
    }

    public static Player getPlayer(String name) {
        return server.getPlayer(name);
    }

    public static Player getPlayer(UUID uuid) {
        return server.getPlayer(uuid);
    }

    public static OfflinePlayer getOfflinePlayer(UUID uuid) {
        return server.getOfflinePlayer(uuid);
    }

    public static BanList getBanList(BanList.Type type) {
        return server.getBanList(type);
    }

    public static boolean dispatchCommand(CommandSender sender, String commandLine) {
        return server.dispatchCommand(sender, commandLine);
    }

    public static ConsoleCommandSender getConsoleSender() {
        return server.getConsoleSender();
    }

    public static BossBar createBossBar(String title, BarColor color, BarStyle style) {
        return new BossBar(title, color, style);
    }

    public static World getWorld(String name) {
        return server.getWorld(name);
    }

    public static ServicesManager getServicesManager() {
        return server.getServicesManager();
    }
}
