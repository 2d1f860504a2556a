/*
 * Checks that F8 writes nothing without a realm selected or a capture screen open. It also checks
 * that a capture onto a truncated database reports failure instead of overwriting the file.
 */
package com.zentanex.mysticitems;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.client.gui.screens.inventory.ContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.inventory.ChestMenu;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CaptureRefusedTest {
    @TempDir
    Path gameDir;

    @Test
    void f8OutsideARealmOrWithoutAContainerWritesNothing() throws Exception {
        // Uses the plain constructor, unlike inElysium, so no realm has been announced yet.
        Game game = new Game(gameDir);
        SimpleContainer crate = new SimpleContainer(27);
        crate.setItem(0, Game.stack("minecraft:nether_star", "Aurora Gem", "FROST_AURORAGEM"));
        game.client.setScreen(new ContainerScreen(new ChestMenu(crate, game.client.player.getInventory()), Component.literal("Frost Crate")));
        game.pressF8();
        assertEquals("Mystic capture: select Elysium, Arcane, or Cosmic first.", game.lastChat());

        game.chat(Game.ELYSIUM);
        // A realm is now set but no screen is open, which isolates the second refusal.
        game.client.setScreen(null);
        game.pressF8();
        assertEquals("Mystic capture: open a crate preview or upgrade GUI first.", game.lastChat());

        assertFalse(Files.exists(game.dir.resolve("captures")));
        assertFalse(game.read("database.json").getAsJsonObject("items").has("FROST_AURORAGEM"));

        // A database cut short by an interrupted write is left as it is, not replaced by an empty one.
        Path database = game.dir.resolve("database.json");
        // Keeps the first 200 characters of the installed database, which leaves the JSON cut off
        // mid-document.
        String damaged = Files.readString(database).substring(0, 200);
        Files.writeString(database, damaged);
        game.client.setScreen(new ContainerScreen(new ChestMenu(crate, game.client.player.getInventory()), Component.literal("Frost Crate")));
        game.pressF8();
        assertTrue(game.lastChat().startsWith("Mystic capture failed: "));
        // The file must still hold exactly the damaged text.
        assertEquals(damaged, Files.readString(database));
    }
}
