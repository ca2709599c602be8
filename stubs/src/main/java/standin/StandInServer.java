// Stand-in for a Minecraft server, not the real one: a console server that loads the plug-in jars
// in ./plugins, ticks 20 times a second, lets players join and type commands, and prints what
// they receive. It has one world and no network for players.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.jar.JarFile;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;
import org.yaml.snakeyaml.Yaml;

public class StandInServer implements Server, BukkitScheduler {
    private final File folder;
    private final PrintStream out;
    private final List<String> printed = Collections.synchronizedList(new ArrayList<>());
    private final PluginManager pluginManager = new PluginManager();
    private final Map<String, PluginCommand> commands = new LinkedHashMap<>();
    private final Set<String> defaultNodes = new HashSet<>();
    private final Map<String, StandInPlayer> players = new LinkedHashMap<>();
    private final List<Task> tasks = new ArrayList<>();
    private final long[] tickTimes = new long[1200];
    private long currentTick;

    private final CommandSender console = new CommandSender() {
        @Override
        public void sendMessage(String message) { print(ChatColor.stripColor(message)); }

        @Override
        public boolean hasPermission(String node) { return true; }

        @Override
        public String getName() { return "CONSOLE"; }
    };

    /** A server whose plug-ins live in folder/plugins; everything it prints goes to out. */
    public StandInServer(File folder, PrintStream out) {
        this.folder = folder;
        this.out = out;
        Bukkit.setServer(this);
        Logger root = Logger.getLogger("");
        for (Handler h : root.getHandlers()) root.removeHandler(h);
        root.addHandler(new Handler() {
            @Override
            public void publish(LogRecord r) {
                print("[" + r.getLevel() + "] [" + r.getLoggerName() + "] " + r.getMessage());
                if (r.getThrown() != null) r.getThrown().printStackTrace(out);
            }

            @Override
            public void flush() { }

            @Override
            public void close() { }
        });
    }

