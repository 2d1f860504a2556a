/*
 * Captures a crate preview and a merchant screen with F8 and checks how item stacks become
 * database records. Enchantments get display names and a family, and lore lines split into traits
 * and conditional traits. A block is keyed by its block plugin id, and a stack with no id gets a
 * fallback key. The second capture checks how upgrade lore splits into the target, the costs and
 * the additions.
 */
package com.zentanex.mysticitems;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.gson.JsonObject;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import net.minecraft.client.gui.screens.inventory.ContainerScreen;
import net.minecraft.client.gui.screens.inventory.MerchantScreen;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.MerchantMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import net.minecraft.world.item.trading.MerchantOffer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CaptureParsingTest {
    @TempDir
    Path gameDir;

    @Test
    void keysEnchantmentsTraitsAndUpgradeLore() throws Exception {
        Game game = Game.inElysium(gameDir);
        // After the name come two plain traits and a trait with a "when" clause, which is expected
        // as conditional with only "Slow II" kept. A usage line, a rarity line and a season line
        // follow, and none of them appear in either trait list.
        ItemStack wand = Game.stack("minecraft:blaze_rod", "Ice Wand", "FROST_ICEWAND",
                "Frostbite II", "Glacial Aura", "Slow II when below half health", "Right-click to freeze foes.", "Rarity: Epic", "Season 7: Frost Crate");
        wand.set(DataComponents.ENCHANTMENTS, new ItemEnchantments(Map.of("fire_aspect", 2)));
        ItemStack block = Game.stack("minecraft:ice", "Ice Block", null);
        // No executable item id here: the id sits under the block plugin's key, and it is expected
        // to become both the record key and executableItemId.
        block.set(DataComponents.CUSTOM_DATA, "{PublicBukkitValues:{\"executableblocks:eb-id\":\"FROST_ICEBLOCK\"}}");
        SimpleContainer crate = new SimpleContainer(27);
        crate.setItem(0, wand);
        crate.setItem(1, block);
        // No custom id at all, so the expected key is "fallback:", the item id, then the name
        // lower-cased with its punctuation dropped ("Odd Stick!" gives odd_stick).
        crate.setItem(2, Game.stack("minecraft:stick", "Odd Stick!", null));
        game.client.setScreen(new ContainerScreen(new ChestMenu(crate, game.client.player.getInventory()), Component.literal("Frost Crate")));
        game.pressF8();

        JsonObject items = game.read("database.json").getAsJsonObject("items");
        JsonObject parsed = items.getAsJsonObject("FROST_ICEWAND");
        assertEquals("[{\"name\":\"Fire Aspect\",\"level\":2,\"family\":\"Fire Aspect\"}]", parsed.get("enchantments").toString());
        assertEquals(List.of("Frostbite II", "Glacial Aura"), texts(parsed, "traits"));
        assertEquals(List.of("Slow II"), texts(parsed, "conditionalTraits"));
        // Families come out sorted and without level numerals: Frostbite II gives Frostbite and
        // Slow II gives Slow.
        assertEquals("[\"Fire Aspect\",\"Frostbite\",\"Glacial Aura\",\"Slow\"]", parsed.get("filterFamilies").toString());
        assertEquals("FROST_ICEBLOCK", items.getAsJsonObject("FROST_ICEBLOCK").get("executableItemId").getAsString());
        assertEquals("Odd Stick!", items.getAsJsonObject("fallback:minecraft:stick:odd_stick").get("displayName").getAsString());

        // The target name on the line after "to get the"; additions follow its heading.
        ItemStack result = Game.stack("minecraft:diamond_sword", "Storm Blade II", "EMBER_STORMBLADEII",
                "Trade this to get the", "Storm Blade II", "Cost", "● 2x Storm Shard", "Storm Blade II", "● +Chain Lightning II", "● +Haste I while sprinting");
        MerchantOffer offer = new MerchantOffer(ItemStack.EMPTY, ItemStack.EMPTY, result, 0, 1);
        game.client.setScreen(new MerchantScreen(new MerchantMenu(game.client.player.getInventory(), List.of(offer)), Component.literal("Storm Smith")));
        game.pressF8();

        // Index 1: the bundled database starts with one upgrade, and this recipe is expected to be
        // added after it rather than replace it.
        JsonObject recipe = game.read("database.json").getAsJsonArray("upgrades").get(1).getAsJsonObject();
        assertEquals("Storm Blade II", recipe.get("to").getAsString());
        // "● 2x Storm Shard" under the Cost heading parses to count 2 and the item name, and the
        // repeated "Storm Blade II" line ends the costs and starts the additions.
        assertEquals("[{\"count\":2,\"item\":\"Storm Shard\"}]", recipe.get("costs").toString());
        assertEquals(List.of("Chain Lightning II"), texts(recipe, "additions"));
        // The "+" is stripped, and a line with a "while" clause lands in conditionalAdditions
        // whole, unlike the trait above that kept only "Slow II".
        assertEquals(List.of("Haste I while sprinting"), texts(recipe, "conditionalAdditions"));
    }

    /**
     * Reads the text field from each object in the named array; a missing field or an element that
     * is not an object ends in an exception.
     */
    private static List<String> texts(JsonObject object, String field) {
        return object.getAsJsonArray(field).asList().stream().map(element -> element.getAsJsonObject().get("text").getAsString()).toList();
    }
}
