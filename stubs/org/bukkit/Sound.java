// Stand-in for the server API (org.bukkit), written for the console host in stubs/: not the real server.
package org.bukkit;

public enum Sound {
    ENTITY_PLAYER_LEVELUP,
    ENTITY_EXPERIENCE_ORB_PICKUP,
    ENTITY_VILLAGER_NO,
    BLOCK_NOTE_BLOCK_PLING,
    ENTITY_ENDERMAN_TELEPORT
}
