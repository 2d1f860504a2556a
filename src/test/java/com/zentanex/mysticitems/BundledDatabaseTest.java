/*
 * Checks that the bundled item database is installed into the game dir on first entry to a realm,
 * and decides when a later realm entry overwrites a locally edited copy. The decision rests on the
 * version marker file written beside the database. The helper rewrites both files, announces a
 * realm, then reports whether the edit survived.
 */
package com.zentanex.mysticitems;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BundledDatabaseTest {
    private static final String EDITED = "{\"items\":{\"LOCAL_ONLY\":{\"displayName\":\"Local Relic\"}}}";
    private static final String[] REALMS = {"ᴛʜᴇ ᴀʀᴄᴀɴᴇ ʀᴇᴀʟᴍ", "ᴛʜᴇ ᴄᴏsᴍɪᴄ ʀᴇᴀʟᴍ", Game.ELYSIUM};

    @TempDir
    Path gameDir;
    /**
     * Index into REALMS that each edited call advances, so every call announces a realm other than
     * the one just entered: Elysium from setup, then Arcane, Cosmic, Elysium, Arcane, Cosmic.
     */
    private int realm;

    @Test
    void installedOnFirstEntryThenKeptUnlessTheModIsNewer() throws Exception {
        Game game = Game.inElysium(gameDir);
        Path database = game.dir.resolve("database.json");
        assertEquals("1.0.0", Files.readString(game.dir.resolve(".bundled-database-version")));
        assertEquals(13, game.read("database.json").getAsJsonObject("items").size());
        assertTrue(game.frame().contains("1-8 / 16"));

        // Versions compare by their numbers, a missing segment counting as 0.
        assertTrue(edited(game, "1.0.0"), "current marker");
        assertTrue(edited(game, "1.0"), "marker equal but for a missing segment");
        assertTrue(edited(game, "2.0"), "marker newer than the mod");
        // 0.9.10 is older than 1.0.0 because segments compare as numbers (0 < 1), so the bundled
        // copy is reinstalled and the next assertion sees its 13 items again.
        assertFalse(edited(game, "0.9.10"), "marker older than the mod");
        assertEquals(13, game.read("database.json").getAsJsonObject("items").size());
        // A blank marker is not kept either, so the bundled file comes back, as the frame count
        // and the EMBER_STORMBLADE record show.
        assertFalse(edited(game, ""), "blank marker");
        assertTrue(game.frame().contains("1-8 / 16"));
        assertTrue(Files.readString(database).contains("EMBER_STORMBLADE"));
    }

    /** Edits the database, sets the marker and enters another realm; true when the edit was kept. */
    private boolean edited(Game game, String marker) throws Exception {
        Files.writeString(game.dir.resolve("database.json"), EDITED);
        Files.writeString(game.dir.resolve(".bundled-database-version"), marker);
        game.chat(REALMS[realm++ % REALMS.length]);
        return Files.readString(game.dir.resolve("database.json")).equals(EDITED);
    }
}
