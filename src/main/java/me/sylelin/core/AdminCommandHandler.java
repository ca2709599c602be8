/*
 * Handles the admin chat commands for custom items and for the item in a player's hand, and
 * supplies their tab completion. onCommand turns away non-players and players who hold neither
 * admin permission node. It then dispatches on the command name to one private handler per
 * command, and 2k2pcp splits further into reload and giveitem. The items map from ConfigLoader is
 * shared state: reloads replace it, while item giving and tab completion read whatever map is
 * current. Resource pack builds go through ResourcePackHost and are skipped entirely when
 * oraxenDetected is true.
 */
package me.sylelin.core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import me.sylelin.core.item.ConfigLoader;
import me.sylelin.core.item.CustomItem;
import me.sylelin.core.item.ResourcePackHost;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.java.JavaPlugin;

public class AdminCommandHandler implements CommandExecutor, TabCompleter {

    private final JavaPlugin plugin;
    private final ConfigLoader configLoader;
    private final ResourcePackHost packHost;
    /**
     * When true, both reload paths that would build or send a resource pack bypass the build.
     */
    private final boolean oraxenDetected;
    /**
     * Not final because reloadItems swaps in a new map, so a caller of getItems may still hold the
     * map from before a reload.
     */
    private Map<String, CustomItem> items;

    public AdminCommandHandler(JavaPlugin plugin, ConfigLoader configLoader, ResourcePackHost packHost, boolean oraxenDetected) {
        this.plugin = plugin;
        this.configLoader = configLoader;
        this.packHost = packHost;
        this.oraxenDetected = oraxenDetected;
        // Uses the loader's current items instead of calling load, unlike reloadItems.
        this.items = configLoader.getItems();
    }

    public void reloadItems() {
        // Replaces the shared map with the result of a fresh load; the old map is dropped, not
        // merged.
        this.items = configLoader.load();
    }

    public Map<String, CustomItem> getItems() {
        return items;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
        if (!(sender instanceof Player p)) {
            sender.sendMessage(ChatColor.RED + "You must be in-game to use this command.");
            return true;
        }

        // Either node alone is enough, so a player with only 2k2pb.* passes even though the
        // refusal message names only 2k2pb.admin.
        if (!p.hasPermission("2k2pb.admin") && !p.hasPermission("2k2pb.*")) {
            p.sendMessage(ChatColor.RED + "You are lacking the permission node: 2k2pb.admin");
            return true;
        }

        // Dispatch uses the registered command name rather than the alias typed, and lowercases it
        // so matching ignores case.
        String name = cmd.getName().toLowerCase();
        switch (name) {
            case "2k2pcp" -> {
                return handle2k2pcp(p, args);
            }
            case "2enchant" -> {
                return handleEnchant(p, args);
            }
            case "2rename" -> {
                return handleRename(p, args);
            }
            case "2lore" -> {
                return handleLore(p, args);
            }
            case "2hide" -> {
                return handleHide(p, args, true);
            }
            case "2unhide" -> {
                return handleHide(p, args, false);
            }
            case "2giveitem" -> {
                // Alias for /2k2pcp giveitem
                String[] giveArgs = new String[args.length + 1];
                // Shifts the user's arguments right by one so handleGiveItem finds the item name
                // at index 1, as it does for /2k2pcp giveitem. For example, /2giveitem sword
                // becomes [giveitem, sword]. With no arguments the array is just [giveitem], which
                // produces the usage message.
                giveArgs[0] = "giveitem";
                System.arraycopy(args, 0, giveArgs, 1, args.length);
                return handleGiveItem(p, giveArgs);
            }
        }
        // Reached only for a command name missing from the switch; returning false lets Bukkit
        // show the command's usage text.
        return false;
    }

    private boolean handle2k2pcp(Player p, String[] args) {
        if (args.length < 1) {
            p.sendMessage(ChatColor.YELLOW + "Usage: /2k2pcp <reload|giveitem>");
            p.sendMessage(ChatColor.GRAY + "  reload resourcepack - Rebuild and reload resource pack");
            p.sendMessage(ChatColor.GRAY + "  reload config - Reload customitem.yml");
            p.sendMessage(ChatColor.GRAY + "  reload all - Reload everything");
            p.sendMessage(ChatColor.GRAY + "  giveitem <item> - Give a custom item");
            return true;
        }

        String sub = args[0].toLowerCase();
        switch (sub) {
            case "reload" -> {
                return handleReload(p, args);
            }
            case "giveitem" -> {
                return handleGiveItem(p, args);
            }
            default -> {
                p.sendMessage(ChatColor.RED + "Unknown subcommand. Use: reload, giveitem");
                return true;
            }
        }
    }

