/*
 * Captures a crate preview with F8 and checks both outputs. One is a raw capture file under
 * captures/ that lists every slot, including the player's. The other is the merged database, which
 * gains only the crate's keyed item with the crate as its source. It then checks that the new item
 * shows in the inventory overlay.
 */
package com.zentanex.mysticitems;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import net.minecraft.client.gui.screens.inventory.ContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.inventory.ChestMenu;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CrateCaptureTest {
    @TempDir
    Path gameDir;

    @Test
    void f8OnACratePreviewRecordsItsItems() throws Exception {
        Game game = Game.inElysium(gameDir);
        SimpleContainer crate = new SimpleContainer(27);
        crate.setItem(4, Game.stack("minecraft:nether_star", "Aurora Gem", "FROST_AURORAGEM", "Glows in the dark.", "Season 7: Frost Crate", "Rarity: Mythic", "Win Chance: 0.5%"));
        // This stack counts among the non-empty crate slots but adds no database record: the
        // summary shows +1 and 14 items, the bundled 13 plus the gem.
        crate.setItem(26, Game.stack("minecraft:arrow", "Next Page", null));
        // In a chest menu the player's slots follow the 27 crate slots, starting with inventory
        // slot 9, so this stack becomes capture slot 27.
        game.client.player.getInventory().setItem(9, Game.stack("minecraft:stick", "Pocket Stick", "POCKET_STICK"));
        // The doubled and trailing spaces in the title are collapsed and trimmed, so the file name
        // ends in Frost_Crate and the source is "Frost Crate".
        game.client.setScreen(new ContainerScreen(new ChestMenu(crate, game.client.player.getInventory()), Component.literal("Frost  Crate ")));

        game.pressF8();

        assertEquals("Mystic database updated: +1 records | 14 items, 1 upgrades", game.lastChat());
        List<Path> captures;
        try (Stream<Path> files = Files.list(game.dir.resolve("captures"))) {
            captures = files.toList();
        }
        assertEquals(1, captures.size());
        assertTrue(captures.get(0).getFileName().toString().endsWith("-Frost_Crate.json"));
        JsonObject capture = JsonParser.parseString(Files.readString(captures.get(0))).getAsJsonObject();
        assertEquals(2, capture.get("nonPlayerNonEmptySlots").getAsInt());
        JsonArray slots = capture.getAsJsonArray("slots");
        // 63 = 27 crate slots plus 36 player slots, so empty slots are recorded too.
        assertEquals(63, slots.size());
        JsonObject playerSlot = slots.get(27).getAsJsonObject();
        assertEquals(9, playerSlot.get("containerSlot").getAsInt());
        assertTrue(playerSlot.get("playerInventory").getAsBoolean());
        assertEquals("Pocket Stick", playerSlot.get("displayName").getAsString());

        JsonObject items = game.read("database.json").getAsJsonObject("items");
        JsonObject gem = items.getAsJsonObject("FROST_AURORAGEM");
        assertEquals("Aurora Gem", gem.get("displayName").getAsString());
        assertEquals("Frost Crate", gem.getAsJsonArray("sources").get(0).getAsString());
        // Stacks from the player's inventory appear in the capture file but are not merged into
        // the database.
        assertFalse(items.has("POCKET_STICK"));
        assertTrue(game.read("database.json").getAsJsonObject("sources").has("Frost Crate"));

        game.openInventory();
        assertTrue(game.frame().contains("Aurora Gem"));
    }
}
