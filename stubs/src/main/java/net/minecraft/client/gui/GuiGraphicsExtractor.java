// Stand-in for the game client's GuiGraphicsExtractor: draws with Java2D into the window's image, every coordinate through the pose.
package net.minecraft.client.gui;

import com.mojang.blaze3d.platform.Window;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.screens.inventory.tooltip.ClientTooltipComponent;
import net.minecraft.client.gui.screens.inventory.tooltip.ClientTooltipPositioner;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;
import org.joml.Matrix3x2f;
import org.joml.Matrix3x2fStack;
import org.joml.Vector2ic;

public class GuiGraphicsExtractor {
    private static final java.awt.Font TEXT_FONT = new java.awt.Font(java.awt.Font.MONOSPACED, java.awt.Font.PLAIN, 10);

    private final Window window;
    private final Graphics2D graphics;
    private final Matrix3x2fStack pose = new Matrix3x2fStack(16);
    /** Every string drawn this frame, in drawing order, so the host can read what a frame shows. */
    public final List<String> drawnText = new ArrayList<>();

    public GuiGraphicsExtractor(Window window) {
        this.window = window;
        this.graphics = window.image().createGraphics();
        graphics.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        graphics.setFont(TEXT_FONT);
        graphics.setColor(new Color(0xFF3A5A40, true));
        graphics.fillRect(0, 0, window.getGuiScaledWidth(), window.getGuiScaledHeight());
    }

    /** Later drawing already lies on top, so a new stratum needs nothing. */
    public void nextStratum() {
    }

    public Matrix3x2fStack pose() {
        return pose;
    }

    public void fill(int x1, int y1, int x2, int y2, int color) {
        use(color).fillRect(Math.min(x1, x2), Math.min(y1, y2), Math.abs(x2 - x1), Math.abs(y2 - y1));
    }

    public void outline(int x, int y, int width, int height, int color) {
        fill(x, y, x + width, y + 1, color);
        fill(x, y + height - 1, x + width, y + height, color);
        fill(x, y + 1, x + 1, y + height - 1, color);
        fill(x + width - 1, y + 1, x + width, y + height - 1, color);
    }

    /**
     * The font argument is ignored and text is drawn in a fixed monospaced AWT font, whereas the
     * game draws with the Font it is given.
     */
    public void text(Font font, String text, int x, int y, int color, boolean shadow) {
        drawnText.add(text);
        if (shadow) use((color & 0xFCFCFC) >> 2 | color & 0xFF000000).drawString(text, x + 1, y + 8);
        use(color).drawString(text, x, y + 7);
    }

    public void centeredText(Font font, String text, int x, int y, int color) {
        text(font, text, x - font.width(text) / 2, y, color, true);
    }

    /** There is no item art: every stack is a blank placeholder square. */
    public void item(ItemStack stack, int x, int y) {
        fill(x, y, x + 16, y + 16, 0xFF8B8B8B);
    }

    /** A box with the lines, placed by the positioner within the window's GUI size. */
    public void tooltip(Font font, List<ClientTooltipComponent> lines, int x, int y, ClientTooltipPositioner positioner, Identifier background) {
        int width = 0;
        for (ClientTooltipComponent line : lines) width = Math.max(width, font.width(plain(line)));
        int height = lines.size() * 10;
        Vector2ic at = positioner.positionTooltip(window.getGuiScaledWidth(), window.getGuiScaledHeight(), x, y, width, height);
        fill(at.x() - 3, at.y() - 3, at.x() + width + 3, at.y() + height + 3, 0xF0100010);
        outline(at.x() - 3, at.y() - 3, width + 6, height + 6, 0xFF5000FF);
        int lineY = at.y();
        for (ClientTooltipComponent line : lines) {
            drawnText.add(plain(line));
            int[] runX = {at.x()};
            int top = lineY;
            line.text().forEachRun((style, text) -> {
                use(style.getColor() == null ? 0xFFFFFFFF : 0xFF000000 | style.getColor().getValue()).drawString(text, runX[0], top + 7);
                runX[0] += font.width(text);
            });
            lineY += 10;
        }
    }

    private static String plain(ClientTooltipComponent line) {
        StringBuilder text = new StringBuilder();
        line.text().forEachRun((Style style, String run) -> text.append(run));
        return text.toString();
    }

    private Graphics2D use(int argb) {
        Matrix3x2f m = pose;
        graphics.setTransform(new AffineTransform(m.m00(), m.m01(), m.m10(), m.m11(), m.m20(), m.m21()));
        graphics.setColor(new Color(argb, true));
        return graphics;
    }
}
