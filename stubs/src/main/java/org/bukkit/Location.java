// Stand-in for the Minecraft server API (org.bukkit), not the real server: only what the plug-in calls.
package org.bukkit;

/** A point in the one world of the stand-in server. */
public record Location(double x, double y, double z) {
    @Override
    public String toString() { return x + " " + y + " " + z; }
}
