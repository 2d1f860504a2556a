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
        drag(game, 150, 40, 200, 70);
        assertEquals("{\"x\":129,\"y\":66}", game.read("ui-settings.json").getAsJsonObject("panelPositions").get("catalog").toString());

        game.click(669, 18);
        drag(game, 200, 70, 300, 120);
        assertEquals("{\"x\":129,\"y\":66}", game.read("ui-settings.json").getAsJsonObject("panelPositions").get("catalog").toString());
    }

    private static void drag(Game game, int fromX, int fromY, int toX, int toY) {
        game.client.mouseClick(fromX, fromY, 0);
        game.client.mouseDrag(toX, toY, 0, toX - fromX, toY - fromY);
        game.client.mouseRelease(toX, toY, 0);
    }
}
