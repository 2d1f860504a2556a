// Stand-in for the game client's AbstractContainerMenu: the slots a container screen shows, in menu order.
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;

public abstract class AbstractContainerMenu {
    public final List<Slot> slots = new ArrayList<>();

    protected void addSlots(Container container) {
        for (int i = 0; i < container.getContainerSize(); i++) addSlot(new Slot(container, i));
    }

    /** The player's main rows (container slots 9-35) and then the hotbar (0-8), as the game lays them out. */
    protected void addPlayerSlots(Inventory inventory) {
        for (int i = 9; i < 36; i++) addSlot(new Slot(inventory, i));
        for (int i = 0; i < 9; i++) addSlot(new Slot(inventory, i));
    }

    private void addSlot(Slot slot) {
        slot.index = slots.size();
        slots.add(slot);
    }
}
