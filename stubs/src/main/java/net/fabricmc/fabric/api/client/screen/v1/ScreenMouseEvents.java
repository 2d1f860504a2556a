// Stand-in for Fabric API's ScreenMouseEvents: per-screen mouse events, fired by the stand-in client before the screen handles the input.
package net.fabricmc.fabric.api.client.screen.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;

/**
 * Fabric API also has after-click, after-release and after-scroll events and allow-release and
 * allow-scroll events, which this stub lacks.
 */
public final class ScreenMouseEvents {
    private ScreenMouseEvents() {
    }

    public static Event<AllowMouseClick> allowMouseClick(Screen screen) {
        return screen.fabricEvent(AllowMouseClick.class, listeners -> (s, click) -> listeners.stream().allMatch(listener -> listener.allowMouseClick(s, click)));
    }

    public static Event<BeforeMouseClick> beforeMouseClick(Screen screen) {
        return screen.fabricEvent(BeforeMouseClick.class, listeners -> (s, click) -> listeners.forEach(listener -> listener.beforeMouseClick(s, click)));
    }

    public static Event<BeforeMouseDrag> beforeMouseDrag(Screen screen) {
        return screen.fabricEvent(BeforeMouseDrag.class, listeners -> (s, drag, dx, dy) -> listeners.forEach(listener -> listener.beforeMouseDrag(s, drag, dx, dy)));
    }

    public static Event<BeforeMouseRelease> beforeMouseRelease(Screen screen) {
        return screen.fabricEvent(BeforeMouseRelease.class, listeners -> (s, release) -> listeners.forEach(listener -> listener.beforeMouseRelease(s, release)));
    }

    public static Event<BeforeMouseScroll> beforeMouseScroll(Screen screen) {
        return screen.fabricEvent(BeforeMouseScroll.class, listeners -> (s, x, y, horizontal, vertical) -> listeners.forEach(listener -> listener.beforeMouseScroll(s, x, y, horizontal, vertical)));
    }

    @FunctionalInterface
    public interface AllowMouseClick {
        boolean allowMouseClick(Screen screen, MouseButtonEvent click);
    }

    @FunctionalInterface
    public interface BeforeMouseClick {
        void beforeMouseClick(Screen screen, MouseButtonEvent click);
    }

    @FunctionalInterface
    public interface BeforeMouseDrag {
        void beforeMouseDrag(Screen screen, MouseButtonEvent drag, double horizontalAmount, double verticalAmount);
    }

    @FunctionalInterface
    public interface BeforeMouseRelease {
        void beforeMouseRelease(Screen screen, MouseButtonEvent release);
    }

    @FunctionalInterface
    public interface BeforeMouseScroll {
        void beforeMouseScroll(Screen screen, double mouseX, double mouseY, double horizontalAmount, double verticalAmount);
    }
}