    private boolean handleReload(Player p, String[] args) {
        if (args.length < 2) {
            p.sendMessage(ChatColor.YELLOW + "Usage: /2k2pcp reload <resourcepack|config|all>");
            return true;
        }

        // Only args[1] is read, so any words after the target are ignored.
        String target = args[1].toLowerCase();
        switch (target) {
            case "resourcepack" -> {
                if (oraxenDetected) {
                    p.sendMessage(ChatColor.RED + "Resource pack hosting is disabled when Oraxen is present.");
                    p.sendMessage(ChatColor.GRAY + "Use Oraxen's resource pack system instead.");
                    return true;
                }
                p.sendMessage(ChatColor.YELLOW + "Rebuilding resource pack...");
                // Builds from the map currently held, which reflects customitem.yml only as of the
                // last load; the all target reloads before it builds.
                boolean built = packHost.buildResourcePack(items);
                if (built) {
                    String url = packHost.getPackUrl();
                    String hash = packHost.getPackHash();
                    for (Player online : Bukkit.getOnlinePlayers()) {
                        // The host's hex hash is converted to raw bytes for the client. Every
                        // online player, the sender included, receives the new pack.
                        online.setResourcePack(url, hexStringToByteArray(hash));
                    }
                    p.sendMessage(ChatColor.GREEN + "Resource pack rebuilt and sent to all players.");
                } else {
                    p.sendMessage(ChatColor.RED + "Failed to build resource pack. Check console for errors.");
                }
                return true;
            }
            case "config" -> {
                p.sendMessage(ChatColor.YELLOW + "Reloading customitem.yml...");
                reloadItems();
                p.sendMessage(ChatColor.GREEN + "Loaded " + items.size() + " custom items.");
                return true;
            }
            case "all" -> {
                p.sendMessage(ChatColor.YELLOW + "Reloading everything...");
                // Items reload first so that the rebuilt pack reflects the fresh config.
                reloadItems();
                if (oraxenDetected) {
                    p.sendMessage(ChatColor.GREEN + "Reloaded " + items.size() + " items. Resource pack skipped (Oraxen mode).");
                } else {
                    boolean built = packHost.buildResourcePack(items);
                    if (built) {
                        String url = packHost.getPackUrl();
                        String hash = packHost.getPackHash();
                        for (Player online : Bukkit.getOnlinePlayers()) {
                            online.setResourcePack(url, hexStringToByteArray(hash));
                        }
                        p.sendMessage(ChatColor.GREEN + "Reloaded " + items.size() + " items and rebuilt resource pack.");
                    } else {
                        p.sendMessage(ChatColor.RED + "Config reloaded but resource pack build failed.");
                    }
                }
                return true;
            }
            default -> {
                p.sendMessage(ChatColor.RED + "Unknown reload target. Use: resourcepack, config, all");
                return true;
            }
        }
    }

    /**
     * Expects the subcommand word at index 0 and the item name at index 1; both entry paths
     * arrange that. A missing or unknown name lists every key in the current map.
     */
    private boolean handleGiveItem(Player p, String[] args) {
        if (args.length < 2) {
            p.sendMessage(ChatColor.YELLOW + "Usage: /2k2pcp giveitem <item_name>");
            p.sendMessage(ChatColor.GRAY + "Available items: " + String.join(", ", items.keySet()));
            return true;
        }

        // Because the input is lowercased, only map keys stored in lowercase can ever match.
        String itemName = args[1].toLowerCase();
        CustomItem customItem = items.get(itemName);

        if (customItem == null) {
            p.sendMessage(ChatColor.RED + "Unknown item: " + itemName);
            p.sendMessage(ChatColor.GRAY + "Available items: " + String.join(", ", items.keySet()));
            return true;
        }

        // Create the item
        ItemStack stack = new ItemStack(customItem.getBase(), 1);
        ItemMeta meta = stack.getItemMeta();
        if (meta != null) {
            // The RESET prefix clears any formatting before the id, and the id itself is used as
            // the visible name.
            meta.setDisplayName(ChatColor.RESET + customItem.getId());
            // Only the custom_model_data render type sets a model number. Any other render type
            // leaves the base material with just the name and the id tag.
            if (customItem.getRenderType().equals("custom_model_data")) {
                meta.setCustomModelData(customItem.getValue());
            }
            // Store item ID in persistent data
            NamespacedKey key = new NamespacedKey(plugin, "2k2p_item_id");
            // The id goes into the stack's persistent data under this plugin's namespace, so it
            // survives /2rename, which changes only the display name.
            meta.getPersistentDataContainer().set(key, PersistentDataType.STRING, customItem.getId());
            stack.setItemMeta(meta);
        }

        p.getInventory().addItem(stack);
        p.sendMessage(ChatColor.GREEN + "Given you " + customItem.getId() + "!");
        return true;
    }

