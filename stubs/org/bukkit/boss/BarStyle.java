// Stand-in for the server API (org.bukkit), written for the console host in stubs/: not the real server.
package org.bukkit.boss;

public enum BarStyle { SOLID, SEGMENTED_6, SEGMENTED_10, SEGMENTED_12, SEGMENTED_20 }
