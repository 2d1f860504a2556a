/*
 * Checks that the mouse wheel and dragging a scrollbar both move the catalog list and the open
 * crate groups. The visible range is read from the drawn frame, and the scroll offset from
 * elysium/user-data.json.
 */
package com.zentanex.mysticitems;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ScrollTest {
    @TempDir
    Path gameDir;

    @Test
    void wheelAndScrollbarDragScrollLongLists() throws Exception {
        Game game = Game.inElysium(gameDir);
        // A wheel step of -1 moves the list down one row. The label goes from 1-8 to 2-9 of 16,
        // and catalogScroll is saved as 1.
        game.client.mouseScroll(200, 200, 0, -1);
        assertTrue(game.frame().contains("2-9 / 16"));
        assertEquals(1, game.read("elysium/user-data.json").get("catalogScroll").getAsInt());
        // Scrolling up by 3 from offset 1 would pass the top, so the view stops at the first row,
        // 1-8.
        game.client.mouseScroll(200, 200, 0, 3);
        assertTrue(game.frame().contains("1-8 / 16"));

        // The catalog's scrollbar runs at x 322-325 from y 140 to 318.
        game.drag(324, 150, 324, 400);
        assertTrue(game.frame().contains("9-16 / 16"));

        // Both crate groups open make 18 rows, 12 of them visible; their bar runs at x 768-771.
        game.click(433, 18);
        game.click(650, Game.GROUP_ROWS_Y + 8);
        game.click(650, Game.GROUP_ROWS_Y + 8 + 8 * 22);
        game.client.mouseScroll(650, 200, 0, -1);
        assertEquals(1, game.read("elysium/user-data.json").get("chestScroll").getAsInt());
        // Dragging below the bar takes the crate list to its last offset: 18 rows minus 12 visible
        // gives 6.
        game.drag(770, 200, 770, 470);
        assertEquals(6, game.read("elysium/user-data.json").get("chestScroll").getAsInt());
    }
}
