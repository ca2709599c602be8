// Stand-in for the Minecraft server API (org.bukkit), not the real server: only what the plug-in calls.
package org.bukkit.configuration;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/** One level of a YAML mapping; keys keep their file order. */
public class ConfigurationSection {
    protected final Map<String, Object> values = new LinkedHashMap<>();

    public ConfigurationSection getConfigurationSection(String path) {
        if (!(values.get(path) instanceof Map<?, ?> map)) return null;
        ConfigurationSection section = new ConfigurationSection();
        map.forEach((k, v) -> section.values.put(String.valueOf(k), v));
        return section;
    }

    /** The keys of this level; deep lists of nested keys are not supported by the stand-in. */
    public Set<String> getKeys(boolean deep) { return new LinkedHashSet<>(values.keySet()); }

    public boolean contains(String path) { return values.containsKey(path); }

    public String getString(String path) { return getString(path, null); }

    public String getString(String path, String def) {
        Object value = values.get(path);
        return value == null ? def : value.toString();
    }

    public int getInt(String path) { return values.get(path) instanceof Number n ? n.intValue() : 0; }
}
