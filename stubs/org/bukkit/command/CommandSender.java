// Stand-in for the server API (org.bukkit), written for the console host in stubs/: not the real server.
package org.bukkit.command;

public interface CommandSender {
    void sendMessage(String message);
    boolean hasPermission(String permission);
    String getName();
}
