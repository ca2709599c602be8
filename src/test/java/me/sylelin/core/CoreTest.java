/*
 * Checks enabling end to end: default files written into the data folder, the exact pack contents,
 * the HTTP download and its hash, command registration, config and pack reloads, and how a failed
 * build is handled. The helpers reopen resourcepack.zip on every call, so they always see the
 * latest file. get() throws IOException both for a 404 and for a refused connection.
 */
package me.sylelin.core;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.Test;

import standin.StandInPlayer;

class CoreTest extends PluginTest {
    /**
     * Every one of these commands must have an executor after enable.
     */
    static final List<String> COMMANDS = List.of("poll", "createpoll", "closepoll", "unpoll", "2k2pcp", "2enchant",
            "2rename", "2lore", "2hide", "2unhide", "2giveitem", "bring", "bringto", "to", "tpto", "bringall",
            "bringallto", "tpallto", "allto", "tps", "random");

    /**
     * openStream throws an IOException when the HTTP status is an error, such as 404.
     */
    static byte[] get(String url) throws IOException {
        try (InputStream in = URI.create(url).toURL().openStream()) {
            return in.readAllBytes();
        }
    }

    Set<String> entries() throws IOException {
        try (ZipFile zip = new ZipFile(new File(data(), "resourcepack.zip"))) {
            return zip.stream().map(e -> e.getName()).collect(Collectors.toSet());
        }
    }

