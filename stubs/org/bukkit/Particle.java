// Stand-in for the server API (org.bukkit), written for the console host in stubs/: not the real server.
package org.bukkit;

public enum Particle {
    HEART,
    FLAME,
    HAPPY_VILLAGER,
    END_ROD
}
