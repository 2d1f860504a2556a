// Stand-in for the game client's InventoryMenu: the player's own slots.
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Inventory;

public class InventoryMenu extends AbstractContainerMenu {
    public InventoryMenu(Inventory inventory) {
        addPlayerSlots(inventory);
    }
}