    String entry(String name) throws IOException {
        try (ZipFile zip = new ZipFile(new File(data(), "resourcepack.zip"))) {
            return new String(zip.getInputStream(zip.getEntry(name)).readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    void enableWritesFilesBuildsPackServesItAndRegistersCommands() throws Exception {
        enable(false);
        // Enabling writes the example textures, the sword's model file and customitem.yml.
        for (String f : List.of("item_texture/example_sword.png", "item_texture/example_gem.png",
                "item_model/example_sword.json", "customitem.yml")) {
            assertTrue(new File(data(), f).isFile(), f);
        }
        // Exactly seven entries: pack.mcmeta, two textures, two item models and one vanilla
        // override file for each base material.
        assertEquals(Set.of("pack.mcmeta", "assets/2k2p/textures/item/example_sword.png",
                "assets/2k2p/textures/item/example_gem.png", "assets/2k2p/models/example_sword.json",
                "assets/2k2p/models/example_gem.json", "assets/minecraft/models/item/diamond_sword.json",
                "assets/minecraft/models/item/emerald.json"), entries());
        assertTrue(entry("pack.mcmeta").contains("\"pack_format\":34"));
        // The sword model comes from its own file (the handheld parent); the gem model is
        // generated from its texture.
        assertTrue(entry("assets/2k2p/models/example_sword.json").contains("minecraft:item/handheld"));
        assertTrue(entry("assets/2k2p/models/example_gem.json").contains("\"layer0\":\"2k2p:item/example_gem\""));
        assertTrue(entry("assets/minecraft/models/item/emerald.json").contains(
                "\"layer0\":\"minecraft:item/emerald\"},\"overrides\":[{\"predicate\":{\"custom_model_data\":2},\"model\":\"2k2p:example_gem\"}]"));
        for (String c : COMMANDS) assertNotNull(core.getCommand(c).getExecutor(), c);
        assertTrue(server.printed().contains("[INFO] [2K2P] Loaded custom items: 2"));

        String url = core.getPackHost().getPackUrl();
        // The URL was taken before disabling. After disable the HTTP server is stopped, so the
        // download fails.
        server.disable();
        // Set to null so that the after-each hook does not disable the server a second time.
        server = null;
        assertThrows(IOException.class, () -> get(url));
    }

    @Test
    void packDownloadHasTheOfferedHash() throws Exception {
        enable(false);
        String url = core.getPackHost().getPackUrl();
        // config.yml sets port 0, so the URL shows the real free port that was bound.
        assertTrue(url.matches("http://localhost:\\d+/resourcepack\\.zip"), url);
        byte[] pack = get(url);
        // The hash offered to players equals the SHA-1 of the downloaded bytes, and those bytes
        // equal the file on disk.
        assertEquals(core.getPackHost().getPackHash(), HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(pack)));
        assertArrayEquals(java.nio.file.Files.readAllBytes(new File(data(), "resourcepack.zip").toPath()), pack);
        // Any other path gets a 404, which surfaces as IOException.
        assertThrows(IOException.class, () -> get(url.replace("resourcepack.zip", "other")));
    }

    @Test
    void oraxenModeBuildsNoPackAndRefusesPackReloads() throws Exception {
        // Enabling with true loads the extra plug-in first; isOraxenDetected then reports it and
        // no pack is built.
        enable(true);
        assertTrue(core.isOraxenDetected());
        assertFalse(new File(data(), "resourcepack.zip").exists());
        StandInPlayer alice = admin("alice");
        assertEquals("Resource pack hosting is disabled when Oraxen is present.", type(alice, "/2k2pcp reload resourcepack").get(0));
        // reload all still reloads both items and only skips the pack.
        assertEquals("Reloaded 2 items. Resource pack skipped (Oraxen mode).", last(type(alice, "/2k2pcp reload all")));
        assertFalse(new File(data(), "resourcepack.zip").exists());
    }

    @Test
    void reloadConfigRereadsEditedItemsAndSkipsBadOnes() throws Exception {
        enable(false);
        StandInPlayer alice = admin("alice");
        // a, with explicit value 2, is kept. b has an unknown type and c has no texture, so both
        // are dropped. d repeats value 2 and is skipped with a warning.
        writeItems("""
                item:
                  a: {type: STICK, texture: example_gem, value: 2}
                  b: {type: NO_SUCH_TYPE, texture: example_gem}
                  c: {type: PAPER}
                  d: {type: PAPER, texture: example_gem, value: 2}
                  e: {type: PAPER, texture: example_gem}
                  f: {type: PAPER, texture: example_gem}
                """);
        assertEquals("Loaded 3 custom items.", last(type(alice, "/2k2pcp reload config")));
        assertEquals(Set.of("a", "e", "f"), core.getAdminHandler().getItems().keySet());
        assertEquals(2, core.getAdminHandler().getItems().get("a").getValue());
        // e and f have no value and get the lowest free ones: e takes 1, and f takes 3 because a
        // holds 2.
        assertEquals(1, core.getAdminHandler().getItems().get("e").getValue());
        assertEquals(3, core.getAdminHandler().getItems().get("f").getValue());
        assertTrue(server.printed().contains("[WARNING] [2K2P] [CustomItem] Item 'd' uses duplicate value 2, skipping."));
    }

    @Test
    void reloadResourcepackOffersThePackToEveryone() throws Exception {
        enable(false);
        StandInPlayer alice = admin("alice");
        StandInPlayer bob = join("bob");
        type(alice, "/2k2pcp reload resourcepack");
        // The offer line carries the current URL and hash.
        String offer = "resource pack offered: " + core.getPackHost().getPackUrl() + " sha1 " + core.getPackHost().getPackHash();
        assertTrue(alice.received().contains(offer));
        // The second player's last line is the offer; the admin receives the offer and then the
        // confirmation.
        assertEquals(offer, last(bob));
        assertEquals("Resource pack rebuilt and sent to all players.", last(alice));
    }

    @Test
    void reloadAllPutsANewItemIntoThePack() throws Exception {
        enable(false);
        StandInPlayer alice = admin("alice");
        // Replaces all items with ruby, value 7, on IRON_SWORD.
        writeItems("item:\n  ruby: {type: IRON_SWORD, texture: example_gem, value: 7}\n");
        assertEquals("Reloaded 1 items and rebuilt resource pack.", last(type(alice, "/2k2pcp reload all")));
        assertTrue(entries().contains("assets/2k2p/models/ruby.json"));
        assertTrue(entry("assets/minecraft/models/item/iron_sword.json").contains("{\"custom_model_data\":7},\"model\":\"2k2p:ruby\""));
        // giveitem with no name lists the items, and the list ends with ruby.
        assertTrue(last(type(alice, "/2giveitem")).endsWith("ruby"));
    }

    @Test
    void missingTextureFailsTheBuildAndKeepsTheServedPack() throws Exception {
        enable(false);
        // Downloads the current pack before breaking the config.
        byte[] served = get(core.getPackHost().getPackUrl());
        StandInPlayer alice = admin("alice");
        // Points ruby at a texture file that does not exist.
        writeItems("item:\n  ruby: {type: EMERALD, texture: nowhere, value: 7}\n");
        assertEquals("Config reloaded but resource pack build failed.", last(type(alice, "/2k2pcp reload all")));
        assertTrue(server.printed().stream().anyMatch(l -> l.startsWith("[WARNING]") && l.contains("'ruby'") && l.contains("nowhere.png")));
        // After the failed build the server still serves the same bytes.
        assertArrayEquals(served, get(core.getPackHost().getPackUrl()));

        server.disable();
        // customitem.yml still names the missing texture, so the build at startup fails and logs
        // its warning.
        enable(false);
        assertTrue(server.printed().contains("[WARNING] [2K2P] Resource pack build failed. Check item_texture and item_model folders."));
    }
}
