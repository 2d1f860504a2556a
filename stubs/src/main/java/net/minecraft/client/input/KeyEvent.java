// Stand-in for the game client's KeyEvent: the GLFW key code.
package net.minecraft.client.input;

public record KeyEvent(int key) {
}
