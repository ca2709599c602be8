/*
 * Builds a resource-pack zip in memory from a map of custom items and writes it to
 * resourcepack.zip in the data folder. It keeps the bytes and their SHA-1, and serves them from a
 * JDK HttpServer. buildResourcePack replaces pack and hash only after every step has succeeded, so
 * a failed rebuild leaves the server handing out the previous pack. Until the first successful
 * build, every request gets a 404, and the hash that startServer logs is null.
 */
package me.sylelin.core.item;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Comparator;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import com.sun.net.httpserver.HttpServer;

import org.bukkit.Material;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Builds resourcepack.zip from the custom items and serves it over HTTP. The address and port come
 * from config.yml, so that the URL offered to players reaches this machine.
 */
public class ResourcePackHost {
    private final JavaPlugin plugin;
    private final String address;
    /**
     * Read from config.yml; getInt gives 0 when the key is absent. startServer overwrites it with
     * the port actually bound, so port 0 ends up as a real free port in getPackUrl.
     */
    private int port;
    private HttpServer server;
    /** The last pack built; the server always hands out this one. */
    private volatile byte[] pack;
    /**
     * Null until the first successful build.
     */
    private String hash;

    public ResourcePackHost(JavaPlugin plugin) {
        this.plugin = plugin;
        // Copies the bundled config.yml into the data folder if it is absent, so the two reads
        // below see file values.
        plugin.saveDefaultConfig();
        this.address = plugin.getConfig().getString("pack-address", "localhost");
        this.port = plugin.getConfig().getInt("pack-port");
    }

