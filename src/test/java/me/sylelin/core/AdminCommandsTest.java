/*
 * Drives the admin item commands as typed chat lines and checks replies, item meta and tab
 * completions. Each test starts from a freshly enabled plug-in with its default items,
 * example_sword and example_gem, plus an op'd player. Every reply checked is only the set of lines
 * that player received for that one command.
 */
package me.sylelin.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.StandInPlayer;

class AdminCommandsTest extends PluginTest {
    StandInPlayer alice;

    @BeforeEach
    void setUp() throws Exception {
        // Enabled with false, so the plug-in builds and serves its own pack.
        enable(false);
        alice = admin("alice");
    }

    @Test
    void giveItemGivesTheCustomItemUnderBothCommands() {
        assertEquals(List.of("Given you example_sword!"), type(alice, "/2k2pcp giveitem example_sword"));
        // The upper-case name still finds example_gem, so item lookup ignores case.
        type(alice, "/2giveitem EXAMPLE_GEM");
        // The first item given lands in slot 0 and the second in slot 1.
        ItemStack sword = alice.getInventory().getItem(0);
        ItemStack gem = alice.getInventory().getItem(1);
        assertEquals(Material.DIAMOND_SWORD, sword.getType());
        assertEquals(Material.EMERALD, gem.getType());
        ItemMeta meta = sword.getItemMeta();
        // The display name is the item id prefixed with the section-sign reset code.
        assertEquals("\u00A7rexample_sword", meta.getDisplayName());
        // Custom model data carries the item value: 1 for the sword and 2 for the gem.
        assertEquals(1, meta.getCustomModelData());
        assertEquals(2, gem.getItemMeta().getCustomModelData());
        // The item id is stored in persistent data under 2k2p_item_id, namespaced to the plug-in.
        assertEquals("example_sword", meta.getPersistentDataContainer().get(new NamespacedKey(core, "2k2p_item_id"), PersistentDataType.STRING));
    }

    @Test
    void giveItemListsItemsForUnknownOrMissingNamesAndSetsNoModelDataForOtherRenderTypes() throws Exception {
        List<String> unknown = type(alice, "/2giveitem nothing");
        assertEquals("Unknown item: nothing", unknown.get(0));
        // The second reply line lists every item; it is compared as a set because its order is not
        // fixed.
        assertEquals(Set.of("example_sword", "example_gem"), Set.of(unknown.get(1).replace("Available items: ", "").split(", ")));
        // Omitting the name gives the same list as an unknown one.
        assertEquals(unknown.get(1), type(alice, "/2k2pcp giveitem").get(1));

        // Replaces customitem.yml with a single item whose render type is item_model; the reload
        // below picks it up.
        writeItems("item:\n  flat: {type: PAPER, texture: example_gem, render_type: item_model}\n");
        type(alice, "/2k2pcp reload config");
        type(alice, "/2giveitem flat");
        // Only custom_model_data items get model data, which matches the pack builder writing
        // overrides only for that render type.
        assertNull(hand(alice).getCustomModelData());
        assertEquals("\u00A7rflat", hand(alice).getDisplayName());
    }

    @Test
    void enchantAppliesAnyLevelAndRejectsBadInput() {
        assertEquals("You must hold an item in your main hand.", type(alice, "/2enchant sharpness 5").get(0));
        server.execute("give alice STICK");
        // Levels far above the vanilla maximum are accepted.
        assertEquals(List.of("Applied sharpness 1000 to your item."), type(alice, "/2enchant sharpness 1000"));
        // fireaspect, without the underscore, still resolves to FIRE_ASPECT.
        type(alice, "/2enchant fireaspect 2");
        assertEquals(Map.of(Enchantment.SHARPNESS, 1000, Enchantment.FIRE_ASPECT, 2), hand(alice).getEnchants());
        assertEquals("Level must be at least 1.", type(alice, "/2enchant unbreaking 0").get(0));
        assertEquals("Invalid level. Must be a number.", type(alice, "/2enchant unbreaking x").get(0));
        assertEquals("Unknown enchantment: nothing", type(alice, "/2enchant nothing 1").get(0));
        // None of the three rejected commands added an enchantment, so exactly two remain.
        assertEquals(2, hand(alice).getEnchants().size());
    }