    private boolean handleEnchant(Player p, String[] args) {
        if (args.length < 2) {
            p.sendMessage(ChatColor.YELLOW + "Usage: /2enchant <enchantment> <level>");
            p.sendMessage(ChatColor.GRAY + "Example: /2enchant sharpness 100");
            return true;
        }

        // The hand is checked before the level is parsed, so an empty hand is reported even when
        // the level is also bad.
        ItemStack hand = p.getInventory().getItemInMainHand();
        if (hand.getType() == Material.AIR) {
            p.sendMessage(ChatColor.RED + "You must hold an item in your main hand.");
            return true;
        }

        String enchName = args[0].toLowerCase();
        int level;

        try {
            // Any level from 1 to Integer.MAX_VALUE passes; zero, negatives and non-numbers are
            // refused with a message.
            level = Integer.parseInt(args[1]);
            if (level < 1) {
                p.sendMessage(ChatColor.RED + "Level must be at least 1.");
                return true;
            }
        } catch (NumberFormatException e) {
            p.sendMessage(ChatColor.RED + "Invalid level. Must be a number.");
            return true;
        }

        // Get enchantment by key name
        Enchantment enchantment = null;
        // Scans every registered enchantment and matches the input against a key either as written
        // or with underscores removed, ignoring case. For example, fireaspect and fire_aspect both
        // find fire_aspect. The first match wins.
        for (Enchantment ench : Enchantment.values()) {
            String key = ench.getKey().getKey();
            if (key.equalsIgnoreCase(enchName) || key.replace("_", "").equalsIgnoreCase(enchName)) {
                enchantment = ench;
                break;
            }
        }

        if (enchantment == null) {
            p.sendMessage(ChatColor.RED + "Unknown enchantment: " + enchName);
            return true;
        }

        // The unsafe variant skips the usual level and item-type restrictions, so levels above
        // vanilla limits and mismatched items are accepted.
        hand.addUnsafeEnchantment(enchantment, level);
        p.sendMessage(ChatColor.GREEN + "Applied " + enchName + " " + level + " to your item.");
        return true;
    }

    private boolean handleRename(Player p, String[] args) {
        if (args.length < 1) {
            p.sendMessage(ChatColor.YELLOW + "Usage: /2rename <name>");
            return true;
        }

        ItemStack hand = p.getInventory().getItemInMainHand();
        if (hand.getType() == Material.AIR) {
            p.sendMessage(ChatColor.RED + "You must hold an item in your main hand.");
            return true;
        }

        // All arguments are joined, so spaces in the name survive. & colour codes are translated,
        // for example &cSword shows as a red Sword.
        String name = String.join(" ", args);
        ItemMeta meta = hand.getItemMeta();
        // If the item has no meta, nothing changes and no message is sent, yet the command still
        // reports success to Bukkit.
        if (meta != null) {
            meta.setDisplayName(ChatColor.translateAlternateColorCodes('&', name));
            hand.setItemMeta(meta);
            p.sendMessage(ChatColor.GREEN + "Item renamed to: " + ChatColor.translateAlternateColorCodes('&', name));
        }
        return true;
    }

