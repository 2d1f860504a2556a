/*
 * Feeds chat lines to a fresh game and checks the realm named in the catalog title and the
 * per-realm folder created on entry. Only small-capital announcements switch the realm. A line
 * about joining a realm returns to Hub, and so does disconnecting.
 */
package com.zentanex.mysticitems;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RealmDetectionTest {
    @TempDir
    Path gameDir;

    @Test
    void serverChatInSmallCapitalsPicksTheRealm() throws Exception {
        Game game = new Game(gameDir);
        game.openInventory();
        assertTrue(game.frame().contains("Mystic Catalog [Hub]"));

        game.chat("ᴛʜᴇ ᴀʀᴄᴀɴᴇ ʀᴇᴀʟᴍ ᴀᴡᴀɪᴛs");
        assertTrue(game.frame().contains("Mystic Catalog [Arcane]"));
        assertTrue(Files.isDirectory(game.dir.resolve("arcane")));

        // The realm name in plain letters is not a server announcement.
        game.chat("someone said: the cosmic realm is better");
        assertTrue(game.frame().contains("Mystic Catalog [Arcane]"));

        game.chat("ᴛʀᴀᴠᴇʟʟɪɴɢ ᴛᴏ ᴛʜᴇ ᴄᴏsᴍɪᴄ ʀᴇᴀʟᴍ");
        assertTrue(game.frame().contains("Mystic Catalog [Cosmic]"));
        assertTrue(Files.isDirectory(game.dir.resolve("cosmic")));

        // A plain-letter line about joining a realm switches back to Hub; unlike the line above,
        // it is not ignored.
        game.chat("Use the compass to join a realm");
        assertTrue(game.frame().contains("Mystic Catalog [Hub]"));

        // The server writes S as the small capital \uA731.
        game.chat("ᴡᴇʟᴄᴏᴍᴇ ᴛᴏ ᴛʜᴇ ᴇʟʏꜱɪᴜᴍ ʀᴇᴀʟᴍ");
        assertTrue(game.frame().contains("Mystic Catalog [Elysium]"));
        assertTrue(Files.isDirectory(game.dir.resolve("elysium")));

        game.client.disconnect();
        // Disconnecting resets the realm, read here from MysticServerScope directly.
        assertEquals("Hub", MysticServerScope.displayName());
    }
}
