// Stand-in for the server API (org.bukkit), written for the console host in stubs/: not the real server.
package org.bukkit.boss;

public enum BarColor { PINK, BLUE, RED, GREEN, YELLOW, PURPLE, WHITE }
