// Stand-in for the Minecraft server API (org.bukkit), not the real server: only what the plug-in calls.
package org.bukkit.inventory;

import org.bukkit.Material;

/** 36 slots; slot 0 is the main hand. */
public class PlayerInventory {
    private final ItemStack[] slots = new ItemStack[36];

    public int getSize() { return slots.length; }

    public ItemStack getItem(int slot) { return slots[slot]; }

    /** The live stack in the hand slot, or an AIR stack when the hand is empty. */
    public ItemStack getItemInMainHand() { return slots[0] == null ? new ItemStack(Material.AIR, 0) : slots[0]; }

    /** Puts each stack into the first empty slot; a stack that finds none is dropped. */
    public void addItem(ItemStack... items) {
        for (ItemStack item : items) {
            for (int i = 0; i < slots.length; i++) {
                if (slots[i] == null) {
                    slots[i] = item;
                    break;
                }
            }
        }
    }
}
