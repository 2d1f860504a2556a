// Stand-in for LWJGL's GLFW binding: key polling reads the stand-in window's held keys.
package org.lwjgl.glfw;

import com.mojang.blaze3d.platform.Window;
import net.minecraft.client.Minecraft;

public final class GLFW {
    public static final int GLFW_RELEASE = 0;
    public static final int GLFW_PRESS = 1;
    public static final int GLFW_KEY_ESCAPE = 256;
    public static final int GLFW_KEY_F8 = 297;

    private GLFW() {
    }

    public static int glfwGetKey(long window, int key) {
        Window open = Minecraft.getInstance().getWindow();
        return open.handle() == window && open.isKeyHeld(key) ? GLFW_PRESS : GLFW_RELEASE;
    }
}
