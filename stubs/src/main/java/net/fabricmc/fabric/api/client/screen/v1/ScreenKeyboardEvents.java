// Stand-in for Fabric API's ScreenKeyboardEvents: per-screen key and character events.
package net.fabricmc.fabric.api.client.screen.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;

/**
 * Only allow events exist here; Fabric API also has before and after key press and release events.
 */
public final class ScreenKeyboardEvents {
    private ScreenKeyboardEvents() {
    }

    public static Event<AllowKeyPress> allowKeyPress(Screen screen) {
        return screen.fabricEvent(AllowKeyPress.class, listeners -> (s, key) -> listeners.stream().allMatch(listener -> listener.allowKeyPress(s, key)));
    }

    public static Event<AllowCharType> allowCharType(Screen screen) {
        return screen.fabricEvent(AllowCharType.class, listeners -> (s, character) -> listeners.stream().allMatch(listener -> listener.allowCharType(s, character)));
    }

    @FunctionalInterface
    public interface AllowKeyPress {
        boolean allowKeyPress(Screen screen, KeyEvent key);
    }

    @FunctionalInterface
    public interface AllowCharType {
        boolean allowCharType(Screen screen, CharacterEvent character);
    }
}
