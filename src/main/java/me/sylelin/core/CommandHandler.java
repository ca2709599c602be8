/*
 * Runs a set of player-only chat commands: a tick-rate readout, a random picker, and several
 * teleport commands. The single onCommand method dispatches on the lowercased registered command
 * name. Every branch except tps first checks its own permission node or the wildcard 2k2pb.*, then
 * validates arguments, acts, and returns true. An unmatched name returns false. getPlayer resolves
 * an exact online name and turns the tokens "*" and "**" into null. Each random pick is broadcast
 * to everyone, and a log line goes to holders of 2k2pb.random.logreceiver.
 */
package me.sylelin.core;

import java.util.Random;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class CommandHandler implements CommandExecutor {

    /**
     * The owning plugin instance, supplied by Core when it registers this executor.
     */
    private final Core plugin;

    public CommandHandler(Core plugin) {
        this.plugin = plugin;
    }

    /**
     * Returns null both for "*" and "**" and for names with no exact online match, so callers
     * treat a wildcard like an unknown player unless they test for it first, as the bring branch
     * does. getPlayerExact needs the full name, so a prefix such as "Ste" finds no one.
     */
    private Player getPlayer(String name) {
        if (name.equals("*") || name.equals("**")) return null;
        return Bukkit.getPlayerExact(name);
    }

    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {

        // The pattern binds the sender as p. The console and command blocks get a message and
        // true, which keeps Bukkit from also printing the usage text.
        if (!(sender instanceof Player p)) {
            sender.sendMessage(ChatColor.RED + "You must be In-game player to use that command!");
            return true;
        }

        // Dispatch uses cmd.getName(), so an alias still reaches the right branch. The typed label
        // only appears in usage messages.
        String name = cmd.getName().toLowerCase();

        // tps

        if (name.equals("tps")) {
            double[] tps = Bukkit.getTPS();
            // The first reported average is capped at 20, so a reading of 20.03 shows as 20.00,
            // and lower values pass through unchanged.
            double t = Math.min(tps[0], 20);
            p.sendMessage(ChatColor.GREEN + "Server TPS: " + ChatColor.WHITE + String.format("%.2f", t));
            return true;
        }

        // random

        if (name.equals("random")) {

            // Either the specific node or the wildcard node is enough.
            if (!p.hasPermission("2k2pb.random") && !p.hasPermission("2k2pb.*")) {
                p.sendMessage(ChatColor.RED + "You are lacking the permission node: 2k2pb.random");
                return true;
            }

            if (args.length < 1) {
                p.sendMessage(ChatColor.YELLOW + "Usage:");
                p.sendMessage(ChatColor.GRAY + " /random int <from> <to>");
                p.sendMessage(ChatColor.GRAY + " /random string <word1> <word2> ...");
                p.sendMessage(ChatColor.GRAY + " /random player");
                return true;
            }

            // The mode is lowercased, so "INT" and "int" both match. A fresh Random is made on
            // each call.
            String mode = args[0].toLowerCase();
            Random r = new Random();

            if (mode.equals("int")) {
                if (args.length != 3) {
                    p.sendMessage(ChatColor.RED + "Usage: /random int <from> <to>");
                    return true;
                }
                try {
                    int a = Integer.parseInt(args[1]);
                    int b = Integer.parseInt(args[2]);

                    // Equal bounds are allowed: for 5 and 5 the width is 1, so the result is
                    // always 5.
                    if (a > b) {
                        p.sendMessage(ChatColor.RED + "The first number must be smaller than the second number.");
                        return true;
                    }

                    // The bounds are inclusive. For 1 and 6, nextLong(6) gives 0..5, so the result
                    // is 1..6. The width is taken as a long, so wide bounds do not overflow.
                    int result = (int) (a + r.nextLong((long) b - a + 1));

                    // The result is shown to every online player, including the sender, before the
                    // separate log line goes to permission holders.
                    Bukkit.broadcastMessage(
                            ChatColor.GOLD + "" + ChatColor.BOLD + "Random ➡ "
                                    + ChatColor.RESET + ChatColor.YELLOW + result
                    );

                    for (Player admin : Bukkit.getOnlinePlayers()) {
                        if (admin.hasPermission("2k2pb.random.logreceiver")) {
                            admin.sendMessage(
                                    ChatColor.DARK_GRAY + "[Random-Log] " +
                                            ChatColor.GRAY + p.getName() +
                                            " used /random int → " + ChatColor.YELLOW + result
                            );
                        }
                    }

                } catch (NumberFormatException e) {
                    // Non-numeric input and values outside the int range, such as "3000000000",
                    // both land here.
                    p.sendMessage(ChatColor.RED + "Numbers must be integers!");
                }
                return true;
            }

            if (mode.equals("string")) {
                if (args.length < 2) {
                    p.sendMessage(ChatColor.RED + "Usage: /random string <word1> <word2> ...");
                    return true;
                }

                // A single word is the only candidate, so it is broadcast without a random draw.
                if (args.length == 2) {
                    String chosen = args[1];
                    Bukkit.broadcastMessage(ChatColor.GOLD + "" + ChatColor.BOLD + 
                            "Random ➡ " + ChatColor.RESET + ChatColor.YELLOW + args[1]);
                    
                    for (Player admin : Bukkit.getOnlinePlayers()) {
                        if (admin.hasPermission("2k2pb.random.logreceiver")) {
                            admin.sendMessage(ChatColor.DARK_GRAY + "[Random-Log] " +
                                    ChatColor.GRAY + p.getName() +
                                    " used /random string → " + ChatColor.YELLOW + chosen);
                        }
                    }
                    return true;
                }

                // nextInt(args.length - 1) yields 0 to length-2, and adding 1 skips the mode word
                // in args[0]. For "/random string a b c", length is 4, so nextInt(3) gives 0..2
                // and the index is 1..3. A repeated word gets a proportionally higher chance.
                int index = 1 + r.nextInt(args.length - 1);
                String chosen = args[index];

                Bukkit.broadcastMessage(ChatColor.GOLD + "" + ChatColor.BOLD +
                        "Random ➡ " + ChatColor.RESET + ChatColor.YELLOW + chosen);

                for (Player admin : Bukkit.getOnlinePlayers()) {
                    if (admin.hasPermission("2k2pb.random.logreceiver")) {
                        admin.sendMessage(ChatColor.DARK_GRAY + "[Random-Log] " +
                                ChatColor.GRAY + p.getName() +
                                " used /random string → " + ChatColor.YELLOW + chosen);
                    }
                }

                return true;
            }

            if (mode.equals("player")) {
                // The snapshot includes the sender, who can therefore be picked.
                Player[] list = Bukkit.getOnlinePlayers().toArray(new Player[0]);
                if (list.length == 0) {
                    p.sendMessage(ChatColor.RED + "No players online!");
                    return true;
                }
                Player chosen = list[r.nextInt(list.length)];

                Bukkit.broadcastMessage(ChatColor.GOLD + "" + ChatColor.BOLD +
                        "Random ➡ " + ChatColor.RESET + ChatColor.YELLOW + chosen.getName());

                for (Player admin : Bukkit.getOnlinePlayers()) {
                    if (admin.hasPermission("2k2pb.random.logreceiver")) {
                        admin.sendMessage(ChatColor.DARK_GRAY + "[Random-Log] " +
                                ChatColor.GRAY + p.getName() +
                                " used /random player → " + ChatColor.YELLOW + chosen.getName());
                    }
                }

                return true;
            }

            p.sendMessage(ChatColor.RED + "Invalid random type!");
            p.sendMessage(ChatColor.GRAY + "Types: int, string, player");
            return true;
        }

        // bring bringto

        if (name.equals("bring") || name.equals("bringto")) {
            if (!p.hasPermission("2k2pb.bring") && !p.hasPermission("2k2pb.*")) {
                p.sendMessage(ChatColor.RED + "You are lacking the permission node: 2k2pb.bring!");
                return true;
            }
            if (args.length < 1) {
                p.sendMessage(ChatColor.YELLOW + "Usage: /" + label + " <player>");
                return true;
            }

            // Wildcards are handled here, before getPlayer, which would turn them into null. The
            // loop skips the sender by reference, and everyone else is moved to the sender's
            // current location.
            if (args[0].equals("*") || args[0].equals("**")) {
                for (Player t : Bukkit.getOnlinePlayers()) {
                    if (t != p) t.teleport(p.getLocation());
                }
                p.sendMessage(ChatColor.GREEN + "Brough everyone to you!");
                return true;
            }

            Player target = getPlayer(args[0]);
            if (target == null) {
                p.sendMessage(ChatColor.RED + "Can't find that player!");
                return true;
            }
            
            // Naming yourself is refused rather than teleporting you onto your own spot.
            if (target.equals(p)) {
                p.sendMessage(ChatColor.RED + "You cannot bring yourself!");
                return true;
            }
            
            target.teleport(p.getLocation());
            p.sendMessage(ChatColor.GREEN + "Brough " + target.getName() + " to you!");
            return true;
        }

        // to / tpto

        if (name.equals("to") || name.equals("tpto")) {
            if (!p.hasPermission("2k2pb.to") && !p.hasPermission("2k2pb.*")) {
                p.sendMessage(ChatColor.RED + "You are lacking the permission node: 2k2pb.to!");
                return true;
            }
            if (args.length < 1) {
                p.sendMessage(ChatColor.YELLOW + "Usage: /" + label + " <player>");
                return true;
            }

            // Unlike bring, this branch has no wildcard case, so "*" goes through getPlayer,
            // returns null and reports that the player can't be found.
            Player target = getPlayer(args[0]);
            if (target == null) {
                p.sendMessage(ChatColor.RED + "Can't find that player!");
                return true;
            }
            if (target.equals(p)) {
                p.sendMessage(ChatColor.RED + "You cannot teleport to yourself!");
                return true;
            }

            p.teleport(target.getLocation());
            p.sendMessage(ChatColor.GREEN + "You had been teleported to " + target.getName() + "!");
            return true;
        }

        // bringall & bringallto

        if (name.equals("bringall") || name.equals("bringallto")) {
            if (!p.hasPermission("2k2pb.all") && !p.hasPermission("2k2pb.*")) {
                p.sendMessage(ChatColor.RED + "You are lacking the permission node: 2k2pb.all!");
                return true;
            }
            // No argument is needed, and any given arguments are ignored.
            for (Player t : Bukkit.getOnlinePlayers()) {
                if (t != p) t.teleport(p.getLocation());
            }
            p.sendMessage(ChatColor.GREEN + "Brought everyone to you!");
            return true;
        }

        // tpallto & allto

        if (name.equals("tpallto") || name.equals("allto")) {
            if (!p.hasPermission("2k2pb.all") && !p.hasPermission("2k2pb.*")) {
                p.sendMessage(ChatColor.RED + "You are lacking the permission node: 2k2pb.all!");
                return true;
            }
            if (args.length < 1) {
                p.sendMessage(ChatColor.YELLOW + "Usage: /" + label + " <player>");
                return true;
            }

            Player target = getPlayer(args[0]);
            if (target == null) {
                p.sendMessage(ChatColor.RED + "Can't find that player!");
                return true;
            }

            // Every online player is moved to the target's location, including the target and the
            // sender. The location is read again on each iteration.
            for (Player t : Bukkit.getOnlinePlayers()) {
                t.teleport(target.getLocation());
            }

            p.sendMessage(ChatColor.GREEN + "Brought everyone to " + target.getName() + "!");
            return true;
        }

        // Returning false makes Bukkit print the usage from the plugin descriptor. That happens
        // only for a command name none of the branches handle.
        return false;
    }
}
