// Stand-in for the game client's ChestMenu: a container's slots above the player's.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;

public class ChestMenu extends AbstractContainerMenu {
    public ChestMenu(Container container, Inventory inventory) {
        addSlots(container);
        addPlayerSlots(inventory);
    }
}
