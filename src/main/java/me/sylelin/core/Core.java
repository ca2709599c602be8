/*
 * Plugin entry point. On enable it notes whether a plugin registered under a fixed name is loaded,
 * writes example and default item files, loads custom items, and groups them by Material. It
 * builds and serves a resource pack only when that plugin is absent, then wires the command
 * executors. The same detection flag decides whether the pack server starts here and whether
 * onDisable stops it, and it is also handed to the admin handler. The getters expose the handler,
 * the pack host and the flag to other code.
 */
package me.sylelin.core;

import java.io.File;
import java.util.List;
import java.util.Map;

import me.sylelin.core.item.ConfigLoader;
import me.sylelin.core.item.CustomItem;
import me.sylelin.core.item.ExampleGenerator;
import me.sylelin.core.item.ModelRegistry;
import me.sylelin.core.item.ResourcePackHost;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.plugin.java.JavaPlugin;

public class Core extends JavaPlugin {
    
    private ConfigLoader configLoader;
    private ResourcePackHost packHost;
    private AdminCommandHandler adminHandler;
    /**
     * Set once at the start of onEnable, before any other step reads it.
     */
    private boolean oraxenDetected = false;

    @Override
    public void onEnable() {
        // Check for Oraxen
        this.oraxenDetected = Bukkit.getPluginManager().getPlugin("Oraxen") != null;
        
        if (oraxenDetected) {
            getLogger().info("Oraxen detected! Disabling resource pack hosting to avoid conflicts.");
            getLogger().info("Custom items will still work via /2giveitem with custom model data.");
        }
        
        // Generate example files if needed
        ExampleGenerator exampleGen = new ExampleGenerator(this);
        // Runs before the item config is loaded further down.
        exampleGen.generateIfMissing();
        
        // Save the default customitem.yml if it is missing
        File customItemFile = new File(getDataFolder(), "customitem.yml");
        if (!customItemFile.exists()) {
            // With false, saveResource copies the bundled file without overwriting. The exists
            // test limits the info line to the run that creates it.
            saveResource("customitem.yml", false);
            getLogger().info("Created customitem.yml with example items.");
        }
        
        // Initialize core components
        configLoader = new ConfigLoader(this);
        // This map feeds both the registry and the pack builder.
        Map<String, CustomItem> items = configLoader.load();
        ModelRegistry registryBuilder = new ModelRegistry();
        // Here the grouped registry is only used for its size in the log line below.
        Map<Material, List<CustomItem>> registry = registryBuilder.build(items);
        
        getLogger().info("Loaded custom items: " + items.size());
        getLogger().info("Registry groups: " + registry.size());
        
        // Only build and host resource pack if Oraxen is not present
        packHost = new ResourcePackHost(this);
        
        if (!oraxenDetected) {
            boolean packBuilt = packHost.buildResourcePack(items);
            if (packBuilt) {
                // The server starts only after a successful build. A failed build leaves it
                // stopped and logs a warning.
                packHost.startServer();
                getLogger().info("Resource pack server started.");
            } else {
                getLogger().warning("Resource pack build failed. Check item_texture and item_model folders.");
            }
        } else {
            getLogger().info("Resource pack hosting skipped (Oraxen handles resource packs).");
        }
        
        // Create admin command handler
        adminHandler = new AdminCommandHandler(this, configLoader, packHost, oraxenDetected);
        
        // Poll system
        PollSystem pollSystem = new PollSystem(this);
        // One PollSystem instance serves as executor for all four poll commands. The tab completer
        // for "poll" wraps that instance's manager.
        getCommand("poll").setExecutor(pollSystem);
        getCommand("poll").setTabCompleter(new PollSystem.PollCommand(pollSystem.getManager()));
        getCommand("createpoll").setExecutor(pollSystem);
        getCommand("closepoll").setExecutor(pollSystem);
        getCommand("unpoll").setExecutor(pollSystem);
        
        // Register admin commands
        getCommand("2k2pcp").setExecutor(adminHandler);
        // The admin handler is both executor and tab completer for all seven admin commands.
        getCommand("2k2pcp").setTabCompleter(adminHandler);
        
        getCommand("2enchant").setExecutor(adminHandler);      // Enchant item
        getCommand("2enchant").setTabCompleter(adminHandler);
        
        getCommand("2rename").setExecutor(adminHandler);       // Rename item
        getCommand("2rename").setTabCompleter(adminHandler);
        
        getCommand("2lore").setExecutor(adminHandler);         // Set lore
        getCommand("2lore").setTabCompleter(adminHandler);
        
        getCommand("2hide").setExecutor(adminHandler);         // Hide enchants
        getCommand("2hide").setTabCompleter(adminHandler);
        
        getCommand("2unhide").setExecutor(adminHandler);        // Unhide enchant
        getCommand("2unhide").setTabCompleter(adminHandler);
        
        getCommand("2giveitem").setExecutor(adminHandler);     // Give custom item
        getCommand("2giveitem").setTabCompleter(adminHandler);
        
        // Teleport and utility commands
        CommandHandler commandHandler = new CommandHandler(this);
        // One CommandHandler serves all ten names because it dispatches on the command name. Each
        // name must be declared in the plugin descriptor, since getCommand returns null otherwise
        // and setExecutor would throw.
        getCommand("bring").setExecutor(commandHandler);
        getCommand("bringto").setExecutor(commandHandler);
        getCommand("to").setExecutor(commandHandler);
        getCommand("tpto").setExecutor(commandHandler);
        getCommand("bringall").setExecutor(commandHandler);
        getCommand("bringallto").setExecutor(commandHandler);
        getCommand("tpallto").setExecutor(commandHandler);
        getCommand("allto").setExecutor(commandHandler);
        getCommand("tps").setExecutor(commandHandler);
        getCommand("random").setExecutor(commandHandler);
        
        getLogger().info("2K2P plugin v1.1 enabled!" + 
                (oraxenDetected ? " (Oraxen compatibility mode)" : ""));
    }

    @Override
    public void onDisable() {
        // The null check covers an enable that stopped before the host was assigned. The flag test
        // mirrors the condition under which the server could have been started.
        if (packHost != null && !oraxenDetected) {
            packHost.stopServer();
        }
        getLogger().info("2K2P plugin disabled.");
    }
    
    /**
     * Returns null until onEnable has assigned the handler.
     */
    public AdminCommandHandler getAdminHandler() {
        return adminHandler;
    }
    
    public ResourcePackHost getPackHost() {
        return packHost;
    }
    
    public boolean isOraxenDetected() {
        return oraxenDetected;
    }
}