    /**
     * Writes resourcepack.zip into the data folder. A missing texture or model is logged and
     * returns false, leaving the pack already built as it was.
     */
    public boolean buildResourcePack(Map<String, CustomItem> items) {
        File textures = new File(plugin.getDataFolder(), "item_texture");
        File models = new File(plugin.getDataFolder(), "item_model");
        // The whole archive is assembled in memory first, so a failure partway touches neither
        // resourcepack.zip nor the served bytes.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            put(zip, "pack.mcmeta", "{\"pack\":{\"pack_format\":34,\"description\":\"2K2P custom items\"}}");
            // Several items may share one texture, and writing the same zip entry name twice makes
            // ZipOutputStream throw. Each texture is therefore added once.
            Set<String> texturesDone = new HashSet<>();
            for (CustomItem item : items.values()) {
                File texture = new File(textures, item.getTexture() + ".png");
                File model = new File(models, item.getModel() + ".json");
                // The texture is checked first; the model file only matters when the item has one.
                // For example, with the texture present, hasModel true and the model file absent,
                // the model file is the one reported.
                File missing = !texture.isFile() ? texture : item.hasModel() && !model.isFile() ? model : null;
                if (missing != null) {
                    plugin.getLogger().warning("[ResourcePack] Item '" + item.getId() + "' needs " + missing.getPath() + ", which is missing.");
                    // Returning here closes the half-built zip through try-with-resources and
                    // leaves the earlier pack in place.
                    return false;
                }
                if (texturesDone.add(item.getTexture())) {
                    put(zip, "assets/2k2p/textures/item/" + item.getTexture() + ".png", Files.readAllBytes(texture.toPath()));
                }
                // modelData "2k2p:<id>" names assets/2k2p/models/<id>.json
                String[] ref = item.getModelData().split(":", 2);
                // Without a model file, a generated flat-item model is written whose layer0 points
                // at 2k2p:item/<texture>, the same path the texture entry above was stored under.
                put(zip, "assets/" + ref[0] + "/models/" + ref[1] + ".json", item.hasModel()
                        ? Files.readAllBytes(model.toPath())
                        : ("{\"parent\":\"minecraft:item/generated\",\"textures\":{\"layer0\":\"2k2p:item/"
                                + item.getTexture() + "\"}}").getBytes(StandardCharsets.UTF_8));
            }
            // Each Material key maps to the items built on that base material; one vanilla model
            // per material carries their overrides.
            for (Map.Entry<Material, List<CustomItem>> group : new ModelRegistry().build(items).entrySet()) {
                // Only custom_model_data items become overrides, sorted by ascending value. The
                // client picks the last override whose predicate matches, and a custom_model_data
                // predicate matches any value at or above its own, so this order keeps low values
                // from shadowing high ones.
                String overrides = group.getValue().stream()
                        .filter(it -> it.getRenderType().equals("custom_model_data"))
                        .sorted(Comparator.comparingInt(CustomItem::getValue))
                        .map(it -> "{\"predicate\":{\"custom_model_data\":" + it.getValue() + "},\"model\":\"" + it.getModelData() + "\"}")
                        .collect(Collectors.joining(","));
                // A material whose items all use other render types gets no file and keeps its
                // vanilla model.
                if (overrides.isEmpty()) continue;
                // DIAMOND_SWORD becomes diamond_sword.json. An emerald item with value 2 and model
                // 2k2p:example_gem yields overrides
                // [{"predicate":{"custom_model_data":2},"model":"2k2p:example_gem"}].
                String material = group.getKey().name().toLowerCase();
                put(zip, "assets/minecraft/models/item/" + material + ".json", "{\"parent\":\"minecraft:item/generated\","
                        + "\"textures\":{\"layer0\":\"minecraft:item/" + material + "\"},\"overrides\":[" + overrides + "]}");
            }
        } catch (IOException e) {
            plugin.getLogger().warning("[ResourcePack] Could not build the pack: " + e.getMessage());
            return false;
        }
        // Read only after the try block has closed the zip, because closing writes the central
        // directory; bytes taken earlier would be a truncated archive.
        byte[] built = bytes.toByteArray();
        try {
            // The file is written before the fields change, so a write failure leaves the served
            // pack and hash as they were.
            Files.write(new File(plugin.getDataFolder(), "resourcepack.zip").toPath(), built);
        } catch (IOException e) {
            plugin.getLogger().warning("[ResourcePack] Could not write resourcepack.zip: " + e.getMessage());
            return false;
        }
        pack = built;
        hash = sha1(built);
        plugin.getLogger().info("[ResourcePack] Built resourcepack.zip with " + items.size() + " items.");
        return true;
    }

    private static void put(ZipOutputStream zip, String name, String text) throws IOException {
        put(zip, name, text.getBytes(StandardCharsets.UTF_8));
    }

    private static void put(ZipOutputStream zip, String name, byte[] data) throws IOException {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(data);
        zip.closeEntry();
    }

    private static String sha1(byte[] data) {
        try {
            // SHA-1 is a required algorithm on every Java platform, so the catch below is not
            // expected to run.
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(data));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** SHA-1 of the last pack built, 40 lower-case hex digits. */
    public String getPackHash() { return hash; }

    /**
     * Before startServer this shows the configured port, which may be 0.
     */
    public String getPackUrl() { return "http://" + address + ":" + port + "/resourcepack.zip"; }

    /** Serves GET /resourcepack.zip on the configured port (0 takes a free one). */
    public void startServer() {
        try {
            // Binds the wildcard address on the port; the configured address is used only to build
            // the URL players are given. Backlog 0 means the system default.
            server = HttpServer.create(new InetSocketAddress(port), 0);
        } catch (IOException e) {
            plugin.getLogger().warning("[ResourcePack] Could not open port " + port + ": " + e.getMessage());
            return;
        }
        // One context on "/" receives every path, and the handler itself decides between 200 and
        // 404.
        server.createContext("/", exchange -> {
            // The array is read once, so the check and the write use the same pack even if a
            // rebuild swaps it mid-request.
            byte[] body = pack;
            boolean found = exchange.getRequestMethod().equals("GET")
                    && exchange.getRequestURI().getPath().equals("/resourcepack.zip") && body != null;
            exchange.getResponseHeaders().set("Content-Type", found ? "application/zip" : "text/plain");
            if (!found) body = "Not found".getBytes(StandardCharsets.UTF_8);
            // The body length is known in advance, so the response is sent with a fixed
            // Content-Length.
            exchange.sendResponseHeaders(found ? 200 : 404, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        // Reads back the bound port, which differs from the configured one when that was 0.
        port = server.getAddress().getPort();
        plugin.getLogger().info("[ResourcePack] Serving " + getPackUrl());
        plugin.getLogger().info("[ResourcePack] SHA-1 " + hash + " (server.properties: resource-pack=" + getPackUrl()
                + ", resource-pack-sha1=" + hash + ")");
    }

    public void stopServer() {
        // Stops without a delay; clearing the field makes a second call a no-op and lets
        // startServer run again.
        if (server != null) server.stop(0);
        server = null;
    }
}
