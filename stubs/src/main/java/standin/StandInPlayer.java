// Stand-in for a player connected to a Minecraft server, not the real one: it prints and keeps
// what it receives.
package standin;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.md_5.bungee.api.chat.BaseComponent;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.inventory.PlayerInventory;

public class StandInPlayer implements Player {
    private final StandInServer server;
    private final String name;
    private final PlayerInventory inventory = new PlayerInventory();
    private final List<String> received = new ArrayList<>();
    final Set<String> granted = new HashSet<>();
    boolean op;
    private Location location;

    StandInPlayer(StandInServer server, String name, Location location) {
        this.server = server;
        this.name = name;
        this.location = location;
    }

    /** Every line the player received, without colour codes, in order. */
    public List<String> received() { return received; }

    private void receive(String line) {
        received.add(line);
        server.print("[" + name + "] " + line);
    }

    /**
     * Colour codes are dropped before the line is kept and printed, where a real client shows them
     * in colour.
     */
    @Override
    public void sendMessage(String message) { receive(ChatColor.stripColor(message)); }

    /** Ops, granted nodes and nodes that a plugin.yml declares with default true. */
    @Override
    public boolean hasPermission(String node) { return op || granted.contains(node) || server.isDefaultNode(node); }

    @Override
    public String getName() { return name; }

    @Override
    public UUID getUniqueId() { return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes()); }

    @Override
    public Location getLocation() { return location; }

    /**
     * Always succeeds and only moves the stored location, unlike Bukkit, where a refused teleport
     * returns false.
     */
    @Override
    public boolean teleport(Location to) {
        location = to;
        return true;
    }

    @Override
    public PlayerInventory getInventory() { return inventory; }

    @Override
    public void setResourcePack(String url, byte[] hash) {
        receive("resource pack offered: " + url + " sha1 " + HexFormat.of().formatHex(hash));
    }

    @Override
    public Spigot spigot() {
        return components -> {
            StringBuilder line = new StringBuilder();
            for (BaseComponent c : components) {
                line.append(c.toPlainText());
                if (c.getClickEvent() != null) line.append(" {click: ").append(c.getClickEvent().getValue()).append('}');
            }
            sendMessage(line.toString());
        };
    }
}
