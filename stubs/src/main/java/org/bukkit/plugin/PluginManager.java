// Stand-in for the Minecraft server API (org.bukkit), not the real server: only what the plug-in calls.
package org.bukkit.plugin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The loaded plug-ins, in load order. */
public class PluginManager {
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();

    /** Called by the server as it loads a plug-in. */
    public void addPlugin(Plugin plugin) { plugins.put(plugin.getName(), plugin); }

    /** The loaded plug-in of that name, enabled or not yet, or null. */
    public Plugin getPlugin(String name) { return plugins.get(name); }

    public List<Plugin> getPlugins() { return new ArrayList<>(plugins.values()); }
}
