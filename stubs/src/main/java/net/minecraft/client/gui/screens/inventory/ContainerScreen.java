// Stand-in for the game client's ContainerScreen: a chest-like screen, such as a server's crate preview.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.ChestMenu;

public class ContainerScreen extends AbstractContainerScreen<ChestMenu> {
    public ContainerScreen(ChestMenu menu, Component title) {
        super(menu, title);
    }
}
