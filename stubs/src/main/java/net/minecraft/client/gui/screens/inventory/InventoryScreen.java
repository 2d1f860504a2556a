// Stand-in for the game client's InventoryScreen: the player's own inventory.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.InventoryMenu;

public class InventoryScreen extends AbstractContainerScreen<InventoryMenu> {
    public InventoryScreen(LocalPlayer player) {
        super(new InventoryMenu(player.getInventory()), Component.literal("Crafting"));
    }
}
