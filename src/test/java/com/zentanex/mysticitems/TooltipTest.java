/*
 * Checks that hovering over a catalog row's icon draws the item's tooltip at the end of the frame,
 * and that hovering elsewhere on the row does not.
 */
package com.zentanex.mysticitems;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TooltipTest {
    @TempDir
    Path gameDir;

    @Test
    void hoveringAnIconDrawsTheItemsTooltip() throws Exception {
        Game game = Game.inElysium(gameDir);
        // The click focuses the search box, so the typed text filters the first catalog row to
        // Storm Blade.
        game.click(100, 65);
        game.type("storm blade");
        List<String> frame = game.frame(94, Game.CATALOG_ROWS_Y + 8);
        // The tooltip is drawn last, so its ten lines are compared from the end of the frame. The
        // empty entry is the gap between the two parts.
        assertEquals(List.of("Storm Blade", "Sharpness V", "Damage: 8", "Chain Lightning I", "Strikes a nearby foe when you hit.", "",
                "Season 8: Ember Crate", "Rarity: Legendary", "Win Chance: 2%", "Minecraft"), frame.subList(frame.size() - 10, frame.size()));

        assertFalse(game.frame(150, Game.CATALOG_ROWS_Y + 8).contains("Sharpness V"), "only the icon shows the tooltip");
    }
}
