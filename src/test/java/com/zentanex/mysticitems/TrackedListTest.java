/*
 * Drives the tracked-items panel through adding catalog items, then saving, clearing, paging,
 * deleting and loading named tracker lists. Unsaved work sits under the key Unsaved in user data.
 * A save writes elysium/trackers/<name>.json and makes that name current. The saved-lists screen
 * replaces the inventory screen until a list is loaded or its footer returns.
 */
package com.zentanex.mysticitems;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;

import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TrackedListTest {
    private static final int BUTTONS_Y = Game.PANEL_Y + 30;
    private static final int ROW0 = Game.MANAGED_ROWS_Y + 8;
    /** Saved-lists screen: list rows from y 32, 24 apart; Load left at 278, Delete at 508; footer at y 452. */
    private static final int LIST_ROW0 = 42;
    /**
     * Ten pixels below the footer's top at 452, so clicks land inside its buttons.
     */
    private static final int FOOTER_Y = 462;

    @TempDir
    Path gameDir;

    @Test
    void trackSaveClearLoadAndDeleteLists() throws Exception {
        Game game = Game.inElysium(gameDir);
        // A click on a catalog row tracks that item and opens the tracker panel in front of the
        // catalog.
        game.click(150, Game.CATALOG_ROWS_Y + 8);
        // The tracker opened in front; the first click on the catalog only raises it.
        game.click(150, Game.CATALOG_ROWS_Y + 30);
        game.click(150, Game.CATALOG_ROWS_Y + 30);
        // On the tracker rows, two clicks at x 757 and one at 724 leave Cinderbloom Relic at 2
        // under Unsaved.
        game.click(757, ROW0);
        game.click(757, ROW0);
        game.click(724, ROW0 + 22);
        assertEquals("{\"WHIMSICAL_CINDERBLOOMRELIC\":2}", game.read("elysium/user-data.json").getAsJsonObject("trackers").get("Unsaved").toString());

        // Saving before a name is typed writes nothing, and does not even create the trackers
        // folder.
        game.click(644, BUTTONS_Y);
        assertFalse(Files.exists(game.dir.resolve("elysium/trackers")), "a blank name is not saved");
        game.click(570, BUTTONS_Y);
        game.type("Raid Kit");
        game.click(644, BUTTONS_Y);
        assertTrue(game.frame().contains("Tracked [Elysium]: Raid Kit"));
        assertEquals("{\"WHIMSICAL_CINDERBLOOMRELIC\":2}", game.read("elysium/trackers/Raid Kit.json").getAsJsonObject("items").toString());

        // Clearing resets the panel to an empty new tracker. The saved Raid Kit file is kept, and
        // it is deleted later on the saved-lists screen.
        game.click(741, BUTTONS_Y);
        assertTrue(game.frame().containsAll(List.of("Tracked [Elysium]: New tracker", "Nothing tracked yet.")));

        // With these ten lists there are eleven in all. Page 1 shows List 0 through List 9, and
        // Raid Kit falls to page 2.
        for (int i = 0; i < 10; i++) {
            Files.writeString(game.dir.resolve("elysium/trackers/List " + i + ".json"),
                    "{\"type\":\"tracker\",\"name\":\"List " + i + "\",\"items\":{\"EMBER_STORMSHARD\":4}}");
        }
        game.click(690, BUTTONS_Y);
        assertInstanceOf(MysticSavedListsScreen.class, game.client.screen);
        List<String> frame = game.frame();
        assertTrue(frame.containsAll(List.of("Saved Tracker Lists [Elysium]", "List 0", "List 9", "Page 1 / 2")));
        assertFalse(frame.contains("Raid Kit"));
        game.click(484, FOOTER_Y);
        assertTrue(game.frame().containsAll(List.of("Raid Kit", "Page 2 / 2")));
        // Delete needs two clicks. The first only relabels the button Confirm and the file stays;
        // the second removes it, leaving a single page.
        game.click(542, LIST_ROW0);
        assertTrue(game.frame().contains("Confirm"));
        assertTrue(Files.exists(game.dir.resolve("elysium/trackers/Raid Kit.json")));
        game.click(542, LIST_ROW0);
        assertFalse(Files.exists(game.dir.resolve("elysium/trackers/Raid Kit.json")));
        assertTrue(game.frame().contains("Page 1 / 1"));

        // Load on the first row returns to the inventory screen and makes List 0 current, with its
        // four Storm Shards.
        game.click(391, LIST_ROW0);
        assertInstanceOf(InventoryScreen.class, game.client.screen);
        frame = game.frame();
        assertTrue(frame.containsAll(List.of("Tracked [Elysium]: List 0", "Storm Shard", "4")));

        game.click(690, BUTTONS_Y);
        // The other footer button goes back without loading. The catalog title appears once, so
        // returning does not add a second overlay.
        game.click(552, FOOTER_Y);
        assertInstanceOf(InventoryScreen.class, game.client.screen);
        assertEquals(1, Collections.frequency(game.frame(), "Mystic Catalog [Elysium]"), "the overlay is installed once again");
    }
}
