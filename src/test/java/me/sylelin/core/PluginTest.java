package me.sylelin.core;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.bukkit.Location;
import org.bukkit.inventory.meta.ItemMeta;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInPlayer;
import standin.StandInServer;

/** Loads the plug-in into the stand-in server as its plugins/ folder would, and drives it by console lines. */
abstract class PluginTest {
    @TempDir
    File dir;
    StandInServer server;
    Core core;

    File data() { return new File(dir, "plugins/2K2P"); }

    /** Enables the plug-in (after the stand-in Oraxen when asked), its pack served on a free port. */
    void enable(boolean oraxen) throws Exception {
        server = new StandInServer(dir, new PrintStream(OutputStream.nullOutputStream()));
        data().mkdirs();
        Files.writeString(new File(data(), "config.yml").toPath(), "pack-address: localhost\npack-port: 0\n");
        ClassLoader loader = getClass().getClassLoader();
        if (oraxen) {
            server.load(loader, new ByteArrayInputStream("name: Oraxen\nmain: standin.OraxenStandIn\n".getBytes(StandardCharsets.UTF_8)));
        }
        core = (Core) server.load(loader, loader.getResourceAsStream("plugin.yml"));
        server.enable();
    }

    @AfterEach
    void stop() {
        if (server != null) server.disable();
    }

    StandInPlayer join(String name) {
        return server.join(name, new Location(0, 64, 0));
    }

    StandInPlayer admin(String name) {
        StandInPlayer p = join(name);
        server.execute("op " + name);
        return p;
    }

    /** The player types the line (without the name); returns what the player received for it. */
    List<String> type(StandInPlayer p, String line) {
        int before = p.received().size();
        server.execute(p.getName() + " " + line);
        return List.copyOf(p.received().subList(before, p.received().size()));
    }

    String last(List<String> lines) {
        return lines.get(lines.size() - 1);
    }

    String last(StandInPlayer p) {
        return last(p.received());
    }

    ItemMeta hand(StandInPlayer p) {
        return p.getInventory().getItemInMainHand().getItemMeta();
    }

    void writeItems(String yaml) throws Exception {
        Files.writeString(new File(data(), "customitem.yml").toPath(), yaml);
    }
}
