// Stand-in for the Minecraft server API (org.bukkit), not the real server: only what the plug-in calls.
package org.bukkit;

import java.util.Collection;

import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public final class Bukkit {
    private static Server server;

    private Bukkit() { }

    /** Called by the server that hosts the plug-ins. */
    public static void setServer(Server s) { server = s; }

    public static PluginManager getPluginManager() { return server.getPluginManager(); }

    public static Player getPlayerExact(String name) { return server.getPlayerExact(name); }

    public static Collection<? extends Player> getOnlinePlayers() { return server.getOnlinePlayers(); }

    /** Sends the message to every online player and the console. */
    public static int broadcastMessage(String message) { return server.broadcastMessage(message); }

    public static BukkitScheduler getScheduler() { return server.getScheduler(); }

    public static double[] getTPS() { return server.getTPS(); }
}
