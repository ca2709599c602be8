/*
 * Reads item definitions from customitem.yml in the plugin data folder and turns each valid entry
 * under "item" into a CustomItem keyed by its section name. load() rebuilds all state on every
 * call, so getItems() reflects only the most recent load. Entries with an unknown material or no
 * texture, and entries whose explicit value is already taken, are logged and skipped. Entries
 * without a value get the lowest free number.
 */
package me.sylelin.core.item;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

public class ConfigLoader {
    private final JavaPlugin plugin;
    /**
     * Same map instance that load() returns; it is empty until load() runs.
     */
    private Map<String, CustomItem> items  = new HashMap<>();
    /**
     * Lower bound for automatic value search; values below it are already taken or were checked.
     */
    private int nextCmdId = 1;
    private Set<Integer> usedValues = new HashSet<>();

    public ConfigLoader(JavaPlugin plugin) { this.plugin = plugin; }

    public Map<String, CustomItem> load() {
        // Resetting here keeps values from a previous load from being treated as duplicates.
        items = new HashMap<>(); nextCmdId = 1; usedValues = new HashSet<>();
        File f = new File(plugin.getDataFolder(), "customitem.yml");
        // Copies the bundled default file out only when none exists, so user edits are never
        // overwritten.
        if (!f.exists()) plugin.saveResource("customitem.yml", false);
        FileConfiguration cfg = YamlConfiguration.loadConfiguration(f);
        ConfigurationSection sec = cfg.getConfigurationSection("item");
        if (sec == null) return items;
        for (String id : sec.getKeys(false)) {
            ConfigurationSection s = sec.getConfigurationSection(id);
            if (s == null) continue;
            try {
                String type = s.getString("type", "STONE").toUpperCase();
                // An unknown type makes valueOf throw IllegalArgumentException, which the catch
                // below logs, and the item is skipped.
                Material base = Material.valueOf(type);
                String texture = s.getString("texture");
                String model   = s.getString("model", "");
                String renderType = s.getString("render_type", "custom_model_data").toLowerCase();
                if (texture == null || texture.isEmpty()) {
                    plugin.getLogger().warning("[CustomItem] Item '" + id + "' has no texture defined, skipping.");
                    continue;
                }
                int cmdValue;
                if (s.contains("value")) {
                    cmdValue = s.getInt("value");
                    // Claims are made in key order, so an auto-assigned value can block a later
                    // explicit one. For example, if item a has no value and gets 1, a later item b
                    // with value 1 is skipped.
                    if (usedValues.contains(cmdValue)) {
                        plugin.getLogger().warning("[CustomItem] Item '" + id + "' uses duplicate value "
                                + cmdValue + ", skipping."); continue;
                    }
                    usedValues.add(cmdValue);
                } else {
                    while (usedValues.contains(nextCmdId)) nextCmdId++;
                    cmdValue = nextCmdId++;
                    usedValues.add(cmdValue);
                }
                String modelData = "2k2p:" + id;
                CustomItem item = new CustomItem(id, base, model, texture, cmdValue, modelData, renderType);
                items.put(id, item);
                plugin.getLogger().info("[CustomItem] Loaded item: " + id + " (type=" + base
                        + ", texture=" + texture + ", value=" + cmdValue + ")");
            } catch (Exception e) {
                plugin.getLogger().warning("[CustomItem] Error loading item: " + id);
                e.printStackTrace();
            }
        }
        return items;
    }

    /**
     * Holds the result of the last load(), or an empty map if load() has not been called yet.
     */
    public Map<String, CustomItem> getItems() { return items; }
}