    @Test
    void renameTranslatesColourCodes() {
        server.execute("give alice STICK");
        // The reply shows the name with the colour codes dropped, while the item keeps them as
        // section-sign codes.
        assertEquals(List.of("Item renamed to: Magic wand"), type(alice, "/2rename &cMagic &lwand"));
        assertEquals("\u00A7cMagic \u00A7lwand", hand(alice).getDisplayName());
    }

    @Test
    void loreAddsSetsAndClears() {
        server.execute("give alice STICK");
        type(alice, "/2lore add &aFirst line");
        assertEquals(List.of("Lore line 3 set."), type(alice, "/2lore set 3 third"));
        assertEquals(List.of("\u00A7aFirst line", "", "third"), hand(alice).getLore());
        assertEquals("Invalid line number.", type(alice, "/2lore set 0 x").get(0));
        assertEquals("Invalid line number.", type(alice, "/2lore set one x").get(0));
        // Both rejected set commands left the lore unchanged.
        assertEquals(List.of("\u00A7aFirst line", "", "third"), hand(alice).getLore());
        type(alice, "/2lore clear");
        // Clearing leaves the lore null rather than an empty list.
        assertNull(hand(alice).getLore());
    }

    @Test
    void hideAndUnhideItemFlags() {
        server.execute("give alice DIAMOND_SWORD");
        assertEquals(List.of("Hidden enchantments."), type(alice, "/2hide enchantments"));
        assertEquals(Set.of(ItemFlag.HIDE_ENCHANTS), hand(alice).getItemFlags());
        type(alice, "/2hide all");
        // hide all sets every ItemFlag value.
        assertEquals(Set.of(ItemFlag.values()), hand(alice).getItemFlags());
        type(alice, "/2unhide can_destroy");
        // Unhiding one flag from the full set is expected to leave four.
        assertEquals(4, hand(alice).getItemFlags().size());
        assertEquals(List.of("Unhidden all item flags."), type(alice, "/2unhide all"));
        assertEquals(Set.of(), hand(alice).getItemFlags());
        assertEquals("Unknown type: nothing", type(alice, "/2hide nothing").get(0));
    }

    @Test
    void tabCompletesTheAdminCommands() {
        // The lower-case subcommand matches the upper-case prefix.
        assertEquals(List.of("reload"), server.tab(alice, "2k2pcp RE"));
        assertEquals(List.of("resourcepack", "config", "all"), server.tab(alice, "2k2pcp reload "));
        // Item completions are compared as sets because their order is not fixed.
        assertEquals(Set.of("example_sword", "example_gem"), Set.copyOf(server.tab(alice, "2k2pcp giveitem ex")));
        assertEquals(Set.of("example_sword", "example_gem"), Set.copyOf(server.tab(alice, "2giveitem ")));
        assertEquals(List.of("fire_aspect", "fortune"), server.tab(alice, "2enchant f"));
        // Level suggestions are filtered by the typed prefix 1.
        assertEquals(List.of("1", "10", "100", "1000"), server.tab(alice, "2enchant sharpness 1"));
        assertEquals(List.of("set"), server.tab(alice, "2lore s"));
        assertEquals(List.of("can_destroy", "can_place_on"), server.tab(alice, "2unhide can"));
        assertEquals(List.of("&c", "&a", "&e", "&b", "&d", "&6", "&f"), server.tab(alice, "2rename &"));
        // The console gets no completions for this command.
        assertEquals(List.of(), server.tab(server.getConsole(), "2k2pcp "));
    }

    @Test
    void adminCommandsNeedTheAdminNodeAndAPlayer() {
        StandInPlayer bob = join("bob");
        // A player who is not op lacks 2k2pb.admin.
        assertEquals(List.of("You are lacking the permission node: 2k2pb.admin"), type(bob, "/2giveitem example_gem"));
        // The wildcard node grants the admin node.
        server.execute("perm bob 2k2pb.*");
        assertEquals(List.of("Given you example_gem!"), type(bob, "/2giveitem example_gem"));
        server.execute("2k2pcp reload config");
        // The console is refused with the in-game message, which shows up in the server's printed
        // output.
        assertTrue(server.printed().contains("You must be in-game to use this command."));
    }
}