    private boolean handleLore(Player p, String[] args) {
        if (args.length < 1) {
            p.sendMessage(ChatColor.YELLOW + "Usage: /2lore <clear|set|add> [args...]");
            return true;
        }

        ItemStack hand = p.getInventory().getItemInMainHand();
        if (hand.getType() == Material.AIR) {
            p.sendMessage(ChatColor.RED + "You must hold an item in your main hand.");
            return true;
        }

        ItemMeta meta = hand.getItemMeta();
        if (meta == null) {
            p.sendMessage(ChatColor.RED + "Cannot modify this item's lore.");
            return true;
        }

        String mode = args[0].toLowerCase();
        // Starts from the existing lore or from an empty list. The edited list is written back
        // only after the switch, and only branches that do not return reach that write.
        List<String> lore = meta.hasLore() ? meta.getLore() : new ArrayList<>();

        switch (mode) {
            case "clear" -> {
                lore.clear();
                p.sendMessage(ChatColor.GREEN + "All lore cleared.");
            }
            case "set" -> {
                if (args.length < 3) {
                    p.sendMessage(ChatColor.YELLOW + "Usage: /2lore set <line_number> <lore_text>");
                    return true;
                }
                try {
                    // Players count lines from 1 and the list counts from 0, so input 1 targets
                    // index 0 and an input of 0 or below is refused.
                    int line = Integer.parseInt(args[1]) - 1;
                    if (line < 0) {
                        p.sendMessage(ChatColor.RED + "Invalid line number.");
                        return true;
                    }
                    String loreText = ChatColor.translateAlternateColorCodes('&', String.join(" ", Arrays.copyOfRange(args, 2, args.length)));
                    // Pads with blank lines up to the target index. For example, with two existing
                    // lines, set 5 adds blanks at indexes 2 to 4 and then overwrites index 4.
                    while (lore.size() <= line) {
                        lore.add("");
                    }
                    lore.set(line, loreText);
                    p.sendMessage(ChatColor.GREEN + "Lore line " + (line + 1) + " set.");
                } catch (NumberFormatException e) {
                    p.sendMessage(ChatColor.RED + "Invalid line number.");
                    return true;
                }
            }
            case "add" -> {
                if (args.length < 2) {
                    p.sendMessage(ChatColor.YELLOW + "Usage: /2lore add <lore_text>");
                    return true;
                }
                // Everything after the mode word becomes one new line at the end.
                String addLore = ChatColor.translateAlternateColorCodes('&', String.join(" ", Arrays.copyOfRange(args, 1, args.length)));
                lore.add(addLore);
                p.sendMessage(ChatColor.GREEN + "Lore line added.");
            }
            default -> {
                p.sendMessage(ChatColor.RED + "Unknown lore mode. Use: clear, set, add");
                return true;
            }
        }

        // Reached by clear, by a successful set and by add; usage errors and unknown modes return
        // before anything is written.
        meta.setLore(lore);
        hand.setItemMeta(meta);
        return true;
    }

