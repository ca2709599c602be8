/*
 * Runs one server-wide chat poll at a time. A single PollManager holds at most one Poll, and the
 * four commands (createpoll, poll, closepoll, unpoll) share that manager through the dispatcher at
 * the bottom. A poll is built from quoted title and option text plus an unquoted duration, then
 * broadcast with clickable vote buttons. It ends either when its scheduled task fires or when
 * closepoll cancels it; both paths broadcast the tally and clear the manager's slot. Poll keeps
 * per-option counts and which option each player picked, so a vote can be withdrawn and cast
 * again.
 */
package me.sylelin.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

/**
 * Acts as the single executor for all four poll commands and holds the one PollManager they share.
 */
public class PollSystem implements CommandExecutor {
    private final PollManager manager;

    public PollManager getManager() {
        return this.manager;
    }

    public PollSystem(JavaPlugin plugin) {
        this.manager = new PollManager(plugin);
    }

    /**
     * Owns the one active poll slot, where null means no poll is running. A new poll can start
     * only after the timer or closePoll clears the slot.
     */
    public static class PollManager {
        private final JavaPlugin plugin;
        private Poll currentPoll = null;

        public PollManager(JavaPlugin plugin) {
            this.plugin = plugin;
        }

        public boolean hasActivePoll() {
            return currentPoll != null;
        }

        public Poll getActivePoll() {
            return currentPoll;
        }

        /**
         * Returns false without touching the running poll when one exists. The finish callback
         * clears the slot when the timer ends the poll, so a later createPoll succeeds.
         */
        public boolean createPoll(Poll poll) {
            if (currentPoll != null) return false;
            currentPoll = poll;
            poll.startCountdown(plugin, () -> currentPoll = null);
            return true;
        }

        /**
         * Does nothing when no poll is active. The slot is cleared here because forceClose cancels
         * the timer whose callback would otherwise clear it.
         */
        public void closePoll(Player closedBy) {
            if (currentPoll == null) return;
            currentPoll.forceClose(closedBy);
            currentPoll = null;
        }
    }

    /**
     * Holds one poll's options and tallies. votes, voted and playerVotes change together in vote
     * and unvote, so a player in voted has one recorded option and one unit in that option's
     * count.
     */
    public static class Poll {
        private final String title;
        private final List<String> options;
        /**
         * Keyed by option in the order given, so results list options as created. A repeated
         * option collapses into one key, while options keeps every entry for the broadcast.
         */
        private final Map<String, Integer> votes = new LinkedHashMap<>();
        private final Set<UUID> voted = new HashSet<>();
        private final Map<UUID, String> playerVotes = new HashMap<>();
        private final int duration;
        private BukkitTask task;

        public Poll(String title, List<String> opts, int seconds) {
            this.title = title;
            // List.copyOf makes an unmodifiable copy, so later changes to the caller's list do not
            // reach the poll; it throws on null elements.
            this.options = List.copyOf(opts);
            this.duration = seconds;
            for (String o : options) {
                votes.put(o, 0);
            }
        }

        /**
         * Broadcasts the poll, then schedules the timed end. Duration is in seconds and the
         * scheduler counts ticks at 20 per second, so a 30-second poll ends after 600 ticks. The
         * stored task lets forceClose cancel it.
         */
        public void startCountdown(JavaPlugin plugin, Runnable onFinish) {
            sendPollCreatedBroadcast(plugin);
            task = Bukkit.getScheduler().runTaskLater(plugin, () -> {
                sendFinalResult(false, null);
                onFinish.run();
            }, duration * 20L);
        }

        /**
         * Cancelling first stops the scheduled end from running later. That run would broadcast a
         * second result and run onFinish, clearing whatever poll then occupies the manager's slot.
         */
        public void forceClose(Player player) {
            if (task != null) task.cancel();
            sendFinalResult(true, player);
        }

        /**
         * Returns false without any change for a player who already voted or an option not in
         * votes. Otherwise it records the choice and adds one to that option's count.
         */
        public boolean vote(Player p, String option) {
            if (voted.contains(p.getUniqueId())) return false;
            if (!votes.containsKey(option)) return false;
            voted.add(p.getUniqueId());
            playerVotes.put(p.getUniqueId(), option);
            votes.put(option, votes.get(option) + 1);
            return true;    
        }

