// Stand-in for the server API (org.bukkit), written for the console host in stubs/: not the real server.
package org.bukkit.plugin;

public interface Plugin {
}
