/*
 * Captures an upgrade recipe from a merchant screen with F8 and follows it into the catalog. It
 * checks the parsed source, target, costs and additions. A search for the result and a click then
 * add it to the upgrade list, whose rows show each cost with its count.
 */
package com.zentanex.mysticitems;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.gui.screens.inventory.MerchantScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.MerchantMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.trading.MerchantOffer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MerchantCaptureTest {
    @TempDir
    Path gameDir;

    @Test
    void f8OnAMerchantRecordsTheUpgradeRecipe() throws Exception {
        Game game = Game.inElysium(gameDir);
        // The expected recipe takes the source from the "upgrade" line, the target from the "Trade
        // this" line, the costs from the "● Nx" lines under Cost, and the additions from the lines
        // after the repeated target name.
        ItemStack result = Game.stack("minecraft:diamond_sword", "Storm Blade II", "EMBER_STORMBLADEII",
                "Use this to upgrade Storm Blade",
                "Trade this to get the Storm Blade II with an exchange.",
                "Cost",
                "● 3x Storm Shard",
                "● 1x Thunder Core",
                "Storm Blade II",
                "● +Chain Lightning II");
        // The offer's cost stack is a single Storm Shard, yet the expected costs, three shards and
        // a core, come from the result's lore.
        MerchantOffer offer = new MerchantOffer(Game.stack("minecraft:prismarine_shard", "Storm Shard", "EMBER_STORMSHARD"), ItemStack.EMPTY, result, 0, 10);
        game.client.setScreen(new MerchantScreen(new MerchantMenu(game.client.player.getInventory(), List.of(offer)), Component.literal("Storm Smith")));

        game.pressF8();

        // 14 items means the bundled 13 plus the result stack, and the upgrade count stays at 1.
        assertEquals("Mystic database updated: +1 records | 14 items, 1 upgrades", game.lastChat());
        // The capture replaces the bundled recipe with the same identity.
        JsonObject recipe = game.read("database.json").getAsJsonArray("upgrades").get(0).getAsJsonObject();
        assertEquals("Storm Blade", recipe.get("from").getAsString());
        assertEquals("Storm Blade II", recipe.get("to").getAsString());
        assertEquals("[{\"count\":3,\"item\":\"Storm Shard\"},{\"count\":1,\"item\":\"Thunder Core\"}]", recipe.get("costs").toString());
        assertEquals("Chain Lightning II", recipe.getAsJsonArray("additions").get(0).getAsJsonObject().get("text").getAsString());
        // offerResultKey ties the recipe to the custom id of the result stack.
        assertEquals("EMBER_STORMBLADEII", recipe.get("offerResultKey").getAsString());

        // The catalog points the recipe at the captured item instead of deriving a second row.
        game.openInventory();
        game.click(100, 65);
        game.type("storm blade ii");
        // A single match, since the recipe's target and the captured item share one row.
        assertTrue(game.frame().contains("1-1 / 1"));
        // x 240 on the first row adds the item to the upgrade list named Unsaved.
        game.click(240, Game.CATALOG_ROWS_Y + 8);
        List<String> upgrades = game.frame();
        assertTrue(upgrades.contains("Upgrades [Elysium]: Unsaved"));
        assertTrue(upgrades.containsAll(List.of("Storm Blade II", "↳ Storm Shard", "of 3", "↳ Thunder Core", "of 1")));
        // Quantity 1 in the Unsaved upgrade list, keyed by the captured item's id.
        assertEquals(1, game.read("elysium/user-data.json").getAsJsonObject("upgrades").getAsJsonObject("Unsaved").get("EMBER_STORMBLADEII").getAsInt());
    }
}
