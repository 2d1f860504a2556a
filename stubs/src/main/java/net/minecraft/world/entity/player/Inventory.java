// Stand-in for the game client's player Inventory: 9 hotbar slots (0-8) and 27 main slots (9-35).
package net.minecraft.world.entity.player;

import net.minecraft.world.SimpleContainer;

public class Inventory extends SimpleContainer {
    public Inventory() {
        super(36);
    }
}
