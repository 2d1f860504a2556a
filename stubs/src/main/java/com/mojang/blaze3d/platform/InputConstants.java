// Stand-in for the game client's InputConstants: only the key type the mod names.
package com.mojang.blaze3d.platform;

public final class InputConstants {
    private InputConstants() {
    }

    public enum Type { KEYSYM }
}
