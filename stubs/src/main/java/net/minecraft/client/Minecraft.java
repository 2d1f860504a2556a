// Stand-in for the game client: one client with a window, the connection, the open screen, ticks and the input it feeds the screen.
package net.minecraft.client;

import com.mojang.blaze3d.platform.Window;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import javax.imageio.ImageIO;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenKeyboardEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenMouseEvents;
import net.fabricmc.loader.impl.FabricLoaderImpl;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;

public class Minecraft {
    private static final Minecraft INSTANCE = new Minecraft();

    public Screen screen;
    public ClientLevel level;
    public LocalPlayer player;
    public final Font font = new Font();
    public final List<KeyMapping> keyMappings = new ArrayList<>();
    /** Every line shown in chat, oldest first. */
    public final List<String> chat = new ArrayList<>();
    /**
     * The GUI size is fixed at 854 by 480, with no GUI scale or resizing.
     */
    private final Window window = new Window(854, 480);

    public static Minecraft getInstance() {
        return INSTANCE;
    }

    public Window getWindow() {
        return window;
    }

    /** Shows and initialises the screen; null closes the open one. */
    public void setScreen(Screen next) {
        // Null just leaves no screen, and the old screen is not told it was removed. In the game
        // client, null with no level opens the title screen instead.
        this.screen = next;
        if (next != null) {
            next.init(this, window.getGuiScaledWidth(), window.getGuiScaledHeight());
            ScreenEvents.AFTER_INIT.invoker().afterInit(this, next, window.getGuiScaledWidth(), window.getGuiScaledHeight());
        }
    }

    public void tick() {
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(this);
    }

    public void joinServer() {
        level = new ClientLevel();
        player = new LocalPlayer();
        ClientPlayConnectionEvents.JOIN.invoker().onPlayReady(null, null, this);
    }

    public void disconnect() {
        ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(null, this);
        setScreen(null);
        level = null;
        player = null;
    }

    /** A system chat line from the server. */
    public void receiveMessage(Component message) {
        chat.add(message.getString());
        ClientReceiveMessageEvents.GAME.invoker().onReceiveGameMessage(message, false);
    }

    public void mouseClick(double x, double y, int button) {
        MouseButtonEvent click = new MouseButtonEvent(x, y, button);
        if (screen == null || !ScreenMouseEvents.allowMouseClick(screen).invoker().allowMouseClick(screen, click)) return;
        ScreenMouseEvents.beforeMouseClick(screen).invoker().beforeMouseClick(screen, click);
        screen.mouseClicked(click);
    }

    public void mouseDrag(double x, double y, int button, double dragX, double dragY) {
        // Drag, release and scroll only fire the Fabric before events and never reach the screen's
        // own handlers, unlike the game client.
        if (screen != null) ScreenMouseEvents.beforeMouseDrag(screen).invoker().beforeMouseDrag(screen, new MouseButtonEvent(x, y, button), dragX, dragY);
    }

    public void mouseRelease(double x, double y, int button) {
        if (screen != null) ScreenMouseEvents.beforeMouseRelease(screen).invoker().beforeMouseRelease(screen, new MouseButtonEvent(x, y, button));
    }

    public void mouseScroll(double x, double y, double horizontalAmount, double verticalAmount) {
        if (screen != null) ScreenMouseEvents.beforeMouseScroll(screen).invoker().beforeMouseScroll(screen, x, y, horizontalAmount, verticalAmount);
    }

    /** Holds the key down on the window, clicks the mappings bound to it and hands it to the open screen. */
    public void keyPress(int key) {
        window.setKeyHeld(key, true);
        for (KeyMapping mapping : keyMappings) {
            if (mapping.key == key) mapping.clickCount++;
        }
        KeyEvent event = new KeyEvent(key);
        if (screen != null && ScreenKeyboardEvents.allowKeyPress(screen).invoker().allowKeyPress(screen, event)) {
            screen.keyPressed(event);
        }
    }

    public void keyRelease(int key) {
        window.setKeyHeld(key, false);
    }

    public void charTyped(char character) {
        // The result of allowCharType is ignored, and the screen never gets charTyped.
        if (screen != null) ScreenKeyboardEvents.allowCharType(screen).invoker().allowCharType(screen, new CharacterEvent(character));
    }

    /** Draws one frame: the screen itself, then its afterExtract listeners. */
    public GuiGraphicsExtractor drawFrame(int mouseX, int mouseY) {
        GuiGraphicsExtractor graphics = new GuiGraphicsExtractor(window);
        if (screen != null) {
            screen.extractRenderState(graphics, mouseX, mouseY, 0.0f);
            ScreenEvents.afterExtract(screen).invoker().afterExtract(screen, graphics, mouseX, mouseY, 0.0f);
        }
        return graphics;
    }

    /** Writes the window's last frame to a new PNG under the game dir's screenshots folder. */
    public Path saveScreenshot() throws IOException {
        Path dir = Files.createDirectories(FabricLoaderImpl.INSTANCE.getGameDir().resolve("screenshots"));
        Path file = dir.resolve("frame-" + System.currentTimeMillis() + ".png");
        ImageIO.write(window.image(), "png", file.toFile());
        return file;
    }
}