        /**
         * Looks up the recorded option so it takes back exactly the one count this player added,
         * then forgets the player so vote accepts them again. Returns false for a player with no
         * recorded vote.
         */
        public boolean unvote(Player p) {
            UUID id = p.getUniqueId();
            if (!playerVotes.containsKey(id)) return false;
            String option = playerVotes.get(id);
            votes.put(option, votes.get(option) - 1);
            voted.remove(id);
            playerVotes.remove(id);
            return true;
        }

        public boolean hasOption(String option) {
            return votes.containsKey(option);
        }

        public boolean hasVoted(UUID uuid) {
            return voted.contains(uuid);
        }

        /**
         * Returns the live key view of votes rather than a copy; callers in this file only read
         * it.
         */
        public Set<String> optionSet() {
            return votes.keySet();
        }

        /**
         * Sends each option line to every online player as components, so the green [poll] tag is
         * clickable. Clicking runs /poll with the escaped option, so a multi-word option arrives
         * quoted.
         */
        private void sendPollCreatedBroadcast(Plugin plugin) {
            Bukkit.broadcastMessage(ChatColor.GOLD + "" + ChatColor.BOLD + "POLL ➡ " + ChatColor.YELLOW + title);
            Bukkit.broadcastMessage(ChatColor.YELLOW + "---------------------------");
            for (String op : options) {
                TextComponent line = new TextComponent("  - " + op + " ");
                TextComponent clickable = new TextComponent(ChatColor.GREEN + "[poll]");
                clickable.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/poll " + escape(op)));
                for (Player p : Bukkit.getOnlinePlayers()) {
                    p.spigot().sendMessage(line, clickable);
                }
            }
            Bukkit.broadcastMessage(ChatColor.YELLOW + "---------------------------");
            Bukkit.broadcastMessage("Poll will end after " + duration + " second(s)");
        }

        /**
         * On a forced close the header names the closing player, or Console when closedBy is null.
         * When the timer ended the poll it reads Result: instead. Counts follow in option order.
         */
        public void sendFinalResult(boolean forced, Player closedBy) {
            Bukkit.broadcastMessage(ChatColor.GOLD + "" + ChatColor.BOLD + "POLL ➡ " +
                (forced ? "Poll has been closed by " + (closedBy != null ? closedBy.getName() : "Console") + "." : "Result:"));
            Bukkit.broadcastMessage(ChatColor.YELLOW + "---------------------------");
            for (String key : votes.keySet()) {
                Bukkit.broadcastMessage("  - " + ChatColor.AQUA + key + ChatColor.WHITE + ": " + votes.get(key));
            }
            Bukkit.broadcastMessage(ChatColor.YELLOW + "---------------------------");
        }

        /**
         * Wraps the option in quotes and escapes backslashes and quotes. For example, a b becomes
         * "a b". PollCommand strips the outer quotes and the escapes again.
         */
        private static String escape(String s) {
            // Backslashes are doubled before quotes are escaped, so the backslashes added for
            // quotes are not doubled again: say "hi" becomes "say \"hi\"".
            s = s.replace("\\", "\\\\").replace("\"", "\\\"");
            return "\"" + s + "\"";
        }
    }

    /**
     * Parses a quoted title, quoted options and an unquoted duration from the arguments, then
     * hands a new Poll to the manager.
     */
    public static class CreatePollCommand implements CommandExecutor {
        private final PollManager manager;

        public CreatePollCommand(PollManager m) {
            this.manager = m;
        }

