// Stand-in for the Minecraft server API (org.bukkit), not the real server: only what the plug-in calls.
package org.bukkit;

public enum Material {
    AIR, STONE, DIAMOND_SWORD, IRON_SWORD, EMERALD, STICK, PAPER
}
