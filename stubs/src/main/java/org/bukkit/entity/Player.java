// Stand-in for the Minecraft server API (org.bukkit), not the real server: only what the plug-in calls.
package org.bukkit.entity;

import java.util.UUID;

import net.md_5.bungee.api.chat.BaseComponent;

import org.bukkit.Location;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.PlayerInventory;

public interface Player extends CommandSender {
    UUID getUniqueId();

    Location getLocation();

    boolean teleport(Location location);

    PlayerInventory getInventory();

    /** Offers the resource pack at url, whose SHA-1 is hash, to the player. */
    void setResourcePack(String url, byte[] hash);

    Spigot spigot();

    interface Spigot {
        void sendMessage(BaseComponent... components);
    }
}
