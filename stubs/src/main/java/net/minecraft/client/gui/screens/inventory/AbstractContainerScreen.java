// Stand-in for the game client's AbstractContainerScreen: a screen over a menu, drawn as a plain background with its title.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.AbstractContainerMenu;

public abstract class AbstractContainerScreen<T extends AbstractContainerMenu> extends Screen {
    protected final int imageWidth = 176;
    protected final int imageHeight = 166;
    private final T menu;

    protected AbstractContainerScreen(T menu, Component title) {
        super(title);
        this.menu = menu;
    }

    public T getMenu() {
        return menu;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float tickProgress) {
        // Only a plain box and the title are drawn, whereas the game also draws its background
        // texture, slots and items.
        int left = (width - imageWidth) / 2;
        int top = (height - imageHeight) / 2;
        graphics.fill(left, top, left + imageWidth, top + imageHeight, 0xFFC6C6C6);
        graphics.text(font, title.getString(), left + 8, top + 6, 0xFF404040, false);
        super.extractRenderState(graphics, mouseX, mouseY, tickProgress);
    }
}
