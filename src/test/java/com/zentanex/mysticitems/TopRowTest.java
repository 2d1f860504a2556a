/*
 * Walks the top button row at y 18. The panel buttons switch which side panel is shown, and
 * collapse hides all panels until restore. The size, scale and lock buttons change values saved in
 * elysium/user-data.json and ui-settings.json.
 */
package com.zentanex.mysticitems;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TopRowTest {
    private static final int ROW_Y = 18;

    @TempDir
    Path gameDir;

    @Test
    void topButtonsTogglePanelsAndSettings() throws Exception {
        Game game = Game.inElysium(gameDir);
        game.click(277, ROW_Y);
        assertTrue(game.frame().contains("Tracked [Elysium]: New tracker"));
        // Tracked and Upgrades share one slot: opening one hides the other, as Sets and Crates do
        // below.
        game.click(331, ROW_Y);
        List<String> frame = game.frame();
        assertTrue(frame.contains("Upgrades [Elysium]: New upgrades"));
        assertFalse(frame.contains("Tracked [Elysium]: New tracker"));
        game.click(382, ROW_Y);
        assertTrue(game.frame().contains("Sets [Elysium]"));
        game.click(433, ROW_Y);
        frame = game.frame();
        assertTrue(frame.contains("Crates [Elysium]"));
        assertFalse(frame.contains("Sets [Elysium]"));
        // Clicking the catalog button twice hides and then shows the catalog. The crates panel
        // opened above is still flagged open in user data.
        game.click(223, ROW_Y);
        assertFalse(game.frame().contains("Mystic Catalog [Elysium]"));
        game.click(223, ROW_Y);
        assertTrue(game.read("elysium/user-data.json").get("chestsOpen").getAsBoolean());

        // Collapse hides every panel and relabels its button Restore. The second click brings back
        // the panels that were open before.
        game.click(491, ROW_Y);
        frame = game.frame();
        assertTrue(frame.contains("Restore"));
        assertFalse(frame.contains("Crates [Elysium]"));
        assertFalse(frame.contains("Mystic Catalog [Elysium]"));
        game.click(491, ROW_Y);
        frame = game.frame();
        assertTrue(frame.containsAll(List.of("Collapse", "Crates [Elysium]", "Mystic Catalog [Elysium]")));

        // From a fresh game dir, one click on the size button gives LARGE and one on the scale
        // button gives 100%. Both are saved at once.
        game.click(553, ROW_Y);
        assertTrue(game.frame().contains("Size: L"));
        assertEquals("LARGE", game.read("elysium/user-data.json").get("panelSize").getAsString());
        game.click(621, ROW_Y);
        assertTrue(game.frame().contains("Scale: 100%"));
        assertEquals(100, game.read("ui-settings.json").get("uiScalePercent").getAsInt());
        game.click(669, ROW_Y);
        assertTrue(game.read("ui-settings.json").get("windowPositionsLocked").getAsBoolean());

        // The leftmost button hides the rest of the row, Catalog label included, and a click at
        // the same spot shows it again.
        game.click(185, ROW_Y);
        frame = game.frame();
        assertFalse(frame.contains("Catalog"));
        game.click(185, ROW_Y);
        assertTrue(game.frame().contains("Catalog"));
    }
}
