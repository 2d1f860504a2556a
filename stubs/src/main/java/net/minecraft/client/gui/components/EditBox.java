// Stand-in for the game client's EditBox: a one-line text field edited by typed characters and Backspace while focused and visible.
package net.minecraft.client.gui.components;

import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;

public class EditBox extends AbstractWidget {
    private static final int KEY_BACKSPACE = 259;

    private final Font font;
    private String value = "";
    private Component hint;
    private Consumer<String> responder;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    public void setValue(String value) {
        this.value = value;
        if (responder != null) responder.accept(value);
    }

    public String getValue() {
        return value;
    }

    public void setHint(Component hint) {
        this.hint = hint;
    }

    public void setResponder(Consumer<String> responder) {
        this.responder = responder;
    }

    public boolean keyPressed(KeyEvent event) {
        // Removes the last character, whereas the game deletes the character before its cursor.
        if (!visible || !isFocused() || event.key() != KEY_BACKSPACE || value.isEmpty()) return false;
        setValue(value.substring(0, value.length() - 1));
        return true;
    }

    public boolean charTyped(CharacterEvent event) {
        if (!visible || !isFocused()) return false;
        // Takes any code point with no length limit, whereas the game filters out disallowed
        // characters and caps length, at 32 by default.
        setValue(value + Character.toString(event.codepoint()));
        return true;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float tickProgress) {
        graphics.fill(x, y, x + width, y + height, 0xFF000000);
        graphics.outline(x, y, width, height, isFocused() ? 0xFFFFFFFF : 0xFFA0A0A0);
        boolean showHint = value.isEmpty() && hint != null;
        String text = font.plainSubstrByWidth(showHint ? hint.getString() : value, width - 8);
        graphics.text(font, text, x + 4, y + (height - 8) / 2, showHint ? 0xFF707070 : 0xFFE0E0E0, true);
    }
}
