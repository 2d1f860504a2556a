/*
 * Drags the catalog panel by its title bar and checks its saved position, then locks the panels
 * and checks that a drag no longer moves it.
 */
package com.zentanex.mysticitems;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PanelMoveTest {
    @TempDir
    Path gameDir;

    @Test
    void titleBarDragMovesThePanelUnlessLocked() throws Exception {
        Game game = Game.inElysium(gameDir);
        game.drag(150, 40, 200, 70);
        // The drag moved the panel by 50, 30 from its start at 79, 36.
        assertEquals("{\"x\":129,\"y\":66}", game.read("ui-settings.json").getAsJsonObject("panelPositions").get("catalog").toString());

        game.click(669, 18);
        game.drag(200, 70, 300, 120);
        assertEquals("{\"x\":129,\"y\":66}", game.read("ui-settings.json").getAsJsonObject("panelPositions").get("catalog").toString());
    }
}
