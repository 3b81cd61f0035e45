// Stand-in for the server API (org.bukkit), written for the console host in stubs/: not the real server.
package org.bukkit.command;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.Server;

/**
 * The console: holds every permission and keeps what it was sent.
 */
public class ConsoleCommandSender implements CommandSender {
    private final Server server;
    private final List<String> messages = new CopyOnWriteArrayList<>();

    public ConsoleCommandSender(Server server) {
        this.server = server;
    }

    @Override
    public void sendMessage(String message) {
        messages.add(message);
        server.print("[console] " + message);
    }

    @Override
    public boolean hasPermission(String permission) {
        return true;
    }

    @Override
    public String getName() {
        return "CONSOLE";
    }

    public List<String> getMessages() {
        return messages;
    }
}
