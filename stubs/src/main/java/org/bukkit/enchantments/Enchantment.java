// Stand-in for the Minecraft server API (org.bukkit), not the real server: only what the plug-in calls.
package org.bukkit.enchantments;

import java.util.Locale;

import org.bukkit.NamespacedKey;

public enum Enchantment {
    SHARPNESS, SMITE, FIRE_ASPECT, KNOCKBACK, LOOTING, UNBREAKING, EFFICIENCY, FORTUNE, SILK_TOUCH, MENDING;

    public NamespacedKey getKey() { return NamespacedKey.minecraft(name().toLowerCase(Locale.ROOT)); }
}
