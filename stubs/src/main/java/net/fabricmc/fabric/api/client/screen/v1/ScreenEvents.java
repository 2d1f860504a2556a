// Stand-in for Fabric API's ScreenEvents: AFTER_INIT is global, afterExtract belongs to one screen instance.
package net.fabricmc.fabric.api.client.screen.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;

/**
 * Only AFTER_INIT and afterExtract exist here; Fabric API's ScreenEvents also has before-init,
 * removal, tick and other render events.
 */
public final class ScreenEvents {
    public static final Event<AfterInit> AFTER_INIT = Event.create(listeners -> (client, screen, width, height) -> listeners.forEach(listener -> listener.afterInit(client, screen, width, height)));

    private ScreenEvents() {
    }

    public static Event<AfterExtract> afterExtract(Screen screen) {
        return screen.fabricEvent(AfterExtract.class, listeners -> (s, graphics, mouseX, mouseY, tickProgress) -> listeners.forEach(listener -> listener.afterExtract(s, graphics, mouseX, mouseY, tickProgress)));
    }

    @FunctionalInterface
    public interface AfterInit {
        void afterInit(Minecraft client, Screen screen, int scaledWidth, int scaledHeight);
    }

    @FunctionalInterface
    public interface AfterExtract {
        void afterExtract(Screen screen, GuiGraphicsExtractor graphics, int mouseX, int mouseY, float tickProgress);
    }
}