        @Override
        public boolean onCommand(CommandSender s, Command cmd, String lbl, String[] args) {
            // Either the specific node or the wildcard node grants access.
            if (!(s.hasPermission("2k2pb.poll.createpoll")) && !(s.hasPermission("2k2pb.poll.*"))) {
                s.sendMessage(ChatColor.RED + "You are lacking the permission node: 2k2pb.poll.createpoll!");
                return true;
            }

            if (manager.hasActivePoll()) {
                s.sendMessage(ChatColor.RED + "A poll is already active. Use /closepoll if you want to create a new poll.");
                return true;
            }
            // Bukkit splits arguments at spaces, so this counts words rather than quoted pieces;
            // the real checks on title, duration and options follow.
            if (args.length < 3) {
                s.sendMessage(ChatColor.YELLOW + "Usage: /createpoll \"title\" <duration> \"opt1\" \"opt2\" ... with the \" \"");
                return true;
            }
            // Rejoining with single spaces lets a quoted piece span several arguments.
            String raw = String.join(" ", args);
            // Each pair of quotes with at least one character between them yields one piece, in
            // order; the first piece is the title and the rest are options.
            Pattern quoted = Pattern.compile("\"([^\"]+)\"");
            Matcher m = quoted.matcher(raw);
            List<String> q = new ArrayList<>();
            while (m.find()) q.add(m.group(1));
            if (q.size() < 1) {
                s.sendMessage(ChatColor.RED + "Missing title.");
                return true;
            }

            // duration is the first unquoted numeric token
            int duration = -1;

            // The scan flips inQuotes at each quote character and collects only characters outside
            // quotes, ending a token at each unquoted space. For "Best food" 30 "Pizza" "Tacos"
            // the quoted text is skipped and the token 30 ends at the next space. It parses, so
            // the loop stops with duration 30.
            boolean inQuotes = false;
            StringBuilder currentToken = new StringBuilder();

            for (int i = 0; i < raw.length(); i++) {
                char c = raw.charAt(i);
                if (c == '"') {
                    inQuotes = !inQuotes;
                    if (!inQuotes) {
                        // end quoted token ignored (it was quoted)
                        if (currentToken.length() > 0) {
                            // Drops unquoted characters that ran straight into a quote, such as x
                            // in x"a", so they never join the next token.
                            currentToken.setLength(0);
                        }
                    }
                } else if (c == ' ' && !inQuotes) {
                    // token boundary; check if the finished unquoted token is numeric
                    if (currentToken.length() > 0) {
                        String tok = currentToken.toString();
                        try {
                            // A token too large for an int also throws NumberFormatException and
                            // is treated as plain text.
                            duration = Integer.parseInt(tok);
                            break; // stop — we found the numeric token
                        } catch (NumberFormatException ignored) {
                            // not numeric - continue
                            currentToken.setLength(0);
                        }
                    }
                } else {
                    if (!inQuotes) currentToken.append(c);
                }
            }
            // Covers a duration written as the last argument, which has no trailing space to end
            // it.
            if (duration == -1 && currentToken.length() > 0) {
                // last token might be the numeric duration
                try { duration = Integer.parseInt(currentToken.toString()); } catch (NumberFormatException ignored) {}
            }

            // Also rejects the -1 left when no numeric token was found, and any negative number.
            if (duration < 5) {
                s.sendMessage(ChatColor.RED + "Duration must be at least 5 seconds.");
                return true;
            }

            String title = q.get(0);
            List<String> opts = new ArrayList<>();
            if (q.size() > 1) opts.addAll(q.subList(1, q.size()));

            // Counts distinct options, so "a" "a" is refused. "a" "b" "a" passes: the broadcast
            // shows the repeat, but the tally holds one entry per distinct option.
            if (new HashSet<>(opts).size() < 2) {
                s.sendMessage(ChatColor.RED + "Poll must have at least 2 options.");
                return true;
            }

            Poll poll = new Poll(title, opts, duration);
            boolean ok = manager.createPoll(poll);
            // createPoll fails only when a poll is already active, which the earlier check rules
            // out within this call.
            if (!ok) {
                s.sendMessage(ChatColor.RED + "Cannot create poll (for some reason).");
                return true;
            }

            s.sendMessage(ChatColor.GREEN + "Poll created.");
            return true;
        }
    }

    /**
     * Casts a vote for the calling player and offers the active poll's options for tab completion.
     */
    public static class PollCommand implements CommandExecutor, TabCompleter {
        private final PollManager manager;
        
        public PollCommand(PollManager m) {
            this.manager = m;
        }

        @Override
        public boolean onCommand(CommandSender s, Command c, String lbl, String[] args) {
            if (!(s instanceof Player p)) {
                s.sendMessage("Only players can vote.");
                return true;
            }
            if (!manager.hasActivePoll()) {
                s.sendMessage("There is currently no polls open.");
                return true;
            }
            Poll poll = manager.getActivePoll();

            if (args.length < 1) {
                s.sendMessage(ChatColor.YELLOW + "Usage: /poll <option>");
                return true;
            }

            // Joining with spaces lets a multi-word option be typed without quotes. Quotes added
            // and escapes added by tab completion or the click event are removed below.
            String option = String.join(" ", args);
            if (option.startsWith("\"") && option.endsWith("\"")) {
                // The click event's /poll "a b" arrives as two arguments, joins to "a b" and
                // becomes a b; a \" inside becomes a bare quote.
                option = option.substring(1, option.length() - 1).replaceAll("\\\\([\\\\\"])", "$1");
            }

            if (!poll.hasOption(option)) {
                s.sendMessage(ChatColor.RED + "Invalid option.");
                return true;
            }

            // Checked before vote so the player gets this message; vote would otherwise just
            // return false.
            if (poll.hasVoted(p.getUniqueId())) {
                s.sendMessage(ChatColor.RED + "You have already voted in this poll. Use /unpoll if you want to change your poll.");
                return true;
            }

            if (poll.vote(p, option)) {
                s.sendMessage(ChatColor.GOLD + "POLL ➡ " + ChatColor.RESET + "you polled \"" + option + "\"!");
            }
            return true;
        }