    /**
     * hide chooses between adding and removing the same flags, so one method serves both 2hide and
     * 2unhide.
     */
    private boolean handleHide(Player p, String[] args, boolean hide) {
        if (args.length < 1) {
            String cmdName = hide ? "2hide" : "2unhide";
            p.sendMessage(ChatColor.YELLOW + "Usage: /" + cmdName + " <enchantments|attributes|unbreakable|can_destroy|can_place_on|all>");
            return true;
        }

        ItemStack hand = p.getInventory().getItemInMainHand();
        if (hand.getType() == Material.AIR) {
            p.sendMessage(ChatColor.RED + "You must hold an item in your main hand.");
            return true;
        }

        ItemMeta meta = hand.getItemMeta();
        if (meta == null) {
            p.sendMessage(ChatColor.RED + "Cannot modify this item.");
            return true;
        }

        // Most types accept a long and a short alias, for example attrs maps to HIDE_ATTRIBUTES.
        String type = args[0].toLowerCase();
        ItemFlag flag = null;

        switch (type) {
            case "enchantments", "enchants" ->
                flag = ItemFlag.HIDE_ENCHANTS;
            case "attributes", "attrs" ->
                flag = ItemFlag.HIDE_ATTRIBUTES;
            case "unbreakable" ->
                flag = ItemFlag.HIDE_UNBREAKABLE;
            case "can_destroy", "destroys" ->
                flag = ItemFlag.HIDE_DESTROYS;
            case "can_place_on", "placed_on" ->
                flag = ItemFlag.HIDE_PLACED_ON;
            // all writes the meta and replies on its own, then returns, because flag stays null on
            // this branch and the shared code below works on one flag.
            case "all" -> {
                if (hide) {
                    meta.addItemFlags(
                            ItemFlag.HIDE_ENCHANTS,
                            ItemFlag.HIDE_ATTRIBUTES,
                            ItemFlag.HIDE_UNBREAKABLE,
                            ItemFlag.HIDE_DESTROYS,
                            ItemFlag.HIDE_PLACED_ON
                    );
                } else {
                    meta.removeItemFlags(
                            ItemFlag.HIDE_ENCHANTS,
                            ItemFlag.HIDE_ATTRIBUTES,
                            ItemFlag.HIDE_UNBREAKABLE,
                            ItemFlag.HIDE_DESTROYS,
                            ItemFlag.HIDE_PLACED_ON
                    );
                }
                hand.setItemMeta(meta);
                p.sendMessage(ChatColor.GREEN + (hide ? "Hidden" : "Unhidden") + " all item flags.");
                return true;
            }
            default -> {
                p.sendMessage(ChatColor.RED + "Unknown type: " + type);
                p.sendMessage(ChatColor.GRAY + "Valid types: enchantments, attributes, unbreakable, can_destroy, can_place_on, all");
                return true;
            }
        }

        // Only the single-flag branches reach here, each with flag set. The reply echoes the word
        // typed, alias included.
        if (hide) {
            meta.addItemFlags(flag);
        } else {
            meta.removeItemFlags(flag);
        }
        hand.setItemMeta(meta);
        p.sendMessage(ChatColor.GREEN + (hide ? "Hidden" : "Unhidden") + " " + type + ".");
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command cmd, String label, String[] args) {
        // Non-players get no suggestions, which matches onCommand's refusal.
        if (!(sender instanceof Player)) {
            return Collections.emptyList();
        }

        String name = cmd.getName().toLowerCase();
        // Each case returns suggestions only for the argument positions it handles. Any other
        // position leaves the switch without falling through and ends in the empty list.
        switch (name) {
            case "2k2pcp" -> {
                if (args.length == 1) {
                    return filter(args[0], "reload", "giveitem");
                } else if (args.length == 2 && args[0].equalsIgnoreCase("reload")) {
                    return filter(args[1], "resourcepack", "config", "all");
                } else if (args.length == 2 && args[0].equalsIgnoreCase("giveitem")) {
                    // Reads the current items map, so suggestions follow config reloads.
                    return filter(args[1], items.keySet());
                }
            }
            case "2enchant" -> {
                if (args.length == 1) {
                    // Suggests the raw keys, which handleEnchant matches directly.
                    return filter(args[0], Arrays.stream(Enchantment.values())
                            .map(e -> e.getKey().getKey())
                            .collect(Collectors.toList()));
                } else if (args.length == 2) {
                    return filter(args[1], "1", "10", "100", "1000", "32767");
                }
            }
            case "2lore" -> {
                if (args.length == 1) {
                    return filter(args[0], "clear", "set", "add");
                } else if (args.length == 2 && args[0].equalsIgnoreCase("set")) {
                    // Suggestions stop at line six, but handleLore accepts any positive line
                    // number.
                    return filter(args[1], "1", "2", "3", "4", "5", "6");
                }
            }
            case "2hide", "2unhide" -> {
                if (args.length == 1) {
                    return filter(args[0], "enchantments", "attributes", "unbreakable", "can_destroy", "can_place_on", "all");
                }
            }
            case "2rename" -> {
                if (args.length == 1) {
                    // Offers colour-code prefixes that handleRename translates.
                    return filter(args[0], "&c", "&a", "&e", "&b", "&d", "&6", "&f");
                }
            }
            case "2giveitem" -> {
                if (args.length == 1) {
                    return filter(args[0], items.keySet());
                }
            }
        }

        return Collections.emptyList();
    }

    /**
     * Varargs overload that wraps the options as a list and delegates to the collection version.
     */
    private List<String> filter(String prefix, String... options) {
        return filter(prefix, Arrays.asList(options));
    }

    private List<String> filter(String prefix, Collection<String> options) {
        // Matches prefixes without regard to case and keeps the options' own order and case; an
        // empty prefix returns every option.
        String lower = prefix.toLowerCase();
        return options.stream()
                .filter(o -> o.toLowerCase().startsWith(lower))
                .collect(Collectors.toList());
    }

    private byte[] hexStringToByteArray(String hex) {
        // Reads the string two characters at a time and packs the high digit and the low digit
        // into one byte. For example, "1f" gives 1*16+15 = 31. The result holds half as many bytes
        // as the string has characters.
        int len = hex.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(hex.charAt(i), 16) << 4)
                    + Character.digit(hex.charAt(i + 1), 16));
        }
        return data;
    }
}
