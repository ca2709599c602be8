/*
 * Groups loaded items by base material so that all items sharing a material can be handled
 * together. The order within each list follows the input map's iteration order.
 */
package me.sylelin.core.item;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Material;

public class ModelRegistry {
    public Map<Material, List<CustomItem>> build(Map<String, CustomItem> items) {
        Map<Material, List<CustomItem>> out = new HashMap<>();
        for (CustomItem it : items.values()) {
            out.computeIfAbsent(it.getBase(), k -> new ArrayList<>()).add(it);
        }
        return out;
    }
}
