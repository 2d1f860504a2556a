// Stand-in for the game client's Screen: title, size, widgets, Escape, and the per-screen Fabric events that start empty at each init.
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

import org.lwjgl.glfw.GLFW;

public abstract class Screen {
    protected final Component title;
    protected Minecraft minecraft;
    protected Font font;
    public int width;
    public int height;
    private final List<AbstractWidget> renderables = new ArrayList<>();
    private final Map<Class<?>, Event<?>> fabricEvents = new HashMap<>();

    protected Screen(Component title) {
        this.title = title;
    }

    public Component getTitle() {
        return title;
    }

    public Font getFont() {
        return font;
    }

    /** Sizes the screen, drops its widgets and Fabric listeners, then runs its own init. */
    public final void init(Minecraft minecraft, int width, int height) {
        this.minecraft = minecraft;
        this.font = minecraft.font;
        this.width = width;
        this.height = height;
        renderables.clear();
        fabricEvents.clear();
        init();
    }

    protected void init() {
    }

    protected <T extends AbstractWidget> T addRenderableWidget(T widget) {
        renderables.add(widget);
        return widget;
    }

    /** The Fabric event of this type that belongs to this screen, created on first use. */
    @SuppressWarnings("unchecked")
    public <T> Event<T> fabricEvent(Class<T> type, Function<List<T>, T> invokerFactory) {
        return (Event<T>) fabricEvents.computeIfAbsent(type, ignored -> Event.create(invokerFactory));
    }

    public void onClose() {
        minecraft.setScreen(null);
    }

    public void mouseClicked(MouseButtonEvent click) {
        for (AbstractWidget widget : List.copyOf(renderables)) {
            if (widget.mouseClicked(click)) return;
        }
    }

    public void keyPressed(KeyEvent event) {
        if (event.key() == GLFW.GLFW_KEY_ESCAPE) onClose();
    }

    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float tickProgress) {
        for (AbstractWidget widget : renderables) widget.extractRenderState(graphics, mouseX, mouseY, tickProgress);
    }
}
