// Stand-in for the game client's Window: a fixed GUI-sized image to draw into and the keys held on it.
package com.mojang.blaze3d.platform;

import java.awt.image.BufferedImage;
import java.util.HashSet;
import java.util.Set;

public final class Window {
    private final BufferedImage image;
    private final Set<Integer> heldKeys = new HashSet<>();

    public Window(int guiWidth, int guiHeight) {
        this.image = new BufferedImage(guiWidth, guiHeight, BufferedImage.TYPE_INT_ARGB);
    }

    public long handle() {
        return 1L;
    }

    public int getGuiScaledWidth() {
        return image.getWidth();
    }

    public int getGuiScaledHeight() {
        return image.getHeight();
    }

    public BufferedImage image() {
        return image;
    }

    public boolean setKeyHeld(int key, boolean held) {
        return held ? heldKeys.add(key) : heldKeys.remove(key);
    }

    public boolean isKeyHeld(int key) {
        return heldKeys.contains(key);
    }
}
