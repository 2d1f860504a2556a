/*
 * Checks how MysticCatalogData groups items into set and crate sections from season lore lines and
 * sources, using a small database with one upgrade. Header rows read as season then name, with
 * newer seasons first and season -1 last. Toggling a "season|name" key expands that group.
 */
package com.zentanex.mysticitems;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GroupingRulesTest {
    private static final String DATABASE = """
            {"items": {
              "ASTRAL_LUMINEXHELMET": {"displayName": "Luminex Helmet", "lore": ["Season 8: Astral Crate"]},
              "FROST_HOOD": {"displayName": "Frost Hood", "lore": ["Frost Set", "", "> 2 pieces: +1 Armor", "Season 7: Frost Crate"]},
              "FROST_CLOAK": {"displayName": "Frost Cloak", "lore": ["Warrior Set", "Just a cloak.", "Season 7: Frost Crate"]},
              "MYSTIC_MYTHRILGLOVES": {"displayName": "Mythril Gloves", "lore": ["Mythril Set", "> 4 pieces: Speed", "▶ MYSTIC CRATE ◀"]},
              "OLD_LANTERN": {"displayName": "Old Lantern", "sources": ["Frost Crate"]},
              "MYSTIC_ARCANEPICKAXE": {"displayName": "Arcane Pickaxe", "sources": ["Anniversary Crate"]},
              "PLAIN_BRICK": {"displayName": "Plain Brick", "lore": ["Season 5: Crate"]}
            },
            "upgrades": [{"from": "Frost Hood", "to": "Frost Hood II", "costs": [{"item": "Old Lantern", "count": 2}]}]}""";

    @TempDir
    Path gameDir;

    @Test
    void setGroupsBySeasonAndCrate() throws Exception {
        MysticCatalogData data = Game.catalog(gameDir, DATABASE);
        // The key joins the season and the lower-cased crate name with "|". Expanding Frost lists
        // Frost Hood and its upgrade target Frost Hood II. Frost Cloak is absent, because its
        // "Warrior Set" has no bonus line. Mythril Gloves, which has no season line, gets a group
        // at season -1.
        data.toggleSetGroup("7|frost");
        // Fixed armour keys infer their set; a "Set" line counts only above a "> " bonus line.
        assertEquals(List.of("8 Astral", "7 Frost", "Frost Hood", "Frost Hood II", "-1 Mythril"),
                data.setRows().stream().map(row -> row.header() ? row.season() + " " + row.crateName() : row.item().displayName).toList());
    }

    @Test
    void crateGroupsMergeCarryForwardAndListUpgradesLast() throws Exception {
        MysticCatalogData data = Game.catalog(gameDir, DATABASE);
        data.toggleChestGroup("7|frost");
        // The expanded Frost crate lists Arcane Pickaxe, whose only source is Anniversary Crate,
        // and Old Lantern, which joins through its source. The upgrade target comes after the
        // items, marked "^". Plain Brick's "Season 5: Crate" is expected under a season 5 group
        // named Concrete.
        assertEquals(List.of("8 Astral", "7 Frost", "Arcane Pickaxe", "Frost Cloak", "Frost Hood", "Old Lantern", "^Frost Hood II",
                        "5 Concrete", "-1 Anniversary", "-1 Mystic"),
                data.chestRows().stream().map(row -> row.header() ? row.season() + " " + row.chestName() : (row.upgrade() ? "^" : "") + row.item().displayName).toList());
        data.toggleChestGroup("8|astral");
        // After Astral is expanded, Arcane Pickaxe is listed there as well.
        assertEquals(List.of("8 Astral", "Arcane Pickaxe", "Luminex Helmet"),
                data.chestRows().subList(0, 3).stream().map(row -> row.header() ? row.season() + " " + row.chestName() : row.item().displayName).toList());
    }
}
