// Stand-in for the server API (org.bukkit), written for the console host in stubs/: not the real server.
package org.bukkit.command;

public interface CommandExecutor {
    boolean onCommand(CommandSender sender, Command command, String label, String[] args);
}