    public static void main(String[] args) throws Exception {
        StandInServer server = new StandInServer(new File("."), System.out);
        server.loadPlugins();
        server.enable();
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) lines.add(line);
            } catch (Exception e) {
                e.printStackTrace();
            }
            lines.add("stop");
        });
        reader.setDaemon(true);
        reader.start();
        long next = System.nanoTime();
        while (true) {
            server.tick();
            for (String line; (line = lines.poll()) != null; ) {
                if (line.trim().equals("stop")) {
                    server.disable();
                    System.exit(0);
                }
                server.execute(line);
            }
            next += 50_000_000L;
            Thread.sleep(Math.max(0, (next - System.nanoTime()) / 1_000_000));
        }
    }

    /** Every line printed so far: player messages, console messages and log lines. */
    public List<String> printed() { return printed; }

    void print(String line) {
        printed.add(line);
        out.println(line);
    }

    public void loadPlugins() throws Exception {
        File[] jars = new File(folder, "plugins").listFiles((d, n) -> n.endsWith(".jar"));
        if (jars == null) return;
        // Plug-ins load in file-name order, and their depend and softdepend lists are not read,
        // while a real server orders loading by those lists.
        Arrays.sort(jars);
        for (File jar : jars) {
            // Each jar gets its own loader whose parent is the server's, so one plug-in cannot see
            // another's classes, unlike Bukkit, whose plug-in loaders can find classes of other
            // loaded plug-ins.
            ClassLoader loader = new URLClassLoader(new URL[] {jar.toURI().toURL()}, getClass().getClassLoader());
            try (JarFile file = new JarFile(jar); InputStream yml = file.getInputStream(file.getEntry("plugin.yml"))) {
                load(loader, yml);
            }
        }
    }

    /** Reads plugin.yml and creates the plug-in's main class from loader, without enabling it. */
    public JavaPlugin load(ClassLoader loader, InputStream pluginYml) throws ReflectiveOperationException {
        Map<?, ?> description = new Yaml().load(pluginYml);
        String name = String.valueOf(description.get("name"));
        Map<String, PluginCommand> declared = new LinkedHashMap<>();
        map(description.get("commands")).forEach((key, spec) -> {
            String command = String.valueOf(key).toLowerCase();
            // Only usage is read from a command's entry; aliases and the permission key are
            // ignored, so no alias works and no permission test runs before the executor, as
            // Bukkit would do.
            Object usage = map(spec).get("usage");
            declared.put(command, new PluginCommand(command, usage == null ? "/" + command : usage.toString()));
        });
        // A command of the same name from a later plug-in replaces the earlier one, where Bukkit
        // keeps both, reachable with the plug-in name as a prefix.
        commands.putAll(declared);
        map(description.get("permissions")).forEach((node, spec) -> {
            // Only default true counts; defaults such as op or not op are not handled, where
            // Bukkit gives not-op nodes to every player who is not an operator.
            if ("true".equals(String.valueOf(map(spec).get("default")))) defaultNodes.add(String.valueOf(node));
        });
        Class<?> main = Class.forName(String.valueOf(description.get("main")), true, loader);
        JavaPlugin plugin = (JavaPlugin) main.getDeclaredConstructor().newInstance();
        plugin.init(name, new File(folder, "plugins/" + name), declared);
        pluginManager.addPlugin(plugin);
        return plugin;
    }

    private static Map<?, ?> map(Object value) { return value instanceof Map<?, ?> m ? m : Map.of(); }

    public void enable() {
        for (Plugin p : pluginManager.getPlugins()) {
            Logger.getLogger(p.getName()).info("Enabling " + p.getName());
            try {
                ((JavaPlugin) p).onEnable();
            } catch (Throwable t) {
                Logger.getLogger(p.getName()).log(Level.SEVERE, "Error while enabling " + p.getName(), t);
            }
        }
    }

    public void disable() {
        List<Plugin> plugins = pluginManager.getPlugins();
        Collections.reverse(plugins);
        for (Plugin p : plugins) ((JavaPlugin) p).onDisable();
        tasks.clear();
    }

    boolean isDefaultNode(String node) { return defaultNodes.contains(node); }

    public StandInPlayer join(String name, Location at) {
        StandInPlayer player = new StandInPlayer(this, name, at);
        players.put(name.toLowerCase(), player);
        print(name + " joined the game");
        return player;
    }

    private StandInPlayer player(String name) {
        StandInPlayer player = players.get(name.toLowerCase());
        if (player == null) throw new IllegalArgumentException("No player named " + name + " is online.");
        return player;
    }

    /** Runs one console line (see README). */
    public void execute(String line) {
        String[] w = line.trim().split(" +");
        // What follows the slash, with its trailing space kept: tab completes an empty argument there.
        String typed = line.substring(line.indexOf('/') + 1);
        try {
            switch (w[0]) {
                case "join" -> join(w[1], w.length >= 5
                        ? new Location(Double.parseDouble(w[2]), Double.parseDouble(w[3]), Double.parseDouble(w[4]))
                        : new Location(0, 64, 0));
                case "op" -> player(w[1]).op = true;
                case "perm" -> player(w[1]).granted.add(w[2]);
                case "give" -> player(w[1]).getInventory().addItem(new ItemStack(Material.valueOf(w[2].toUpperCase()), 1));
                case "tab" -> print("[" + w[1] + "] tab: " + tab(player(w[1]), typed));
                case "inv" -> {
                    StandInPlayer p = player(w[1]);
                    for (int i = 0; i < p.getInventory().getSize(); i++) {
                        if (p.getInventory().getItem(i) != null) print("[" + p.getName() + "] slot " + i + ": " + p.getInventory().getItem(i).toString().replace(ChatColor.COLOR_CHAR, '&'));
                    }
                }
                case "list" -> players.values().forEach(p -> print(p.getName() + " at " + p.getLocation()));
                default -> {
                    if (w.length > 1 && w[1].startsWith("/") && players.containsKey(w[0].toLowerCase())) {
                        dispatch(player(w[0]), typed);
                    } else if (!w[0].isEmpty()) {
                        dispatch(console, line.trim().replaceFirst("^/", ""));
                    }
                }
            }
        } catch (RuntimeException e) {
            print("Cannot run '" + line + "': " + e);
        }
    }

    /** Runs a command line typed without its slash, as a player's chat or the console would. */
    public void dispatch(CommandSender sender, String commandLine) {
        String[] parts = commandLine.split(" ");
        PluginCommand command = commands.get(parts[0].toLowerCase());
        if (command == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return;
        }
        String[] args = Arrays.copyOfRange(parts, 1, parts.length);
        try {
            if (command.getExecutor() == null || !command.getExecutor().onCommand(sender, command, parts[0], args)) {
                for (String usage : command.getUsage().replace("<command>", parts[0]).split("\n")) sender.sendMessage(usage);
            }
        } catch (RuntimeException e) {
            sender.sendMessage(ChatColor.RED + "An internal error occurred while attempting to perform this command");
            Logger.getLogger("Server").log(Level.SEVERE, "Command exception: /" + commandLine, e);
        }
    }

    /** What tab completion offers for the last argument of a command line typed without its slash. */
    public List<String> tab(CommandSender sender, String commandLine) {
        String[] parts = commandLine.split(" ", -1);
        PluginCommand command = commands.get(parts[0].toLowerCase());
        if (command == null || command.getTabCompleter() == null || parts.length < 2) return List.of();
        return command.getTabCompleter().onTabComplete(sender, command, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
    }

    public CommandSender getConsole() { return console; }

    /** Runs one tick: the scheduled tasks that are due. */
    public void tick() {
        currentTick++;
        tickTimes[(int) (currentTick % tickTimes.length)] = System.nanoTime();
        List<Task> due = tasks.stream().filter(t -> t.at <= currentTick).toList();
        tasks.removeAll(due);
        for (Task t : due) {
            if (!t.cancelled) t.run.run();
        }
    }

    @Override
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        // The plugin argument is not checked, unlike Bukkit, which throws for a null or disabled
        // plug-in.
        Task t = new Task(currentTick + Math.max(1, delay), task);
        tasks.add(t);
        return t;
    }

    private static final class Task implements BukkitTask {
        final long at;
        final Runnable run;
        boolean cancelled;

        Task(long at, Runnable run) {
            this.at = at;
            this.run = run;
        }

        @Override
        public void cancel() { cancelled = true; }
    }

    /** Ticks per second over the last minute of ticks, the same figure for all three windows. */
    @Override
    public double[] getTPS() {
        int n = (int) Math.min(currentTick, tickTimes.length) - 1;
        if (n < 1) return new double[] {20, 20, 20};
        long newest = tickTimes[(int) (currentTick % tickTimes.length)];
        long oldest = tickTimes[(int) ((currentTick - n) % tickTimes.length)];
        double tps = n * 1e9 / Math.max(1, newest - oldest);
        return new double[] {tps, tps, tps};
    }

    @Override
    public PluginManager getPluginManager() { return pluginManager; }

    @Override
    public Player getPlayerExact(String name) { return players.get(name.toLowerCase()); }

    /**
     * A snapshot of the moment, where Bukkit returns a live unmodifiable view.
     */
    @Override
    public Collection<? extends Player> getOnlinePlayers() { return List.copyOf(players.values()); }

    @Override
    public int broadcastMessage(String message) {
        players.values().forEach(p -> p.sendMessage(message));
        console.sendMessage(message);
        return players.size();
    }

    @Override
    public BukkitScheduler getScheduler() { return this; }
}
