/*
 * Seeds the plugin data folder with sample assets: two 16x16 PNG textures drawn in code under
 * item_texture, and one JSON item model under item_model. Each file is written only when it does
 * not already exist, so regenerating never overwrites user edits. Each file has its own try block,
 * so a failure on one is logged and the rest are still attempted. The closing log line prints
 * whether or not any file was actually created.
 */
package me.sylelin.core.item;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.bukkit.plugin.java.JavaPlugin;

public class ExampleGenerator {
    private final JavaPlugin plugin;

    public ExampleGenerator(JavaPlugin plugin) { this.plugin = plugin; }

    public void generateIfMissing() {
        File texFolder  = new File(plugin.getDataFolder(), "item_texture");
        File modelFolder = new File(plugin.getDataFolder(), "item_model");
        // The folders must exist before ImageIO.write and Files.write are called below.
        if (!texFolder.exists())  texFolder.mkdirs();
        if (!modelFolder.exists()) modelFolder.mkdirs();

        // example_sword.png
        File exSword = new File(texFolder, "example_sword.png");
        if (!exSword.exists()) {
            try {
                BufferedImage img = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
                Graphics2D g = img.createGraphics();
                g.setColor(new Color(0, 0, 0, 0)); g.fillRect(0, 0, 16, 16);
                // Blade is 4 pixels wide (columns 6 to 9, rows 0 to 9), with a 1-pixel highlight
                // in column 7, rows 1 to 8, drawn over it.
                g.setColor(new Color(180, 200, 255)); g.fillRect(6, 0, 4, 10);
                g.setColor(new Color(220, 235, 255)); g.fillRect(7, 1, 1, 8);
                // Crossbar rows 10 to 11 span columns 2 to 13. The grip covers rows 12 to 14, and
                // the pommel is row 15.
                g.setColor(new Color(255, 200, 50)); g.fillRect(2, 10, 12, 2);
                g.setColor(new Color(139, 69, 19)); g.fillRect(5, 12, 6, 3);
                g.setColor(new Color(255, 200, 50)); g.fillRect(6, 15, 4, 1);
                g.dispose();
                ImageIO.write(img, "png", exSword);
                plugin.getLogger().info("[Example] Generated example_sword.png texture");
            } catch (Exception e) {
                plugin.getLogger().warning("[Example] Could not generate example texture: " + e.getMessage());
            }
        }

        // example_sword.json
        File exSwordModel = new File(modelFolder, "example_sword.json");
        if (!exSwordModel.exists()) {
            try {
                // layer0 names a texture called example_sword, matching the PNG generated above.
                // Handheld is the parent model.
                String json = "{\n" +
                        "  \"parent\": \"minecraft:item/handheld\",\n" +
                        "  \"textures\": {\n" +
                        "    \"layer0\": \"2k2p:item/example_sword\"\n" +
                        "  }\n" +
                        "}";
                Files.write(exSwordModel.toPath(), json.getBytes(StandardCharsets.UTF_8));
                plugin.getLogger().info("[Example] Generated example_sword.json model");
            } catch (Exception e) {
                plugin.getLogger().warning("[Example] Could not generate example model: " + e.getMessage());
            }
        }

        // example_gem.png
        File exGem = new File(texFolder, "example_gem.png");
        if (!exGem.exists()) {
            try {
                BufferedImage img = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
                Graphics2D g = img.createGraphics();
                g.setColor(new Color(0, 0, 0, 0)); g.fillRect(0, 0, 16, 16);
                // Outer diamond with vertices at the midpoints of the image edges: (8,0), (14,8),
                // (8,16) and (2,8).
                int[] xPoints = {8, 14, 8, 2}; int[] yPoints = {0, 8, 16, 8};
                g.setColor(new Color(0, 200, 200)); g.fillPolygon(xPoints, yPoints, 4);
                g.setColor(new Color(150, 255, 255));
                int[] hx = {8, 12, 8, 4}; int[] hy = {2, 7, 13, 7};
                // The smaller, lighter diamond is drawn second, so it sits inside the outer one as
                // a highlight.
                g.fillPolygon(hx, hy, 4);
                g.dispose();
                ImageIO.write(img, "png", exGem);
                plugin.getLogger().info("[Example] Generated example_gem.png texture");
            } catch (Exception e) {
                plugin.getLogger().warning("[Example] Could not generate gem texture: " + e.getMessage());
            }
        }

        plugin.getLogger().info("[Example] Example files ready. Edit customitem.yml to match your item names.");
    }
}