          // tab completer
        @Override
        public List<String> onTabComplete(CommandSender s, Command c, String a, String[] args) {
            if (!manager.hasActivePoll()) return Collections.emptyList();
            Poll poll = manager.getActivePoll();
            // Completes only the first argument, matching options by case-insensitive prefix.
            // Options containing a space are offered quoted and escaped, so the completed text
            // survives the unquoting in onCommand.
            if (args.length == 1) {
                String prefix = args[0].toLowerCase();
                return poll.optionSet().stream()
                    .filter(o -> o.toLowerCase().startsWith(prefix))
                    .map(o -> o.contains(" ") ? Poll.escape(o) : o)
                    .collect(Collectors.toList());
            }
            return Collections.emptyList();
        }
    }

     /**
      * Ends the active poll early for a sender holding the closepoll, wildcard or admin node.
      */
     public static class ClosePollCommand implements CommandExecutor {
        private final PollManager manager;

        public ClosePollCommand(PollManager m) { this.manager = m; }

        @Override
        public boolean onCommand(CommandSender s, Command cmd, String lbl, String[] args) {
            if (!(s.hasPermission("2k2pb.poll.closepoll")) && !(s.hasPermission("2k2pb.poll.*")) && !(s.hasPermission("2k2pb.poll.admin"))) {
                s.sendMessage(ChatColor.RED + "You are lacking the permission node: 2k2pb.poll.closepoll!");
                return true;
            }
            if (!manager.hasActivePoll()) {
                s.sendMessage(ChatColor.RED + "No poll to close.");
                return true;
            }
            // Console and other non-player senders pass null, which the result header shows as
            // Console.
            Player p = (s instanceof Player) ? (Player) s : null;
            manager.closePoll(p);
            return true;
        }
    }

    /**
     * Withdraws the calling player's vote so they can vote again with /poll.
     */
    public static class UnpollCommand implements CommandExecutor {
        private final PollManager manager;

        public UnpollCommand(PollManager m) { this.manager = m; }

        @Override
        public boolean onCommand(CommandSender s, Command cmd, String lbl, String[] args) {
            if (!(s instanceof Player p)) {
                s.sendMessage("Only players can unpoll.");
                return true;
            }
            if (!(p.hasPermission("2k2pb.poll.unpoll")) && !(p.hasPermission("2k2pb.poll.*"))) {
                p.sendMessage(ChatColor.RED + "You are lacking the permission node: 2k2pb.poll.unpoll!");
                return true;
            }
            if (!manager.hasActivePoll()) {
                s.sendMessage(ChatColor.RED + "There is currently no active poll.");
                return true;
            }
            Poll poll = manager.getActivePoll();
            if (poll.unvote(p)) {
                s.sendMessage(ChatColor.YELLOW + "Your vote has been removed.");
            } else {
                s.sendMessage(ChatColor.RED + "You haven't voted in this poll.");
            }
            return true;
        }
    }

    @Override
    public boolean onCommand(CommandSender s, Command cmd, String lbl, String[] args) {
        // Matches on the lowercased command name and builds a fresh handler for each call. The
        // handlers keep no state beyond the shared manager, so nothing is lost. Every path returns
        // true, so Bukkit never prints the command's usage text.
        switch (cmd.getName().toLowerCase()) {
            case "createpoll":
                return new CreatePollCommand(manager).onCommand(s, cmd, lbl, args);
            case "poll":
                return new PollCommand(manager).onCommand(s, cmd, lbl, args);
            case "closepoll":
                return new ClosePollCommand(manager).onCommand(s, cmd, lbl, args);
            case "unpoll":
                return new UnpollCommand(manager).onCommand(s, cmd, lbl, args);
        }
        s.sendMessage(ChatColor.RED + "Unknown poll command.");
        return true;
    }
}
