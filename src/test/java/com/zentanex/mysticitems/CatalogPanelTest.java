/*
 * Clicks through the catalog panel of a game started in Elysium and checks both the drawn text and
 * the saved user data. The steps cover search, a category filter and its hide toggle, owned
 * counts, and adding rows to the tracker and upgrade lists. Coordinates follow the overlay layout
 * given on Game, and each step starts from the state the previous one left.
 */
package com.zentanex.mysticitems;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CatalogPanelTest {
    /**
     * Middle of the first catalog row: rows start at CATALOG_ROWS_Y (140), so this is y 148, and
     * each later row adds 22.
     */
    private static final int ROW0 = Game.CATALOG_ROWS_Y + 8;

    @TempDir
    Path gameDir;

    @Test
    void searchFiltersCountsMatsAndTracking() throws Exception {
        Game game = Game.inElysium(gameDir);
        game.click(100, 65);
        game.type("glacier");
        List<String> frame = game.frame();
        assertTrue(frame.containsAll(List.of("1-4 / 4", "Glacier Helmet")));
        assertFalse(frame.contains("Storm Blade"));
        // Seven presses, one per letter of "glacier", bring the list back to all 16 rows.
        for (int i = 0; i < 7; i++) game.client.keyPress(259);
        assertTrue(game.frame().contains("1-8 / 16"));

        game.click(102, 88);
        frame = game.frame();
        // This filter is expected to give three rows, one of them drawn cut short with "...".
        assertTrue(frame.containsAll(List.of("1-3 / 3", "Glacier Helmet", "Whimsical Hat", "Whimsical Hat...")));
        game.click(276, 126);
        frame = game.frame();
        assertTrue(frame.containsAll(List.of("Hide", "1-8 / 13")));
        assertFalse(frame.contains("Glacier Helmet"));
        JsonObject user = game.read("elysium/user-data.json");
        assertEquals("[\"HEAD\"]", user.get("catalogFilters").toString());
        assertTrue(user.get("hideCatalogFilters").getAsBoolean());
        game.click(276, 126);
        game.click(102, 88);

        // Two clicks at x 311 and one at x 278 on the first row leave its owned count at 1, saved
        // under the item's key.
        game.click(311, ROW0);
        game.click(311, ROW0);
        game.click(278, ROW0);
        assertEquals(1, game.read("elysium/user-data.json").getAsJsonObject("owned").get("WHIMSICAL_CINDERBLOOMRELIC").getAsInt());

        game.click(150, ROW0);
        assertTrue(game.frame().contains("Tracked [Elysium]: Unsaved"));
        assertEquals(1, game.read("elysium/user-data.json").getAsJsonObject("trackers").getAsJsonObject("Unsaved").get("WHIMSICAL_CINDERBLOOMRELIC").getAsInt());

        // Embercall is the fourth row; the first click only raises the catalog above the tracker.
        game.click(248, ROW0 + 3 * 22);
        game.click(248, ROW0 + 3 * 22);
        frame = game.frame();
        assertTrue(frame.containsAll(List.of("Upgrades [Elysium]: Unsaved", "Embercall", "↳ Firestone", "of 1")));
    }
}
