// Stand-in for the Minecraft server API (org.bukkit), not the real server: only what the plug-in calls.
package org.bukkit.plugin;

public interface Plugin {
    String getName();
}
