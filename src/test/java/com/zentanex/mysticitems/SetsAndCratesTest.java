/*
 * Checks that the sets and crates panels list items under collapsible season groups, and that a
 * click on a header toggles it. Crates list the newest season first. The count buttons on a crate
 * item write the owned count to user data.
 */
package com.zentanex.mysticitems;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SetsAndCratesTest {
    private static final int ROW0 = Game.GROUP_ROWS_Y + 8;

    @TempDir
    Path gameDir;

    @Test
    void groupHeadersExpandAndCrateItemsCount() throws Exception {
        Game game = Game.inElysium(gameDir);
        // Hides the catalog and opens the sets panel, whose first group row is at GROUP_ROWS_Y.
        game.click(223, 18);
        game.click(382, 18);
        assertTrue(game.frame().containsAll(List.of("Sets [Elysium]", "▶ Frost", "S7")));
        game.click(650, ROW0);
        List<String> frame = game.frame();
        assertTrue(frame.containsAll(List.of("▼ Frost", "Glacier Boots", "Glacier Chestplate", "Glacier Helmet", "Glacier Leggings", "x0")));
        // A second click on the same header collapses the group again and flips its arrow back.
        game.click(650, ROW0);
        assertFalse(game.frame().contains("Glacier Boots"));
        assertTrue(game.frame().contains("▶ Frost"));

        // Switching to crates replaces the sets panel and lists Ember's S8 above Frost.
        game.click(433, 18);
        frame = game.frame();
        assertTrue(frame.indexOf("▶ Ember") < frame.indexOf("▶ Frost"), "newest season first");
        game.click(650, ROW0);
        frame = game.frame();
        assertTrue(frame.containsAll(List.of("▼ Ember", "S8", "Elemental Staff", "Storm Shard", "↳ Embercall", "↳ Storm Blade II", "▶ Frost")));
        // Two clicks at x 757 and one at 724 on the Elemental Staff row leave it as the only entry
        // in owned, with a count of 1.
        game.click(757, ROW0 + 22);
        game.click(757, ROW0 + 22);
        game.click(724, ROW0 + 22);
        assertEquals("{\"PRIMORDIAL_ELEMENTALSTAFF\":1}", game.read("elysium/user-data.json").getAsJsonObject("owned").toString());
    }
}
