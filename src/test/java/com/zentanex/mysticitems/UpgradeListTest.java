/*
 * Checks the upgrades panel end to end. A click on a catalog row starts an unsaved upgrade with
 * its materials indented below it. The material rows' buttons write owned counts, and the target
 * row's buttons set how many upgrades are wanted. A named save can be cleared and then loaded back
 * from the saved-lists screen.
 */
package com.zentanex.mysticitems;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UpgradeListTest {
    private static final int BUTTONS_Y = Game.PANEL_Y + 30;
    private static final int ROW0 = Game.MANAGED_ROWS_Y + 8;

    @TempDir
    Path gameDir;

    @Test
    void materialsTargetsAndSavedUpgradeLists() throws Exception {
        Game game = Game.inElysium(gameDir);
        // The fourth catalog row, three 22-pixel rows below the first.
        game.click(248, Game.CATALOG_ROWS_Y + 3 * 22 + 8);
        assertTrue(game.frame().containsAll(List.of("Upgrades [Elysium]: Unsaved", "Embercall", "↳ Firestone", "of 1")));

        // On a material row the count buttons sit further left, at 721 and 689. These three clicks
        // leave one Elemental Staff owned.
        game.click(721, ROW0 + 22);
        game.click(721, ROW0 + 22);
        game.click(689, ROW0 + 22);
        assertEquals("{\"PRIMORDIAL_ELEMENTALSTAFF\":1}", game.read("elysium/user-data.json").getAsJsonObject("owned").toString());

        // The first click at 757 on the target row raises the wanted count from 1 to 2. The next
        // click at 757 and the one at 724 cancel out, so 2 is saved under Unsaved.
        game.click(757, ROW0);
        assertTrue(game.frame().contains("of 2"));
        game.click(757, ROW0);
        game.click(724, ROW0);
        assertEquals("{\"synthetic:primordial:embercall\":2}", game.read("elysium/user-data.json").getAsJsonObject("upgrades").get("Unsaved").toString());

        game.click(570, BUTTONS_Y);
        game.type("Staff Plan");
        game.click(644, BUTTONS_Y);
        // Upgrade list files carry type upgrade, as the tracker files written in TrackedListTest
        // carry type tracker.
        assertEquals("upgrade", game.read("elysium/upgrades/Staff Plan.json").get("type").getAsString());
        game.click(741, BUTTONS_Y);
        List<String> frame = game.frame();
        assertTrue(frame.contains("No upgrades tracked yet."));
        assertFalse(frame.contains("Embercall") && frame.contains("of 2"));

        game.click(690, BUTTONS_Y);
        assertTrue(game.frame().containsAll(List.of("Saved Upgrade Lists [Elysium]", "Staff Plan")));
        // Load on the first saved row brings back the target, its materials and the wanted count
        // of 2.
        game.click(391, 42);
        assertTrue(game.frame().containsAll(List.of("Upgrades [Elysium]: Staff Plan", "Embercall", "of 2")));
    }
}
