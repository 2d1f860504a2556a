/*
 * Checks how tracker lists are saved to, listed from, loaded from and deleted in the realm's
 * trackers folder. Names are cleaned into file names. Files of another list type, and files with
 * missing or unreadable content, are skipped.
 */
package com.zentanex.mysticitems;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SavedListNamesTest {
    @TempDir
    Path gameDir;

    @Test
    void namesAreCleanedIntoFileNames() throws Exception {
        MysticCatalogData data = Game.catalog(gameDir, null);
        Path trackers = gameDir.resolve("config/mystic-tracker/elysium/trackers");
        data.addToTracker("EMBER_STORMSHARD");
        // The name is trimmed, "/" and ":" become "_" and trailing dots drop, so " My/Tracker:
        // v2.. " gives My_Tracker_ v2.json, while the listed name keeps the trimmed original with
        // its dots.
        assertTrue(data.saveTrackerAs(" My/Tracker: v2.. "));
        assertTrue(Files.exists(trackers.resolve("My_Tracker_ v2.json")));
        assertEquals(List.of("My/Tracker: v2.."), data.savedTrackerNames());
        // " ... " trims to dots alone, which clean to nothing, so the save is refused.
        assertFalse(data.saveTrackerAs(" ... "), "nothing is left of the name");

        // Names that clean to the same file name share that file.
        assertTrue(data.loadTracker("My:Tracker* v2"));
        assertEquals("My:Tracker* v2", data.activeTrackerName());
        assertTrue(data.deleteTrackerSave("My|Tracker? v2"));
        assertEquals(List.of(), data.savedTrackerNames());
    }

    @Test
    void foreignOrDamagedListFilesAreNotLoaded() throws Exception {
        MysticCatalogData data = Game.catalog(gameDir, null);
        Path trackers = Files.createDirectories(gameDir.resolve("config/mystic-tracker/elysium/trackers"));
        Files.writeString(trackers.resolve("Gear.json"), "{\"type\":\"upgrade\",\"name\":\"Gear\",\"items\":{\"EMBER_STORMSHARD\":1}}");
        Files.writeString(trackers.resolve("Broken.json"), "{\"type\":\"tracker\",\"items\":");
        Files.writeString(trackers.resolve("Empty.json"), "{\"type\":\"tracker\"}");
        // Mixed holds a non-numeric count and a zero count, and only the entry with 2 survives the
        // load.
        Files.writeString(trackers.resolve("Mixed.json"), "{\"type\":\"tracker\",\"name\":\"Mixed\",\"items\":{\"EMBER_STORMSHARD\":\"many\",\"EMBER_EMBERTOTEM\":0,\"FROST_LUCKYCHARM\":2}}");

        // Gear has the upgrade type and Broken is cut short, so neither is listed; Empty has no
        // items or name, is listed by its file name, and still refuses to load.
        assertEquals(List.of("Empty", "Mixed"), data.savedTrackerNames());
        assertFalse(data.loadTracker("Gear"));
        assertFalse(data.loadTracker("Broken"));
        assertFalse(data.loadTracker("Empty"));
        // Failed loads leave the default active name in place.
        assertEquals("New tracker", data.activeTrackerName());
        assertTrue(data.loadTracker("Mixed"));
        assertEquals(List.of("FROST_LUCKYCHARM"), data.activeTrackedItems().stream().map(row -> row.item().key).toList());
    }
}
