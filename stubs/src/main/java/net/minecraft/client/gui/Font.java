// Stand-in for the game client's Font: a fixed 6 GUI pixels per character.
package net.minecraft.client.gui;

public class Font {
    private static final int CHAR_WIDTH = 6;

    public int width(String text) {
        return text.length() * CHAR_WIDTH;
    }

    /** The longest prefix of the text that fits in the width. */
    public String plainSubstrByWidth(String text, int maxWidth) {
        return text.substring(0, Math.max(0, Math.min(text.length(), maxWidth / CHAR_WIDTH)));
    }
}
