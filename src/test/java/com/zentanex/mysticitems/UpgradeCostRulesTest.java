package com.zentanex.mysticitems;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UpgradeCostRulesTest {
    private static final String DATABASE = """
            {"items": {
              "ASTRAL_SHARD": {"displayName": "Shard"},
              "PRIMORDIAL_SHARD": {"displayName": "Shard"},
              "ASTRAL_LUMINEXHELMET": {"displayName": "Luminex Helmet"},
              "PRIMORDIAL_PHOENIXHELMET": {"displayName": "Phoenix Helmet"},
              "STORM_SHARD": {"displayName": "Storm Shard"}
            },
            "upgrades": [
              {"from": "Luminex Helmet", "to": "Phoenix Helmet", "costs": [{"item": "shard", "count": 0}, {"item": "STORM-shard", "count": 2}, {"item": "Star Dust", "count": 3}]},
              {"from": "Luminex Helmet", "to": "Level 2", "costs": [{"item": "Shard", "count": 1}]},
              {"from": "Luminex Helmet", "rawLore": ["Cost", "● 1x Shard", "", "Radiant Helmet"], "costs": [{"item": "Shard", "count": 1}]},
              {"from": "Lost Relic", "to": "Found Relic", "costs": [{"item": "Shard", "count": 1}]}
            ]}""";

    @TempDir
    Path gameDir;

    @Test
    void costsAndTargetsResolveByName() throws Exception {
        MysticCatalogData data = Game.catalog(gameDir, DATABASE);
        // An ambiguous name prefers the target's prefix, punctuation and case are ignored, an unknown
        // material becomes a placeholder, and a count below 1 counts as 1.
        data.addUpgradeRequirements("PRIMORDIAL_PHOENIXHELMET");
        assertEquals(List.of("PRIMORDIAL_SHARD x1", "STORM_SHARD x2", "requirement:stardust x3"),
                data.activeUpgradeItems().stream().filter(MysticCatalogData.TrackedItem::groupedMaterial)
                        .map(row -> row.ownedKey() + " x" + row.requiredQuantity()).toList());

        // A bare "Level N" target is named after its base; without "to" the name under the costs is used.
        assertEquals("Luminex Helmet Level 2", data.getItem("upgrade:luminexhelmetlevel2").displayName);
        assertTrue(data.hasUpgradeRequirements("upgrade:radianthelmet"));
        // Neither the target nor the base is known, so the recipe is skipped.
        assertNull(data.getItem("upgrade:foundrelic"));
    }
}
