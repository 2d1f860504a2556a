/*
 * Runs the category filters and the search of MysticCatalogData against a small hand-written
 * database and reads back the display names of visibleItems, which come out in alphabetical order.
 * Toggling a filter adds it to or removes it from a set matched with OR. The mode toggle shows the
 * items matching none of the filters instead.
 */
package com.zentanex.mysticitems;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.zentanex.mysticitems.MysticCatalogData.CatalogFilter;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CatalogFilterRulesTest {
    /**
     * Each record targets one rule: the two axes differ only by a damage line, the wand has both a
     * click-to-cycle line and "infinitely", and Shop Rune's only source is a Shopkeeper.
     */
    private static final String DATABASE = """
            {"items": {
              "T_STORMAXE": {"displayName": "Storm Axe", "itemId": "minecraft:diamond_axe", "lore": ["Damage: 12"]},
              "T_WOODAXE": {"displayName": "Wood Axe", "itemId": "minecraft:iron_axe"},
              "T_INFINITYBLADE": {"displayName": "Infinity Blade", "itemId": "minecraft:stick"},
              "T_QUIVER": {"displayName": "Endless Quiver", "itemId": "minecraft:arrow", "lore": ["Fires infinitely."]},
              "T_WAND": {"displayName": "Prism Wand", "itemId": "minecraft:stick", "lore": ["Right-click to cycle colours.", "Lasts infinitely."]},
              "T_RUNE": {"displayName": "Rune Stone", "itemId": "minecraft:stone", "lore": ["Whispers of the deep."]},
              "T_SHOPRUNE": {"displayName": "Shop Rune", "itemId": "minecraft:stone", "lore": ["Deep."], "sources": ["Shopkeeper"]}
            }}""";

    @TempDir
    Path gameDir;

    @Test
    void filtersFollowNamesIdsAndLore() throws Exception {
        MysticCatalogData data = Game.catalog(gameDir, DATABASE);
        // An axe is a weapon only when its lore gives damage; filters combine with OR.
        data.toggleCatalogFilter(CatalogFilter.WEAPONS);
        assertEquals(List.of("Infinity Blade", "Storm Axe"), names(data));
        data.toggleCatalogFilter(CatalogFilter.TOOLS);
        assertEquals(List.of("Infinity Blade", "Storm Axe", "Wood Axe"), names(data));
        data.toggleCatalogFilterMode();
        // Inverted mode lists the items matching neither filter, and Shop Rune is absent here as
        // well.
        assertEquals(List.of("Endless Quiver", "Prism Wand", "Rune Stone"), names(data));
        data.toggleCatalogFilterMode();
        data.toggleCatalogFilter(CatalogFilter.WEAPONS);
        data.toggleCatalogFilter(CatalogFilter.TOOLS);

        // "Infinity" is not the word "infinite", and a click-to-cycle item is a cycler, not infinite.
        data.toggleCatalogFilter(CatalogFilter.INFINITE);
        assertEquals(List.of("Endless Quiver"), names(data));
        data.toggleCatalogFilter(CatalogFilter.INFINITE);
        data.toggleCatalogFilter(CatalogFilter.CYCLER);
        assertEquals(List.of("Prism Wand"), names(data));
        data.toggleCatalogFilter(CatalogFilter.CYCLER);
        data.toggleCatalogFilter(CatalogFilter.MISC);
        assertEquals(List.of("Rune Stone"), names(data));
        data.toggleCatalogFilter(CatalogFilter.MISC);

        // Marks the quiver as owned, so the OWNED filter has exactly one match.
        data.changeOwned("T_QUIVER", 1);
        data.toggleCatalogFilter(CatalogFilter.OWNED);
        assertEquals(List.of("Endless Quiver"), names(data));
    }

    @Test
    void searchReadsLoreAndSkipsShopkeeperItems() throws Exception {
        MysticCatalogData data = Game.catalog(gameDir, DATABASE);
        // Padding and case are ignored: "  DEEP " finds Rune Stone through its lore, while Shop
        // Rune, whose lore is "Deep.", stays hidden as a Shopkeeper item.
        data.setSearchText("  DEEP ");
        assertEquals(List.of("Rune Stone"), names(data));
    }

    /**
     * Returns the display names in the order visibleItems gives them.
     */
    private static List<String> names(MysticCatalogData data) {
        return data.visibleItems().stream().map(item -> item.displayName).toList();
    }
}
